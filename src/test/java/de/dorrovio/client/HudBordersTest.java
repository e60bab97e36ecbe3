/*
 * The tests build a town, a district, an apartment and a planned street, then read what the screen
 * command reports. Lines of the top-left display are prefixed with "  | ", and the border
 * particles are listed as dust colours with their box corners. One test walks the player through a
 * plot, the street and the wilderness; the other switches what is held in hand to show and clear
 * the border lines.
 */
package de.dorrovio.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrovio.Game;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Die Anzeige oben links und die Grenzlinien aus Partikeln, solange ein Stab in der Hand liegt. */
class HudBordersTest {

    @TempDir
    Path dir;
    Game game;

    /** Stadt (-30..30), Viertel (-25..25), Wohnung 5,5..12,12 und davor der Lindenweg bei z 3. */
    @BeforeEach
    void start() throws Exception {
        game = Game.start(dir.resolve("world"));
        game.run("give vermessungsstab", "use -30 63 -30", "sneak on", "use 30 63 30", "sneak off", "give stadturkunde",
                "use", "give vermessungsstab", "use 5 63 5", "sneak on", "use 12 63 12", "sneak off",
                "give grundstuecksurkunde", "use", "give viertelstab", "use -25 63 -25", "sneak on", "use 25 63 25",
                "sneak off", "use", "give strassenstab", "use -20 63 3", "use 20 63 3", "use", "type Lindenweg", "esc",
                "give stone");
    }

    @AfterEach
    void stop() {
        game.close();
    }

    @Test
    void hudShowsWildernessTownPlotStreetAndCoordinates() {
        // With only stone in hand, no coordinate line is shown; the town is named "Spielerstadt"
        // because it was never renamed.
        String plot = game.run("tp 8 64 8", "wait 20", "screen");
        assertTrue(plot.contains("  | Spielerstadt\n  | Bürgermeister: Spieler\n"
                + "  | Einwohner: 0 + 0 Kinder + 0 Touristen · Bürger: 1\n  | Stadtkasse: 0 Taler · Steuer 5% / 5%\n"
                + "  | Viertel: Viertel 1 (durchschnittliches Viertel) (Preise ×1,00)\n"), plot);
        assertTrue(plot.contains("  | Hier: Lindenweg 10 · zu vermieten (15 Taler) · "));
        assertTrue(plot.contains("  | Konto: 200 Taler\n"));
        assertFalse(plot.contains("X 8"));

        // 0,3 lies on the planned street but on no plot, so only the street name is shown.
        assertTrue(game.run("tp 0 64 3", "wait 20", "screen").contains("  | Hier: Lindenweg (geplant)\n"));
        // Holding a surveying staff adds the coordinate line.
        assertTrue(game.run("give vermessungsstab", "wait 20", "screen").contains("  | X 0  Y 64  Z 3\n"));

        String wild = game.run("tp 100 64 100", "wait 20", "screen");
        assertTrue(wild.contains("  | Wildnis\n  | Konto: 200 Taler\n  | X 100  Y 64  Z 100\n"), wild);
        assertFalse(wild.contains("Spielerstadt"));
        // After F1 the display is hidden, so even the wilderness line is gone.
        assertFalse(game.run("key F1", "screen").contains("Wildnis"), "F1 blendet die Anzeige aus");
    }

    /** Die Grenzlinien, wie {@code screen} sie meldet: Staub je Farbe (Stadt blau, Viertel türkis, Wohnung grün, Auswahl gelb). */
    @Test
    void holdingAStabDrawsBordersAsDustAndLettingGoClearsThem() {
        game.run("tp 8 64 8", "give vermessungsstab", "use 20 63 20", "sneak on", "use 25 63 25", "sneak off");
        String near = game.run("wait 10", "screen");
        for (String colour : new String[]{"#408CFF", "#1AE6D9", "#33F24D"}) assertTrue(near.contains("  Partikel minecraft:dust " + colour + ": "), near);
        // The selection 20..25 is drawn out to 26.0 on x and z because each inclusive block
        // reaches to the far edge of its last block.
        assertTrue(near.contains("  Partikel minecraft:dust #FFD91A: ") && near.contains(" von 20.0 52.0 20.0 bis 26.0 88.0 26.0\n"), near);

        // Weit draußen ist nur noch die eigene neue Auswahl zu sehen.
        game.run("tp 300 64 300", "use 298 63 298", "sneak on", "use 303 63 303", "sneak off");
        String far = game.run("wait 20", "screen");
        // Splitting on the marker and subtracting one counts the particle lines: only the yellow
        // selection remains this far out.
        assertEquals(1, far.split("  Partikel ").length - 1, far);
        assertTrue(far.contains("  Partikel minecraft:dust #FFD91A: ") && far.contains(" von 298.0 "), far);

        // Holding something other than a staff clears all border particles.
        assertFalse(game.run("tp 8 64 8", "give stone", "wait 20", "screen").contains("Partikel"));
    }
}
