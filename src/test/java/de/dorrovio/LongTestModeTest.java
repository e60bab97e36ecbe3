/*
 * Runs the mod's long-test mode in the in-process launcher until it stops, then checks the
 * captured output for its success line.
 */
package de.dorrovio;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Der Langzeittest des Mods: drei Spieltage im Zeitraffer, danach "alles in Ordnung". */
class LongTestModeTest {

    @TempDir
    Path dir;

    @Test
    void threeDaysEndWithoutProblems() throws Exception {
        // Set before Game.start so the game sees it, and cleared in finally so later tests in this
        // JVM run normally.
        System.setProperty("dorrovio.longtest", "true");
        try (Game game = Game.start(dir.resolve("world"))) {
            game.main().runUntilStopped();
            assertTrue(game.output().contains("[LANGZEIT] ERGEBNIS: alles in Ordnung"), game.output());
        } finally {
            System.clearProperty("dorrovio.longtest");
        }
    }
}
