package de.dorrovio;

import de.dorrovio.block.BriefkastenBlock;
import de.dorrovio.block.FacingBlock;
import de.dorrovio.block.HausnummernschildBlock;
import de.dorrovio.block.ImmobilienschildBlock;
import de.dorrovio.block.ImmobilienschildBlockEntity;
import de.dorrovio.block.LadenthekeBlock;
import de.dorrovio.block.LadenthekeBlockEntity;
import de.dorrovio.block.OeffnungsschildBlock;
import de.dorrovio.block.ParkbankBlock;
import de.dorrovio.block.PostbriefkastenBlock;
import de.dorrovio.block.SchreibtischBlock;
import de.dorrovio.block.StrassenbaustelleBlockEntity;
import de.dorrovio.block.StrassenlaterneBlock;
import de.dorrovio.data.Area;
import de.dorrovio.data.JobSite;
import de.dorrovio.data.NpcRecord;
import de.dorrovio.data.Plot;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Street;
import de.dorrovio.data.Town;
import de.dorrovio.entity.BuergerEntity;
import de.dorrovio.logic.Families;
import de.dorrovio.logic.FarmWork;
import de.dorrovio.registry.ModBlocks;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.util.FakePlayer;

/**
 * Selbsttest: legt eine Test-Stadt an und prueft deren Mechanismen.
 */
public final class SelfTest {

    private static final List<String> FAILURES = new ArrayList<>();
    private static final List<UUID> TEST_NPCS = new ArrayList<>();
    private static final List<Runnable> DEFERRED = new ArrayList<>();

    private static void spawnAnimal(ServerLevel level, EntityType<? extends Animal> type, int x, int y, int z) {
        Animal animal = type.create(level);
        // A type that cannot be created is skipped silently.
        if (animal == null) return;
        // The 0.5 offsets put the animal in the centre of the block.
        animal.moveTo(x + 0.5, y, z + 0.5, 0.0F, 0.0F);
        // Keeps the animal from despawning while the test is running.
        animal.setPersistenceRequired();
        level.addFreshEntity(animal);
    }

    /** Fuehrt bis zu max FarmWork-Tasks aus, bis keiner mehr ansteht, und merkt sich deren Arten. */
    private static void runTasks(ServerLevel level, StadtData data, JobSite site, LivingEntity worker,
                                 SimpleContainer basket, int max, Set<FarmWork.Kind> kinds) {
        // Runs at most max tasks and stops early once FarmWork.next returns null. Every kind
        // performed is added to kinds.
        for (int i = 0; i < max; i++) {
            FarmWork.Task t = FarmWork.next(level, data, site, basket, site.pos);
            if (t == null) break;
            kinds.add(t.kind());
            FarmWork.perform(level, data, site, worker, basket, t);
        }
    }

    /** Hausnummer als Ganzzahl (nur die Ziffern), -1 wenn keine lesbar ist. */
    private static int houseNo(Plot p) {
        // Strips every non-digit first, so "12a" gives 12. No digits, or a number too large for an
        // int, gives -1. houseNumber must not be null.
        try { return Integer.parseInt(p.houseNumber.replaceAll("[^0-9]", "")); } catch (NumberFormatException e) { return -1; }
    }

    private static void runSite(ServerLevel level, StadtData data, Street street, StrassenbaustelleBlockEntity site) {
        // Stops after at most 400 steps even if the site is still running, so callers must check
        // isRunning() themselves.
        for (int i = 0; i < 400 && site.isRunning(); i++) site.step(level, data, street, 8);
    }

    private static boolean containsItem(Container c, Item item) {
        // Returns true at the first matching slot, whatever its count.
        for (int i = 0; i < c.getContainerSize(); i++) if (c.getItem(i).is(item)) return true;
        return false;
    }

    /**
     * Baut ein Schaufenster: Steinziegelwand, zwei Immobilienschilder, Briefkasten,
     * Strassenmoebel, Oeffnungsschilder und eine Ladentheke mit Sortiment; schreibt
     * die Kameraposition nach dorrovio_showcase.txt im Welt-Ordner.
     */
    private static void showcase(MinecraftServer server, ServerLevel level, StadtData data, Town town,
            Plot unit, FakePlayer mayor, BlockPos streetView) {
        // Bauflaeche einebnen
        Area showRoom = new Area(3246, 3216, 3260, 3233);
        // Every block below is placed relative to the height y returned here.
        int y = flatten(level, showRoom);
        // Hauswand aus Steinziegeln, drei Bloecke hoch, Fassade nach Sueden
        for (int x = 3250; x <= 3258; x++) {
            for (int dy = 0; dy < 3; dy++) level.setBlockAndUpdate(new BlockPos(x, y + dy, 3218), Blocks.STONE_BRICKS.defaultBlockState());
        }
        // Haus mit voller Qualitaet fuer Schild 2, sonst die uebergebene Einheit
        Plot house = data.plots.values().stream().filter(p -> p.type == Plot.Type.HAUS && p.quality == 100)
            .findFirst().orElse(unit);
        // Fuer Schild 1 eine freie, vermietbare Einheit im selben Gebaeude nehmen
        Plot shopHouse = data.plots.get(unit.parentId);
        // Without a parent plot, sign 1 shows the passed unit unchanged.
        if (shopHouse != null) {
            // Keeps the passed unit when no unit in the building is free and rentable.
            unit = data.unitsOf(shopHouse).stream().filter(u -> u.renter == null && data.isRentable(u))
                .findFirst().orElse(unit);
        }
        // Schild 1: freistehend vor der Wand (x=3251, z=3221), nach Sueden gedreht
        BlockState signState = ModBlocks.IMMOBILIENSCHILD.get().defaultBlockState()
            .setValue(ImmobilienschildBlock.FACING, Direction.SOUTH)
            .setValue(ImmobilienschildBlock.WALL, false);
        BlockPos s1 = new BlockPos(3251, y, 3221);
        level.setBlockAndUpdate(s1, signState);
        // Schild 2: an der Wand (x=3254, z=3219)
        BlockPos s2 = new BlockPos(3254, y + 1, 3219);
        // Placed at z = 3219, directly in front of the wall on z = 3218, so the sign is
        // wall-mounted.
        level.setBlockAndUpdate(s2, signState.setValue(ImmobilienschildBlock.WALL, true));
        // The plot id is only set if the placed block actually created the matching block entity.
        if (level.getBlockEntity(s1) instanceof ImmobilienschildBlockEntity b1) b1.setPlotId(unit.id);
        if (level.getBlockEntity(s2) instanceof ImmobilienschildBlockEntity b2) b2.setPlotId(house.id);

        // Briefkasten am Haus, Behoerden- und Strassenmoebel davor
        level.setBlockAndUpdate(new BlockPos(3257, y + 1, 3219), ModBlocks.BRIEFKASTEN.get().defaultBlockState()
            .setValue(FacingBlock.FACING, Direction.SOUTH));
        level.setBlockAndUpdate(new BlockPos(3249, y, 3224), ModBlocks.SCHREIBTISCH.get().defaultBlockState()
            .setValue(FacingBlock.FACING, Direction.SOUTH));
        level.setBlockAndUpdate(new BlockPos(3251, y, 3224), ModBlocks.STRASSENLATERNE.get().defaultBlockState());
        level.setBlockAndUpdate(new BlockPos(3253, y, 3224), ModBlocks.PARKBANK.get().defaultBlockState()
            .setValue(FacingBlock.FACING, Direction.SOUTH));
        level.setBlockAndUpdate(new BlockPos(3256, y, 3224), ModBlocks.POSTBRIEFKASTEN.get().defaultBlockState()
            .setValue(FacingBlock.FACING, Direction.SOUTH));

        // Oeffnungsschilder an der Wand: eins offen, eins geschlossen
        level.setBlockAndUpdate(new BlockPos(3251, y + 1, 3219), ModBlocks.OEFFNUNGSSCHILD.get().defaultBlockState()
            .setValue(HausnummernschildBlock.FACING, Direction.SOUTH)
            .setValue(OeffnungsschildBlock.OPEN, true));
        level.setBlockAndUpdate(new BlockPos(3256, y + 2, 3219), ModBlocks.OEFFNUNGSSCHILD.get().defaultBlockState()
            .setValue(HausnummernschildBlock.FACING, Direction.SOUTH)
            .setValue(OeffnungsschildBlock.OPEN, false));

        // Theke mit Sortiment
        BlockPos counter = new BlockPos(3258, y, 3222);
        level.setBlockAndUpdate(counter, ModBlocks.LADENTHEKE.get().defaultBlockState());
        // The owner and stock are only set if the counter's block entity exists.
        if (level.getBlockEntity(counter) instanceof LadenthekeBlockEntity shopLak) {
            shopLak.setOwner(mayor.getUUID(), "TestGast");
            shopLak.addStock(new ItemStack(Items.BREAD, 32));
            shopLak.setPrice(2L);
        }

        // Sichtanleitung fuer den Fotografen
        try {
            Path view = server.getWorldPath(LevelResource.ROOT).resolve("dorrovio_showcase.txt");
            // Space-separated line: camera x 3253.5 (3251 + 2.5), y + 1, z 3229.5 and yaw 180
            // (looking north at the wall on z = 3218), then 8, town name, unit id, town hall x y z
            // and street view x y z.
            Files.writeString(view, (3251 + 2.5) + " " + (y + 1) + " 3229.5 180 8 " + town.name
                + " " + unit.id + " " + town.hallPos.getX() + " " + town.hallPos.getY() + " " + town.hallPos.getZ()
                + " " + streetView.getX() + " " + streetView.getY() + " " + streetView.getZ());
        } catch (IOException e) { DorroVio.LOGGER.error("[SELFTEST] Schaufenster-Datei", e); }
    }

    private static void phaseTwo(MinecraftServer server) {
        ServerLevel level = server.overworld();
        StadtData data = StadtData.get(server);
        // Each deferred check runs on its own, so one that throws (even an Error) is recorded as a
        // failure and the rest still run.
        for (Runnable r : DEFERRED) {
            try { r.run(); } catch (Throwable t) {
                DorroVio.LOGGER.error("[SELFTEST] Ausnahme in Phase 2", t);
                FAILURES.add("Ausnahme Phase 2: " + t);
            }
        }
        // Cleared so the same checks never run twice if phase two is triggered again.
        DEFERRED.clear();
        for (UUID id : TEST_NPCS) {
            // Null when the entity is not loaded or has been removed, which fails both checks
            // below.
            Entity e = level.getEntity(id);
            NpcRecord r = data.npcs.get(id);
            // Falls back to the UUID in the message when the NPC has no record.
            check("NPC lebt nach 10 Sekunden noch: " + (r == null ? id : r.name),
                e instanceof BuergerEntity && e.isAlive());
            check("NPC hat Namensschild",
                e != null && e.getCustomName() != null && r != null && e.getCustomName().getString().contains(r.name));
        }
        // Zufallsereignisse wieder einschalten
        Families.randomEvents = true;
        // Marks the data as changed so it gets saved.
        data.setDirty();
    }

    private static int countIn(Container c, Item item) {
        int n = 0;
        // Adds up the counts over all slots, so split stacks are included. Returns 0 if the item
        // is absent.
        for (int i = 0; i < c.getContainerSize(); i++) if (c.getItem(i).is(item)) n += c.getItem(i).getCount();
        return n;
    }

}
