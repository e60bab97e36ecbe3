/*
 * Tests the property menu by driving a game world through script commands passed to Game.run and
 * then reading back the Plot and the account data. Each test gets a fresh world in a JUnit temp
 * directory, which stop() closes afterwards. start() founds a town over -30..30, surveys the flat
 * "Wohnung 1" from 5,5 to 12,12 and places a property sign on it. Every test opens menus by using
 * blocks, clicking buttons or typing, and checks the open menu through MenuManagerTest.shown() and
 * shows().
 */
package de.dorrovio.menu;

import static de.dorrovio.menu.MenuManagerTest.shown;
import static de.dorrovio.menu.MenuManagerTest.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrovio.Game;
import de.dorrovio.block.ImmobilienschildBlockEntity;
import de.dorrovio.data.Plot;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Immobilienschild und Immobilien-Menü, Gutachten, Umbenennen und „Meine Immobilien“. */
class PropertyMenuTest {

    /**
     * JUnit injects a new empty directory for each test, so no world state carries over between
     * tests.
     */
    @TempDir
    Path dir;
    Game game;
    Plot plot;
    UUID me;

    /** Eine Stadt mit der Wohnung „Wohnung 1“ (5,5 bis 12,12) und einem Schild darauf bei 6 64 6. */
    @BeforeEach
    void start() throws Exception {
        game = Game.start(dir.resolve("world"));
        me = game.player().getUUID();
        // The first wand selection with its two sneak toggles marks the corners for the town deed,
        // and the second marks the flat's corners for the plot deed. The teleport puts the player
        // next to the sign spot at 6 64 6.
        game.run("give vermessungsstab", "use -30 63 -30", "sneak on", "use 30 63 30", "sneak off",
                "give stadturkunde", "use", "give vermessungsstab", "use 5 63 5", "sneak on", "use 12 63 12",
                "sneak off", "give grundstuecksurkunde", "use", "tp 8 64 3", "give dorrovio:immobilienschild");
        // The placement reply names the plot, which shows the sign was linked to the plot under
        // it.
        assertTrue(game.run("place 6 64 6").contains("Immobilienschild für \"Wohnung 1\" aufgestellt"));
        // 6,6 lies inside 5..12, so the lookup by the sign's position returns the flat itself.
        plot = game.data().plotAt(new BlockPos(6, 64, 6));
        game.run("give stone");
    }

    @AfterEach
    void stop() {
        game.close();
    }

    @Test
    void signRentsSetsMainHomeAndCancels() {
        game.run("use 6 64 6");
        assertEquals("Wohnung 1", shown().title());
        // Renting costs 15, so a balance of 200 drops to 185, as checked below.
        assertTrue(game.run("click Mieten für 15 Taler").contains("Du hast \"Wohnung 1\" gemietet"));
        assertEquals(me, plot.renter);
        assertEquals(185, game.data().balance(me));
        // Main home can only be set once the player is the renter.
        game.run("click Als Hauptwohnsitz");
        assertEquals(plot, game.data().mainHomeOf(me));
        // Cancelling the lease clears the renter field again.
        game.run("click Mietvertrag kündigen");
        assertNull(plot.renter);
    }

    @Test
    void managerSetsOfferAndPricesBuysAndRechecks() {
        // Only the start of the button label is given, because the label goes on to show the
        // current offer.
        game.run("use 6 64 6", "click Angebot:");
        assertEquals(Plot.Offer.VERKAUF, plot.offer);
        // After the offer is set to sale, typed text goes to the price field: 150 becomes the sale
        // price.
        game.run("type 150");
        assertEquals(150, plot.salePrice);
        assertTrue(game.run("click Kaufen für 150 Taler").contains("gekauft"));
        assertEquals(me, plot.owner);
        // Buying for 150 leaves 200 - 150 = 50.
        assertEquals(50, game.data().balance(me));
        game.run("click Marktpreise übernehmen");
        // The expected value is computed with the same price index the menu uses, so the test does
        // not depend on current market figures.
        assertEquals(plot.suggestedSale(game.data().priceIndexOf(plot)), plot.salePrice);

        // A door at 5 64 8 sits on the flat's edge, and the feature recheck must record it as
        // TUER.
        game.run("give oak_door", "place 5 64 8", "give stone", "click Ausstattung neu");
        assertTrue(plot.has(Plot.Feature.TUER));
        // The old value is read first, so the test checks the toggle and not the default.
        boolean auto = plot.autoAccept;
        game.run("click Einwohner:");
        assertEquals(!auto, plot.autoAccept);
    }

    @Test
    void reportAndRename() {
        game.run("use 6 64 6", "click Gutachten");
        assertEquals("Gutachten", shown().title());
        // No door was placed in start(), so the report lists the door as missing.
        assertTrue(shows(shown(), "✘ Tür (Privatsphäre)"));
        game.run("click Zur Immobilie", "click Umbenennen");
        assertEquals("Umbenennen", shown().title());
        // The typed name renames the plot and the menu title changes with it.
        game.run("type Villa Kunterbunt");
        assertEquals("Villa Kunterbunt", plot.name);
        assertEquals("Villa Kunterbunt", shown().title());
    }

    @Test
    void kitchenAndSupplierToggles() {
        // Ein Lager (viermal den Typ weiterschalten) mit Räucherofen: Küche und Lieferant.
        game.run("give vermessungsstab", "use -12 63 5", "sneak on", "use -5 63 12", "give grundstuecksurkunde",
                "use", "use", "use", "use", "sneak off", "use", "give smoker", "place -8 64 8",
                "give dorrovio:immobilienschild", "place -6 64 6", "give stone", "tp -6 64 3", "use -6 64 6");
        // The storage plot spans -12..-5, and its sign at -6 64 6 is used to look it up.
        Plot lager = game.data().plotAt(new BlockPos(-6, 64, 6));
        assertEquals(Plot.Type.LAGER, lager.type);
        game.run("click Zutaten automatisch einkaufen");
        assertTrue(lager.autoBuy);
        // Supplier and auto-buy are separate flags. Ending supply below clears only the supplier
        // flag.
        game.run("click Als Lieferant freigeben");
        assertTrue(lager.supplier);
        game.run("click Lieferung beenden");
        assertTrue(!lager.supplier && lager.autoBuy);
    }

    @Test
    void myPropertiesByCommandAndKey() {
        // Choosing sale and then buying makes the player the owner, so "My properties" lists one
        // owned plot.
        game.run("use 6 64 6", "click Angebot:", "click Kaufen", "esc", "key I");
        assertEquals("Meine Immobilien", shown().title());
        assertTrue(shows(shown(), "Mein Eigentum (1)"));
        // The three buttons switch the offer between rent, sale and none.
        game.run("click Vermieten");
        assertEquals(Plot.Offer.MIETE, plot.offer);
        game.run("click Verkaufen");
        assertEquals(Plot.Offer.VERKAUF, plot.offer);
        game.run("click Zurückziehen");
        assertEquals(Plot.Offer.KEINES, plot.offer);
        // The balance is read before the sale, so only the town's buyback amount is expected to be
        // added.
        long before = game.data().balance(me);
        assertTrue(game.run("click Sofort an die Stadt verkaufen").contains("an die Stadt Spielerstadt verkauft"));
        assertNull(plot.owner);
        assertEquals(before + Menus.townBuyback(game.data(), plot), game.data().balance(me));

        // Wieder gemietet: unter „Gemietet“ lässt es sich kündigen.
        game.run("esc", "use 6 64 6", "click Mieten", "esc", "/immobilien");
        // This time the list is opened with the /immobilien command instead of the key.
        assertTrue(shows(shown(), "Gemietet (1)"));
        game.run("click Kündigen");
        assertNull(plot.renter);
    }

    @Test
    void signWithoutPlotIsAssigned() {
        // 3 64 3 lies outside the flat, so the new sign has no plot and the assignment menu opens.
        game.run("give dorrovio:immobilienschild", "place 3 64 3");
        assertEquals("Schild zuweisen", shown().title());
        game.run("click Zuweisen: Wohnung 1");
        // Assigning closes the menu, so nothing is shown anymore.
        assertNull(shown());
        ImmobilienschildBlockEntity sign = (ImmobilienschildBlockEntity) game.level().getBlockEntity(new BlockPos(3, 64, 3));
        // The sign's block entity now stores the plot id.
        assertEquals(plot.id, sign.getPlotId());
        game.run("give stone", "use 3 64 3");
        assertEquals("Wohnung 1", shown().title());
        // From the property menu the sign can be sent back to the assignment menu.
        game.run("click Schild einem anderen");
        assertEquals("Schild zuweisen", shown().title());
    }
}
