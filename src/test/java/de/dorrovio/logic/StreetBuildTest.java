/*
 * Exercises the road feature end to end through text commands. Every test founds Teststadt over
 * -20..20. street() then plans one straight street with the wand, names it and links a
 * construction site at 0 64 4. fill() loads material into that site, and build() picks a tier and
 * lets ticks pass. Results are read back from three places: the stored Street record, the site's
 * block entity, and the blocks tallied by roadBlocks().
 */
package de.dorrovio.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrovio.Game;
import de.dorrovio.block.AsphaltMarkierungBlock;
import de.dorrovio.block.StrassenbaustelleBlockEntity;
import de.dorrovio.data.Street;
import de.dorrovio.registry.ModBlocks;

import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Straßen: planen mit dem Straßenstab, anlegen im Planungsmenü, bauen mit der Straßenbaustelle. */
class StreetBuildTest {

    @TempDir
    Path dir;
    Game game;

    @BeforeEach
    void start() throws Exception {
        game = Game.start(dir.resolve("world"));
        game.run("give vermessungsstab", "use -20 63 -20", "sneak on", "use 20 63 20", "sneak off",
                "give stadturkunde", "rename Teststadt", "use");
    }

    @AfterEach
    void stop() {
        game.close();
    }

    /** Die Hauptstraße von -15 bis 15 bei z = 0 (3 breit), am Ende auf einen Block bei y = 64 ansteigend. */
    private Street street(boolean slope) {
        // In the slope variant, a stone at 15 64 0 raises the end node by one, so the second wand
        // click targets y 64 instead of 63.
        if (slope) game.run("give stone", "place 15 64 0");
        game.run("give strassenstab", "use -15 63 0", "use 15 " + (slope ? 64 : 63) + " 0", "use");
        // From x -15 to 15 the street spans 30 blocks, as the creation message states.
        assertTrue(game.run("type Hauptstraße").contains("Straße \"Hauptstraße\" angelegt (30 Blöcke, 3 breit)."));
        game.run("esc", "give strassenbaustelle");
        assertTrue(game.run("place 0 64 4").contains("Baustelle für \"Hauptstraße\" eingerichtet."));
        // These worlds hold just this one street, so the first stored value is the one just
        // created.
        return game.data().streets.values().iterator().next();
    }

    private StrassenbaustelleBlockEntity site() {
        // assertInstanceOf both checks the type and returns the cast entity. The test fails if the
        // site block carries no such entity.
        return assertInstanceOf(StrassenbaustelleBlockEntity.class, game.level().getBlockEntity(new BlockPos(0, 64, 4)));
    }

    /** Material aus der Hand in die Baustelle, je 64. */
    private void fill(String item, int stacks) {
        // Each round gives a full stack and uses it on the site, which moves the held stack into
        // the site's inventory, so 2 stacks mean 128 items.
        for (int i = 0; i < stacks; i++) game.run("give " + item + " 64", "use 0 64 4");
    }

    /** Baustellen-Menü öffnen, Stufe wählen, Bau starten und bauen lassen. */
    private void build(int tier, int ticks) {
        // With air in the hand, using the site opens its menu rather than depositing. The tier and
        // start buttons are then clicked by their labels, and the ticks pass before esc closes the
        // menu.
        game.run("give air", "use 0 64 4", "click Stufe " + tier, "click Bau starten", "wait " + ticks, "esc");
    }

    /** Blöcke der Straße und ihrer Ränder, gezählt nach Id. */
    private Map<String, Integer> roadBlocks() {
        Map<String, Integer> count = new TreeMap<>();
        // The box x -16..16, y 63..66, z -3..3 covers the three-wide road from end to end, its
        // edges, and lamps standing above it.
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(-16, 63, -3), new BlockPos(16, 66, 3))) {
            Block b = game.level().getBlockState(p).getBlock();
            // Air and grass are the untouched flat ground and are skipped. Keys are registry paths
            // without a namespace, so mod and vanilla blocks are both looked up by plain name.
            if (b != Blocks.AIR && b != Blocks.GRASS_BLOCK) count.merge(BuiltInRegistries.BLOCK.getKey(b).getPath(), 1, Integer::sum);
        }
        return count;
    }

    @Test
    void streetIsPlannedLinkedAndBuiltAsAPath() {
        Street s = street(false);
        // One node per wand click.
        assertEquals(2, s.nodes.size());
        assertEquals(new BlockPos(0, 64, 4), s.site);
        assertEquals(s.id, site().getStreetId());
        assertEquals(1, site().getTargetTier());

        fill("dirt", 1);
        build(1, 300);
        assertEquals(1, s.tier);
        // One stack of dirt suffices for tier 1. The whole cross-section at x 0, from z -1 to 1,
        // becomes dirt path at ground level.
        assertEquals("fertig: Trampelpfad", site().getStatus());
        for (int z = -1; z <= 1; z++) assertEquals(Blocks.DIRT_PATH, game.level().getBlockState(new BlockPos(0, 63, z)).getBlock());
    }

    @Test
    void pavingLampsAndAsphaltAsTheTierNeeds() {
        Street s = street(true);
        fill("cobblestone", 2);
        fill("stone_bricks", 2);
        game.run("give strassenlaterne 4", "use 0 64 4");
        build(3, 400);
        assertEquals(3, s.tier);
        Map<String, Integer> paved = roadBlocks();
        // Only two of the four street lamps stand on the road. The two others stay in the site,
        // which the lamp count after tier 4 confirms.
        assertEquals(2, paved.get("strassenlaterne"), paved.toString());
        assertTrue(paved.get("cobblestone_slab") > 0 && paved.get("stone_brick_slab") > 0, paved.toString());
        assertEquals(Blocks.STONE_BRICKS, game.level().getBlockState(new BlockPos(0, 63, 1)).getBlock());

        fill("asphalt", 3);
        game.run("give prachtlaterne 4", "use 0 64 4");
        build(4, 400);
        assertEquals(4, s.tier);
        Map<String, Integer> asphalt = roadBlocks();
        assertNull(asphalt.get("strassenlaterne"), asphalt.toString());
        assertEquals(8, asphalt.get("prachtlaterne"), "vier Laternen zu je zwei Blöcken");
        assertTrue(asphalt.get("asphaltstufe") > 0, asphalt.toString());
        // Die Mittellinie ist gestrichelt: zwei Blöcke Markierung, zwei frei (x = -15, -14, dann -11, -10 …).
        var center = game.level().getBlockState(new BlockPos(-14, 63, 0));
        // x -14 is the second block of the first dash. The marking's axis follows the street,
        // which runs along x.
        assertEquals(ModBlocks.ASPHALT_MARKIERUNG.get(), center.getBlock());
        assertEquals(Direction.Axis.X, center.getValue(AsphaltMarkierungBlock.AXIS));
        assertEquals(ModBlocks.ASPHALT.get(), game.level().getBlockState(new BlockPos(0, 63, -1)).getBlock());
        // Die zwei alten Straßenlaternen liegen wieder in der Baustelle, neben den zwei unbenutzten.
        assertEquals(4, RoadMaterials.LATERNE.count(site()));
        assertEquals(0, RoadMaterials.PRACHTLATERNE.count(site()));
    }

    @Test
    void materialIsUsedUpAndBuildingResumesWhenRefilled() {
        Street s = street(false);
        game.run("give apple", "use 0 64 4");
        assertTrue(game.player().getMainHandItem().is(Items.APPLE), "kein Straßenmaterial: das Menü öffnet sich");
        game.run("esc");
        fill("gravel", 1);
        build(2, 300);
        StrassenbaustelleBlockEntity site = site();
        // The first stack of 64 gravel runs out after 64 steps. The done bitset then has 64 bits
        // set, and the site keeps running while it waits. The street stays at tier 0 until the
        // whole build completes.
        assertEquals("Material fehlt: Kies", site.getStatus());
        assertTrue(site.isRunning());
        assertEquals(0, RoadMaterials.KIES.count(site));
        assertEquals(64, site.done().cardinality());
        assertEquals(0, s.tier);

        // The second stack brings the gravel to 128 in total, so after the 99 steps 29 remain.
        fill("gravel", 1);
        game.run("wait 200");
        assertEquals(2, s.tier);
        assertFalse(site.isRunning());
        // 99 Bauschritte: je ein Kies, und jedes abgetragene Grasstück kommt als Erde zurück.
        assertEquals(128 - 99, RoadMaterials.KIES.count(site));
        assertEquals(99, RoadMaterials.ERDE.count(site));
    }

    @Test
    void siteFarFromAStreetStaysUnlinkedAndBreakingFreesTheStreet() {
        Street s = street(false);
        game.run("tp 0 64 18", "give strassenbaustelle");
        // The second site at z 19 is 19 blocks from the street at z 0, beyond the 16-block search,
        // so it stays unlinked with street id -1.
        assertTrue(game.run("place 0 64 19").contains("Keine eigene Straße in der Nähe (16 Blöcke)."));
        var far = assertInstanceOf(StrassenbaustelleBlockEntity.class, game.level().getBlockEntity(new BlockPos(0, 64, 19)));
        assertEquals(-1, far.getStreetId());

        game.run("tp 0 64 3");
        fill("gravel", 1);
        // Breaking the linked site clears the street's site link and drops the site's contents.
        game.run("break 0 64 4");
        assertNull(s.site);
        // Adds up the counts of all gravel item entities in the block's box grown by 2 each way,
        // so the check holds however the 64 items are split into drops.
        assertTrue(game.level().getEntitiesOfClass(ItemEntity.class, new AABB(new BlockPos(0, 64, 4)).inflate(2),
                e -> e.getItem().is(Items.GRAVEL)).stream().mapToInt(e -> e.getItem().getCount()).sum() == 64);
    }
}
