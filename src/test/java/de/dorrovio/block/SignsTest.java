/*
 * Each test sets up a town with one apartment and a street called Hauptstraße along z = 0, then
 * places a sign and reads its displayed lines. The shown helper extracts those lines from the
 * screen report, so assertions compare exact arrays of non-empty lines. Reads follow a wait 41 so
 * the display has caught up with the change. Renting through the sign, street distance ordering
 * and the open/closed toggle are checked against both the display and the plot data.
 */
package de.dorrovio.block;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrovio.Game;
import de.dorrovio.data.Plot;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Immobilienschild, Hausnummernschild, Straßenschild und Öffnungsschild: ihre Zeilen und das Umdrehen. */
class SignsTest {

    @TempDir
    Path dir;
    Game game;

    @BeforeEach
    void start() throws Exception {
        game = Game.start(dir.resolve("world"));
        // Teststadt (-20..20) mit der Wohnung 2,2..10,10 und der Hauptstraße bei z = 0.
        game.run("give vermessungsstab", "use -20 63 -20", "sneak on", "use 20 63 20", "sneak off",
                "give stadturkunde", "rename Teststadt", "use",
                "give vermessungsstab", "use 2 63 2", "sneak on", "use 10 63 10", "sneak off",
                "give grundstuecksurkunde", "use", "give strassenstab", "use -15 63 0", "use 15 63 0", "use",
                "type Hauptstraße", "esc", "tp 5 64 5");
    }

    @AfterEach
    void stop() {
        game.close();
    }

    /**
     * The apartment that every test's player stands on at 5 64 5.
     */
    private Plot plot() {
        return game.data().plotAt(new BlockPos(5, 64, 5));
    }

    /** Die Zeilen des Schilds bei x 64 z, wie {@code screen} sie aus seiner Darstellung meldet (leere Zeilen zeichnet es nicht). */
    private String[] shown(int x, int z) {
        // Finds the report line for the sign at x 64 z and then collects each double-quoted piece
        // in order, so a line ending in "8" "Hauptstraße" gives {"8", "Hauptstraße"}. If the line
        // is missing, the failure message is the whole screen output.
        String out = game.run("screen");
        Matcher line = Pattern.compile("  Darstellung \\S+ bei " + x + " 64 " + z + ": (.*)\n").matcher(out);
        assertTrue(line.find(), out);
        return Pattern.compile("\"([^\"]*)\"").matcher(line.group(1)).results().map(m -> m.group(1)).toArray(String[]::new);
    }

    @Test
    void immobilienschildLinksToItsPlotAndShowsTheOffer() {
        game.run("give immobilienschild");
        // 3 64 3 is on the apartment, so the sign links to it and uses its address.
        assertTrue(game.run("place 3 64 3").contains("Immobilienschild für \"Hauptstraße 8\" aufgestellt."));
        assertEquals(plot().id, ((ImmobilienschildBlockEntity) game.level().getBlockEntity(new BlockPos(3, 64, 3))).getPlotId());
        game.run("wait 41");
        // The plot runs from 2 to 10 inclusive, so it is 9 × 9 = 81 m².
        assertArrayEquals(new String[]{"ZU VERMIETEN", "18 T / 3 Tage", "81 m² · 0 Betten", "☆☆☆☆☆ ohne Tür"}, shown(3, 3));

        // Schleichen + Rechtsklick: der Bürgermeister wechselt das Angebot, ein anderer Spieler mietet.
        game.run("give air", "sneak on");
        // The mayor's sneak-click changes the offer; two more sneak-clicks change it again, and
        // Anna's sneak-click then rents the plot, as her message shows.
        assertTrue(game.run("use 3 64 3").contains("\"Hauptstraße 8\" ist jetzt zu verkaufen"));
        game.run("use 3 64 3", "use 3 64 3", "sneak off");
        game.run("join Anna", "as Anna tp 5 64 5", "as Anna give air", "as Anna sneak on");
        assertTrue(game.run("as Anna use 3 64 3", "wait 41").contains("[Anna] [Dorrovio] Du hast \"Hauptstraße 8\" gemietet."));
        assertArrayEquals(new String[]{"VERMIETET", "Hauptstraße 8", "81 m² · 0 Betten", "☆☆☆☆☆ ohne Tür"}, shown(3, 3));
        // Rechtsklick öffnet das Immobilien-Menü des Grundstücks.
        game.run("give air", "use 3 64 3");
        assertTrue(game.run("screen").contains("Wohnung in Teststadt"));
    }

    @Test
    void signWithoutRightsIsUnassigned() {
        game.run("join Anna", "as Anna tp 30 64 30", "as Anna give immobilienschild", "as Anna place 30 64 32", "tp 30 64 30", "wait 41");
        // Anna has no rights at 30,32, which is outside the town, so the sign stays unlinked with
        // id -1.
        assertEquals(-1, ((ImmobilienschildBlockEntity) game.level().getBlockEntity(new BlockPos(30, 64, 32))).getPlotId());
        assertArrayEquals(new String[]{"IMMOBILIE", "nicht", "zugewiesen"}, shown(30, 32));
    }

    @Test
    void houseNumberAndStreetSignsReadTheStreets() {
        game.run("give hausnummernschild", "place 4 64 3", "give hausnummernschild", "place 14 64 14",
                "give strassenschild", "place -5 64 5", "wait 41");
        // The house number sign on the plot shows the number and the street; the one at 14,14 is
        // on no plot.
        assertArrayEquals(new String[]{"8", "Hauptstraße"}, shown(4, 3));
        assertArrayEquals(new String[]{"–", "kein Grundstück"}, shown(14, 14));
        assertArrayEquals(new String[]{"Hauptstraße", "Hauptstraße"}, shown(-5, 5));

        // Eine zweite Straße in Reichweite: die nähere zuerst.
        game.run("give strassenstab", "use -15 63 14", "use 15 63 14", "use", "type Nebenweg", "esc", "wait 41");
        // Hauptstraße (z 0) is 5 blocks from the sign at z 5 and Nebenweg (z 14) is 9 blocks away,
        // so Hauptstraße comes first.
        assertArrayEquals(new String[]{"Hauptstraße", "Nebenweg"}, shown(-5, 5));
        game.run("tp -5 64 11", "give strassenschild", "place -5 64 9", "wait 41");
        // At z 9 the distances are reversed: 9 blocks to Hauptstraße and 5 to Nebenweg.
        assertArrayEquals(new String[]{"Nebenweg", "Hauptstraße"}, shown(-5, 9));
        game.run("tp 30 64 40", "give strassenschild", "place 30 64 42", "wait 41");
        // At 30,42, outside the town, no street is in range.
        assertArrayEquals(new String[]{"keine Straße"}, shown(30, 42));
    }

    @Test
    void oeffnungsschildTogglesOpenAndClosed() {
        game.run("give oeffnungsschild", "place 6 64 3", "wait 41");
        assertArrayEquals(new String[]{"GEÖFFNET", "Hauptstraße 8"}, shown(6, 3));
        game.run("give air");
        assertTrue(game.run("use 6 64 3").contains("Laden geschlossen – hier wird jetzt nichts verkauft."));
        // Closing is stored twice: in the block's OPEN state and in the plot's signClosed flag.
        assertFalse(game.level().getBlockState(new BlockPos(6, 64, 3)).getValue(OeffnungsschildBlock.OPEN));
        assertTrue(plot().signClosed);
        game.run("wait 41");
        assertEquals("GESCHLOSSEN", shown(6, 3)[0]);

        game.run("join Anna", "as Anna tp 5 64 5");
        // Anna is not the shop operator, so the toggle is refused and the plot stays closed.
        assertTrue(game.run("as Anna use 6 64 3").contains("Nur der Ladenbetreiber darf öffnen und schließen."));
        assertTrue(plot().signClosed);
        assertTrue(game.run("use 6 64 3").contains("Laden geöffnet."));
        assertFalse(plot().signClosed);
    }
}
