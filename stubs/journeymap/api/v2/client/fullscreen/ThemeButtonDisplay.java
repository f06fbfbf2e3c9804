// Stand-in for JourneyMap's client API v2, written from this mod's calls: the add-on buttons of the
// fullscreen map, kept so the host can show and press them.
package journeymap.api.v2.client.fullscreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

public final class ThemeButtonDisplay {
    private final List<ToggleButton> buttons = new ArrayList<>();

    /**
     * The icon argument is ignored in this stub, whereas JourneyMap shows it on the button.
     */
    public IThemeButton addThemeToggleButton(String labelOn, String labelOff, Identifier icon, boolean toggled, IThemeButton.Action action) {
        ToggleButton button = new ToggleButton(labelOn, labelOff, toggled, action);
        buttons.add(button);
        return button;
    }

    public List<ToggleButton> buttons() {
        return buttons;
    }

    public static final class ToggleButton implements IThemeButton {
        private final String labelOn;
        private final String labelOff;
        private final IThemeButton.Action action;
        private boolean toggled;
        private List<String> tooltip = List.of();

        private ToggleButton(String labelOn, String labelOff, boolean toggled, IThemeButton.Action action) {
            this.labelOn = labelOn;
            this.labelOff = labelOff;
            this.toggled = toggled;
            this.action = action;
        }

        @Override
        public void toggle() {
            toggled = !toggled;
        }

        @Override
        public Boolean getToggled() {
            return toggled;
        }

        @Override
        public void setTooltip(String... lines) {
            tooltip = List.of(lines);
        }

        public String getLabel() {
            return toggled ? labelOn : labelOff;
        }

        public boolean answersTo(String label) {
            return label.equals(labelOn) || label.equals(labelOff);
        }

        public List<String> getTooltip() {
            return tooltip;
        }

        public void press() {
            action.doAction(this);
        }
    }
}
