// Stand-in for Minecraft, written from this mod's calls: what command registration may look up.
package net.minecraft.commands;

public final class CommandBuildContext {
}
