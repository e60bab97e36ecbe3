// Stand-in for Minecraft's SynchedEntityData: an entity's slots of synced values, keyed by accessor id.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

public class SynchedEntityData {
    /** Per holder class: the next free id (ids continue from the nearest superclass that defined any). */
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();

    private final SyncedDataHolder holder;
    private final Object[] values;
    private final EntityDataAccessor<?>[] accessors;

    private SynchedEntityData(SyncedDataHolder holder, EntityDataAccessor<?>[] accessors, Object[] values) {
        this.holder = holder;
        this.accessors = accessors;
        this.values = values;
    }

    public static <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> owner, EntityDataSerializer<T> serializer) {
        synchronized (NEXT_ID) {
            int id = 0;
            for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
                Integer next = NEXT_ID.get(c);
                if (next != null) {
                    id = next;
                    break;
                }
            }
            if (id > 254) throw new IllegalArgumentException("Too many data ids for " + owner.getName());
            NEXT_ID.put(owner, id + 1);
            return new EntityDataAccessor<>(id, serializer);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        check(accessor);
        return (T) values[accessor.id()];
    }

    /**
     * In this stub a set marks nothing dirty and does not call the holder's onSyncedDataUpdated,
     * unlike Minecraft's, so no change is sent or reported.
     */
    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        check(accessor);
        values[accessor.id()] = accessor.serializer().copy(value);
    }

    private void check(EntityDataAccessor<?> accessor) {
        int id = accessor.id();
        if (id < 0 || id >= accessors.length || accessors[id] == null)
            throw new IllegalArgumentException("Data id " + id + " is not defined for " + holder.getClass().getName());
        if (accessors[id].serializer() != accessor.serializer())
            throw new IllegalArgumentException("Data id " + id + " has another type for " + holder.getClass().getName());
    }

    public static class Builder {
        private final SyncedDataHolder holder;
        private final Map<Integer, EntityDataAccessor<?>> accessors = new HashMap<>();
        private final Map<Integer, Object> values = new HashMap<>();

        public Builder(SyncedDataHolder holder) { this.holder = holder; }

        public <T> Builder define(EntityDataAccessor<T> accessor, T initial) {
            if (accessors.putIfAbsent(accessor.id(), accessor) != null)
                throw new IllegalArgumentException("Data id " + accessor.id() + " defined twice for " + holder.getClass().getName());
            values.put(accessor.id(), accessor.serializer().copy(initial));
            return this;
        }

        public SynchedEntityData build() {
            int size = accessors.keySet().stream().mapToInt(i -> i + 1).max().orElse(0);
            EntityDataAccessor<?>[] a = new EntityDataAccessor<?>[size];
            Object[] v = new Object[size];
            accessors.forEach((id, acc) -> {
                a[id] = acc;
                v[id] = values.get(id);
            });
            return new SynchedEntityData(holder, a, v);
        }
    }
}
