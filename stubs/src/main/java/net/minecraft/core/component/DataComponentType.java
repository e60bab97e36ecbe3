// Stand-in for Minecraft's DataComponentType: the key of one kind of item data, with how it is written to NBT.
package net.minecraft.core.component;

import javax.annotation.Nullable;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public final class DataComponentType<T> {
    private final ResourceLocation id;
    @Nullable
    private final Serializer<T> serializer;

    DataComponentType(ResourceLocation id, @Nullable Serializer<T> serializer) {
        this.id = id;
        this.serializer = serializer;
    }

    public ResourceLocation id() { return id; }

    /** Transient components are never saved with a stack. */
    public boolean isTransient() { return serializer == null; }

    public Tag save(T value, HolderLookup.Provider registries) {
        if (serializer == null) throw new IllegalStateException("Component " + id + " is not saved");
        return serializer.save(value, registries);
    }

    public T load(Tag tag, HolderLookup.Provider registries) {
        if (serializer == null) throw new IllegalStateException("Component " + id + " is not saved");
        return serializer.load(tag, registries);
    }

    @Override
    public String toString() { return id.toString(); }

    /** Writes a component value as NBT and reads it back. */
    public interface Serializer<T> {
        Tag save(T value, HolderLookup.Provider registries);

        T load(Tag tag, HolderLookup.Provider registries);
    }
}
