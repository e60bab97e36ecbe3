package de.dorrovio;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Die eigenen Prüfmodi des Mods im Launcher: SelfTest auf einer neuen Welt, ein zweiter Lauf auf
 * derselben Welt, dann der ClientTest auf der Welt, die der SelfTest hinterlässt.
 */
class SelfTestModeTest {

    @TempDir
    Path dir;

    @AfterEach
    void clear() {
        System.clearProperty("dorrovio.selftest");
        System.clearProperty("dorrovio.clienttest");
    }

    private String runMode(String property, Path world) throws Exception {
        System.setProperty(property, "true");
        try (Game game = Game.start(world)) {
            game.main().runUntilStopped();
            return game.output();
        } finally {
            System.clearProperty(property);
        }
    }

    @Test
    void selfTestPassesTwiceThenClientTestTakesItsScreenshots() throws Exception {
        Path world = dir.resolve("world");
        assertTrue(runMode("dorrovio.selftest", world).contains("bestanden, 0 fehlgeschlagen []"));
        assertTrue(Files.exists(world.resolve("dorrovio_showcase.txt")));
        // The second run starts the game anew, as the README's start command does.
        Process second = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Ddorrovio.selftest=true", "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                "net.minecraft.client.main.Main", "--world", world.toString())
                .redirectErrorStream(true).redirectInput(ProcessBuilder.Redirect.from(new java.io.File("/dev/null"))).start();
        String out = new String(second.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        assertTrue(second.waitFor() == 0 && out.contains("bestanden, 0 fehlgeschlagen []"), "zweiter Lauf");

        String client = runMode("dorrovio.clienttest", world);
        assertTrue(client.contains("[CLIENTTEST] fertig"));
        // "Material einlegen" öffnet die Kiste der Baustelle, und der Client zeigt sie.
        assertTrue(client.contains("[CLIENTTEST] Nach Material einlegen offen: ContainerScreen"));
        try (var shots = Files.list(dir.resolve("screenshots"))) {
            assertTrue(shots.filter(p -> p.getFileName().toString().startsWith("dorrovio_")).count() >= 14);
        }
    }
}
