// Stand-in for Minecraft, written from this mod's calls: keeps the text a screen draws, so the host
// can print it. Colours are ARGB, so text with zero alpha is not drawn.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public final class GuiGraphicsExtractor {
    private final List<String> texts = new ArrayList<>();

    public void centeredText(Font font, Component text, int x, int y, int color) {
        if (!text.getString().isEmpty() && color >>> 24 != 0) {
            texts.add(text.getString());
        }
    }

    public List<String> texts() {
        return texts;
    }
}
