// Stand-in for Minecraft, written from this mod's calls: a typed key, such as a dimension's.
package net.minecraft.resources;

public record ResourceKey<T>(Identifier identifier) {
}
