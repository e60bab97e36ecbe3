/*
 * Treats a parcel as a list of Area rectangles and answers geometry questions about their union:
 * the bounding box, whether a point is inside, the number of blocks covered, overlap with another
 * parcel, whether a rectangle is covered, and whether a new rectangle touches along an edge. When
 * the answer depends on the union and not on one rectangle, size and containsArea test each block
 * of the bounding box or of the candidate rectangle through contains. describe combines bounds and
 * size into a summary text.
 */
package de.dorrovio.data;

import java.util.List;

/**
 * Flächenlogik über Parzellen-Rechtecken. Jede Parzelle ist eine Liste von
 * Rechtecken, die gemeinsam ihre Fläche bilden (ein L gilt nicht als Rechteck).
 */
public final class Shape {
    private Shape() {}

    /**
     * Precondition: at least one rectangle. With none, the loop never runs and the sentinel
     * extremes come back unchanged as the Area.
     */
    public static Area bounds(List<Area> parts) {
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (Area a : parts) {
            minX = Math.min(minX, a.minX());
            minZ = Math.min(minZ, a.minZ());
            maxX = Math.max(maxX, a.maxX());
            maxZ = Math.max(maxZ, a.maxZ());
        }
        return new Area(minX, minZ, maxX, maxZ);
    }

    public static boolean contains(List<Area> parts, int x, int z) {
        for (Area a : parts) {
            if (a.contains(x, z)) return true;
        }
        return false;
    }

    /**
     * Summing the sizes of the rectangles would count overlapping blocks twice, so each block of
     * the bounding box is tested exactly once. Example: squares (0,0)-(1,1) and (1,1)-(2,2) give a
     * 3x3 box with 7 covered blocks, not 8.
     */
    public static int size(List<Area> parts) {
        if (parts.size() == 1) return parts.get(0).size();
        Area b = bounds(parts);
        int n = 0;
        for (int x = b.minX(); x <= b.maxX(); x++) {
            for (int z = b.minZ(); z <= b.maxZ(); z++) {
                if (contains(parts, x, z)) n++;
            }
        }
        return n;
    }

    public static boolean intersects(List<Area> a, List<Area> b) {
        for (Area x : a) for (Area y : b) if (x.intersects(y)) return true;
        return false;
    }

    public static boolean containsArea(List<Area> parts, Area area) {
        for (Area a : parts) if (a.containsArea(area)) return true;
        // nicht in einem einzelnen Rechteck — trotzdem in der Vereinigung?
        // dann muss jeder Block der Fläche von irgendeinem Teil kommen.
        for (int x = area.minX(); x <= area.maxX(); x++)
            for (int z = area.minZ(); z <= area.maxZ(); z++)
                if (!contains(parts, x, z)) return false;
        return true;
    }

    /**
     * sideX means next lies directly left or right of a, with no gap between their x ranges, while
     * their z ranges overlap. sideZ is the same test across z. Example: a=(0,0)-(4,4) with
     * next=(5,2)-(8,3) attaches through sideX. next=(5,5)-(8,8) only meets a corner and does not
     * attach.
     */
    public static boolean attaches(List<Area> parts, Area next) {
        for (Area a : parts) {
            if (a.intersects(next)) return true;  // überlappt
            boolean sideX = (next.maxX() + 1 == a.minX() || a.maxX() + 1 == next.minX())
                    && next.minZ() <= a.maxZ() && next.maxZ() >= a.minZ();
            boolean sideZ = (next.maxZ() + 1 == a.minZ() || a.maxZ() + 1 == next.minZ())
                    && next.minX() <= a.maxX() && next.maxX() >= a.minX();
            if (sideX || sideZ) return true;          // Ecken zählen nicht
        }
        return false;
    }

    public static String describe(List<Area> parts) {
        Area b = bounds(parts);
        return parts.size() == 1
                ? parts.get(0).toString()
                : size(parts) + " m² aus " + parts.size() + " Rechtecken ("
                        + b.width() + "x" + b.depth() + " gesamt)";
    }
}
