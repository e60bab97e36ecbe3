// Stand-in for Minecraft's DeltaTracker: how far the current frame lies between two ticks.
package net.minecraft.client;

@FunctionalInterface
public interface DeltaTracker {
    /** Frames drawn exactly on a tick. */
    DeltaTracker ONE = runsNormally -> 1f;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
