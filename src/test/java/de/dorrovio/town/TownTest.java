/*
 * Tests surveying, founding and expanding a town, the town hall block and build protection; each
 * test here starts from an empty world without a town. Its static helpers are shared with PlotTest
 * and TownCommandsTest. mark selects a rectangle, found founds Spielerstadt through mark, and
 * hallPlot marks a plot, dedicates it and calls furnish to add what a town hall needs. All helpers
 * act only through the Game passed in, so they work on whichever game the calling test started.
 */
package de.dorrovio.town;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrovio.Game;
import de.dorrovio.data.Area;
import de.dorrovio.data.Town;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Vermessen, Gründen und Erweitern einer Stadt, das Rathaus und der Bauschutz. */
class TownTest {

    @TempDir
    Path dir;
    Game game;

    @BeforeEach
    void start() throws Exception {
        // No town is founded here, because several tests found their own town or test refusals.
        game = Game.start(dir.resolve("world"));
    }

    @AfterEach
    void stop() {
        game.close();
    }

    /** Ecke 1 und Ecke 2 mit dem Vermessungsstab auf den Boden (y 63) setzen. */
    static String mark(Game game, int x1, int z1, int x2, int z2) {
        // A plain use sets corner 1 and a sneaking use sets corner 2. Ending with sneak off keeps
        // the caller's next use plain, and a new wand is given on each call.
        return game.run("give vermessungsstab", "use " + x1 + " 63 " + z1, "sneak on", "use " + x2 + " 63 " + z2, "sneak off");
    }

    /** Gründet "Spielerstadt" auf 0..60 × 0..60 (die Urkunde trägt keinen Namen). */
    static void found(Game game) {
        // 0..60 inclusive is 61 × 61, and the unnamed deed gives the name Spielerstadt. The
        // assertion fails the calling test right here if founding is refused.
        mark(game, 0, 0, 60, 60);
        assertTrue(game.run("give stadturkunde", "use").contains("Stadt Spielerstadt wurde gegründet"));
    }

    /** Ein Rathaus-Grundstück 2..11 × 2..11 mit Tür, zwei Fenstern und einer Fackel. */
    static void hallPlot(Game game) {
        // 2..11 is 10 × 10 = 100 m², above the 64 m² a town hall needs.
        mark(game, 2, 2, 11, 11);
        // The deed is used without cycling, and the town hall accepts this default dedication, as
        // rathausOpensItsMenuAndItsRemovalTellsTheTown shows.
        game.run("give amtsurkunde", "use");
        furnish(game, 2, 2);
    }

    /** Tür, zwei Glasblöcke und eine Fackel, wie sie das Rathaus braucht, ab der Ecke x, z. */
    static void furnish(Game game, int x, int z) {
        // The door stands on the plot's edge row z, the two glass windows sit beside it one block
        // higher, and the torch sits inside at x+6, z+6.
        game.level().setBlockAndUpdate(new BlockPos(x + 3, 64, z), Blocks.OAK_DOOR.defaultBlockState());
        game.level().setBlockAndUpdate(new BlockPos(x + 4, 65, z), Blocks.GLASS.defaultBlockState());
        game.level().setBlockAndUpdate(new BlockPos(x + 5, 65, z), Blocks.GLASS.defaultBlockState());
        game.level().setBlockAndUpdate(new BlockPos(x + 6, 64, z + 6), Blocks.TORCH.defaultBlockState());
    }

    @Test
    void surveyMarksCornersAndAddsParts() {
        game.run("give vermessungsstab");
        assertTrue(game.run("use 0 63 0").contains("Ecke 1 gesetzt: 0, 0"));
        // 0..20 by 0..9 gives 21 × 10 = 210.
        assertTrue(game.run("sneak on", "use 20 63 9", "sneak off").contains("Auswahl: 21x10 = 210"));
        // A plain use with both corners set adds the selection to the shape as a rectangle.
        assertTrue(game.run("use").contains("Rechteck 1 angefügt"));
        game.run("use 0 63 10", "sneak on", "use 9 63 20", "sneak off");
        // The second rectangle, 0..9 by 10..20, is 10 × 11 = 110, so the shape is 210 + 110 = 320
        // m².
        assertTrue(game.run("use").contains("Form: 320 m² aus 2 Rechtecken"));
        // A sneaking use without a new corner discards the shape.
        assertTrue(game.run("sneak on", "use", "sneak off").contains("verworfen"));
    }

    @Test
    void deedFoundsNamedTownAndIsUsedUp() {
        mark(game, 0, 0, 20, 20);
        // The renamed deed gives the town its name, and giving two deeds shows that one is used
        // up.
        String out = game.run("give stadturkunde 2", "rename Altdorf", "use");
        assertTrue(out.contains("Stadt Altdorf wurde gegründet"));
        Town t = game.data().town("Altdorf");
        assertTrue(t.isMayor(game.player().getUUID()) && t.isCitizen(game.player().getUUID()));
        // The town's first area is exactly the marked rectangle.
        assertEquals(new Area(0, 0, 20, 20), t.areas.get(0));
        assertTrue(game.run("inv").contains("1x dorrovio:stadturkunde"));
    }

    @Test
    void mayorExpandsTheTownWithTheDeed() {
        found(game);
        mark(game, 61, 0, 70, 30);
        // 61..70 by 0..30 touches the town's edge at 60 and adds 10 × 31.
        assertTrue(game.run("give stadturkunde", "use").contains("erweitert um 10x31"));
        mark(game, 80, 0, 90, 10);
        // A gap separates 80..90 from the town area that ends at 70.
        assertTrue(game.run("give stadturkunde", "use").contains("angrenzen"));
        mark(game, 5, 5, 15, 15);
        // 5..15 already lies wholly inside the town.
        assertTrue(game.run("give stadturkunde", "use").contains("bereits vollständig"));
        // Only the first expansion added an area.
        assertEquals(2, game.data().town("Spielerstadt").areas.size());
    }

    @Test
    void foundingRefusesSmallAreasOverlapsAndTakenNames() {
        mark(game, 0, 0, 10, 30);
        // Both sides must reach 16 blocks, and the 11-block side fails.
        assertTrue(game.run("give stadturkunde", "use").contains("mindestens 16x16 Blöcke (markiert: 11x31)"));
        found(game);
        game.run("join Anna", "as Anna give vermessungsstab", "as Anna use 50 63 50", "as Anna sneak on",
                "as Anna use 80 63 80", "as Anna sneak off", "as Anna give stadturkunde", "as Anna rename Spielerstadt");
        // The reply names the taken name, even though the rectangle also overlaps the town.
        assertTrue(game.run("as Anna use").contains("bereits eine Stadt namens"));
        game.run("as Anna rename Bergheim");
        // 50..80 overlaps Spielerstadt on 50..60.
        assertTrue(game.run("as Anna use").contains("mit der Stadt Spielerstadt"));
        assertNull(game.data().town("Bergheim"));
        assertTrue(game.run("as Anna inv").contains("stadturkunde"), "die Urkunde bleibt beim Fehlschlag");
    }

    @Test
    void rathausOpensItsMenuAndItsRemovalTellsTheTown() {
        found(game);
        hallPlot(game);
        assertTrue(game.run("give rathaus", "place 6 64 6").contains("Rathaus von Spielerstadt eröffnet"));
        Town t = game.data().town("Spielerstadt");
        assertEquals(new BlockPos(6, 64, 6), t.hallPos);
        String menu = game.run("use 6 64 6", "screen");
        assertTrue(menu.contains("| Rathaus Spielerstadt") && menu.contains("Übersicht  Aufgaben  Statistik  Verwaltung"));
        // Anna stands in the hall plot with an empty hand and sneaks before using the block.
        game.run("esc", "join Anna", "as Anna tp 6 64 4", "as Anna give air", "as Anna sneak on");
        assertTrue(game.run("as Anna use 6 64 6").contains("[Anna] [Dorrovio] Willkommen in Spielerstadt!"));
        // Using the town hall made Anna a citizen, which gives two citizens.
        assertEquals(2, t.citizens.size());
        assertTrue(game.run("break 6 64 6").contains("[Spielerstadt] Das Rathaus wurde abgerissen!"));
        // Breaking the block clears the stored position.
        assertNull(t.hallPos);
    }

    @Test
    void rathausPlacementRules() {
        found(game);
        // 100, 100 lies outside Spielerstadt.
        assertTrue(game.run("give rathaus", "place 100 64 100").contains("innerhalb seiner Stadt"));
        assertTrue(game.run("place 30 64 30").contains("Es fehlt: eigenes Grundstück"));
        mark(game, 20, 20, 29, 29);
        // One cycle turns the office deed to Postamt, and a town hall refuses that dedication.
        game.run("give amtsurkunde", "sneak on", "use", "sneak off", "use");
        assertTrue(game.run("give rathaus", "place 22 64 22").contains("als Postamt gewidmet"));
        mark(game, 40, 40, 46, 46);
        game.run("give grundstuecksurkunde", "use");
        // 40..46 is 7 × 7 = 49 m², and nothing was furnished, so door, light and window are all
        // missing.
        assertTrue(game.run("give rathaus", "place 42 64 42").contains("mind. 64 m² (hat 49), Tür (Privatsphäre), Licht, Fenster"));
        hallPlot(game);
        game.run("join Anna", "as Anna /stadt beitreten Spielerstadt", "as Anna give rathaus");
        // Anna is a citizen but not the mayor.
        assertTrue(game.run("as Anna place 30 64 30").contains("[Anna] [Dorrovio] Ein Rathaus kann nur"));
        assertTrue(game.run("give rathaus", "place 6 64 6").contains("eröffnet"));
        assertTrue(game.run("give rathaus", "place 9 64 9").contains("bereits ein Rathaus bei 6, 64, 6"));
        // The refused block is not left in the world.
        assertTrue(game.level().getBlockState(new BlockPos(9, 64, 9)).isAir());
        game.run("break 6 64 6");
        // After the first block is broken, another point of the same plot is accepted.
        assertTrue(game.run("give rathaus", "place 9 64 9").contains("eröffnet"), "ohne Rathausblock darf ein neues her");
    }

    @Test
    void strangersMayNotBuildOrOpenChestsInTheTown() {
        found(game);
        game.run("give chest", "place 5 64 5", "join Anna", "as Anna give stone");
        // Anna is not a citizen yet.
        assertTrue(game.run("as Anna place 7 64 5").contains("[Anna] [Leiste] Du darfst hier nicht bauen"));
        assertTrue(game.run("as Anna break 5 64 5").contains("nicht abbauen"));
        assertTrue(game.run("as Anna use 5 64 5").contains("[Anna] [Leiste] Diese Kiste gehört"));
        // Neither the placement nor the break changed the world.
        assertTrue(game.level().getBlockState(new BlockPos(7, 64, 5)).isAir());
        assertFalse(game.level().getBlockState(new BlockPos(5, 64, 5)).isAir());
        game.run("as Anna /stadt beitreten Spielerstadt", "as Anna give stone");
        // Once she is a citizen, Anna may build on town land that has no plot.
        assertFalse(game.run("as Anna place 7 64 5").contains("nicht bauen"), "Bürger bauen auf freiem Stadtland");
        mark(game, 20, 20, 29, 29);
        game.run("give grundstuecksurkunde", "use", "as Anna give stone");
        // Inside a plot, only its users may build.
        assertTrue(game.run("as Anna place 22 64 22").contains("nicht bauen"), "Grundstücke nur für ihre Nutzer");
        // The mayor, who placed the chest, can open it.
        assertTrue(game.run("use 5 64 5", "screen").contains("Behälter: container.chest"));
    }
}
