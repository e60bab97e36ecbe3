// Stand-in for NeoForge's NeoForge class: the game event bus (the real net.neoforged:bus). The launcher may start
// the game several times in one process (tests), so the bus behind EVENT_BUS can be replaced by a fresh one.
package net.neoforged.neoforge.common;

import java.util.function.Consumer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    private NeoForge() {}

    private static IEventBus bus = BusBuilder.builder().build();

    public static final IEventBus EVENT_BUS = new IEventBus() {
        public void register(Object target) { bus.register(target); }
        public <T extends Event> void addListener(Consumer<T> c) { bus.addListener(c); }
        public <T extends Event> void addListener(Class<T> t, Consumer<T> c) { bus.addListener(t, c); }
        public <T extends Event> void addListener(EventPriority p, Consumer<T> c) { bus.addListener(p, c); }
        public <T extends Event> void addListener(EventPriority p, Class<T> t, Consumer<T> c) { bus.addListener(p, t, c); }
        public <T extends Event> void addListener(EventPriority p, boolean r, Consumer<T> c) { bus.addListener(p, r, c); }
        public <T extends Event> void addListener(EventPriority p, boolean r, Class<T> t, Consumer<T> c) { bus.addListener(p, r, t, c); }
        public <T extends Event> void addListener(boolean r, Consumer<T> c) { bus.addListener(r, c); }
        public <T extends Event> void addListener(boolean r, Class<T> t, Consumer<T> c) { bus.addListener(r, t, c); }
        public void unregister(Object target) { bus.unregister(target); }
        public <T extends Event> T post(T event) { return bus.post(event); }
        public <T extends Event> T post(EventPriority p, T event) { return bus.post(p, event); }
        public void start() { bus.start(); }
    };

    /** Drops every listener: the launcher calls this before it constructs the mod again. */
    public static void resetEventBus() { bus = BusBuilder.builder().build(); }
}
