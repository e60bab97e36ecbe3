// Stand-in for Minecraft's Options: only the settings Dorrovio reads.
package net.minecraft.client;

public class Options {
    /** F1: the HUD is hidden. */
    public boolean hideGui;
}
