/*
 * Plays scripted sessions against a freshly started game and checks the client's menu through the
 * shared helpers of the menu manager test. The handbook test pages through chapters by jump, next
 * and back. The city map test surveys a town, a plot and a street, and names the street so the
 * plot gets an address. It then starts and ends guides from the map, searches addresses by typing,
 * and walks to one until arrival ends the guide.
 */
package de.dorrovio.menu;

import static de.dorrovio.menu.MenuManagerTest.shown;
import static de.dorrovio.menu.MenuManagerTest.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrovio.Game;
import de.dorrovio.logic.Navigation;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Das Handbuch (Kapitel, Zurück, Weiter) und der Stadtplan (Wegweiser und Adresssuche). */
class GuideMapTest {

    /**
     * Each test gets its own directory, so every world starts empty and no save data carries over
     * between tests.
     */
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
    void handbookChaptersBackAndNext() {
        // The handbook sits in the new player's first slot, which the plain use below relies on.
        assertTrue(game.run("inv").contains("0*: 1x dorrovio:handbuch"));   // zum ersten Einloggen
        game.run("use");
        assertEquals("Dorrovio-Handbuch", shown().title());
        assertEquals("Kapitel 1 von 10: Willkommen", shown().subtitle());
        game.run("click Stadt gründen");
        assertEquals("Kapitel 2 von 10: Stadt gründen", shown().subtitle());
        game.run("click Weiter");
        assertTrue(shown().subtitle().startsWith("Kapitel 3 von 10"));
        game.run("click ◀ Zurück");
        assertTrue(shown().subtitle().startsWith("Kapitel 2 von 10"));
        // Jumping to the last chapter first means the extra Next must leave it at 10 of 10 rather
        // than wrap or run past the end.
        game.run("click Befehle", "click Weiter");           // im letzten Kapitel ist Weiter gesperrt
        assertTrue(shown().subtitle().startsWith("Kapitel 10 von 10"));
    }

    @Test
    void cityMapGuidesToAddresses() {
        UUID me = game.player().getUUID();
        game.run("give vermessungsstab", "use -30 63 -30", "sneak on", "use 30 63 30", "sneak off", "give stadturkunde",
                "use", "give vermessungsstab", "use 5 63 5", "sneak on", "use 12 63 12", "sneak off",
                "give grundstuecksurkunde", "use", "give strassenstab", "use -20 63 3", "use 20 63 3", "use");
        assertTrue(game.run("type Lindenweg").contains("1 Grundstück(e) haben jetzt eine Adresse"));
        // Setting the hall position directly gives the map's town hall button a target without
        // placing a hall block.
        game.data().townOf(me).hallPos = new BlockPos(0, 64, -20);

        game.run("give stadtplan", "use");
        assertEquals("Stadtplan", shown().title());
        assertTrue(shows(shown(), "Lindenweg · geplant"));
        assertTrue(game.run("click Nr. 10").contains("Wegweiser zu Lindenweg 10"));
        assertTrue(Navigation.active(me));
        game.run("click Wegweiser beenden");
        assertFalse(Navigation.active(me));
        assertTrue(game.run("click Zum Rathaus").contains("Rathaus Spielerstadt"));
        assertTrue(Navigation.active(me));

        assertTrue(game.run("type Hauptstraße 99").contains("Adresse \"Hauptstraße 99\" nicht gefunden."));
        // Typing an address that exists starts the guide and closes the map, unlike the unknown
        // one above, which only replies.
        game.run("click Wegweiser beenden", "type Lindenweg 10");
        assertNull(shown());
        assertTrue(Navigation.active(me));
        // The teleport lands inside the addressed plot, which spans 5 to 12 on both axes; after
        // the wait, arrival is reported and the guide stops.
        assertTrue(game.run("tp 8 64 8", "wait 10").contains("Angekommen: Lindenweg 10"));
        assertFalse(Navigation.active(me));
    }
}
