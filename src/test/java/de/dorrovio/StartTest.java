/*
 * Starts the launcher twice on one temporary world. The first start checks registrations, the
 * starting balance and the guide in the inventory. The second checks that inventory and balance
 * were saved and that the start bonus is not given again.
 */
package de.dorrovio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrovio.registry.ModBlockEntities;
import de.dorrovio.registry.ModBlocks;
import de.dorrovio.registry.ModEntities;
import de.dorrovio.registry.ModItems;

import java.nio.file.Path;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Der Start über den Launcher: Registrierung, erste Anmeldung, gespeicherte Daten. */
class StartTest {

    @TempDir
    Path dir;

    @Test
    void modRegistersAndFirstLoginGivesMoneyAndGuideOnce() throws Exception {
        Path world = dir.resolve("world");
        try (Game game = Game.start(world)) {
            // Registry checks run right after start, once the deferred registers have been filled.
            assertTrue(BuiltInRegistries.BLOCK.containsKey(ResourceLocation.parse("dorrovio:rathaus")));
            assertEquals(ModItems.RATHAUS.get(), ModBlocks.RATHAUS.get().asItem());
            assertTrue(BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(ResourceLocation.parse("dorrovio:textschild")));
            assertEquals("buerger", ModEntities.BUERGER.getId().getPath());
            assertTrue(ModBlockEntities.LADENTHEKE.get().isValid(ModBlocks.LADENTHEKE.get().defaultBlockState()));
            var tab = ModItems.TAB.get().getDisplayItems();
            assertTrue(tab.stream().anyMatch(s -> s.is(ModItems.VERMESSUNGSSTAB.get())));
            assertFalse(tab.stream().anyMatch(s -> s.is(ModItems.BRIEF.get())), "Briefe gehören nicht in den Tab");

            assertTrue(game.output().contains("200 Taler Startgeld"));
            assertTrue(game.run("/geld").contains("Kontostand: 200 Taler"));
            assertTrue(game.run("inv").contains("dorrovio:handbuch"));
            // Gives bread so the second start can show that the inventory was saved with the
            // world.
            game.run("hold 1", "give bread 3");
        }
        // Das Inventar kommt mit der Welt zurück, das Handbuch aber nicht ein zweites Mal.
        try (Game game = Game.start(world)) {
            assertFalse(game.output().contains("Startgeld"));
            String inv = game.run("inv");
            // split with limit -1 keeps a trailing empty piece, so exactly one "handbuch" gives 2
            // pieces; a second copy of the guide would give 3.
            assertTrue(inv.contains("0*: 3x minecraft:bread") && inv.split("handbuch", -1).length == 2, inv);
            assertTrue(game.run("/geld").contains("Kontostand: 200 Taler"));
        }
    }

    @Test
    void setBalanceSurvivesRestart() throws Exception {
        Path world = dir.resolve("world");
        try (Game game = Game.start(world)) {
            // Sets the balance and stops in the first start, then reads it in a second start, to
            // show that it goes to disk.
            game.run("/geld setzen Spieler 1234", "stop");
        }
        try (Game game = Game.start(world)) {
            // 1234 appears with a dot as thousands separator, so the set balance was saved and
            // read back.
            assertTrue(game.run("/geld").contains("1.234 Taler"));
        }
    }
}
