/*
 * Settings screen with two sliders and a Done button stacked in a centered column. Each slider
 * starts from the current config value and pushes every move through the config setters, so
 * listeners react while the user drags. The file is written only when the screen closes through
 * onClose, which then returns to the parent screen.
 */
package dev.weldevel.config;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public final class LandRegistryConfigScreen extends Screen {
    private static final int CONTROL_WIDTH = 200;

    private final Screen parent;

    public LandRegistryConfigScreen(Screen parent) {
        super(Component.literal("JourneyMap Land Registry"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Centers the 200-pixel column; with a screen width of 420, left is 110.
        int left = (width - CONTROL_WIDTH) / 2;
        addRenderableWidget(new ParcelOpacitySlider(left, height / 2 - 24));
        addRenderableWidget(new BorderThicknessSlider(left, height / 2));
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> onClose())
                .bounds(left, height / 2 + 36, CONTROL_WIDTH, 20)
                .build());
    }

    @Override
    public void extractRenderState(
            GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Background and title are added before the super call, which adds the widgets after them.
        extractBackground(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, height / 2 - 48, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        LandRegistryConfig.save();
        minecraft.setScreen(parent);
    }

    private static final class ParcelOpacitySlider extends AbstractSliderButton {
        private ParcelOpacitySlider(int x, int y) {
            // Opacity is already stored in 0..1, so it serves directly as the slider position.
            super(x, y, CONTROL_WIDTH, 20, Component.empty(), LandRegistryConfig.parcelOpacity());
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // The slider value is shown as a whole percent; a value of 0.304 reads "30%".
            setMessage(Component.literal("Parcel opacity: " + Math.round(value * 100) + "%"));
        }

        @Override
        protected void applyValue() {
            LandRegistryConfig.setParcelOpacity((float) value);
        }
    }

    private static final class BorderThicknessSlider extends AbstractSliderButton {
        private BorderThicknessSlider(int x, int y) {
            super(x, y, CONTROL_WIDTH, 20, Component.empty(),
                    LandRegistryConfig.borderThickness() / 10.0);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal("Border thickness: " + Math.round(value * 10) + " px"));
        }

        @Override
        protected void applyValue() {
            // Each tenth of the track is one pixel; a value of 0.26 becomes 2.6 and rounds to 3
            // px.
            LandRegistryConfig.setBorderThickness((int) Math.round(value * 10));
        }
    }
}
