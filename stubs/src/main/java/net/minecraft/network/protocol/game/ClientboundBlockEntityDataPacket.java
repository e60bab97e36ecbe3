// Stand-in for Minecraft's ClientboundBlockEntityDataPacket: tells the client to refresh a block entity at a position.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    private final BlockPos pos;

    private ClientboundBlockEntityDataPacket(BlockPos pos) { this.pos = pos; }

    public static ClientboundBlockEntityDataPacket create(BlockEntity blockEntity) {
        return new ClientboundBlockEntityDataPacket(blockEntity.getBlockPos());
    }

    public BlockPos getPos() { return pos; }
}
