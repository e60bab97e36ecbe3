// Stand-in for Minecraft's LocalPlayer: the client's player; it mirrors the in-process server player, so its
// position, rotation, game mode, inventory and held items are always the server player's.
package net.minecraft.client.player;

import java.util.UUID;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Unlike Minecraft's LocalPlayer, which keeps its own copy of this state, moves ahead of the
 * server and learns the server's values from packets, each override here reads the server player
 * at once, so client and server never differ.
 */
public class LocalPlayer extends Player {
    private final ServerPlayer mirror;

    public LocalPlayer(ClientLevel level, ServerPlayer mirror) {
        super(level, mirror.blockPosition(), mirror.getYRot(), mirror.getGameProfile());
        this.mirror = mirror;
    }

    @Override public UUID getUUID() { return mirror.getUUID(); }
    @Override public double getX() { return mirror.getX(); }
    @Override public double getY() { return mirror.getY(); }
    @Override public double getZ() { return mirror.getZ(); }
    @Override public int getBlockX() { return mirror.getBlockX(); }
    @Override public int getBlockY() { return mirror.getBlockY(); }
    @Override public int getBlockZ() { return mirror.getBlockZ(); }
    @Override public Vec3 position() { return mirror.position(); }
    @Override public BlockPos blockPosition() { return mirror.blockPosition(); }
    @Override public double getEyeY() { return mirror.getEyeY(); }
    @Override public Vec3 getEyePosition() { return mirror.getEyePosition(); }
    @Override public AABB getBoundingBox() { return mirror.getBoundingBox(); }
    @Override public float getYRot() { return mirror.getYRot(); }
    @Override public float getXRot() { return mirror.getXRot(); }
    @Override public Vec3 getLookAngle() { return mirror.getLookAngle(); }
    @Override public boolean isShiftKeyDown() { return mirror.isShiftKeyDown(); }
    @Override public float getHealth() { return mirror.getHealth(); }
    @Override public Inventory getInventory() { return mirror.getInventory(); }
    @Override public ItemStack getItemBySlot(EquipmentSlot slot) { return mirror.getItemBySlot(slot); }
    @Override public boolean isSpectator() { return mirror.isSpectator(); }
    @Override public boolean isCreative() { return mirror.isCreative(); }

    /** Closing the client's container screen closes the menu on the server too (the game sends a packet). */
    @Override public void closeContainer() { mirror.closeContainer(); }
}
