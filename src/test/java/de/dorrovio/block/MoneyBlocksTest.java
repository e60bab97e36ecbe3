/*
 * Each test starts a fresh world in a JUnit temporary directory, drives it only through text
 * commands passed to Game.run, and closes it afterwards. The tests check the chat text that run
 * returns, the player's inventory and the open container menu. The cash helper turns the inventory
 * into one comparable string, so an assertion can check both how the money is split into
 * denominations and the total. The tests cover the exchange machine, cash withdrawal at a bank
 * machine, and the wallet and money case containers.
 */
package de.dorrovio.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrovio.Game;
import de.dorrovio.item.CashItem;
import de.dorrovio.item.MoneyContainerItem;

import java.nio.file.Path;

import net.minecraft.world.entity.player.Inventory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Wechselautomat, Bankautomat (/bank abheben), Brieftasche und Geldkoffer. */
class MoneyBlocksTest {

    /**
     * JUnit creates a new directory for each test, so no world state carries over between tests.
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

    /** Bargeld im Inventar, als "Wert×Anzahl" je Stapel in Slot-Reihenfolge, und die Summe. */
    private String cash() {
        Inventory inv = game.player().getInventory();
        StringBuilder b = new StringBuilder();
        long sum = 0;
        // Scans every inventory slot in index order, so the stacks in the result string appear in
        // slot order, not sorted by value.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).getItem() instanceof CashItem c) {
                b.append(c.value).append('×').append(inv.getItem(i).getCount()).append(' ');
                // The expected strings below match valueOf giving face value times stack count:
                // "100×5 50×1 20×1 10×1 5×1 2×1" adds up to 500 + 87 = 587.
                sum += CashItem.valueOf(inv.getItem(i));
            }
        }
        return b + "= " + sum;
    }

    @Test
    void wechselautomatChangesUpAndDown() {
        // Puts three kinds of cash in separate slots: 17 one-coins, 3 fifties and 10 two-coins, so
        // 17 + 150 + 20 = 187 Taler in total.
        game.run("give wechselautomat", "place 3 64 0", "give muenze_1 17", "hold 1", "give schein_50 3", "hold 2",
                "give muenze_2 10");
        assertTrue(game.run("use 3 64 0").contains("Dein Bargeld (187 Taler) wurde in möglichst große Scheine gewechselt."));
        // 187 is split greedily into one each of 100, 50, 20, 10, 5 and 2.
        assertEquals("100×1 50×1 20×1 10×1 5×1 2×1 = 187", cash());

        // Schleichen: der gehaltene Schein wird klein gemacht, nur kleinere Werte kommen heraus.
        game.run("give schein_500", "sneak on");
        // While sneaking, only the held note is broken into smaller values; the rest of the cash
        // is not regrouped.
        assertTrue(game.run("use 3 64 0").contains("500 Taler in Kleingeld gewechselt."));
        assertEquals("100×5 50×1 20×1 10×1 5×1 2×1 = 587", cash());
        game.run("give muenze_1");
        // A single one-coin cannot be split further, so the machine refuses and the held count
        // stays 1, as the next line checks.
        assertTrue(game.run("use 3 64 0").contains("Kleiner geht es nicht."));
        assertEquals(1, game.player().getMainHandItem().getCount());

        game.run("sneak off", "give stone");
        // Holding something that is not cash only prints the usage hint.
        assertTrue(game.run("use 3 64 0").contains("Rechtsklick mit Bargeld = in große Scheine wechseln"));
    }

    @Test
    void bankPaysOutCashOnlyNearAnAtm() {
        // Without a bank machine nearby, the withdrawal is refused.
        assertTrue(game.run("/bank abheben 37").contains("Du musst an einem Bankautomaten stehen."));
        game.run("give bankautomat", "place 4 64 0", "give air");
        // The starting balance is 200, so withdrawing 37 leaves 163, which the next two assertions
        // rely on.
        assertTrue(game.run("/bank abheben 37").contains("37 Taler abgehoben."));
        // The 37 Taler are paid out greedily as 20 + 10 + 5 + 2.
        assertEquals("20×1 10×1 5×1 2×1 = 37", cash());
        assertTrue(game.run("/bank abheben 500").contains("Nicht genug Geld auf dem Konto (163 Taler)."));
        assertTrue(game.run("/geld").contains("Kontostand: 163 Taler"));
        // Moves the player away from the machine at 4 64 0, which makes withdrawals fail again.
        game.run("tp 20 64 20");
        assertTrue(game.run("/bank abheben 1").contains("Du musst an einem Bankautomaten stehen."));
    }

    @Test
    void brieftascheTakesOnlyCashAndKeepsIt() {
        // Fills hotbar slots with two 20-notes and five stones, then opens the wallet with the
        // last item given.
        game.run("give schein_20 2", "hold 2", "give stone 5", "hold 3", "give brieftasche", "use");
        var menu = game.player().containerMenu;
        assertEquals(9 + 36, menu.slots.size());
        // Slots 0-8 gehören der Brieftasche, 36-44 der Schnellleiste (Inventar 0-8): Tasche 36, Geld 38, Stein 39.
        game.run("slot 38 shift", "slot 39 shift");
        // The shift-clicked notes land in the wallet's first slot, and the stone is not accepted.
        assertTrue(menu.slots.get(0).getItem().is(de.dorrovio.registry.ModItems.SCHEIN_20.get()));
        assertTrue(game.run("screen").contains("[39] 5x minecraft:stone"), "Stein bleibt im Inventar");
        // Von Hand hineingelegt wird Nicht-Bargeld sofort wieder ausgeworfen.
        game.run("slot 39", "slot 4");
        assertTrue(menu.slots.get(4).getItem().isEmpty());
        assertEquals(5, game.player().getInventory().countItem(net.minecraft.world.item.Items.STONE));
        // Die Brieftasche selbst lässt sich nicht bewegen.
        game.run("slot 36", "slot 36 shift");
        // Clicking and shift-clicking the wallet's own slot leaves the wallet where it is.
        assertTrue(menu.slots.get(36).getItem().getItem() instanceof MoneyContainerItem);

        game.run("esc");
        var wallet = game.player().getInventory().getItem(0);
        // Two 20-notes give a stored value of 40.
        assertEquals(40, MoneyContainerItem.totalValue(wallet));
        // Reopens the wallet and shift-clicks its first slot, which moves the notes back into the
        // inventory: the wallet reads 0 and the cash total reads 40.
        game.run("use", "slot 0 shift");
        assertEquals(0, MoneyContainerItem.totalValue(wallet));
        assertTrue(cash().endsWith("= 40"));
        // Der Geldkoffer hat drei Reihen.
        game.run("esc", "give geldkoffer", "use");
        // The money case menu has 27 own slots in front of the player's 36.
        assertEquals(27 + 36, game.player().containerMenu.slots.size());
    }

}
