// Stand-in for Minecraft's ClientGamePacketListener: the client side of the game protocol (only used as a type here).
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {}
