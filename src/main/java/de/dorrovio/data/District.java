/*
 * Holds a named district with its area and a price index, gives a text label for the index band,
 * and saves and loads itself as an NBT tag.
 */
package de.dorrovio.data;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/**
 * Benanntes Stadtviertel mit Preisindex.
 */
public class District {

    public static final double MIN_INDEX = 0.6;
    public static final double MAX_INDEX = 2.0;

    public String name;
    public Area area;
    public double priceIndex = 1.0;

    public District(String name, Area area) {
        this.name = name;
        this.area = area;
    }

    public boolean contains(BlockPos pos) {
        return area.contains(pos);
    }

    /** Beschreibung des Viertels nach seinem Preisindex. */
    public String label() {
        // Bands are checked from the highest down, so each threshold is an inclusive lower bound:
        // 1.4 and above is the top band, 1.1 up to below 1.4 the next, 0.9 up to below 1.1
        // average, and anything lower, e.g. 0.6, the simple band.
        if (priceIndex >= 1.4) return "Nobelviertel";
        if (priceIndex >= 1.1) return "gehobenes Viertel";
        if (priceIndex >= 0.9) return "durchschnittliches Viertel";
        return "einfaches Viertel";
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putString("name", name);
        t.putIntArray("area", area.toArray());
        t.putDouble("index", priceIndex);
        return t;
    }

    public static District load(CompoundTag t) {
        District d = new District(t.getString("name"), Area.fromArray(t.getIntArray("area")));
        // A tag without an index key falls back to 1.0, the same value a newly constructed
        // district starts with.
        d.priceIndex = t.contains("index") ? t.getDouble("index") : 1.0;
        return d;
    }
}
