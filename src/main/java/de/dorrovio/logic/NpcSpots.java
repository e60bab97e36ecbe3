package de.dorrovio.logic;

import de.dorrovio.data.Plot;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Ortslogik für NPCs: Stand-, Schlaf- und Thekenplätze finden. Reine Abfragen.
 */
public final class NpcSpots {

    private NpcSpots() {}

    /** Begehbarer, freier Stand: frei, Boden unter den Füßen, keine Betthälfte. */
    public static boolean standable(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos)) return false;
        BlockState feet = level.getBlockState(pos);
        BlockState head = level.getBlockState(pos.above());
        BlockState below = level.getBlockState(pos.below());
        return feet.getCollisionShape(level, pos).isEmpty()
            && head.getCollisionShape(level, pos.above()).isEmpty()
            && !below.getCollisionShape(level, pos.below()).isEmpty()
            && feet.getFluidState().isEmpty()
            && !(feet.getBlock() instanceof BedBlock)
            && !(below.getBlock() instanceof BedBlock)
            && level.getBlockEntity(pos.below()) == null; // nicht auf Blöcken mit Blockentität stehen
    }

    /**
     * Eingeschlossen? Mindestens drei Richtungen stoßen innerhalb von 8 Blöcken
     * an festes Material.
     */
    public static boolean enclosed(ServerLevel level, BlockPos pos) {
        int walls = 0;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            for (int i = 1; i <= 8; i++) {
                BlockPos p = pos.relative(d, i);
                // A direction counts as walled if either the foot or the head level is blocked.
                // The break counts each direction once, so walls ranges from 0 to 4.
                if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()
                    || !level.getBlockState(p.above()).getCollisionShape(level, p.above()).isEmpty()) {
                    walls++;
                    break;
                }
            }
        }
        return walls >= 3;
    }

    /** Decke über dem Stand (2 bis 8 Blöcke darüber)? */
    public static boolean roofed(ServerLevel level, BlockPos pos) {
        // Starts at 2 because standable already requires the block directly above the head to be
        // free.
        for (int dy = 2; dy <= 8; dy++) {
            BlockPos p = pos.above(dy);
            if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) return true;
        }
        return false;
    }

    /** Ein freier Standplatz auf dem Grundstück, bevorzugt drinnen. */
    public static @Nullable BlockPos interior(ServerLevel level, Plot plot, RandomSource rnd) {
        int minX = plot.area.minX(), maxX = plot.area.maxX();
        int minZ = plot.area.minZ(), maxZ = plot.area.maxZ();
        // Ränder vermeiden, außer auf winzigen Grundstücken.
        if (maxX - minX >= 3) {
            minX++; maxX--;
        }
        if (maxZ - minZ >= 3) {
            minZ++; maxZ--;
        }
        // Bevorzugt geschlossene Plätze; offene Stände nur als Notlösung.
        List<BlockPos> indoor = new ArrayList<>();
        List<BlockPos> outdoor = new ArrayList<>();
        // At most 48 samples are taken. Sampling stops early once six indoor spots are found.
        for (int i = 0; i < 48 && indoor.size() < 6; i++) {
            int x = minX + rnd.nextInt(maxX - minX + 1);
            int z = minZ + rnd.nextInt(maxZ - minZ + 1);
            if (!plot.inShape(x, z)) continue;

            // Einheit: die untersten Ebenen des Volumens nach einem Standplatz absuchen.
            if (plot.isUnit()) {
                // Searches the lowest three layers of the unit but never its top layer, so the
                // head block stays inside. Any hit counts as indoor.
                for (int y = plot.minY; y <= Math.min(plot.maxY - 1, plot.minY + 2); y++) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (standable(level, p)) { indoor.add(p); break; }
                }
                continue;
            }
            BlockPos floor = floor(level, x, z, plot.homePos.getY());
            if (floor == null) continue;
            // "Drinnen" verlangt Dach, Wände und eine Höhe nahe dem Hausniveau.
            boolean drinnen = roofed(level, floor) && enclosed(level, floor)
                && Math.abs(floor.getY() - plot.homePos.getY()) <= 16;
            (drinnen ? indoor : outdoor).add(floor);
        }
        if (!indoor.isEmpty()) return indoor.get(rnd.nextInt(indoor.size()));
        return outdoor.isEmpty() ? null : outdoor.get(rnd.nextInt(outdoor.size()));
    }

    /** Begehbarer, überdachter Boden bei x/z ohne Referenzhöhe. */
    public static @Nullable BlockPos floor(ServerLevel level, int x, int z) {
        return floor(level, x, z, Integer.MIN_VALUE);
    }

    /** Standplatz bei x/z: überdachter Boden unterhalb der Oberfläche, möglichst nahe refY;
     *  sonst die Oberfläche, falls begehbar. */
    public static @Nullable BlockPos floor(ServerLevel level, int x, int z, int refY) {
        // This is the first block above the highest motion-blocking non-leaf block, so tree crowns
        // do not count as the surface.
        BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));
        if (!level.isLoaded(top)) return null;
        BlockPos best = null;
        int solidRun = 0;
        // Scans at most 24 blocks down from just below the surface. It stops one above the build
        // floor so that below() stays inside the world.
        for (int y = top.getY() - 1; y >= Math.max(level.getMinBuildHeight() + 1, top.getY() - 24); y--) {
            BlockPos p = new BlockPos(x, y, z);
            boolean solid = !level.getBlockState(p).getCollisionShape(level, p).isEmpty();
            if (solid) {
                // Nach drei festen Blöcken in Folge abbrechen, sobald ein Kandidat gefunden ist.
                if (++solidRun >= 3 && best != null) break;
                continue;
            }
            solidRun = 0;
            // With a reference height, the scan ends once it is more than one block below refY.
            if (refY != Integer.MIN_VALUE && y < refY - 1) break; // nicht unter die Referenzhöhe
            // With a reference height, the candidate nearest refY wins and a tie keeps the higher
            // one. Without a reference, each lower hit replaces best, so the lowest candidate
            // above the ending solid layer wins.
            if (standable(level, p) && roofed(level, p)
                && (best == null || refY == Integer.MIN_VALUE
                    || Math.abs(y - refY) < Math.abs(best.getY() - refY))) best = p;
        }
        if (best != null) return best;
        return standable(level, top) ? top : null;
    }

    /** Freier Stand NEBEN einem Block (zum Dranstellen) — auch eine Stufe versetzt. */
    public static @Nullable BlockPos beside(ServerLevel level, BlockPos block) {
        // Tries the same level first, then one lower, then one higher.
        for (int dy : new int[]{0, -1, 1}) {
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos p = block.relative(d).above(dy);
                if (standable(level, p)) return p;
            }
        }
        return null;
    }

    /** Tür am Rand des Grundstücks nahe Höhe y, sonst die Grundstücksmitte. */
    public static BlockPos entrance(ServerLevel level, Plot plot, int y) {
        for (int x = plot.area.minX(); x <= plot.area.maxX(); x++)
            for (int z = plot.area.minZ(); z <= plot.area.maxZ(); z++) {
                if (!plot.inShape(x, z)) continue;
                boolean edge = !plot.inShape(x - 1, z) || !plot.inShape(x + 1, z)
                    || !plot.inShape(x, z - 1) || !plot.inShape(x, z + 1);
                if (!edge) continue;
                // Checking y−1 to y+1 finds either half of a door.
                for (int dy = -1; dy <= 1; dy++) {
                    BlockPos p = new BlockPos(x, y + dy, z);
                    if (level.getBlockState(p).getBlock() instanceof DoorBlock) return p;
                }
            }
        // The fallback centre is not checked for being free.
        return new BlockPos(plot.area.centerX(), y, plot.area.centerZ());
    }

    /** Standplatz an der Theke: Personal möglichst weit vom Eingang, Kunden möglichst nah.
     *  Ohne passende Seite ein beliebiger freier Platz daneben (oder null). */
    public static @Nullable BlockPos counterSide(ServerLevel level, Plot shop, BlockPos counter, boolean staff) {
        BlockPos door = entrance(level, shop, counter.getY());
        BlockPos best = null;
        double bestScore = 0;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos p = counter.relative(d);
            // A side outside the shop plot never becomes a counter stand.
            if (!standable(level, p) || !shop.contains(p)) continue;
            double dist = p.distSqr(door);
            // Squared distance is enough here because it is only compared, never used as a length.
            double score = staff ? dist : -dist; // Personal weit weg vom Eingang, Kunden nah dran
            if (best == null || score > bestScore) { best = p; bestScore = score; }
        }
        return best != null ? best : beside(level, counter); // keine Seite → irgendein Platz daneben
    }

    /** Erstes freies Bett (deterministisch per Versatz nach Bewohner) — oder null. */
    public static @Nullable BlockPos freeBed(ServerLevel level, Plot plot, int preferred) {
        // bedHeads is filled by the scan. Without it, an unscanned plot would report no beds.
        if (!plot.scanned) HomeQuality.evaluate(level, plot); // Betten erst erfassen
        List<BlockPos> beds = plot.bedHeads;
        if (beds.isEmpty()) return null;
        for (int i = 0; i < beds.size(); i++) {
            // floorMod keeps the index valid for negative offsets. Example: 3 beds with preferred
            // −1 start at index 2.
            BlockPos b = beds.get(Math.floorMod(preferred + i, beds.size()));
            BlockState s = level.getBlockState(b);
            // A bed removed since the scan fails the instanceof test, so OCCUPIED is read only
            // from bed blocks, where the property exists.
            if (s.getBlock() instanceof BedBlock && Boolean.FALSE.equals(s.getValue(BedBlock.OCCUPIED)))
                return b;
        }
        return null;
    }
}
