/*
 * Tests the shop counter and the bank machine through their menus. Each test has a fresh world in
 * a temp directory. The counter tests use the block at COUNTER, which either the player or the
 * second player Anna places. Results are checked on the counter block entity, on account balances
 * looked up by player name, and on the bread counted in the player's inventory. Players start with
 * 200 Taler, as the checks show.
 */
package de.dorrovio.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrovio.Game;
import de.dorrovio.block.LadenthekeBlockEntity;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Ladentheke und Bankautomat: Menü öffnen, Knöpfe drücken, Wirkung prüfen. */
class ShopBankMenuTest {

    /**
     * All counter tests place and use their counter at this position.
     */
    private static final BlockPos COUNTER = new BlockPos(30, 64, 30);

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

    private LadenthekeBlockEntity counter() {
        return (LadenthekeBlockEntity) game.level().getBlockEntity(COUNTER);
    }

    private long balance(String name) {
        UUID id = game.data().playerByName(name);
        return game.data().balance(id);
    }

    /**
     * Adds up the stack sizes of every inventory slot that holds the given item.
     */
    private int count(net.minecraft.world.item.Item item) {
        var inv = game.player().getInventory();
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) if (inv.getItem(i).is(item)) n += inv.getItem(i).getCount();
        return n;
    }

    /** Anna stellt eine Theke mit 10 Brot zu 3 Talern auf und steht selbst dahinter. */
    private void annasCounter() {
        // Anna places the counter and fills it with her 10 bread, sets the price to 3 with the
        // command, and then 20 ticks pass. She stays at 30 64 28 next to the counter.
        game.run("join Anna", "as Anna tp 30 64 28", "as Anna give ladentheke", "as Anna place 30 64 30",
                "as Anna give bread 10", "as Anna use 30 64 30", "as Anna /laden preis 3", "wait 20");
    }

    @Test
    void ownerSetsPriceAndTakesStockOut() {
        game.run("tp 30 64 28", "give ladentheke", "place 30 64 30", "give bread 10", "use 30 64 30",
                "give air", "use 30 64 30");
        String menu = game.run("screen");
        assertTrue(menu.contains("Ladentheke") && menu.contains("10 Stück") && menu.contains("Verwalten"));
        // The price starts at 0: two +1 clicks give 2 and one −1 gives 1.
        game.run("click Preis +1", "click Preis +1");
        assertEquals(2, counter().getPrice());
        game.run("click Preis −1");
        assertEquals(1, counter().getPrice());
        game.run("type 7");
        assertEquals(7, counter().getPrice());
        assertTrue(game.run("screen").contains("7 Taler pro Stück"));
        // Taking one item out moves it to the owner: stock drops 10 → 9 and the inventory holds 1
        // bread.
        game.run("click 1 entnehmen");
        assertEquals(9, counter().getStock());
        assertEquals(1, count(Items.BREAD));
    }

    @Test
    void customerBuysAtStaffedCounter() {
        annasCounter();
        game.run("tp 31 64 33", "use 30 64 30");
        String menu = game.run("screen");
        assertTrue(menu.contains("Anna bedient") && menu.contains("Dein Kontostand  200 Taler"), menu);
        // A customer gets no "Verwalten" management section.
        assertFalse(menu.contains("Verwalten"));
        // Anna gets a chat message about the purchase.
        assertTrue(game.run("click 1 kaufen").contains("[Anna] [Dorrovio] Spieler hat bei dir eingekauft."));
        // 1 + 8 = 9 bread at 3 Taler each cost 27. That leaves 1 in stock, 173 for the buyer and
        // 227 for Anna.
        game.run("click 8 kaufen");
        assertEquals(9, count(Items.BREAD));
        assertEquals(1, counter().getStock());
        assertEquals(9, counter().getSold());
        assertEquals(200 - 27, balance("Spieler"));
        assertEquals(200 + 27, balance("Anna"));
        // Beim Restbestand von 1 bietet der zweite Knopf nur noch 1 an.
        assertTrue(game.run("screen").contains("1 kaufen (3 Taler)  1 kaufen (3 Taler)"));
    }

    @Test
    void nobodyAtTheCounterMeansNoSale() {
        annasCounter();
        game.run("tp 31 64 33", "use 30 64 30");
        // Anna geht weg, während das Menü mit den Kaufknöpfen noch offen ist.
        game.run("as Anna tp 60 64 60", "wait 120");
        // The staff check runs again when buying, so the purchase fails even though the menu was
        // opened while Anna was there.
        assertTrue(game.run("click 1 kaufen").contains("Hier bedient gerade niemand."));
        assertEquals(0, count(Items.BREAD));
        assertEquals(200, balance("Spieler"));
        // The reopened menu shows that nobody is serving and offers no buy buttons at all.
        String menu = game.run("use 30 64 30", "screen");
        assertTrue(menu.contains("niemand an der Theke") && menu.contains("Hier bedient gerade niemand"), menu);
        assertFalse(menu.contains("kaufen ("));
    }

    @Test
    void bankWithdrawsAndDepositsCash() {
        // With an empty hand the machine opens, and the player starts with no cash.
        game.run("give bankautomat", "place 2 64 2", "give air", "use 2 64 2");
        assertTrue(game.run("screen").contains("Kein Bargeld dabei"));
        // Withdrawing 50 moves it from the account (200 → 150) to cash in hand.
        assertTrue(game.run("click 50 Taler").contains("50 Taler abgehoben."));
        assertEquals(150, balance("Spieler"));
        assertTrue(game.run("screen").contains("Bargeld bei dir  50 Taler"));
        // A typed amount is also withdrawn: 150 - 7 = 143, leaving 57 cash.
        game.run("type 7");
        assertEquals(143, balance("Spieler"));
        // Depositing all cash puts the 57 back, bringing the account to 200.
        assertTrue(game.run("click Alles Bargeld").contains("57 Taler eingezahlt."));
        assertEquals(200, balance("Spieler"));
        assertTrue(game.run("screen").contains("Bargeld bei dir  0 Taler"));
    }

    @Test
    void bankRefusesTooMuchAndNonsense() {
        game.run("give bankautomat", "place 2 64 2", "give air", "use 2 64 2");
        // 500 ist mehr als das Konto: der Knopf ist grau und tut nichts.
        game.run("click 500 Taler");
        assertEquals(200, balance("Spieler"));
        // 900 is more than the 200 on the account, so it is refused and the reply names the
        // balance.
        assertTrue(game.run("type 900").contains("Nicht genug Geld auf dem Konto (200 Taler)."));
        assertTrue(game.run("type abc").contains("Bitte eine Zahl eingeben."));
        assertEquals(200, balance("Spieler"));
    }
}
