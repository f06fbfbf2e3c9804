// Stand-in for Minecraft, written from this mod's calls: the text renderer screens draw with.
package net.minecraft.client.gui;

public final class Font {
}
