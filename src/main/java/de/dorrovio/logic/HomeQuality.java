/*
 * Rates a plot by scanning the blocks in its area for furnishings, folding what it finds into a
 * feature bitmask, and scoring that mask against per-type weights. evaluate does the scan and
 * writes quality, features, bed and furniture data back onto the Plot. label turns those stored
 * values into a short rating text. report runs evaluate, marks the city data dirty and prints the
 * rating, the weighted features present and missing, and rent and sale prices. WEIGHTS is read
 * both for scoring in evaluate and for the feature listing in report.
 */
package de.dorrovio.logic;

import de.dorrovio.block.LadenthekeBlock;
import de.dorrovio.block.ParkbankBlock;
import de.dorrovio.block.SchreibtischBlock;
import de.dorrovio.block.StrassenlaterneBlock;
import de.dorrovio.data.Plot;
import de.dorrovio.data.StadtData;
import de.dorrovio.util.Msg;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.AbstractCauldronBlock;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.ChiseledBookShelfBlock;
import net.minecraft.world.level.block.CraftingTableBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.JukeboxBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.neoforged.neoforge.common.Tags;

/** Gutachter: scannt den Grundriss nach Ausstattung und berechnet Punkte. */
public final class HomeQuality {

    /** Bewertung pro Wohnungstyp – was dort wichtig ist, summiert max. ~100 Punkte. */
    private static final Map<Plot.Type, Map<Plot.Feature, Integer>> WEIGHTS = new EnumMap<>(Plot.Type.class);

    static {
        // One map instance is shared by WOHNUNG, HAUS and MEHRFAMILIENHAUS, so editing it changes
        // all three; its weights add up to exactly 100 (20+20+10+10+15+10+10+5).
        Map<Plot.Feature, Integer> home = new EnumMap<>(Plot.Feature.class);
        home.put(Plot.Feature.TUER,     20);
        home.put(Plot.Feature.BETT,     20);
        home.put(Plot.Feature.LICHT,    10);
        home.put(Plot.Feature.FENSTER,  10);
        home.put(Plot.Feature.KUECHE,   15);
        home.put(Plot.Feature.STAURAUM, 10);
        home.put(Plot.Feature.BAD,      10);
        home.put(Plot.Feature.DEKO,      5);
        WEIGHTS.put(Plot.Type.WOHNUNG, home);
        WEIGHTS.put(Plot.Type.HAUS, home);
        WEIGHTS.put(Plot.Type.MEHRFAMILIENHAUS, home);

        // Hotel weights also total 100; a hotel has no KUECHE or STAURAUM entry, so a furnace or
        // chest found there adds nothing to its score.
        Map<Plot.Feature, Integer> hotel = new EnumMap<>(Plot.Feature.class);
        hotel.put(Plot.Feature.TUER,    20);
        hotel.put(Plot.Feature.BETT,    30);
        hotel.put(Plot.Feature.LICHT,   10);
        hotel.put(Plot.Feature.FENSTER, 15);
        hotel.put(Plot.Feature.BAD,     15);
        hotel.put(Plot.Feature.DEKO,    10);
        WEIGHTS.put(Plot.Type.HOTEL, hotel);

        // Shop weights total 100 (25+20+15+25+15), with THEKE as heavy as the door.
        Map<Plot.Feature, Integer> shop = new EnumMap<>(Plot.Feature.class);
        shop.put(Plot.Feature.TUER,     25);
        shop.put(Plot.Feature.LICHT,    20);
        shop.put(Plot.Feature.FENSTER,  15);
        shop.put(Plot.Feature.THEKE,    25);
        shop.put(Plot.Feature.STAURAUM, 15);
        WEIGHTS.put(Plot.Type.LADEN, shop);

        // Storage weights total 100, and STAURAUM alone gives 60 of them.
        Map<Plot.Feature, Integer> storage = new EnumMap<>(Plot.Feature.class);
        storage.put(Plot.Feature.TUER,     20);
        storage.put(Plot.Feature.STAURAUM, 60);
        storage.put(Plot.Feature.LICHT,    20);
        WEIGHTS.put(Plot.Type.LAGER, storage);
    }

    /** Suchhöhe unter/über dem Home-Punkt bei Flächen ohne eigene Raumgrenzen. */
    private static final int BELOW = 3;
    /**
     * For a plot whose home point is at y=64, the scan covers y 61 to 74.
     */
    private static final int ABOVE = 10;

    /**
     * Larger areas are clipped from the min corner: an area with minX 0 and maxX 100 is scanned
     * only from 0 to 63.
     */
    private static final int MAX_SIDE = 64; // maximale Größe einer Fläche in einer Dimension

    private HomeQuality() {}

    /**
     * Returns the shared map itself, not a copy, and null for a type without an entry.
     */
    public static Map<Plot.Feature, Integer> weights(Plot.Type type) {
        return WEIGHTS.get(type);
    }

    /** Führt das Gutachten durch und aktualisiert das Plot-Objekt. Gibt false zurück,
     *  wenn der Bereich nicht vollständig geladen ist (Plot bleibt dann unverändert). */
    public static boolean evaluate(ServerLevel level, Plot p) {
        // Units use their own stored Y bounds; other plots use a fixed window around the home
        // point.
        int outMinY = p.isUnit() ? p.minY : p.homePos.getY() - BELOW;
        int outMaxY = p.isUnit() ? p.maxY : p.homePos.getY() + ABOVE;
        int minX = p.area.minX(), maxX = Math.min(p.area.maxX(), p.area.minX() + MAX_SIDE - 1);
        int minZ = p.area.minZ(), maxZ = Math.min(p.area.maxZ(), p.area.minZ() + MAX_SIDE - 1);
        // Only units get the extra shell, which lets doors and windows in their boundary walls
        // count.
        int e = p.isUnit() ? 1 : 0; // 1-Block-Schale außen (Türen, Fenster)

        // The unwidened box is kept so the scan can later tell interior blocks from shell blocks.
        int ix1 = minX, ix2 = maxX, iy1 = outMinY, iy2 = outMaxY, iz1 = minZ, iz2 = maxZ;
        minX -= e; maxX += e; minZ -= e; maxZ += e; outMinY -= e; outMaxY += e;
        // The chunk check uses the widened X/Z bounds and returns before any Plot field is
        // touched.
        if (!level.hasChunksAt(minX, minZ, maxX, maxZ)) return false;

        // Y is clamped to the world's build limits only after widening, so the shell cannot push
        // the scan out of the world.
        outMinY = Math.max(outMinY, level.getMinBuildHeight());
        outMaxY = Math.min(outMaxY, level.getMaxBuildHeight() - 1);

        // features is a bitmask of Plot.Feature bits; the counters feed thresholds that are
        // applied after the scan.
        int features = 0, beds = 0, windows = 0, lights = 0;
        List<BlockPos> bedHeads = new ArrayList<>();
        List<BlockPos> furniture = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = outMinY; y <= outMaxY; y++) {
                    // pos is one mutable position reused for every block, which is why each stored
                    // position is copied with immutable().
                    BlockState s = level.getBlockState(pos.set(x, y, z));
                    if (s.isAir()) continue;
                    Block b = s.getBlock();
                    // Non-unit plots skip columns outside the drawn shape; for them e is 0, so
                    // every block that remains is inside.
                    if (!p.isUnit() && !p.inShape(x, z)) continue; // grobe Fläche: nur innerhalb des gezeichneten Teils
                    boolean inside = x >= ix1 && x <= ix2 && y >= iy1 && y <= iy2 && z >= iz1 && z <= iz2;

                    // Shell blocks can only supply doors, windows and lights, never furniture.
                    if (!inside) {
                        if (b instanceof DoorBlock) features |= Plot.Feature.TUER.bit();
                        if (s.is(Tags.Blocks.GLASS_BLOCKS) || s.is(Tags.Blocks.GLASS_PANES)) windows++;
                        if (s.getLightEmission(level, pos) > 0) lights++;
                        continue;
                    }

                    if (b instanceof DoorBlock) {
                        features |= Plot.Feature.TUER.bit();
                    } else if (b instanceof BedBlock) {
                        // Only the head half is counted, so each two-block bed counts once.
                        if (s.getValue(BedBlock.PART) == BedPart.HEAD) { beds++; bedHeads.add(pos.immutable()); }
                    } else if (b instanceof AbstractFurnaceBlock || b instanceof CampfireBlock) {
                        features |= Plot.Feature.KUECHE.bit(); furniture.add(pos.immutable());
                    } else if (b instanceof ChestBlock || b instanceof BarrelBlock || b instanceof ShulkerBoxBlock) {
                        features |= Plot.Feature.STAURAUM.bit(); furniture.add(pos.immutable());
                    } else if (b instanceof AbstractCauldronBlock) {
                        features |= Plot.Feature.BAD.bit(); furniture.add(pos.immutable());
                    } else if (b instanceof CraftingTableBlock || b instanceof LecternBlock
                            || b instanceof SchreibtischBlock || b instanceof ChiseledBookShelfBlock
                            || b instanceof JukeboxBlock || b == Blocks.BOOKSHELF) {
                        // These blocks are listed as furniture but set no feature bit.
                        furniture.add(pos.immutable());
                    } else if (b instanceof FlowerPotBlock || b instanceof AbstractBannerBlock
                            || s.is(BlockTags.WOOL_CARPETS) || b instanceof ParkbankBlock
                            || b instanceof StrassenlaterneBlock) {
                        // Decoration sets DEKO but is not added to the furniture list.
                        features |= Plot.Feature.DEKO.bit();
                    } else if (b instanceof LadenthekeBlock) {
                        features |= Plot.Feature.THEKE.bit(); furniture.add(pos.immutable());
                    }
                    // Fenster/Licht können sowohl von innen als auch von außen zählen
                    if (s.is(Tags.Blocks.GLASS_BLOCKS) || s.is(Tags.Blocks.GLASS_PANES)) windows++;
                    // Glass and light are checked after the else-if chain, so a glowing block such
                    // as a lit furnace also counts as a light.
                    if (s.getLightEmission(level, pos) > 0) lights++;
                }
            }
        }

        // Qualitäts-Schwellen-Features erst nach dem Scan ermitteln
        if (beds > 0) features |= Plot.Feature.BETT.bit();
        // One glass block is not enough; each pane counts separately, so two panes side by side
        // qualify.
        if (windows >= 2) features |= Plot.Feature.FENSTER.bit();
        if (lights >= 1) features |= Plot.Feature.LICHT.bit();

        int score = 0;
        // Only features weighted for this type score: a bed in a LADEN adds nothing.
        for (Map.Entry<Plot.Feature, Integer> en : WEIGHTS.get(p.type).entrySet()) {
            if ((features & en.getKey().bit()) != 0) score += en.getValue();
        }
        // Clamped to 100, although every weight map shown already sums to at most 100.
        p.quality = Math.min(100, score);
        p.features = features;
        p.beds = beds;
        p.bedHeads = bedHeads;
        // Only the first 32 furniture positions in scan order are kept; subList gives a view of
        // the list.
        p.furniture = furniture.size() > 32 ? furniture.subList(0, 32) : furniture;
        p.scanned = true;
        return true;
    }

    /** Kurzbeschreibung des letzten Gutachtens – Textliste von Stufe + Punkten + Hinweisen. */
    public static String label(Plot p) {
        // A negative quality marks a plot that has not been scanned.
        if (p.quality < 0) return "ungeprüft";
        // Thresholds are inclusive: 80 gives "gehoben", 79 gives "gut", 54 gives "einfach" and 29
        // gives "mangelhaft".
        String l = p.quality >= 80 ? "gehoben"
                : p.quality >= 55 ? "gut"
                : p.quality >= 30 ? "einfach" : "mangelhaft";
        // MEHRFAMILIENHAUS is not in this set, so it gets no privacy or bed hints.
        boolean living = p.type == Plot.Type.WOHNUNG || p.type == Plot.Type.HAUS
                || p.type == Plot.Type.HOTEL;
        // For living types, the hints for a missing door and a missing bed are appended before the
        // score.
        if (living && !p.has(Plot.Feature.TUER)) l += ", keine Privatsphäre";
        if (living && p.beds == 0) l += ", kein Bett";
        return l + " (" + p.quality + "/100)";
    }

    /** Vollständiges Gutachten inkl. Vor-/Nachteilen und Preisvorschlag. */
    public static void report(ServerPlayer sp, StadtData data, Plot p) {
        // When evaluate fails, the plot keeps its previous values and those are shown below.
        boolean ok = HomeQuality.evaluate(sp.serverLevel(), p);
        // Data is marked dirty even if the scan did not run.
        data.setDirty();
        Msg.header(sp, "Gutachten: " + p.name);
        if (!ok) Msg.plain(sp, "(Bereich nicht vollständig geladen – zeige letztes Gutachten)");
        // Room height counts both bounds: minY 64 and maxY 66 give 3.
        Msg.plain(sp, "Qualität: " + label(p) + " | Betten: " + p.beds
                + " | Nutzfläche: " + Math.round(p.effectiveSize()) + " m²"
                + (p.isUnit() ? " (Raumhöhe " + (p.maxY - p.minY + 1) + ")" : ""));
        StringBuilder yes = new StringBuilder(), no = new StringBuilder();
        // Iteration follows enum order because the weights are EnumMaps, so the listing is the
        // same on every report.
        for (Map.Entry<Plot.Feature, Integer> en : WEIGHTS.get(p.type).entrySet()) {
            StringBuilder target = p.has(en.getKey()) ? yes : no;
            // A separator goes before every entry except the first in each list.
            if (!target.isEmpty()) target.append(", ");
            target.append(en.getKey().display).append(" (").append(en.getValue()).append(")");
        }
        Msg.plain(sp, "Vorhanden: " + (yes.isEmpty() ? "nichts" : yes));
        if (!no.isEmpty()) Msg.plain(sp, "Fehlt: " + no);
        // The same district index scales both the rent and the sale suggestion and is printed next
        // to the quality factor.
        double idx = data.priceIndexOf(p);
        Msg.plain(sp, "Marktmiete jetzt: " + Msg.money(p.suggestedRent(idx))
                + " / " + p.type.rentDays + " Tag(e) | Marktwert: " + Msg.money(p.suggestedSale(idx))
                + " (Qualitätsfaktor ×" + String.format("%.2f", p.qualityFactor())
                + ", Viertel ×" + String.format("%.2f", idx) + ")");
    }
}
