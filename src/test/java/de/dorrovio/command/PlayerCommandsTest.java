/*
 * Runs chat commands in a world that has no town, as the player and as a second player Anna. The
 * tests check the replies and the stored balances and jobs. They show that argument-range errors
 * are printed and leave balances unchanged.
 */
package de.dorrovio.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrovio.Game;
import de.dorrovio.data.Job;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Die Befehle, die ohne Stadt gehen: Handbuch, Geld, Berufe und die Antworten vor der ersten Stadt. */
class PlayerCommandsTest {

    @TempDir
    Path dir;
    Game game;

    @BeforeEach
    void start() throws Exception {
        game = Game.start(dir.resolve("world"));
    }

    @AfterEach
    void stop() {
        game.close();
    }

    @Test
    void guideAndHandbook() {
        String guide = game.run("/dorrovio");
        assertTrue(guide.contains("Kurzanleitung") && guide.contains("Befehle: /geld"));
        game.run("/dorrovio handbuch");
        // Splitting on the item id and subtracting one counts how often it appears in the
        // inventory listing.
        assertEquals(2, game.run("inv").split("dorrovio:handbuch").length - 1);
    }

    @Test
    void moneyTransferTopAndSetting() {
        game.run("join Anna");
        assertTrue(game.run("/geld zahlen Anna 50").contains("50 Taler an Anna"));
        assertTrue(game.run("/geld zahlen Spieler 5").contains("nicht selbst"));
        String top = game.run("/geld top");
        // After the 50 Taler transfer, Anna has 250 and the player 150, and top lists the higher
        // balance first.
        assertTrue(top.indexOf("Anna: 250 Taler") < top.indexOf("Spieler: 150 Taler"));
        // Anna is not allowed to run the setting command, so for her it is reported as unknown.
        assertTrue(game.run("as Anna /geld setzen Anna 999").contains("Unknown or incomplete command"));
        game.run("/geld setzen Anna 999");
        assertTrue(game.run("as Anna /geld").contains("Kontostand: 999 Taler"));
    }

    @Test
    void jobsJoinListAndLeave() {
        assertTrue(game.run("/job liste").contains("baumeister"));
        assertTrue(game.run("/job beitreten zauberer").contains("Unbekannter Beruf"));
        game.run("/job beitreten bauer");
        assertEquals(Job.BAUER, game.data().jobs.get(game.player().getUUID()));
        assertTrue(game.run("/job").contains("Beruf: Bauer (Level 1"));
        game.run("/job verlassen");
        assertNull(game.data().jobs.get(game.player().getUUID()));
    }

    @Test
    void answersBeforeAnyTown() {
        assertTrue(game.run("/stadt liste").contains("noch keine Städte"));
        assertTrue(game.run("/stadt info Nirgendwo").contains("Keine Stadt namens Nirgendwo"));
        assertTrue(game.run("/wahl").contains("kein Bürger einer Stadt"));
    }

    @Test
    void badArgumentsPrintTheErrorAndChangeNothing() {
        game.run("join Anna");
        // The amount and the tax rate have ranges, and values outside them are rejected before the
        // command runs.
        assertTrue(game.run("/geld zahlen Anna -5").contains("must not be less than 1"));
        assertTrue(game.run("/stadt steuer 99").contains("must not be more than 30"));
        // The rejected payment did not move any money, so the player still has the starting 200.
        assertTrue(game.run("/geld").contains("200 Taler"));
    }
}
