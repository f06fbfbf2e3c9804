// Stand-in for Minecraft, written from this mod's calls: a one-line text field.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public final class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Component hint = Component.empty();
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(message);
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public Component getHint() {
        return hint;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        setValue(value);
    }

    /** A value longer than the maximum length is cut; the responder hears of each change. */
    public void setValue(String value) {
        String cut = value.length() > maxLength ? value.substring(0, maxLength) : value;
        if (!cut.equals(this.value)) {
            this.value = cut;
            if (responder != null) {
                responder.accept(cut);
            }
        }
    }

    public String getValue() {
        return value;
    }
}
