// Stand-in for JourneyMap's client API v2, written from this mod's calls: an on/off button of the
// fullscreen map.
package journeymap.api.v2.client.fullscreen;

public interface IThemeButton {
    void toggle();

    Boolean getToggled();

    void setTooltip(String... lines);

    @FunctionalInterface
    interface Action {
        void doAction(IThemeButton button);
    }
}
