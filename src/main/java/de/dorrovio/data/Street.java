/*
 * Models a street as a polyline of block nodes with a width of 3, 5 or 7, a build tier from 0 to
 * MAX_TIER, a version counter and an optional construction site. length sums the horizontal
 * distances between nodes. project finds the point on the polyline nearest to a horizontal
 * position and reports distance, station along the line, side, interpolated height and direction.
 * pointAt does the reverse, turning a station into a position and a direction. Geometry works on
 * block centres and uses height only for interpolation; save and load round-trip the fields, and
 * load clamps tier and width.
 */
package de.dorrovio.data;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;

/**
 * Eine Straße: eine Leitlinie aus Knoten mit Breite und Ausbaustufe.
 */
public class Street {
    public static final int MAX_NODES = 32;
    /** Maximale Länge eines Straßenstücks. */
    public static final int MAX_SEGMENT = 96;
    public static final int MAX_LENGTH = 512;
    public static final int MAX_TIER = 5;

    public int id;
    public String name;
    public String town;
    public final List<BlockPos> nodes = new ArrayList<>();
    /** Breite in Blöcken (ungerade): 3/5/7. */
    public int width = 3;
    /** Ausbaustufe: 0=geplant, 1=Pfad, 2=Schotter, 3=Pflaster, 4=Asphalt, 5=Allee. */
    public int tier = 0;
    public int version = 0;
    /** Aktuelle Baustelle, falls vorhanden. */
    @Nullable
    public BlockPos site;

    public Street(int id, String name, String town) {
        this.id = id;
        this.name = name;
        this.town = town;
    }

    /**
     * Indexed by tier. Both this array and TIER_FACTORS need MAX_TIER + 1 entries.
     */
    public static final String[] TIER_NAMES =
            {"geplant", "Trampelpfad", "Schotterweg", "Pflasterstraße", "Asphaltstraße", "Allee"};
    /** Preisfaktor je Ausbaustufe. */
    public static final double[] TIER_FACTORS = {0.95, 1.0, 1.03, 1.06, 1.1, 1.15};

    public static String tierName(int tier) {
        // Out-of-range tiers are clamped: -2 reads index 0 and 9 reads index 5.
        return TIER_NAMES[Math.max(0, Math.min(MAX_TIER, tier))];
    }

    public String tierName() {
        return tierName(tier);
    }

    public double length() {
        double sum = 0;
        for (int i = 1; i < nodes.size(); i++) sum += dist(nodes.get(i - 1), nodes.get(i));
        return sum;
    }

    /**
     * Horizontal distance only, y is ignored. Example: (0,64,0) to (3,70,4) is 5.
     */
    static double dist(BlockPos a, BlockPos b) {
        double dx = b.getX() - a.getX(), dz = b.getZ() - a.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Halbe Fahrbahnbreite in Blöcken. */
    public double halfWidth() {
        // Example: width 5 gives 2.5.
        return width / 2.0;
    }

    public record Projection(double dist, double along, int side,
                             double y, double dirX, double dirZ, double signed) {}

    /**
     * Projiziert einen Punkt auf die Linie: Abstand (m), Stationierung
     * (Bogenlänge ab start), Seite (1=links, −1=rechts, 0=auf der Linie),
     * die Höhe am Lotfuß (lineare Interpolation auf den Segmenten), die
     * Einheitsrichtung des Lotfuß-Segments und den vorzeichenbehafteten
     * Seitenabstand (signed > 0 links, < 0 rechts).
     */
    @Nullable
    public Projection project(double px, double pz) {
        if (nodes.size() < 2) return null;
        Projection best = null;
        double start = 0;
        for (int i = 1; i < nodes.size(); i++) {
            BlockPos a = nodes.get(i - 1), b = nodes.get(i);
            double ax = a.getX() + 0.5, az = a.getZ() + 0.5;
            double bx = b.getX() + 0.5, bz = b.getZ() + 0.5;
            double dx = bx - ax, dz = bz - az;
            double len = Math.sqrt(dx * dx + dz * dz);
            // Zero-length segments from repeated nodes are skipped and add nothing to the station.
            if (len < 1e-6) continue;
            double ux = dx / len, uz = dz / len;
            // Clamping t to [0, len] keeps the foot on the segment, so points beyond either end
            // project onto the endpoint.
            double t = Math.max(0, Math.min(len, (px - ax) * ux + (pz - az) * uz));
            double cx = ax + ux * t, cz = az + uz * t;
            double ox = px - cx, oz = pz - cz;
            double d = Math.sqrt(ox * ox + oz * oz);
            // cross > 0 → rechte Seite (signed negativ, side −1)
            double cross = ux * (pz - az) - uz * (px - ax);
            // Example: for a segment along +x from (0.5,0.5) and a point with pz = 3.5, cross = 3,
            // so side is -1 and signed is -3.
            int side = Math.abs(cross) < 1e-6 ? 0 : (cross < 0 ? 1 : -1);
            double y = a.getY() + (b.getY() - a.getY()) * (t / len);
            // A later segment replaces the best only if it is closer by more than 1e-9. At ties,
            // such as at a shared corner node, the earlier segment and its lower station win.
            if (best == null || d < best.dist - 1e-9) {
                // signed is the perpendicular offset from the segment's infinite line, so it can
                // differ from dist when the foot is clamped to an endpoint.
                best = new Projection(d, start + t, side, y, ux, uz, -cross);
            }
            start += len;
        }
        return best;
    }

    /** Punkt (x, z, y) und Richtung (dirX, dirZ) an einer Stationierung. */
    public double[] pointAt(double along) {
        double start = 0;
        for (int i = 1; i < nodes.size(); i++) {
            BlockPos a = nodes.get(i - 1), b = nodes.get(i);
            double ax = a.getX() + 0.5, az = a.getZ() + 0.5;
            double dx = b.getX() + 0.5 - ax, dz = b.getZ() + 0.5 - az;
            double len = Math.sqrt(dx * dx + dz * dz);
            if (len < 1e-6) continue;
            // The last segment also takes stations past the end, and t is clamped. Example: along
            // = 200 on a street 150 long returns the final node; a negative along returns the
            // first node.
            if (along <= start + len || i == nodes.size() - 1) {
                double t = Math.max(0, Math.min(len, along - start));
                return new double[]{ax + dx / len * t, az + dz / len * t,
                        a.getY() + (b.getY() - a.getY()) * (t / len), dx / len, dz / len};
            }
            start += len;
        }
        // Reached only when there is a single node or every segment has zero length; the result is
        // the first node's centre with direction +x. This fallback needs at least one node.
        BlockPos a = nodes.get(0);
        return new double[]{a.getX() + 0.5, a.getZ() + 0.5, a.getY(), 1, 0};
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putInt("id", id);
        t.putString("name", name);
        t.putString("town", town);
        ListTag list = new ListTag();
        // Nodes are written as three-int arrays; load drops arrays of any other length.
        for (BlockPos p : nodes) list.add(new IntArrayTag(new int[]{p.getX(), p.getY(), p.getZ()}));
        t.put("nodes", list);
        t.putInt("width", width);
        t.putInt("tier", tier);
        t.putInt("version", version);
        // Omitted when there is no site; load turns a missing site back into null.
        if (site != null) t.put("site", NbtUtils.writeBlockPos(site));
        return t;
    }

    public static Street load(CompoundTag t) {
        Street s = new Street(t.getInt("id"), t.getString("name"), t.getString("town"));
        for (Tag n : t.getList("nodes", Tag.TAG_INT_ARRAY)) {
            int[] a = ((IntArrayTag) n).getAsIntArray();
            if (a.length == 3) s.nodes.add(new BlockPos(a[0], a[1], a[2]));
        }
        s.width = t.contains("width") ? t.getInt("width") : 3;
        // Any width other than 3, 5 or 7 falls back to 3.
        if (s.width != 3 && s.width != 5 && s.width != 7) s.width = 3;
        // The tier is clamped to 0..MAX_TIER, so TIER_NAMES and TIER_FACTORS can be indexed
        // directly.
        s.tier = Math.max(0, Math.min(MAX_TIER, t.getInt("tier")));
        s.version = t.getInt("version");
        s.site = NbtUtils.readBlockPos(t, "site").orElse(null);
        return s;
    }
}
