// Stand-in for Minecraft's HolderLookup: only the Provider type that save and load methods pass on.
package net.minecraft.core;

public interface HolderLookup {
    /** Access to the registries while reading or writing data. */
    interface Provider {}
}
