// Stand-in for Minecraft, written from this mod's calls: the player, whose system messages go to
// the host's chat.
package net.minecraft.client.player;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ChunkPos;

public final class LocalPlayer {
    private final Consumer<Component> chat;
    private BlockPos position;

    public LocalPlayer(BlockPos position, Consumer<Component> chat) {
        this.position = position;
        this.chat = chat;
    }

    public void setPos(BlockPos position) {
        this.position = position;
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(Math.floorDiv(position.getX(), 16), Math.floorDiv(position.getZ(), 16));
    }

    public void sendSystemMessage(Component message) {
        chat.accept(message);
    }
}
