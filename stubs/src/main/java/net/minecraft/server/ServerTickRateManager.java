// Stand-in for Minecraft's ServerTickRateManager: the stand-in never waits between ticks, so every tick already
// runs as fast as it can and a sprint needs nothing more.
package net.minecraft.server;

public class ServerTickRateManager {
    public boolean requestGameToSprint(int ticks) { return true; }
}
