// Stand-in for Minecraft's ServerTickRateManager: the stand-in never waits between ticks, so a sprint only counts down.
package net.minecraft.server;

public class ServerTickRateManager {
    private long sprintTicksLeft;

    public boolean requestGameToSprint(int ticks) {
        sprintTicksLeft = ticks;
        return true;
    }

    public boolean isSprinting() { return sprintTicksLeft > 0; }

    public void tick() {
        if (sprintTicksLeft > 0) sprintTicksLeft--;
    }
}
