// Stand-in for Minecraft's EntityDataSerializer: the value type of a synced entity data slot.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    /** A copy of the value to store; immutable values are returned as they are. */
    default T copy(T value) { return value; }
}
