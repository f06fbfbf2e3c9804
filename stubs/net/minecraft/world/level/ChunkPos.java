// Stand-in for Minecraft, written from this mod's calls: a chunk's coordinates.
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {
}
