/*
 * Keeps each player's selection state in memory, in static concurrent maps: two corners per
 * selection kind, the street nodes and width, and the rectangles of a plot shape under
 * construction. The plot editor works in steps. The player marks two AREA corners, addPart appends
 * that rectangle and clears the corners for the next one, and shape previews the result.
 */
package de.dorrovio.util;

import de.dorrovio.data.Area;
import de.dorrovio.data.Shape;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

/** Flüchtige Markierungen je Spieler: Eck-Paare, Strassen-Knoten und Grundstücks-Formen. */
public final class Selections {

    public enum Kind { AREA, UNIT, DISTRICT }

    private static final Map<UUID, BlockPos[]> SELECTIONS = new ConcurrentHashMap<>();

    private Selections() {}

    // je Markierungs-Art zwei Ecken
    private static int slot(Kind kind, int index) {
        // Corners sit in one flat array, two per kind, so DISTRICT corner 1 is slot 2*2+1 = 5.
        // index must be 0 or 1, because other values land in another kind's slot or past the end.
        return kind.ordinal() * 2 + index;
    }

    public static void set(UUID player, Kind kind, int index, BlockPos pos) {
        // The six-slot array is created on first use, and pos.immutable() keeps a stored corner
        // from changing if the caller later reuses a mutable position.
        SELECTIONS.computeIfAbsent(player, k -> new BlockPos[Kind.values().length * 2])[slot(kind, index)] = pos.immutable();
    }

    @Nullable
    public static BlockPos get(UUID player, Kind kind, int index) {
        BlockPos[] s = SELECTIONS.get(player);
        return s == null ? null : s[slot(kind, index)];
    }

    @Nullable
    public static Area area(UUID player, Kind kind) {
        BlockPos a = get(player, kind, 0), b = get(player, kind, 1);
        return (a != null && b != null) ? Area.of(a, b) : null;
    }

    /** Markierte Höhe [minY, maxY]; 0, solange nicht beide Ecken gesetzt sind. */
    public static int minY(UUID player, Kind kind) {
        BlockPos a = get(player, kind, 0), b = get(player, kind, 1);
        return (a != null && b != null) ? Math.min(a.getY(), b.getY()) : 0;
    }

    public static int maxY(UUID player, Kind kind) {
        BlockPos a = get(player, kind, 0), b = get(player, kind, 1);
        return (a != null && b != null) ? Math.max(a.getY(), b.getY()) : 0;
    }

    public static void clear(UUID player, Kind kind) {
        // Only this kind's two slots are reset, and the corners of the other kinds stay.
        BlockPos[] s = SELECTIONS.get(player);
        if (s != null) {
            s[slot(kind, 0)] = null;
            s[slot(kind, 1)] = null;
        }
    }

    public static void clearAll(UUID player) {
        SELECTIONS.remove(player);
        PARTS.remove(player);
        STREET_NODES.remove(player);
        STREET_WIDTH.remove(player);
    }

    // ── Strasse ─────────────────────────────────────────────────────────
    /** Gesetzte Strassen-Knoten je Spieler. */
    private static final Map<UUID, List<BlockPos>> STREET_NODES = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> STREET_WIDTH = new ConcurrentHashMap<>();

    public static List<BlockPos> streetNodes(UUID player) {
        // Returns the live list and creates it on demand, so callers add nodes to it directly.
        return STREET_NODES.computeIfAbsent(player, k -> new CopyOnWriteArrayList<>());
    }

    public static void clearStreet(UUID player) {
        STREET_NODES.remove(player);
    }

    /** Gewählte Strassenbreite (3, 5 oder 7; Standard 3). */
    public static int streetWidth(UUID player) {
        return STREET_WIDTH.getOrDefault(player, 3);
    }

    public static void setStreetWidth(UUID player, int width) {
        // Any other width falls back to 3, so for example 4 is stored as 3.
        STREET_WIDTH.put(player, width == 5 || width == 7 ? width : 3);
    }

    // ── Kurzformen für Kind.AREA ────────────────────────────────────────
    public static void set(UUID player, int index, BlockPos pos) { set(player, Kind.AREA, index, pos); }
    @Nullable public static BlockPos get(UUID player, int index) { return get(player, Kind.AREA, index); }
    @Nullable public static Area area(UUID player) { return area(player, Kind.AREA); }
    /**
     * Unlike the two-argument clear, this form also throws away the shape parts built so far.
     */
    public static void clear(UUID player) { clear(player, Kind.AREA); PARTS.remove(player); }

    // ── Form-Editor für Grundstücke (max. 8 Rechtecke) ──────────────────
    private static final Map<UUID, List<Area>> PARTS = new ConcurrentHashMap<>();

    public static List<Area> parts(UUID player) {
        // With no parts yet this returns an unmodifiable empty list, otherwise it returns the
        // stored list itself.
        return PARTS.getOrDefault(player, List.of());
    }

    /**
     * Fügt die aktuelle Markierung als Rechteck hinzu.
     * @return Fehlermeldung oder {@code null} bei Erfolg
     */
    @Nullable
    public static String addPart(UUID player) {
        Area a = area(player);
        if (a == null) return "Markiere zuerst zwei Ecken des Rechtecks.";
        List<Area> list = PARTS.computeIfAbsent(player, k -> new CopyOnWriteArrayList<>());
        // The first rectangle is taken as it is. Later ones must touch or overlap the shape, and
        // this is checked before the limit of 8.
        if (!list.isEmpty() && !Shape.attaches(list, a)) {
            return "Das Rechteck muss an die bisherige Form angrenzen oder sie überlappen.";
        }
        if (list.size() >= 8) return "Höchstens 8 Rechtecke pro Grundstück.";
        list.add(a);
        // Uses the two-argument clear so that only the corners are reset and the parts just
        // extended are kept.
        clear(player, Kind.AREA);
        return null;
    }

    /** Alle schon gesetzten Teile plus das aktuelle Rechteck, sofern es angrenzt. */
    public static List<Area> shape(UUID player) {
        List<Area> list = new ArrayList<>(parts(player));
        Area a = area(player);
        // For the preview, the current rectangle is added only if it would attach. The limit of 8
        // is not checked here, and nothing is stored.
        if (a != null && (list.isEmpty() || Shape.attaches(list, a))) {
            list.add(a);
        }
        return list;
    }
}
