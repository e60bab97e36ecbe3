// Stand-in for Minecraft's TagKey: a named tag whose members the stand-in lists in code instead of data files.
package net.minecraft.tags;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Keys compare by identity here; Minecraft's TagKey is a record equal by registry and location.
 */
public final class TagKey<T> {
    private final ResourceKey<? extends Registry<T>> registry;
    private final ResourceLocation location;
    private final Supplier<Iterable<? extends T>> members;
    private Set<T> resolved;

    private TagKey(ResourceKey<? extends Registry<T>> registry, ResourceLocation location, Supplier<Iterable<? extends T>> members) {
        this.registry = registry;
        this.location = location;
        this.members = members;
    }

    /** A tag whose members are computed on first use, after the vanilla classes exist. */
    public static <T> TagKey<T> of(ResourceKey<? extends Registry<T>> registry, ResourceLocation location, Supplier<Iterable<? extends T>> members) {
        return new TagKey<>(registry, location, members);
    }

    /**
     * Always empty here; Minecraft fills tags from loaded data.
     */
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location, Collections::emptyList);
    }

    public boolean contains(T value) {
        if (resolved == null) {
            Set<T> s = Collections.newSetFromMap(new IdentityHashMap<>());
            for (T t : members.get()) s.add(t);
            resolved = s;
        }
        return resolved.contains(value);
    }

    public ResourceLocation location() { return location; }

    public ResourceKey<? extends Registry<T>> registry() { return registry; }

    @Override
    public String toString() { return "#" + location; }
}
