// Stand-in for Minecraft's Abilities: what a player may do in its game mode.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    /** Creative: placing and using items costs nothing. */
    public boolean instabuild;
    public boolean mayBuild = true;
}
