// Stand-in for Minecraft's DefaultedRegistry: a registry that answers unknown ids with its default entry.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface DefaultedRegistry<T> extends Registry<T> {
    ResourceLocation getDefaultKey();
}
