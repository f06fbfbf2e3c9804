// Stand-in for JourneyMap's client API v2, written from this mod's calls: events of the fullscreen
// map.
package journeymap.api.v2.common.event;

import journeymap.api.v2.client.event.FullscreenDisplayEvent;
import journeymap.api.v2.client.event.FullscreenMapEvent;
import journeymap.api.v2.client.event.PopupMenuEvent;

public final class FullscreenEventRegistry {
    public static final PluginEvent<FullscreenDisplayEvent.AddonButtonDisplayEvent> ADDON_BUTTON_DISPLAY_EVENT = new PluginEvent<>();
    public static final PluginEvent<FullscreenMapEvent.ClickEvent> FULLSCREEN_MAP_CLICK_EVENT = new PluginEvent<>();
    public static final PluginEvent<PopupMenuEvent.FullscreenPopupMenuEvent> FULLSCREEN_POPUP_MENU_EVENT = new PluginEvent<>();

    private FullscreenEventRegistry() {
    }
}
