package de.dorrovio.data;

import net.minecraft.core.BlockPos;

/**
 * Rechteckige Fläche in X/Z, ohne Höhe. Alle Grenzen sind inklusive:
 * minX..maxX und minZ..maxZ gehören beide dazu.
 * Der Konstruktor prüft und ordnet nichts (Shape.bounds baut bewusst eine leere, umgedrehte
 * Fläche); nur {@link #of} sortiert die Ecken.
 */
public record Area(int minX, int minZ, int maxX, int maxZ) {

    /** Fläche zwischen zwei Ecken in beliebiger Reihenfolge; Y wird ignoriert. */
    public static Area of(BlockPos a, BlockPos b) {
        return new Area(Math.min(a.getX(), b.getX()), Math.min(a.getZ(), b.getZ()),
                Math.max(a.getX(), b.getX()), Math.max(a.getZ(), b.getZ()));
    }

    /**
     * Gegenstück zu {@link #toArray}. getIntArray liefert für einen fehlenden Schlüssel ein
     * leeres Array; fehlende Werte zählen dann als 0.
     */
    public static Area fromArray(int[] a) {
        return new Area(a.length > 0 ? a[0] : 0, a.length > 1 ? a[1] : 0,
                a.length > 2 ? a[2] : 0, a.length > 3 ? a[3] : 0);
    }

    /** Speicherform: [minX, minZ, maxX, maxZ]. */
    public int[] toArray() {
        return new int[]{minX, minZ, maxX, maxZ};
    }

    public boolean contains(int x, int z) {
        return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
    }

    /** Die Höhe des Blocks spielt keine Rolle: Stadt und Viertel sind Säulen. */
    public boolean contains(BlockPos pos) {
        return contains(pos.getX(), pos.getZ());
    }

    /** Liegt die andere Fläche ganz in dieser? */
    public boolean containsArea(Area o) {
        return o.minX >= minX && o.maxX <= maxX && o.minZ >= minZ && o.maxZ <= maxZ;
    }

    /** Mindestens eine gemeinsame Blocksäule. */
    public boolean intersects(Area o) {
        return o.minX <= maxX && o.maxX >= minX && o.minZ <= maxZ && o.maxZ >= minZ;
    }

    /**
     * Überlappt oder grenzt mit einer Kante an (z. B. maxX + 1 == o.minX bei überlappendem
     * Z-Bereich). Eine Berührung nur an der Ecke zählt nicht.
     */
    public boolean touches(Area o) {
        if (intersects(o)) return true;
        boolean sideX = (o.maxX + 1 == minX || maxX + 1 == o.minX) && o.minZ <= maxZ && o.maxZ >= minZ;
        boolean sideZ = (o.maxZ + 1 == minZ || maxZ + 1 == o.minZ) && o.minX <= maxX && o.maxX >= minX;
        return sideX || sideZ;
    }

    /** Ausdehnung in X, Grenzen inklusive: 3200..3247 ergibt 48. */
    public int width() {
        return maxX - minX + 1;
    }

    /** Ausdehnung in Z. */
    public int depth() {
        return maxZ - minZ + 1;
    }

    /** Anzahl der Blocksäulen (m²). */
    public int size() {
        return width() * depth();
    }

    public int centerX() {
        return Math.floorDiv(minX + maxX, 2);
    }

    public int centerZ() {
        return Math.floorDiv(minZ + maxZ, 2);
    }

    @Override
    public String toString() {
        return width() + "x" + depth() + " (" + minX + ", " + minZ + " bis " + maxX + ", " + maxZ + ")";
    }
}
