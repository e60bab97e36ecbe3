// Stand-in for Minecraft's ClickEvent: what clicking a piece of chat text does.
package net.minecraft.network.chat;

import java.util.Objects;

public class ClickEvent {
    /**
     * Lacks Minecraft's OPEN_FILE and CHANGE_PAGE actions.
     */
    public enum Action { OPEN_URL, RUN_COMMAND, SUGGEST_COMMAND, COPY_TO_CLIPBOARD }

    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = Objects.requireNonNull(action);
        this.value = Objects.requireNonNull(value);
    }

    public Action getAction() { return action; }

    public String getValue() { return value; }

    @Override
    public boolean equals(Object o) { return o instanceof ClickEvent e && e.action == action && e.value.equals(value); }

    @Override
    public int hashCode() { return Objects.hash(action, value); }

    @Override
    public String toString() { return "ClickEvent{" + action + ", " + value + "}"; }
}
