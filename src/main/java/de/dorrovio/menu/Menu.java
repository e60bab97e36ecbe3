/*
 * Builds a menu description on the server with chained calls that add rows (headers, text, stats,
 * item rows, spacers, button rows) and set the title, subtitle, icon, input field and anchor. Each
 * button or submit callback is stored in actions under a generated id, and only that id is placed
 * in the payload. toPayload turns the collected state into a MenuPayload carrying the given menu
 * id. actionFor and hasButton look buttons up by their label.
 */
package de.dorrovio.menu;

import de.dorrovio.network.MenuPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;

/** Aufbau eines Menüs. {@link #button} registriert eine Aktion und schickt nur deren Kennung an den Client. */
public class Menu {
    /**
     * Colours are ARGB values with full alpha.
     */
    public static final int GOLD = 0xFFD9A520;
    public static final int WHITE = 0xFFFFFFFF;
    public static final int GRAY = 0xFFB0B8C0;
    public static final int GREEN = 0xFF6FD07A;
    public static final int RED = 0xFFE06060;
    public static final int AQUA = 0xFF6FD0E0;
    public static final int YELLOW = 0xFFF2D35A;

    /**
     * These fields are package-private so other classes in the menu package can read them.
     */
    final String title;
    String subtitle = "";
    String icon = "";
    final List<MenuPayload.Row> rows = new ArrayList<>();
    /**
     * Maps generated ids to callbacks; a client action string is resolved through this map.
     */
    final Map<String, Consumer<String>> actions = new HashMap<>();
    String inputHint = "";
    String inputValue = "";
    /**
     * An empty string means the input field has no submit callback.
     */
    String submitAction = "";
    /** Position, an die das Menü gebunden ist; ist der Spieler bei einer Aktion zu weit weg, wird es geschlossen. */
    @Nullable BlockPos anchor;

    /**
     * The counter belongs to each Menu instance, so ids are unique only within one menu and a
     * rebuilt menu starts again at "a0".
     */
    private int nextAction = 0;
    boolean large;

    /** Großes Menü. */
    public Menu large() { this.large = true; return this; }

    public Menu(String title) {
        this.title = title;
    }

    public Menu subtitle(String s) {
        this.subtitle = s;
        return this;
    }

    public Menu icon(Item item) {
        // Stores the registry key as text, e.g. "minecraft:bread", for the client to resolve.
        this.icon = BuiltInRegistries.ITEM.getKey(item).toString();
        return this;
    }

    /** Bindet das Menü an die Position {@code pos}. */
    public Menu anchor(BlockPos pos) {
        // Stores an immutable copy so a mutable position passed in cannot change the anchor later.
        this.anchor = pos.immutable();
        return this;
    }

    public Menu header(String text) {
        rows.add(new MenuPayload.Row(MenuPayload.RowType.HEADER, text, "", "", GOLD, List.of()));
        return this;
    }

    public Menu text(String text) {
        return text(text, GRAY);
    }

    public Menu text(String text, int color) {
        rows.add(new MenuPayload.Row(MenuPayload.RowType.TEXT, text, "", "", color, List.of()));
        return this;
    }

    public Menu stat(String label, String value) {
        return stat(label, value, WHITE);
    }

    public Menu stat(String label, String value, int color) {
        rows.add(new MenuPayload.Row(MenuPayload.RowType.STAT, label, value, "", color, List.of()));
        return this;
    }

    /** Eine Zeile mit dem Gegenstand links (Icon) und {@code label: value} rechts. */
    public Menu item(Item item, String label, String value) {
        // Uses the STAT row type like stat(), but puts the item key in the third field so the row
        // shows an icon.
        rows.add(new MenuPayload.Row(MenuPayload.RowType.STAT, label, value,
                BuiltInRegistries.ITEM.getKey(item).toString(), WHITE, List.of()));
        return this;
    }

    public Menu item(Item item, String label, String value, int color) {
        rows.add(new MenuPayload.Row(MenuPayload.RowType.STAT, label, value,
                BuiltInRegistries.ITEM.getKey(item).toString(), color, List.of()));
        return this;
    }

    public Menu spacer() {
        rows.add(new MenuPayload.Row(MenuPayload.RowType.SPACER, "", "", "", 0, List.of()));
        return this;
    }

    public Menu button(String label, MenuPayload.Style style, Consumer<String> action) {
        // A single button becomes its own button row.
        return buttons(new Btn(label, style, action));
    }

    /** Eine Reihe von Knöpfen in einer Zeile. */
    public Menu buttons(Btn... btns) {
        List<MenuPayload.Button> list = new ArrayList<>();
        for (Btn b : btns) {
            // Null entries are skipped, so callers can pass conditional buttons inline.
            if (b == null) continue;
            // A button without an action gets no id and is forced to DISABLED, whatever style it
            // was given.
            String id = b.action == null ? "" : register(b.action);
            list.add(new MenuPayload.Button(b.label, id, b.action == null ? MenuPayload.Style.DISABLED : b.style));
        }
        // If all entries were null, no row is added.
        if (!list.isEmpty()) rows.add(new MenuPayload.Row(MenuPayload.RowType.BUTTONS, "", "", "", 0, list));
        return this;
    }

    /** Ein Eingabefeld; beim Absenden wird {@code onSubmit(text)} aufgerufen. */
    public Menu input(String hint, String value, @Nullable Consumer<String> onSubmit) {
        this.inputHint = hint;
        this.inputValue = value == null ? "" : value;
        // Without a callback, submitAction keeps its previous value.
        if (onSubmit != null) this.submitAction = register(onSubmit);
        return this;
    }

    private String register(Consumer<String> action) {
        // Ids are "a" plus the running count; the third registration gets "a2".
        String id = "a" + nextAction++;
        actions.put(id, action);
        return id;
    }

    // --- kleine Helfer fürs Aufbauen in einer Zeile ---
    public static Btn btn(String label, Consumer<String> action) {
        return new Btn(label, MenuPayload.Style.NORMAL, action);
    }

    public static Btn primary(String label, Consumer<String> action) {
        return new Btn(label, MenuPayload.Style.PRIMARY, action);
    }

    public static Btn danger(String label, Consumer<String> action) {
        return new Btn(label, MenuPayload.Style.DANGER, action);
    }

    public static Btn disabled(String label) {
        return new Btn(label, MenuPayload.Style.DISABLED, null);
    }

    public record Btn(String label, MenuPayload.Style style, @Nullable Consumer<String> action) {
    }

    MenuPayload toPayload(int id) {
        // The rows are copied, so rows added after this call do not change the payload.
        return new MenuPayload(id, false, title, subtitle, icon, List.copyOf(rows),
                inputHint, inputValue, submitAction, large);
    }

    // --- Lesehilfen ---
    public List<MenuPayload.Row> rows() {
        // Returns the live list, not a copy.
        return rows;
    }

    /** Die Aktion des Buttons mit genau dieser Beschriftung, sonst {@code null}. */
    @Nullable public Consumer<String> actionFor(String label) {
        for (MenuPayload.Row r : rows) {
            for (MenuPayload.Button b : r.buttons()) {
                // Returns the first label match in row order. For a disabled button the id is "",
                // which is not in the map, so the result is null.
                if (b.label().equals(label)) return actions.get(b.action());
            }
        }
        return null;
    }

    /** {@code true}, wenn es einen Button mit genau der Beschriftung {@code label} gibt. */
    public boolean hasButton(String label) {
        for (MenuPayload.Row r : rows) {
            for (MenuPayload.Button b : r.buttons()) {
                // Matches disabled buttons too, so this can be true while actionFor returns null.
                if (b.label().equals(label)) return true;
            }
        }
        return false;
    }
}
