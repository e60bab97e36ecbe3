/*
 * Runs the mail menus end to end in a town named Testburg with a post office block, a public post
 * box and one flat plot. Letters go from written items through the post box into the town's mail
 * list, come back out of the post office as items, and end in a mailbox or are read and decided
 * from the hand. Helpers count and locate items in the inventory, write a letter in its two typed
 * steps, and spawn a citizen whose request to rent the flat arrives as mail. Request and
 * application letters are decided from the held item, changing plot, citizen and job site data.
 */
package de.dorrovio.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrovio.Game;
import de.dorrovio.block.BriefkastenBlockEntity;
import de.dorrovio.data.JobSite;
import de.dorrovio.data.Letter;
import de.dorrovio.data.NpcRecord;
import de.dorrovio.data.Plot;
import de.dorrovio.data.Town;
import de.dorrovio.logic.DealRequests;
import de.dorrovio.logic.JobMarket;
import de.dorrovio.registry.ModItems;

import java.nio.file.Path;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Postamt, Briefe, Bewerbungen und Briefkästen: Menü öffnen, Knöpfe drücken, Wirkung prüfen. */
class PostMenuTest {

    @TempDir
    Path dir;
    Game game;

    /** Stadt Testburg (-20..20), Postamt bei 3 64 0, Postbriefkasten bei 0 64 3, Wohnung 1 auf 2..10. */
    @BeforeEach
    void start() throws Exception {
        game = Game.start(dir.resolve("world"));
        game.run("give vermessungsstab", "use -20 63 -20", "sneak on", "use 20 63 20", "sneak off",
                "give stadturkunde", "rename Testburg", "use",
                "give postamt", "place 3 64 0", "give postbriefkasten", "place 0 64 3",
                "give vermessungsstab", "use 2 63 2", "sneak on", "use 10 63 10", "sneak off",
                "give grundstuecksurkunde", "use", "give air");
    }

    @AfterEach
    void stop() {
        game.close();
    }

    private Town town() {
        return game.data().town("Testburg");
    }

    private Plot plot(String name) {
        return game.data().plots.values().stream().filter(p -> p.name.equals(name)).findFirst().orElseThrow();
    }

    private int count(Item item) {
        var inv = game.player().getInventory();
        int n = 0;
        // Adds the stack sizes of every matching slot, so items split over several slots are
        // counted in full; the result is 0 when none are held.
        for (int i = 0; i < inv.getContainerSize(); i++) if (inv.getItem(i).is(item)) n += inv.getItem(i).getCount();
        return n;
    }

    private long balance() {
        return game.data().balance(game.player().getUUID());
    }

    /** Ein Bürger aus dem Spawn-Ei; er fragt beim Bürgermeister per Post an, ob er Wohnung 1 mieten darf. */
    private NpcRecord newcomer() {
        game.run("give buerger_spawn_egg", "use 6 63 6", "give air", "wait 20");
        // The spawn puts exactly one request letter into the town's mail, which the callers go on
        // to decide.
        assertEquals(1, town().mail.size());
        // Only one citizen exists, so the first record is the newcomer.
        return game.data().npcs.values().iterator().next();
    }

    /** Schreibt mit Briefpapier einen Brief an NAME (zwei Schritte) und nimmt ihn in die Hand. */
    private void write(String to, String text) {
        // Two sheets are given so one is left after writing; use opens the recipient prompt, the
        // first type sets the recipient and the second the text.
        game.run("give briefpapier 2", "use", "type " + to, "type " + text);
        // The letter can land in any slot, so it is looked up and selected before callers use it.
        game.run("hold " + slotOf(ModItems.BRIEF.get()));
    }

    private int slotOf(Item item) {
        var inv = game.player().getInventory();
        // First slot index holding the item, or -1 when none does.
        return IntStream.range(0, inv.getContainerSize()).filter(i -> inv.getItem(i).is(item)).findFirst().orElse(-1);
    }

    @Test
    void postOfficeSellsWritingPaper() {
        String menu = game.run("use 3 64 0", "screen");
        assertTrue(menu.contains("Post von Testburg") && menu.contains("Keine Post für dich"), menu);
        game.run("click 1× kaufen");
        assertEquals(1, count(ModItems.BRIEFPAPIER.get()));
        // One sheet costs 5: the balance falls from 200 to 195 while 2 go to the treasury; five
        // sheets cost 25 more, leaving 170, and add 10, making 12.
        assertEquals(195, balance());
        assertEquals(2, town().treasury);
        game.run("click 5× kaufen");
        assertEquals(6, count(ModItems.BRIEFPAPIER.get()));
        assertEquals(170, balance());
        assertEquals(12, town().treasury);
    }

    @Test
    void letterIsWrittenInTwoStepsAndSealedForOthers() {
        game.run("join Anna", "give briefpapier 2", "use");
        assertTrue(game.run("screen").contains("An wen soll der Brief gehen?"));
        // An unknown recipient is turned away before the text step.
        assertTrue(game.run("type Niemand").contains("Niemand mit dem Namen \"Niemand\" gefunden."));
        String step2 = game.run("type Anna", "screen");
        // With no mailbox assigned to the second player, the letter is addressed to the post
        // office.
        assertTrue(step2.contains("An  Anna") && step2.contains("Adresse  Postamt (postlagernd)"), step2);
        assertTrue(game.run("type Hallo Anna").contains("Brief geschrieben."));
        assertEquals(1, count(ModItems.BRIEFPAPIER.get()));
        assertEquals(1, count(ModItems.BRIEF.get()));
        // Nur die Empfängerin kann den Brief lesen.
        game.run("hold " + slotOf(ModItems.BRIEF.get()));
        String read = game.run("use", "screen");
        assertTrue(read.contains("An: Anna") && read.contains("verschlossener Brief"), read);
        assertFalse(read.contains("Hallo Anna"));
    }

    @Test
    void inboxShowsReadsAndHandsOutOwnLetters() {
        write("Spieler", "Hallo du");
        // Dropping the held letter into the post box at 0 64 3 moves it into the town's mail list.
        assertTrue(game.run("use 0 64 3").contains("Brief an Spieler eingeworfen."));
        assertEquals(1, town().mail.size());
        game.run("give air", "use 3 64 0");
        game.run("click Posteingang (1)");
        String inbox = game.run("screen");
        assertTrue(inbox.contains("Brief von Spieler") && inbox.contains("„Hallo du“"), inbox);
        game.run("click Lesen");
        assertTrue(game.run("screen").contains("Hallo du"));
        // Taking the letter removes it from the town's mail and gives it to the player as an item,
        // which the hold below selects.
        game.run("click Mitnehmen");
        assertTrue(game.run("screen").contains("Keine Post für dich."));
        assertTrue(town().mail.isEmpty());
        // Der Brief als Gegenstand zeigt dem Empfänger seinen Text.
        game.run("hold " + slotOf(ModItems.BRIEF.get()));
        assertTrue(game.run("use", "screen").contains("Hallo du"));
    }

    @Test
    void lettersForOthersAreFetchedAndDeliveredToTheMailbox() {
        game.run("join Anna", "as Anna tp 5 64 5", "as Anna /immobilie mieten",
                "give briefkasten", "place 2 64 1", "give air", "sneak on", "use 2 64 1", "sneak off",
                "click Zuweisen: Wohnung 1", "esc");
        write("Anna", "Hallo Anna");
        game.run("use 0 64 3", "give air", "use 3 64 0");
        assertTrue(game.run("screen").contains("Briefe zum Austragen  1"));
        game.run("click Briefe zum Austragen");
        // Fetching letters for others empties the mail list into the player's inventory.
        assertTrue(town().mail.isEmpty());
        game.run("esc", "hold " + slotOf(ModItems.BRIEF.get()));
        // Using the held letter on the recipient's mailbox stores it there and pays the carrier 3,
        // hence 203.
        assertTrue(game.run("use 2 64 1").contains("Zugestellt! Porto: 3 Taler"));
        BriefkastenBlockEntity box = (BriefkastenBlockEntity) game.level().getBlockEntity(new BlockPos(2, 64, 1));
        assertEquals(1, box.letterCount());
        assertEquals(200 + 3, balance());
    }

    @Test
    void mailboxOpensAssignsOrInforms() {
        game.run("give briefkasten", "place 2 64 1", "give air", "use 2 64 1");
        // A plain use opens the mailbox as a container; a sneaking use opens the assignment menu.
        assertTrue(game.run("screen").contains("Behälter: Briefkasten"));
        game.run("esc", "sneak on", "use 2 64 1", "sneak off");
        String assign = game.run("screen");
        assertTrue(assign.contains("Briefkasten zuweisen") && assign.contains("Wohnung 1  Wohnung · 6 m entfernt"), assign);
        assertTrue(game.run("click Zuweisen: Wohnung 1").contains("Zugewiesen: Wohnung 1"));
        BriefkastenBlockEntity box = (BriefkastenBlockEntity) game.level().getBlockEntity(new BlockPos(2, 64, 1));
        // Assignment stores the plot id on the block entity.
        assertEquals(plot("Wohnung 1").id, box.getPlotId());
        // Annas eigener Kasten zeigt anderen nur, wem er gehört; der Postbriefkasten erklärt sich.
        game.run("join Anna", "as Anna tp 24 64 2", "as Anna give briefkasten", "as Anna place 24 64 0",
                "tp 23 64 2", "use 24 64 0");
        String info = game.run("screen");
        // The box at x 24 lies outside the town's -20..20 square and was never assigned.
        assertTrue(info.contains("Gehört zu  niemandem (nicht zugewiesen)") && info.contains("Briefe darin  0"), info);
        game.run("esc", "tp 0 64 0", "use 0 64 3");
        assertTrue(game.run("screen").contains("Wirf hier geschriebene Briefe ein"));
    }

    @Test
    void requestLetterIsDecidedFromTheItem() {
        NpcRecord npc = newcomer();
        // Collecting all turns the request in the inbox into a letter item and empties the town's
        // mail.
        game.run("use 3 64 0", "click Posteingang", "click Alles abholen", "esc");
        assertTrue(town().mail.isEmpty());
        game.run("hold " + slotOf(ModItems.BRIEF.get()));
        String menu = game.run("use", "screen");
        assertTrue(menu.contains("Anfrage per Post") && menu.contains(npc.name + " möchte \"Wohnung 1\""), menu);
        // Consenting from the item consumes it and links both sides: the citizen's plot and the
        // plot's renter.
        assertTrue(game.run("click Ja, einverstanden").contains("Zugesagt: " + npc.name));
        assertEquals(0, count(ModItems.BRIEF.get()));
        assertEquals(plot("Wohnung 1").id, npc.plotId);
        assertEquals(npc.id, plot("Wohnung 1").renter);
    }

    @Test
    void applicationIsHiredFromTheItem() {
        NpcRecord npc = newcomer();
        // Die Anfrage im Posteingang annehmen: danach wohnt der Bürger in der Stadt.
        game.run("use 3 64 0", "click Posteingang", "click Ja", "esc");
        assertTrue(npc.isAdultResident());
        game.run("give schreibtisch", "place 5 64 5", "give air");
        BlockPos desk = new BlockPos(5, 64, 5);
        JobSite site = game.data().jobSites.get(desk);
        // The job is opened and the application letter built directly in code; its offered wage of
        // 12 is what the menu must show.
        site.open = true;
        town().mail.add(Letter.application(npc, game.player().getUUID(), "Spieler", JobMarket.siteKey(desk),
                "Büroarbeit", 12, 0));
        game.run("use 3 64 0", "click Posteingang");
        assertTrue(game.run("screen").contains("Bewerbung: " + npc.name));
        game.run("click Alles abholen", "esc");
        game.run("hold " + slotOf(ModItems.BEWERBUNG.get()));
        String menu = game.run("use", "screen");
        assertTrue(menu.contains("Beworben als Büroarbeit") && menu.contains("Angebotener Lohn  12 Taler / Tag"), menu);
        // Hiring sets the worker on the job site and the workplace on the citizen, and consumes
        // the application item.
        assertTrue(game.run("click Einstellen").contains(npc.name + " ist eingestellt als Büroarbeit"));
        assertEquals(npc.id, site.worker);
        assertEquals(desk, npc.workplace);
        assertEquals(0, count(ModItems.BEWERBUNG.get()));
    }

    @Test
    void postJobIsManagedFromThePostOfficeOrBySneaking() {
        // Sets up an office plot with the office deed and places a second post office inside it;
        // from there the post office offers its postman job.
        game.run("give vermessungsstab", "use -12 63 -12", "sneak on", "use -4 63 -4", "sneak off",
                "give amtsurkunde", "sneak on", "use", "sneak off", "use",
                "give postamt", "place -8 64 -8", "give air", "tp -6 64 -6", "use -8 64 -8");
        game.run("click Postbote-Stelle verwalten");
        String menu = game.run("screen");
        assertTrue(menu.contains("Arbeitsplatz") && menu.contains("Postbote"), menu);
        game.run("click Stelle ausschreiben");
        // The job site is keyed by the post office's block position.
        assertTrue(game.data().jobSites.get(new BlockPos(-8, 64, -8)).open);
        // Schleichen + Rechtsklick auf das Postamt führt direkt zum Arbeitsplatz.
        game.run("esc", "sneak on", "use -8 64 -8", "sneak off");
        // The workplace menu now reports the job as advertised.
        assertTrue(game.run("screen").contains("Ausgeschrieben  ja"));
    }
}
