/*
 * Checks the menu manager's server-side rules in a town surveyed from -30 to 30 for each test.
 * Actions carrying an outdated menu id are ignored, a menu opened at a block closes once the
 * player clicks from too far away, and Esc clears both the client screen and the server's record.
 * The static helpers read the screen the client currently shows and are reused by the other menu
 * tests.
 */
package de.dorrovio.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrovio.Game;
import de.dorrovio.client.StadtMenuScreen;
import de.dorrovio.data.Town;
import de.dorrovio.network.MenuActionPayload;
import de.dorrovio.network.MenuPayload;
import de.dorrovio.registry.ModBlocks;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Die Regeln des Menü-Verwalters: veraltete Menüs, Abstand zum Anker, Schließen mit Esc. */
class MenuManagerTest {

    @TempDir
    Path dir;
    Game game;
    Town town;

    @BeforeEach
    void start() throws Exception {
        game = Game.start(dir.resolve("world"));
        game.run("give vermessungsstab", "use -30 63 -30", "sneak on", "use 30 63 30", "sneak off",
                "give stadturkunde", "use");
        town = game.data().townOf(game.player().getUUID());
    }

    @AfterEach
    void stop() {
        game.close();
    }

    /** Das Menü, das der Client gerade zeigt, sonst null. */
    static MenuPayload shown() {
        // Any other screen, or none, gives null, which lets tests assert that a menu closed.
        return Minecraft.getInstance().screen instanceof StadtMenuScreen s ? s.payload() : null;
    }

    static String actionOf(MenuPayload menu, String label) {
        // Searches the buttons of every row for an exact label and returns the first match's
        // action; orElseThrow fails the test with NoSuchElementException when no button carries
        // the label.
        return menu.rows().stream().flatMap(r -> r.buttons().stream())
                .filter(b -> b.label().equals(label)).findFirst().orElseThrow().action();
    }

    static boolean shows(MenuPayload menu, String text) {
        // Matches row text exactly and ignores buttons, so a row showing more than the given text
        // does not count.
        return menu.rows().stream().anyMatch(r -> r.text().equals(text));
    }

    @Test
    void actionsOfAnOutdatedMenuDoNothing() {
        game.run("/stadt");
        // Kept before switching menus, so its id and buttons are the outdated ones sent below.
        MenuPayload overview = shown();
        game.run("click Statistik");
        assertTrue(shows(shown(), "Bevölkerung"));
        // Der Spendenknopf des alten Übersicht-Menüs kommt zu spät an: nichts wird abgebucht.
        PacketDistributor.sendToServer(new MenuActionPayload(overview.menuId(), actionOf(overview, "10 Taler"), ""));
        PacketDistributor.sendToServer(new MenuActionPayload(overview.menuId(), MenuActionPayload.CLOSE, ""));
        // The balance stays at the starting 200 and the treasury at 0.
        assertEquals(200, game.data().balance(game.player().getUUID()));
        assertEquals(0, town.treasury);
        assertNotNull(MenuManager.current(game.player()), "ein altes Schließen schließt das neue Menü nicht");
        // The same donation from the current menu goes through, so only the outdated id blocked
        // it.
        game.run("click Übersicht", "click 10 Taler");
        assertEquals(10, town.treasury);
    }

    @Test
    void anchoredMenuClosesWhenThePlayerWalksAway() {
        game.level().setBlockAndUpdate(new BlockPos(0, 64, 5), ModBlocks.RATHAUS.get().defaultBlockState());
        // The player stands two blocks from the hall block placed above before right-clicking it.
        game.run("tp 0 64 3", "give stone", "use 0 64 5");
        assertEquals("Rathaus Spielerstadt", shown().title());
        game.run("tp 8 64 5", "click Aufgaben");            // 7,5 Blöcke: noch nah genug
        assertTrue(shows(shown(), "Stadtaufgaben"));
        game.run("tp 0 64 16", "click Statistik");          // 10,5 Blöcke vom Rathaus
        // The far click neither runs nor opens anything: the client screen and the server record
        // are both gone.
        assertNull(shown());
        assertNull(MenuManager.current(game.player()));
        // /stadt hat keinen Anker und gilt überall.
        game.run("tp 0 64 28", "/stadt", "click Statistik");
        assertTrue(shows(shown(), "Bevölkerung"));
    }

    @Test
    void escClosesTheScreenAndTellsTheServer() {
        game.run("/stadt");
        assertNotNull(MenuManager.current(game.player()));
        game.run("esc");
        assertNull(Minecraft.getInstance().screen);
        assertNull(MenuManager.current(game.player()));
        // With no menu on record, the server answers a click with a notice instead of acting.
        assertTrue(game.run("click Aufgaben").contains("nichts zum Klicken"));
    }
}
