/*
 * Tests the town hall menu, reached through the hall block or the /stadt command, together with
 * its tabs, donations, citizenship, rewards and the mayor's administration. Each test starts a new
 * world in a temp directory, and found() founds the player's town over -30..30 when a test needs
 * one. Checks read the open menu through MenuManagerTest.shown() and shows(), the Town fields, and
 * sometimes the last rendered frame or a screenshot file.
 */
package de.dorrovio.menu;

import static de.dorrovio.menu.MenuManagerTest.shown;
import static de.dorrovio.menu.MenuManagerTest.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrovio.Game;
import de.dorrovio.data.Town;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Das Rathaus-Menü: Block und /stadt, die vier Reiter, Spenden, Bürger werden, Belohnungen und die Verwaltung. */
class RathausMenuTest {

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

    /**
     * Uses the survey wand and town deed over -30..30 and returns the town the player now belongs
     * to. The messages below call it "Spielerstadt".
     */
    private Town found() {
        game.run("give vermessungsstab", "use -30 63 -30", "sneak on", "use 30 63 30", "sneak off",
                "give stadturkunde", "use");
        return game.data().townOf(game.player().getUUID());
    }

    @Test
    void rathausBlockOpensItsTabsAndHandsOutRewards() throws Exception {
        Town town = found();
        // Ein Stadtgrundstück mit Tür, Licht und zwei Fenstern erfüllt die Rathaus-Anforderungen.
        game.run("give vermessungsstab", "use 5 63 5", "sneak on", "use 12 63 12", "sneak off",
                "give grundstuecksurkunde", "use", "give oak_door", "place 5 64 8", "give torch", "place 8 64 8",
                "give glass 2", "place 10 64 10", "place 11 64 10");
        // 9 64 9 lies inside the plot 5..12 set up just before, which holds the fittings the hall
        // needs.
        assertTrue(game.run("give dorrovio:rathaus", "place 9 64 9").contains("Rathaus von Spielerstadt eröffnet"));
        // The town stores the hall position, so its X must be 9.
        assertEquals(9, town.hallPos.getX());

        game.run("tp 8 64 6", "give stone", "use 9 64 9");
        assertEquals("Rathaus Spielerstadt", shown().title());
        assertEquals("Bürgermeister: Spieler", shown().subtitle());
        assertTrue(shows(shown(), "Stadt"));
        // The screenshot lands under dir/screenshots; a width of 854 is then checked on the file.
        assertTrue(game.run("screenshot rathaus").contains("rathaus.png"));
        BufferedImage png = ImageIO.read(dir.resolve("screenshots/rathaus.png").toFile());
        assertEquals(854, png.getWidth());
        // These are the texts drawn in the last rendered frame. The treasury shows 0 Taler because
        // nothing has been donated yet.
        List<String> drawn = Minecraft.getInstance().lastFrame().texts().stream().map(GuiGraphics.Text::text).toList();
        assertTrue(drawn.containsAll(List.of("Rathaus Spielerstadt", "Übersicht", "Verwaltung", "Stadtkasse", "0 Taler")));

        game.run("click Aufgaben");
        assertTrue(shows(shown(), "Stadtaufgaben"));
        game.run("click Statistik");
        assertTrue(shows(shown(), "Einrichtungen"));
        game.run("click Verwaltung");
        assertTrue(shows(shown(), "Steuern und Löhne"));

        // Nach einer Minute prüft die Stadt ihre Aufgaben: das Rathaus bringt zwei Zuzugsscheine.
        game.run("wait 1200", "click Aufgaben");
        assertTrue(shows(shown(), "✔ Grundstein – Stelle ein Rathaus auf"));
        game.run("click Belohnungen abholen");
        // Collecting hands out the two tokens as items and sets the pending count back to 0.
        assertTrue(game.run("inv").contains("2x dorrovio:zuzugsschein"));
        assertEquals(0, town.pendingTokens);
    }

    @Test
    void donationsFromButtonsAndInput() {
        Town town = found();
        // The 50 button plus a typed 25 adds up to 75 in the treasury, and the player's 200 drops
        // to 125.
        game.run("/stadt", "click 50 Taler", "type 25");
        // Text that is not a number is turned down with a prompt and changes nothing.
        assertTrue(game.run("type viel").contains("Bitte eine Zahl eingeben."));
        game.run("click 500 Taler");                        // gesperrt: nur noch 125 Taler auf dem Konto
        assertEquals(75, town.treasury);
        assertEquals(125, game.data().balance(game.player().getUUID()));
    }

    @Test
    void secondPlayerBecomesCitizen() {
        // Bob founds his own town over 100..130. The main player belongs to no town here.
        game.run("join Bob", "as Bob give vermessungsstab", "as Bob use 100 63 100", "as Bob sneak on",
                "as Bob use 130 63 130", "as Bob sneak off", "as Bob give stadturkunde", "as Bob use");
        Town bobstadt = game.data().town("Bobstadt");
        // The player stands inside Bobstadt, and /stadt opens Bobstadt's hall.
        game.run("tp 110 64 110", "/stadt");
        assertEquals("Rathaus Bobstadt", shown().title());
        game.run("click Verwaltung");                       // nur für den Bürgermeister
        assertFalse(shows(shown(), "Steuern und Löhne"));
        assertTrue(game.run("click Bürger von Bobstadt werden").contains("Willkommen in Bobstadt!"));
        assertTrue(bobstadt.isCitizen(game.player().getUUID()));
        // Once the player has joined, no button starting with "Bürger von" is offered anymore.
        assertFalse(shown().rows().stream().flatMap(r -> r.buttons().stream())
                .anyMatch(b -> b.label().startsWith("Bürger von")));
    }

    @Test
    void mayorSetsTaxesAndWagesAndRunsTheActions() {
        Town town = found();
        // Setting the balance to 1000 makes the 500 donation possible, so the treasury holds 500.
        // One +5 click brings the tax from 5 to 10.
        game.run("/geld setzen Spieler 1000", "/stadt", "click 500 Taler", "click Verwaltung", "click +5");
        assertEquals(10, town.taxPercent);
        // Die Lohn-Knöpfe liegen unter den vier Steuerzeilen: erst dorthin scrollen.
        game.run("scroll -99", "scroll 13", "click +1");
        assertEquals(16, town.serviceWage);
        // Income tax stays at 5, which shows the +1 click reached the wage row and not a tax row.
        assertEquals(5, town.incomeTaxPercent);

        // The advertising action takes 400 from the treasury, leaving 500 - 400 = 100.
        assertTrue(game.run("click Werbung").contains("Du erhältst einen Zuzugsschein"));
        assertEquals(100, town.treasury);
        assertTrue(game.run("click Wahl starten").contains("Bürgermeisterwahl hat begonnen"));
        assertNotNull(town.election);
        // The old flag value is read first, so the check below tests the toggle and not the
        // default.
        boolean confirm = town.confirmDeals;
        game.run("click Auf \"");
        assertEquals(!confirm, town.confirmDeals);
        game.run("click Straßen verwalten");
        assertEquals("Straßen", shown().title());
    }
}
