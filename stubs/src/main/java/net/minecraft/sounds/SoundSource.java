// Stand-in for Minecraft's SoundSource: the sound categories Dorrovio names.
package net.minecraft.sounds;

public enum SoundSource { MASTER, BLOCKS, NEUTRAL, PLAYERS }
