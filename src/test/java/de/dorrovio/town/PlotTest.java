/*
 * Tests plot creation inside Spielerstadt, which TownTest.found founds on 0..60 × 0..60 before
 * every test, with the test player as mayor. Each test marks a rectangle on ground level y 63 with
 * TownTest.mark, uses a deed or wand through game.run, and checks both the returned text and the
 * Plot objects in game.data().plots. Sneaking while using a deed cycles its type, and a plain use
 * applies it. In these tests, zero cycles of the plot deed give a Wohnung, two give a
 * Mehrfamilienhaus and three give a Laden.
 */
package de.dorrovio.town;

import static de.dorrovio.town.TownTest.found;
import static de.dorrovio.town.TownTest.mark;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrovio.Game;
import de.dorrovio.data.Business;
import de.dorrovio.data.Plot;
import de.dorrovio.data.PublicService;
import de.dorrovio.data.Widmung;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Grundstücke, Einheiten, Amtsurkunde, Viertel, Amtsstab und Gutachterstab in einer gegründeten Stadt. */
class PlotTest {

    /**
     * JUnit supplies a new directory for each test, so every test starts from an empty world.
     */
    @TempDir
    Path dir;
    Game game;

    @BeforeEach
    void start() throws Exception {
        // The world must exist before found can mark and found the town, and founding makes the
        // player mayor, which the deed checks below require.
        game = Game.start(dir.resolve("world"));
        found(game);
    }

    @AfterEach
    void stop() {
        game.close();
    }

    /**
     * Searches the plots by display name; when no plot has that name the result is null, and the
     * caller's next field access fails the test there.
     */
    private Plot plot(String name) {
        return game.data().plots.values().stream().filter(p -> p.name.equals(name)).findFirst().orElse(null);
    }

    @Test
    void deedCreatesPlotOfTheCycledType() {
        // Corners 10 and 17 are inclusive, so the rectangle is 8 blocks on each side, the 8x8 in
        // the reply below.
        mark(game, 10, 10, 17, 17);
        // Two deeds are given so that one is left after creation; the two sneak-uses here and the
        // one below move the type from Wohnung through Haus and Mehrfamilienhaus to Laden.
        game.run("give grundstuecksurkunde 2", "sneak on", "use", "use");
        assertTrue(game.run("use", "sneak off", "inv").contains("Grundstücksurkunde (Laden)"));
        assertTrue(game.run("use").contains("\"Laden 1\" angelegt (8x8"));
        Plot laden = plot("Laden 1");
        assertEquals(Plot.Type.LADEN, laden.type);
        assertEquals(Plot.Offer.MIETE, laden.offer);
        assertNull(laden.owner);
        assertTrue(game.run("inv").contains("1x dorrovio:grundstuecksurkunde"));
    }

    @Test
    void plotsMustFitAndNotOverlap() {
        mark(game, 10, 10, 17, 17);
        game.run("give grundstuecksurkunde", "use");
        mark(game, 15, 15, 22, 22);
        // 15..22 overlaps the first plot on 15..17 in both axes, so the deed is refused and names
        // that plot.
        assertTrue(game.run("give grundstuecksurkunde", "use").contains("mit dem Grundstück \"Wohnung 1\""));
        mark(game, 30, 30, 34, 34);
        game.run("give grundstuecksurkunde", "sneak on", "use", "sneak off");
        // One cycle selects Haus; 30..34 is 5 × 5 = 25 m², below the 30 m² a Haus needs.
        assertTrue(game.run("use").contains("Haus: mindestens 30 m² (markiert: 25"));
        mark(game, 55, 55, 65, 65);
        // 55..65 reaches past the town edge at 60.
        assertTrue(game.run("give grundstuecksurkunde", "use").contains("vollständig innerhalb"));
        game.run("join Anna", "as Anna give vermessungsstab", "as Anna use 40 63 40", "as Anna sneak on",
                "as Anna use 45 63 45", "as Anna sneak off", "as Anna give grundstuecksurkunde");
        // Anna's rectangle lies inside the town, so the refusal comes from her not being mayor.
        assertTrue(game.run("as Anna use").contains("Nur der Bürgermeister"));
        assertEquals(1, game.data().plots.size());
    }

    @Test
    void unitsInsideABuilding() {
        mark(game, 10, 10, 17, 17);
        // Two sneak-uses select Mehrfamilienhaus, the building that the units below are placed in.
        game.run("give grundstuecksurkunde", "sneak on", "use", "use", "sneak off", "use");
        game.run("give einheitsstab", "use 11 63 11");
        // Corners 11..15 give 5 × 5, and y 63..67 gives a height of 5.
        assertTrue(game.run("sneak on", "use 15 67 15", "sneak off").contains("5x5, 5 hoch. [Wohnung anlegen]"));
        // Discarding the selection leaves nothing for /einheit anlegen to use.
        assertTrue(game.run("/einheit verwerfen", "/einheit anlegen").contains("Markiere zuerst"));
        game.run("use 11 63 11", "sneak on", "use 15 67 15", "sneak off");
        assertTrue(game.run("/einheit anlegen").contains("\"Wohnung 1.1\" angelegt: 5x5, Etage y=64 bis 67"));
        Plot building = plot("Mehrfamilienhaus 1"), unit = plot("Wohnung 1.1");
        // A unit points to its building through parentId and, like a plot, starts out for rent.
        assertEquals(building.id, unit.parentId);
        assertEquals(Plot.Offer.MIETE, unit.offer);

        game.run("use 11 66 11", "sneak on", "use 15 69 15");
        // The new box overlaps Wohnung 1.1 in height, and a plain use of the wand with both
        // corners set tries to create the unit.
        assertTrue(game.run("sneak off", "use").contains("mit der Einheit"));
        game.run("use 11 68 11", "sneak on", "use 15 71 15", "use", "use", "use", "sneak off");
        // Three sneak-uses cycle the unit type to Laden, and the unit number counts on within the
        // building, giving .2.
        assertTrue(game.run("use").contains("\"Laden 1.2\" angelegt: 5x5, Etage y=68"));
        game.run("use 30 63 30", "sneak on", "use 33 66 33", "sneak off");
        // 30..33 lies outside the building, so the unit is refused.
        assertTrue(game.run("/einheit anlegen hotel").contains("vollständig in einem Grundstück"));
        assertEquals(3, game.data().plots.size());
    }

    @Test
    void amtsurkundeDedicatesATownPlot() {
        mark(game, 30, 10, 36, 16);
        // Five sneak-uses in total, the last one on the next line, cycle the office deed to
        // Gewerbeamt.
        game.run("give amtsurkunde", "sneak on", "use", "use", "use", "use");
        assertTrue(game.run("use", "sneak off").contains("Amtsurkunde: Gewerbeamt"));
        String out = game.run("use");
        // The reply also lists the features the office still needs.
        assertTrue(out.contains("Gewerbeamt \"Gewerbeamt\" angelegt") && out.contains("Gewerbeamt: Tür (Privatsphäre), Licht"));
        Plot amt = plot("Gewerbeamt");
        assertEquals(Widmung.GEWERBEAMT, amt.widmung);
        assertEquals(PublicService.GEWERBEAMT, amt.service);
        assertEquals(Plot.Offer.KEINES, amt.offer);
        assertTrue(game.run("give amtsstab", "use 32 63 12").contains("als Gewerbeamt gewidmet"));
        mark(game, 40, 10, 45, 15);
        // 40..45 is 6 × 6 = 36 m²; six cycles select Stadtpark, which needs at least 64 m².
        assertTrue(game.run("give amtsurkunde", "sneak on", "use", "use", "use", "use", "use", "use", "sneak off", "use")
                .contains("Stadtpark: mindestens 64"));
    }

    @Test
    void districtsFromSelectionAndViertelstab() {
        mark(game, 0, 30, 20, 50);
        assertTrue(game.run("/viertel erstellen Altstadt").contains("\"Altstadt\" angelegt (21x21"));
        // The wand's item name becomes the district's name.
        game.run("give viertelstab", "rename Neuviertel", "use 40 63 0", "sneak on", "use 55 63 10", "sneak off");
        assertTrue(game.run("use").contains("\"Neuviertel\" angelegt"));
        game.run("give viertelstab", "use 10 63 10", "sneak on", "use 30 63 35", "sneak off");
        // This rectangle overlaps Altstadt on x 10..20 and z 30..35.
        assertTrue(game.run("use").contains("mit dem Viertel Altstadt"));
        game.run("use 30 63 50", "sneak on", "use 35 63 55", "sneak off");
        assertTrue(game.run("use").contains("8x8"));
        assertTrue(game.run("/viertel liste").contains("Neuviertel: durchschnittliches"));
        assertTrue(game.run("tp 10 64 40", "/viertel info").contains("Viertel Altstadt ="));
        assertTrue(game.run("/viertel loeschen Altstadt").contains("Altstadt gelöscht"));
        // The second delete finds nothing, which shows the first one removed the district.
        assertTrue(game.run("/viertel loeschen Altstadt").contains("Kein Viertel"));
    }

    @Test
    void amtsstabCyclesServiceAndBranch() {
        mark(game, 10, 10, 17, 17);
        game.run("give grundstuecksurkunde", "sneak on", "use", "use", "use", "sneak off", "use");
        Plot laden = plot("Laden 1");
        game.run("give amtsstab");
        // Each plain use of the Amtsstab on a plot moves its public service one step, and the
        // first step is Polizeiwache.
        assertTrue(game.run("use 12 63 12").contains("jetzt eine Polizeiwache"));
        game.run("use 12 63 12", "use 12 63 12", "use 12 63 12");
        // After four steps the service is Gewerbeamt, and the fifth step clears it to null.
        assertEquals(PublicService.GEWERBEAMT, laden.service);
        assertTrue(game.run("use 12 63 12").contains("keine öffentliche"));
        assertNull(laden.service);
        // Sneaking switches the wand to the business branch; the first branch is Bäckerei, and it
        // also marks the shop as reserved for NPCs.
        assertTrue(game.run("sneak on", "use 12 63 12").contains("Branche Bäckerei (für NPC-Unternehmer reserviert)"));
        assertEquals(Business.BAECKEREI, laden.business);
        assertTrue(laden.npcOnly);
        assertTrue(game.run("sneak off", "use 40 63 40").contains("Hier ist kein Grundstück"));
        game.run("join Anna", "as Anna give amtsstab");
        // Anna is not the mayor.
        assertTrue(game.run("as Anna use 12 63 12").contains("den Amtsstab benutzen"));
    }

    @Test
    void gutachterstabAndGutachtenShowTheFeatures() {
        mark(game, 10, 10, 17, 17);
        game.run("give grundstuecksurkunde", "use");
        // Adds a door, two windows and a torch but no bed, so the report lists the bed as missing
        // with its +20.
        TownTest.furnish(game, 10, 10);
        String screen = game.run("give gutachterstab", "use 12 63 12", "screen");
        assertTrue(screen.contains("| Gutachten") && screen.contains("| Wohnung 1") && screen.contains("✘ Bett  +20"));
        game.run("esc");
        String report = game.run("tp 12 64 12", "/gutachten");
        // Each feature that is present is listed with its points: the door gives 20 and the light
        // gives 10.
        assertTrue(report.contains("Gutachten: Wohnung 1") && report.contains("Vorhanden: Tür (Privatsphäre) (20), Licht (10), Fenster"));
        assertTrue(game.run("tp 40 64 40", "/gutachten").contains("keinem Grundstück"));
    }
}
