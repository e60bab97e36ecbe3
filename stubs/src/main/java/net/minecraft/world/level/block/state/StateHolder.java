// Stand-in for Minecraft's StateHolder: one immutable object per combination of property values.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.level.block.state.properties.Property;

public abstract class StateHolder<O, S> {
    protected final O owner;
    private final Map<Property<?>, Comparable<?>> values;
    private Map<Property<?>, Map<Comparable<?>, S>> neighbours = Map.of();

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Eigenschaft " + property + " fehlt an " + owner);
        return property.getValueClass().cast(v);
    }

    public <T extends Comparable<T>, V extends T> S setValue(Property<T> property, V value) {
        Map<Comparable<?>, S> row = neighbours.get(property);
        if (row == null) throw new IllegalArgumentException("Eigenschaft " + property + " fehlt an " + owner);
        S s = row.get(value);
        if (s == null) throw new IllegalArgumentException("Wert " + value + " passt nicht zu " + property);
        return s;
    }

    public Map<Property<?>, Comparable<?>> getValues() { return values; }

    void link(Map<Map<Property<?>, Comparable<?>>, S> all) {
        Map<Property<?>, Map<Comparable<?>, S>> n = new HashMap<>();
        for (Property<?> p : values.keySet()) {
            Map<Comparable<?>, S> row = new HashMap<>();
            for (Comparable<?> v : p.getPossibleValues()) {
                Map<Property<?>, Comparable<?>> key = new LinkedHashMap<>(values);
                key.put(p, v);
                row.put(v, all.get(key));
            }
            n.put(p, row);
        }
        neighbours = n;
    }

    @Override
    public String toString() {
        if (values.isEmpty()) return String.valueOf(owner);
        StringBuilder b = new StringBuilder().append(owner).append('[');
        // Each value is written with its toString, not the property's name for it as in Minecraft,
        // so an enum without its own toString shows as TOP, not top.
        values.forEach((p, v) -> b.append(p.getName()).append('=').append(v).append(','));
        b.setLength(b.length() - 1);
        return b.append(']').toString();
    }
}
