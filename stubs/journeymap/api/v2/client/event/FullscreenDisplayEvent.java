// Stand-in for JourneyMap's client API v2, written from this mod's calls: the fullscreen map lays
// out its add-on buttons.
package journeymap.api.v2.client.event;

import journeymap.api.v2.client.fullscreen.ThemeButtonDisplay;

public final class FullscreenDisplayEvent {
    private FullscreenDisplayEvent() {
    }

    public static final class AddonButtonDisplayEvent {
        private final ThemeButtonDisplay themeButtonDisplay;

        public AddonButtonDisplayEvent(ThemeButtonDisplay themeButtonDisplay) {
            this.themeButtonDisplay = themeButtonDisplay;
        }

        public ThemeButtonDisplay getThemeButtonDisplay() {
            return themeButtonDisplay;
        }
    }
}
