// Stand-in for Minecraft's HoverEvent: what hovering over a piece of chat text shows.
package net.minecraft.network.chat;

import java.util.Objects;
import javax.annotation.Nullable;

public class HoverEvent {
    /** Kind of hover content; T is the type of its value. */
    public static final class Action<T> {
        public static final Action<Component> SHOW_TEXT = new Action<>("show_text");

        private final String name;

        private Action(String name) { this.name = name; }

        public String getName() { return name; }

        @Override
        public String toString() { return name; }
    }

    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = Objects.requireNonNull(action);
        this.value = Objects.requireNonNull(value);
    }

    public Action<?> getAction() { return action; }

    /** The value if this event is of that action, else null. */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T getValue(Action<T> a) { return a == action ? (T) value : null; }

    @Override
    public boolean equals(Object o) { return o instanceof HoverEvent e && e.action == action && e.value.equals(value); }

    @Override
    public int hashCode() { return Objects.hash(action, value); }

    @Override
    public String toString() { return "HoverEvent{" + action + ", " + value + "}"; }
}
