// Stand-in for Minecraft's Packet: a network packet for listener type T (only used as a type here).
package net.minecraft.network.protocol;

public interface Packet<T> {}
