package de.dorrovio.logic;

import de.dorrovio.data.Street;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * Wo steht was, wenn man eine Straße baut — als pure Geometrie, ohne eine
 * einzige Blockplatzierung. Fahrbahn innerhalb der Breite, Laternen im Takt,
 * Bäume dazwischen. Die Liste ist deterministisch sortiert.
 */
public final class StreetPlan {

    /** Abstand der Laternen in Blöcken. */
    public static final int LAMP_SPACING = 12;

    public enum Kind { ROAD, LAMP, TREE }

    /**
     * Ein Planeintrag. {@code edge} markiert den Seitenstreifen, {@code center}
     * den Mittelstreifen, der im 4-Block-Takt unterbrochen ist. {@code alongX}
     * sagt, ob die Fahrtrichtung eher entlang X verläuft.
     */
    public record Item(Kind kind, int x, int z, double y, double along, boolean edge, boolean center,
                       boolean alongX) {}

    private StreetPlan() {}

    public static List<Item> of(Street s, int tier) {
        List<Item> items = new ArrayList<>();
        if (s.nodes.size() < 2) return items;
        double half = s.halfWidth();

        // Fahrbahn: jede Spalte innerhalb der Breite, auf die Mittellinie projiziert.
        Set<Long> seen = new HashSet<>();
        for (int i = 1; i < s.nodes.size(); i++) {
            BlockPos a = s.nodes.get(i - 1), b = s.nodes.get(i);
            // The search box around each segment is widened by the half width rounded up plus one.
            // For example, half 1.5 gives a margin of 3, so no column within reach of the line is
            // missed.
            int r = (int) Math.ceil(half) + 1;
            for (int x = Math.min(a.getX(), b.getX()) - r; x <= Math.max(a.getX(), b.getX()) + r; x++)
                for (int z = Math.min(a.getZ(), b.getZ()) - r; z <= Math.max(a.getZ(), b.getZ()) + r; z++) {
                    // Boxes of neighbouring segments overlap. Each column is projected once, so a
                    // column at a joint yields a single ROAD item, not two.
                    if (!seen.add(BlockPos.asLong(x, 0, z))) continue;
                    Street.Projection pr = s.project(x + 0.5, z + 0.5);
                    // The 1e-6 tolerance keeps columns that lie exactly at the half width.
                    if (pr == null || pr.dist() > half + 1e-6) continue;
                    // Seitenstreifen: die äußerste Blockreihe innerhalb der Breite.
                    boolean edge = pr.dist() > half - 1.0 + 1e-6;
                    // This marks the two blocks nearest the line in the first two of every four
                    // blocks along the street, which gives two painted blocks and then a two-block
                    // gap.
                    boolean center = pr.dist() < 0.5 && (int) Math.floor(pr.along()) % 4 < 2;
                    boolean alongX = Math.abs(pr.dirX()) >= Math.abs(pr.dirZ());
                    items.add(new Item(Kind.ROAD, x, z, pr.y(), pr.along(), edge, center, alongX));
                }
        }

        double len = s.length();
        // Integer division, so width 3 gives 2, width 5 gives 3 and width 7 gives 4 columns out
        // from the centre line.
        int fromCenter = s.width / 2 + 1;
        if (tier >= 3) {
            int side = 0;
            // Unter Stufe 4 wechseln die Laternen die Seite, ab Stufe 4 stehen sie beidseitig.
            for (double a = LAMP_SPACING / 2.0; a < len; a += LAMP_SPACING, side++) {
                if (tier >= 4) {
                    addSide(items, s, a, fromCenter, +1, Kind.LAMP);
                    addSide(items, s, a, fromCenter, -1, Kind.LAMP);
                } else {
                    addSide(items, s, a, fromCenter, side % 2 == 0 ? +1 : -1, Kind.LAMP);
                }
            }
        }
        if (tier >= 5) {
            int every = LAMP_SPACING;
            for (double a = every; a < len; a += every) {
                addSide(items, s, a, fromCenter, +1, Kind.TREE);
                addSide(items, s, a, fromCenter, -1, Kind.TREE);
            }
        }

        // At equal position along the street, ROAD comes before LAMP before TREE. Because
        // List.sort is stable, equal keys keep their insertion order.
        items.sort(Comparator.<Item>comparingDouble(it -> it.along()).thenComparingInt(it -> it.kind().ordinal()));
        return items;
    }

    private static void addSide(List<Item> items, Street s, double along, int offset, int side, Kind kind) {
        double[] pt = s.pointAt(along);
        // Normale zur Fahrtrichtung, Vorzeichen nach Seite.
        double nx = pt[4] * side, nz = -pt[3] * side;
        // Erster freier Platz ab der Straßenkante, bis zu zwei Felder weiter außen.
        for (int o = offset; o <= offset + 2; o++) {
            // Lamps and trees take the height of the centre-line point, not of their own column.
            int x = (int) Math.floor(pt[0] + nx * o);
            int z = (int) Math.floor(pt[1] + nz * o);
            Street.Projection pr = s.project(x + 0.5, z + 0.5);
            // Three offsets are tried. If all still lie on the road, for example inside a tight
            // bend, the item is dropped.
            if (pr != null && pr.dist() <= s.halfWidth() + 1e-6) continue; // noch Straße
            items.add(new Item(kind, x, z, pt[2], along, false, false, false));
            return;
        }
        // kein freier Platz gefunden — dann eben nicht
    }

    /** Anzahl der Fahrbahnfelder im Plan. */
    public static int roadCount(List<Item> plan) {
        int n = 0;
        for (Item it : plan) if (it.kind() == Kind.ROAD) n++;
        return n;
    }
}
