package de.dorrovio.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrovio.Game;
import de.dorrovio.network.BordersPayload.Box;
import de.dorrovio.network.BordersPayload.Kind;
import de.dorrovio.network.ClientState;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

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
        String plot = game.run("tp 8 64 8", "wait 20", "screen");
        assertTrue(plot.contains("  | Spielerstadt\n  | Bürgermeister: Spieler\n"
                + "  | Einwohner: 0 + 0 Kinder + 0 Touristen · Bürger: 1\n  | Stadtkasse: 0 Taler · Steuer 5% / 5%\n"
                + "  | Viertel: Viertel 1 (durchschnittliches Viertel) (Preise ×1,00)\n"), plot);
        assertTrue(plot.contains("  | Hier: Lindenweg 10 · zu vermieten (15 Taler) · "));
        assertTrue(plot.contains("  | Konto: 200 Taler\n"));
        assertFalse(plot.contains("X 8"));

        assertTrue(game.run("tp 0 64 3", "wait 20", "screen").contains("  | Hier: Lindenweg (geplant)\n"));
        assertTrue(game.run("give vermessungsstab", "wait 20", "screen").contains("  | X 0  Y 64  Z 3\n"));

        String wild = game.run("tp 100 64 100", "wait 20", "screen");
        assertTrue(wild.contains("  | Wildnis\n  | Konto: 200 Taler\n  | X 100  Y 64  Z 100\n"), wild);
        assertFalse(wild.contains("Spielerstadt"));
        assertFalse(game.run("key F1", "screen").contains("Wildnis"), "F1 blendet die Anzeige aus");
    }

    @Test
    void holdingAStabSendsBordersDrawnAsDustAndLettingGoClearsThem() {
        ClientLevel level = Minecraft.getInstance().level;
        game.run("tp 8 64 8", "give vermessungsstab", "use 20 63 20", "sneak on", "use 25 63 25", "sneak off", "wait 10");
        Set<Kind> kinds = ClientState.borders.stream().map(Box::kind).collect(Collectors.toSet());
        assertTrue(kinds.containsAll(EnumSet.of(Kind.TOWN, Kind.DISTRICT, Kind.BUILDING, Kind.STREET, Kind.SELECTION)), kinds::toString);
        assertTrue(level.particleCounts().getOrDefault("minecraft:dust", 0) > 0, level.particleCounts()::toString);

        // Weit draußen liegt nichts mehr in Reichweite außer der eigenen Auswahl.
        game.run("tp 300 64 300", "wait 10");
        assertEquals(Set.of(Kind.SELECTION), ClientState.borders.stream().map(Box::kind).collect(Collectors.toSet()));

        game.run("give stone", "wait 10");
        assertTrue(ClientState.borders.isEmpty());
        level.resetParticleCounts();
        game.run("tp 8 64 8", "wait 20");
        assertEquals(0, level.particleTotal());
    }
}
