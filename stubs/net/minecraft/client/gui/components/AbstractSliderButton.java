// Stand-in for Minecraft, written from this mod's calls: a slider whose value runs from 0 to 1.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    /** Moving the slider applies the new value, then relabels the slider. */
    public void setValue(double value) {
        double clamped = Math.clamp(value, 0.0, 1.0);
        if (clamped != this.value) {
            this.value = clamped;
            applyValue();
        }
        updateMessage();
    }
}
