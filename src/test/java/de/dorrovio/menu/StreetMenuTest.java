/*
 * Tests street planning with the street wand, the town's street list, the menu of a single street
 * and the road construction site block. start() founds the town "Testburg" over -20..20 and hands
 * out the street wand. The wand's draft points and width are kept per player in Selections, and
 * the planner turns them into a Street in game.data().streets. street() expects exactly one street
 * to exist.
 */
package de.dorrovio.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrovio.Game;
import de.dorrovio.block.StrassenbaustelleBlockEntity;
import de.dorrovio.data.Street;
import de.dorrovio.util.Selections;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Straßenplanung, Straßenliste, Straßenmenü und Straßenbaustelle: öffnen, Knöpfe drücken, Wirkung prüfen. */
class StreetMenuTest {

    /**
     * Three blocks from the Lindenweg line at z = -10, which is where the tests link the site to
     * the street.
     */
    private static final BlockPos SITE = new BlockPos(8, 64, -13);

    @TempDir
    Path dir;
    Game game;

    @BeforeEach
    void start() throws Exception {
        game = Game.start(dir.resolve("world"));
        // The deed is renamed before use, so the town is called Testburg.
        game.run("give vermessungsstab", "use -20 63 -20", "sneak on", "use 20 63 20", "sneak off",
                "give stadturkunde", "rename Testburg", "use", "give strassenstab");
    }

    @AfterEach
    void stop() {
        game.close();
    }

    private Street street() {
        // Fails the test unless exactly one street exists, and returns that street.
        List<Street> all = List.copyOf(game.data().streets.values());
        assertEquals(1, all.size());
        return all.get(0);
    }

    /** Lindenweg von 0 63 -10 nach 15 63 -10, 3 breit. */
    private void lindenweg() {
        // Sets two points 15 blocks apart and opens the planner with a bare use. It then picks
        // width 3, creates the street by typing its name and closes the menu.
        game.run("use 0 63 -10", "use 15 63 -10", "use", "click 3 breit", "type Lindenweg", "esc");
    }

    @Test
    void plannerSetsWidthAndCreatesTheStreet() {
        game.run("use 0 63 -10", "use 15 63 -10", "use");
        // The length is the distance between the two points: 0 to 15 along X gives 15 blocks.
        String planner = game.run("screen");
        assertTrue(planner.contains("Straßenplanung") && planner.contains("Gesetzte Punkte  2")
                && planner.contains("Länge  15 Blöcke") && planner.contains("Straßen von Testburg (0)"), planner);
        game.run("click 7 breit");
        // The chosen width is stored for the player and used when the street is created.
        assertEquals(7, Selections.streetWidth(game.player().getUUID()));
        assertTrue(game.run("type Lindenweg").contains("Straße \"Lindenweg\" angelegt (15 Blöcke, 7 breit)."));
        Street s = street();
        assertEquals(7, s.width);
        assertEquals(List.of(new BlockPos(0, 63, -10), new BlockPos(15, 63, -10)), s.nodes);
        // Creating the street uses up the draft, so the player's points are empty again.
        assertTrue(Selections.streetNodes(game.player().getUUID()).isEmpty());
        // Danach ist das Menü der neuen Straße offen.
        assertTrue(game.run("screen").contains("Straße in Testburg"));
    }

    @Test
    void plannerNeedsTwoPointsAndDiscardsTheDraft() {
        // With only one point the planner shows a hint and no name field, so typing is refused.
        game.run("use 0 63 -10", "use");
        String planner = game.run("screen");
        assertTrue(planner.contains("Setze mit dem Straßenstab Punkte") && !planner.contains("Straßenname"), planner);
        assertTrue(game.run("type Lindenweg").contains("kein Eingabefeld"));
        // The draft is discarded even though it has two points, and no street is created.
        game.run("esc", "use 15 63 -10", "use", "click Entwurf verwerfen");
        assertTrue(Selections.streetNodes(game.player().getUUID()).isEmpty());
        assertTrue(game.run("screen").contains("Gesetzte Punkte  0"));
        assertTrue(game.data().streets.isEmpty());
    }

    @Test
    void streetListOpensTheStreetToRenameRerouteAndDelete() {
        lindenweg();
        game.run("/stadt", "click Verwaltung", "click Straßen verwalten");
        // A new street is listed as planned, 15 m long and with no addresses.
        assertTrue(game.run("screen").contains("Lindenweg  geplant · 15 m · 0 Adressen"));
        game.run("click Öffnen: Lindenweg");
        // In the street's own menu, typed text renames the street.
        assertTrue(game.run("type Ahornweg").contains("\"Lindenweg\" heißt jetzt \"Ahornweg\"."));
        assertEquals("Ahornweg", street().name);
        // Neuer Entwurf mit dem Straßenstab, dann "Verlauf = Entwurf".
        game.run("esc", "use 0 63 -10", "use 0 63 -18", "use", "click Öffnen: Ahornweg");
        // The draft replaces the street's points and is then cleared.
        assertTrue(game.run("click Verlauf = Entwurf").contains("Neuer Verlauf für \"Ahornweg\" gespeichert."));
        assertEquals(List.of(new BlockPos(0, 63, -10), new BlockPos(0, 63, -18)), street().nodes);
        assertTrue(Selections.streetNodes(game.player().getUUID()).isEmpty());
        assertTrue(game.run("click Straße löschen").contains("Straße \"Ahornweg\" gelöscht."));
        assertTrue(game.data().streets.isEmpty());
        // After deletion the list shows its empty message.
        assertTrue(game.run("screen").contains("Noch keine Straßen."));
    }

    @Test
    void roadSiteIsLinkedGivenATierAndMaterialAndStartedAndPaused() {
        // The site is placed before any street exists, so there is nothing to link yet.
        game.run("tp 8 64 -11", "give strassenbaustelle", "place 8 64 -13", "give air", "use 8 64 -13");
        assertTrue(game.run("screen").contains("Keine Straße in Reichweite."));
        // The wand is handed out again for lindenweg(), since the held item has changed.
        game.run("esc", "give strassenstab");
        lindenweg();
        game.run("give air", "use 8 64 -13");
        game.run("click Verbinden: Lindenweg");
        StrassenbaustelleBlockEntity be = (StrassenbaustelleBlockEntity) game.level().getBlockEntity(SITE);
        // Linking stores the street id in the block entity and the site position on the street.
        assertEquals(street().id, be.getStreetId());
        assertEquals(SITE, street().site);
        game.run("click Stufe 2: Schotterweg");
        assertEquals(2, be.getTargetTier());
        // The site is used once while holding 64 gravel, then reopened with an empty hand to read
        // its material.
        game.run("esc", "give gravel 64", "use 8 64 -13", "give air", "use 8 64 -13");
        // The gravel row sits further down the menu, so it is scrolled before reading.
        assertTrue(game.run("scroll 10", "screen").contains("Kies  ca. 54 / 64"));
        game.run("click Bau starten", "wait 40");
        assertTrue(be.isRunning());
        // After 40 ticks some progress must be made. The status and the second progress value go
        // into the failure message.
        assertTrue(be.progress(street())[0] > 0, be.getStatus() + " " + be.progress(street())[1]);
        game.run("click Pausieren");
        assertFalse(be.isRunning());
        // The material button opens a container, so the player's open container menu must change.
        var before = game.player().containerMenu;
        game.run("click Material einlegen");
        assertNotSame(before, game.player().containerMenu);
    }
}
