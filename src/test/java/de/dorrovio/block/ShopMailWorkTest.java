/*
 * Each test builds a town with one apartment plot through the same command sequence that a player
 * would use (surveying staff corners, town deed, plot deed), then places blocks on it. The
 * assertions read block entities through the at helper and the registries in game.data(): shops,
 * mailboxes, jobSites and each town's mail queue. A second player, Anna, joins in several tests to
 * check what someone without management rights can and cannot do. The tests cover counters,
 * mailboxes, safes, container protection and job sites.
 */
package de.dorrovio.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrovio.Game;
import de.dorrovio.data.JobSite;
import de.dorrovio.registry.ModItems;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Ladentheke, Briefkasten, Postbriefkasten, Safe und die Blöcke, die auf einem Grundstück Arbeitsplätze werden. */
class ShopMailWorkTest {

    @TempDir
    Path dir;
    Game game;

    @BeforeEach
    void start() throws Exception {
        game = Game.start(dir.resolve("world"));
        // Teststadt von -20 bis 20 mit der Wohnung 1 von 2,2 bis 10,10; der Spieler steht darauf.
        game.run("give vermessungsstab", "use -20 63 -20", "sneak on", "use 20 63 20", "sneak off",
                "give stadturkunde", "rename Teststadt", "use",
                "give vermessungsstab", "use 2 63 2", "sneak on", "use 10 63 10", "sneak off",
                "give grundstuecksurkunde", "use", "tp 5 64 5");
    }

    @AfterEach
    void stop() {
        game.close();
    }

    /**
     * Fails the test if there is no block entity at the position or if it has another type;
     * otherwise returns it already cast.
     */
    private <T> T at(int x, int y, int z, Class<T> type) {
        return assertInstanceOf(type, game.level().getBlockEntity(new BlockPos(x, y, z)));
    }

    @Test
    void ownerStocksTheCounterFromTheHand() {
        game.run("give ladentheke", "place 4 64 4", "give bread 10");
        // The owner's first use stores the whole held stack of 10 bread and fixes bread as the
        // counter's item.
        assertTrue(game.run("use 4 64 4").contains("10× item.minecraft.bread eingelagert (Bestand: 10)."));
        LadenthekeBlockEntity counter = at(4, 64, 4, LadenthekeBlockEntity.class);
        assertTrue(counter.getTemplate().is(Items.BREAD));
        assertEquals(10, counter.getStock());
        // The counter stands on a town plot, so its owner is shown as the town, not the player.
        assertEquals("Stadt Teststadt", counter.getOwnerName());
        assertTrue(game.data().shops.contains(new BlockPos(4, 64, 4)));
        assertEquals(JobSite.WorkType.VERKAEUFER, game.data().jobSites.get(new BlockPos(4, 64, 4)).type);

        // Eine andere Ware nimmt die Theke nicht; wer sie nicht verwaltet, kommt nur ins Thekenmenü.
        game.run("give apple 3");
        assertTrue(game.run("use 4 64 4").contains("Die Theke ist voll oder führt eine andere Ware."));
        // Anna is not the manager, so her use with bread in hand only opens the menu and the stock
        // stays at 10.
        game.run("join Anna", "as Anna tp 5 64 6", "as Anna give bread 5", "as Anna use 4 64 4");
        assertEquals(10, counter.getStock());
    }

    @Test
    void lettersGoIntoMailboxAndPostbox() {
        game.run("give briefkasten", "place 6 64 4");
        // Anna stands on the apartment and rents it, which makes her the recipient the mailbox can
        // later deliver to.
        game.run("join Anna", "as Anna tp 5 64 5", "as Anna /immobilie mieten");
        assertTrue(game.data().mailboxes.contains(new BlockPos(6, 64, 4)));
        // Ein Brief an Anna: erst Empfänger, dann Text, beides im Menü des Briefpapiers.
        game.run("give briefpapier", "use", "type Anna");
        assertTrue(game.run("type Hallo Anna").contains("Brief geschrieben."));
        // Until the mailbox is assigned to a plot, delivering fails even though the letter is
        // written.
        assertTrue(game.run("use 6 64 4").contains("Dieser Briefkasten ist noch keinem Grundstück zugewiesen."));

        // Schleichen mit leerer Hand: Zuweisung an die Wohnung (Menü).
        game.run("hold 1", "sneak on", "use 6 64 4");
        assertTrue(game.run("click Zuweisen").contains("Zugewiesen: Wohnung 1"));
        game.run("sneak off", "hold 1");
        BriefkastenBlockEntity box = at(6, 64, 4, BriefkastenBlockEntity.class);
        // The postage of 3 Taler goes to the deliverer, which explains the balance check below:
        // 200 + 3 = 203.
        assertTrue(game.run("use 6 64 4").contains("Zugestellt! Porto: 3 Taler"));
        assertEquals(1, box.letterCount());
        assertTrue(game.run("/geld").contains("Kontostand: 203 Taler"));

        // Der Postbriefkasten gibt den Brief der Post der Stadt.
        game.run("give briefpapier", "use", "type Anna", "type Noch einer", "hold 2", "give postbriefkasten", "place 8 64 12");
        // With no letter in hand, using the post box only opens its screen with the hint.
        assertTrue(game.run("use 8 64 12", "screen").contains("Wirf hier geschriebene Briefe ein"));
        game.run("esc", "hold 2");
        assertTrue(game.player().getMainHandItem().is(ModItems.BRIEF.get()));
        assertTrue(game.run("use 8 64 12").contains("Brief an Anna eingeworfen. Die Post stellt ihn zu."));
        // The first letter was put straight into Anna's mailbox, so this second one is the only
        // entry in the town's mail queue.
        assertEquals("Noch einer", game.data().town("Teststadt").mail.get(0).text());

        // Anna, as the renter, breaks the mailbox, and it is removed from the registry.
        game.run("as Anna break 6 64 4");
        assertFalse(game.data().mailboxes.contains(new BlockPos(6, 64, 4)));
    }

    @Test
    void safeBelongsToWhoPlacedIt() {
        // Anna places the safe outside the town (which runs from -20 to 20) and shift-clicks her
        // four gold ingots into it.
        game.run("join Anna", "as Anna tp 30 64 30", "as Anna give safe", "as Anna place 30 64 32",
                "as Anna give gold_ingot 4", "as Anna use 30 64 32", "as Anna slot 54 shift");
        SafeBlockEntity safe = at(30, 64, 32, SafeBlockEntity.class);
        assertEquals("Anna", safe.getOwnerName());
        assertEquals(4, safe.getItem(0).getCount());

        game.run("tp 30 64 30");
        // Another player cannot break the safe; the same block entity is still in place
        // afterwards.
        assertTrue(game.run("break 30 64 32").contains("Dieser Safe gehört Anna."));
        assertEquals(safe, game.level().getBlockEntity(new BlockPos(30, 64, 32)));
        // Ein Admin (Kreativmodus und Op) darf ihn abbauen; der Inhalt fällt heraus.
        game.run("gamemode creative", "break 30 64 32");
        assertNull(game.level().getBlockEntity(new BlockPos(30, 64, 32)));
        assertTrue(game.level().getEntitiesOfClass(ItemEntity.class, new AABB(new BlockPos(30, 64, 32)).inflate(2),
                e -> e.getItem().is(Items.GOLD_INGOT)).stream().anyMatch(e -> e.getItem().getCount() == 4));
    }

    @Test
    void townContainersAreProtectedButMailboxesAndSafesAreNot() {
        // The player places a chest, a mailbox and a safe on their own plot, and Anna then uses
        // each of them.
        game.run("give chest", "place 3 64 8", "give briefkasten", "place 4 64 8", "give safe", "place 5 64 8");
        game.run("join Anna", "as Anna tp 4 64 6");
        // Anna is refused at the chest and at the safe but can open the mailbox.
        assertTrue(game.run("as Anna use 3 64 8").contains("[Anna] [Leiste] Diese Kiste gehört jemand anderem."));
        assertFalse(game.run("as Anna use 4 64 8").contains("gehört"));
        assertTrue(game.run("as Anna use 5 64 8").contains("[Anna] [Leiste] Dieser Safe gehört Spieler."));
    }

    @Test
    void jobBlocksOnAPlotBecomeJobSitesAndTheAdOpensThem() {
        // Parallel arrays: block i is placed at x = 3 + i, z = 3, which is inside the plot
        // (2..10); types[i] is the job site it must become.
        String[] blocks = {"postamt", "schreibtisch", "smoker", "composter", "hay_block", "lectern", "barrel"};
        JobSite.WorkType[] types = {JobSite.WorkType.POSTBOTE, JobSite.WorkType.SCHREIBTISCH, JobSite.WorkType.KOCH,
                JobSite.WorkType.BAUER, JobSite.WorkType.VIEHZUECHTER, JobSite.WorkType.LAGERIST, JobSite.WorkType.SAMMLER};
        for (int i = 0; i < blocks.length; i++) game.run("give " + blocks[i], "place " + (3 + i) + " 64 3");
        for (int i = 0; i < blocks.length; i++) {
            JobSite site = game.data().jobSites.get(new BlockPos(3 + i, 64, 3));
            assertEquals(types[i], site.type);
            // Sites on a town plot belong to the town and start closed until a job ad opens them.
            assertTrue(site.townOwned);
            assertFalse(site.open);
        }
        // Außerhalb eines Grundstücks gibt es nur einen Hinweis.
        game.run("give barrel");
        // 15,15 lies inside the town but not on the plot, so only a hint is printed and no site is
        // recorded.
        assertTrue(game.run("place 15 64 15").contains("Arbeitsplätze zählen nur auf einem Grundstück"));
        assertNull(game.data().jobSites.get(new BlockPos(15, 64, 15)));

        // The ad's name sets the wage; sneak-using it on 5 64 3, which is index 2 (the smoker),
        // posts a cook job at 25 Taler a day.
        game.run("give stellenanzeige", "rename 25 Taler", "sneak on");
        assertTrue(game.run("use 5 64 3").contains("Stelle als Koch ausgeschrieben (25 Taler/Tag)."));
        JobSite koch = game.data().jobSites.get(new BlockPos(5, 64, 3));
        assertTrue(koch.open);
        assertEquals(25, koch.wage);
        assertTrue(game.player().getMainHandItem().isEmpty(), "die Anzeige ist verbraucht");
        // Breaking the block removes its job site.
        game.run("break 5 64 3");
        assertNull(game.data().jobSites.get(new BlockPos(5, 64, 3)));
    }
}
