// Stand-in for JourneyMap's client API v2, written from this mod's calls: the fullscreen map's
// right-click menu is being filled.
package journeymap.api.v2.client.event;

import journeymap.api.v2.client.fullscreen.ModPopupMenu;

public final class PopupMenuEvent {
    private PopupMenuEvent() {
    }

    public static final class FullscreenPopupMenuEvent {
        private final ModPopupMenu popupMenu;

        public FullscreenPopupMenuEvent(ModPopupMenu popupMenu) {
            this.popupMenu = popupMenu;
        }

        public ModPopupMenu getPopupMenu() {
            return popupMenu;
        }
    }
}
