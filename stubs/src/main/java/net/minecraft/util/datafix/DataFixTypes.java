// Stand-in for Minecraft's DataFixTypes: saved data passes null, no data fixing happens here.
package net.minecraft.util.datafix;

public enum DataFixTypes { SAVED_DATA_COMMAND_STORAGE }
