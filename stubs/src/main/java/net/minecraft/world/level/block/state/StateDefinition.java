// Stand-in for Minecraft's StateDefinition: the properties of a block and all its states.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S extends StateHolder<O, S>> {
    private final Map<String, Property<?>> properties;
    private final List<S> states;

    private StateDefinition(Map<String, Property<?>> properties, List<S> states) {
        this.properties = properties;
        this.states = states;
    }

    public S any() { return states.get(0); }

    @Nullable
    public Property<?> getProperty(String name) { return properties.get(name); }

    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values);
    }

    public static class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... props) {
            // Unlike Minecraft, whose builder throws IllegalArgumentException when a property name
            // repeats, this stub's put silently replaces the earlier property.
            for (Property<?> p : props) properties.put(p.getName(), p);
            return this;
        }

        public StateDefinition<O, S> create(Factory<O, S> factory) {
            List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
            combos.add(new LinkedHashMap<>());
            for (Property<?> p : properties.values()) {
                List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
                for (Map<Property<?>, Comparable<?>> c : combos)
                    for (Comparable<?> v : p.getPossibleValues()) {
                        Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(c);
                        m.put(p, v);
                        next.add(m);
                    }
                combos = next;
            }
            Map<Map<Property<?>, Comparable<?>>, S> all = new LinkedHashMap<>();
            for (Map<Property<?>, Comparable<?>> c : combos) all.put(c, factory.create(owner, java.util.Collections.unmodifiableMap(c)));
            for (S s : all.values()) s.link(all);
            return new StateDefinition<>(properties, new ArrayList<>(all.values()));
        }
    }
}
