/*
 * Tests the town, election, property, business, workplace and bank commands in Spielerstadt. The
 * town is founded before each test with the test player as mayor, and Anna has joined the game but
 * is not yet a citizen. Commands without a prefix run as the mayor, those starting with "as Anna"
 * run as Anna, and each game.run returns the text shown, including lines addressed to other
 * players. Assertions check that text and the Town, Plot and JobSite objects from game.data(). The
 * commands change these objects in place, so a reference taken before a command shows its effect
 * afterwards.
 */
package de.dorrovio.town;

import static de.dorrovio.town.TownTest.found;
import static de.dorrovio.town.TownTest.mark;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrovio.Game;
import de.dorrovio.block.LadenthekeBlockEntity;
import de.dorrovio.data.JobSite;
import de.dorrovio.data.Plot;
import de.dorrovio.data.Town;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Die Stadt-, Wahl-, Immobilien-, Gewerbe- und Arbeitsplatzbefehle in einer gegründeten Stadt. */
class TownCommandsTest {

    @TempDir
    Path dir;
    Game game;
    /**
     * Fetched once after founding; later assertions on the treasury, the election and the
     * applications read this same object.
     */
    Town town;

    @BeforeEach
    void start() throws Exception {
        game = Game.start(dir.resolve("world"));
        found(game);
        town = game.data().town("Spielerstadt");
        // Anna only becomes a citizen when a test runs /stadt beitreten for her.
        game.run("join Anna");
    }

    @AfterEach
    void stop() {
        game.close();
    }

    private UUID anna() {
        return game.data().playerByName("Anna");
    }

    /** Legt ein Grundstück des Typs an, der nach {@code cycles} Schleich-Klicks auf der Urkunde steht. */
    private Plot plot(int x, int z, int cycles) {
        // x..x+7 inclusive gives an 8 × 8 plot.
        mark(game, x, z, x + 7, z + 7);
        game.run("give grundstuecksurkunde", "sneak on");
        // Zero cycles give a Wohnung, one gives a Haus and three give a Laden, as the tests below
        // use them.
        for (int i = 0; i < cycles; i++) game.run("use");
        game.run("sneak off", "use");
        // Looks the plot up at a point two blocks inside its corner.
        return game.data().plotAt(new BlockPos(x + 2, 64, z + 2));
    }

    @Test
    void townCashDonationsWithdrawalsAndAdvertising() {
        assertTrue(game.run("/stadt kasse einzahlen 50").contains("50 Taler in die Stadtkasse gespendet"));
        // After the donation of 50, too little is left for a donation of 500.
        assertTrue(game.run("/stadt kasse einzahlen 500").contains("Nicht genug Geld."));
        assertTrue(game.run("/stadt kasse abheben 20").contains("20 Taler aus der Stadtkasse entnommen"));
        // 50 donated minus 20 taken leaves 30 in the treasury, so 31 is refused.
        assertTrue(game.run("/stadt kasse abheben 31").contains("sind nur 30 Taler"));
        assertTrue(game.run("/stadt kasse").contains("Spielerstadt: 30 Taler"));
        // 170 = 200 − 50 + 20, so the mayor started with 200 Taler.
        assertEquals(170, game.data().balance(game.player().getUUID()));

        game.run("as Anna /stadt beitreten Spielerstadt");
        assertTrue(game.run("as Anna /stadt kasse einzahlen 10").contains("Anna hat 10 Taler"));
        // Citizens may donate but only the mayor may withdraw; the treasury is now 30 + 10 = 40.
        assertTrue(game.run("as Anna /stadt kasse abheben 10").contains("Nur der Bürgermeister"));
        assertEquals(40, town.treasury);

        // 40 Taler are not enough for advertising, and the reply states what is available.
        assertTrue(game.run("/stadt werbung").contains("(vorhanden: 40 Taler)"));
        game.run("/geld setzen Spieler 1000", "/stadt kasse einzahlen 400");
        assertTrue(game.run("/stadt werbung", "inv").contains("dorrovio:zuzugsschein"));
        // The 400 donation raised the treasury to 440, and advertising, which handed out a
        // zuzugsschein, brought it back to 40, so it cost 400.
        assertEquals(40, town.treasury);
    }

    @Test
    void taxesAndWagesAreSetByTheMayor() {
        game.run("/stadt steuer 10", "/stadt einkommensteuer 12", "/stadt baulohn 3", "/stadt gehalt 7");
        assertTrue(game.run("/stadt grundsteuer 4").contains("jetzt 4 Promille"));
        assertTrue(game.run("/stadt dienstlohn 50").contains("jetzt 50 Taler pro Tag"));
        String info = game.run("/stadt info Spielerstadt");
        assertTrue(info.contains("10% | Einkommensteuer: 12% | Baulohn: 3 Taler"));
        assertTrue(info.contains("4 ‰ des Marktwerts/Tag | Bürgermeistergehalt: 7%"));
        assertTrue(game.run("/stadt statistik").contains("Dienstlohn: 50 Taler"));
        // The salary argument has an upper bound of 10, and the command's integer argument rejects
        // 11 with this message.
        assertTrue(game.run("/stadt gehalt 11").contains("must not be more than 10"));
        // The land tax is stored in permille of market value per day.
        assertEquals(4, town.propertyTaxPermille);
    }

    @Test
    void membershipJoinLeaveExpelAndDissolve() {
        // A new town has no town hall, so that task stands at 0 of 1.
        assertTrue(game.run("/stadt aufgaben").contains("Rathaus auf (0/1)"));
        assertTrue(game.run("as Anna /stadt aufgaben").contains("Du bist kein Bürger"));
        assertTrue(game.run("as Anna /stadt beitreten Nirgendwo").contains("Keine Stadt namens"));
        assertTrue(game.run("as Anna /stadt beitreten Spielerstadt").contains("Anna ist neuer Bürger."));
        // The output includes the notice Anna receives about her expulsion.
        assertTrue(game.run("/stadt rauswerfen Anna").contains("[Anna] [Dorrovio] Du wurdest aus"));
        assertFalse(town.isCitizen(anna()));
        // The mayor cannot leave while he is the only citizen.
        assertTrue(game.run("/stadt verlassen").contains("Du bist der einzige Bürger"));
        game.run("as Anna /stadt beitreten Spielerstadt");
        // With Anna back as the only other citizen, the mayor's leaving passes the office to her.
        assertTrue(game.run("/stadt verlassen").contains("Anna ist neuer Bürgermeister."));
        assertTrue(town.isMayor(anna()));
        assertTrue(game.run("/stadt liste").contains("Bürgermeister: Anna"));
        // The former mayor has left the town, so he may not dissolve it.
        assertTrue(game.run("/stadt aufloesen bestaetigen").contains("Du bist kein Bürger"));
        assertTrue(game.run("as Anna /stadt aufloesen bestaetigen").contains("wurde aufgelöst."));
        assertNull(game.data().town("Spielerstadt"));
    }

    @Test
    void electionStartCandidatesAndVotes() {
        assertTrue(game.run("/wahl status").contains("Nächste Wahl in 7.0 Tagen"));
        game.run("as Anna /stadt beitreten Spielerstadt");
        assertTrue(game.run("as Anna /wahl starten").contains("Nur der Bürgermeister"));
        assertTrue(game.run("/wahl starten").contains("[Anna] [Dorrovio] [Spielerstadt] Die Bürgermeisterwahl"));
        assertTrue(game.run("/wahl starten").contains("bereits eine Wahl"));
        assertTrue(game.run("as Anna /wahl kandidieren").contains("Anna kandidiert"));
        // Votes only go to declared candidates, and Bob has not declared.
        assertTrue(game.run("as Anna /wahl stimme Bob").contains("Kein Kandidat"));
        game.run("as Anna /wahl stimme Anna", "/wahl stimme Anna");
        assertTrue(game.run("/wahl stimme Spieler").contains("Stimme für Spieler"));
        // Wer ausgebürgert wird, verliert auch seine Stimme.
        game.run("join Bob", "as Bob /stadt beitreten Spielerstadt", "as Bob /wahl stimme Anna", "/stadt rauswerfen Bob");
        String status = game.run("as Anna /wahl");
        // Each voter holds one vote. Anna votes for herself, the mayor's vote for Anna is replaced
        // by one for Spieler, and Bob's vote for Anna is dropped when he is expelled. That leaves
        // one vote each and two entries in votes.
        assertTrue(status.contains("Anna: 1 Stimme(n)") && status.contains("Spieler: 1 Stimme(n)") && status.contains("Endet in 20.0 Minuten"));
        assertEquals(2, town.election.votes.size());
    }

    @Test
    void propertyCommandsOfferRentBuyAndDelete() {
        Plot haus = plot(10, 10, 1);
        game.run("tp 12 64 12");
        assertTrue(game.run("/immobilie").contains("=== Haus 1 (Haus) ==="));
        game.run("/immobilie preis 40");
        assertTrue(game.run("/immobilie liste").contains("frei – zu vermieten für 40 Taler"));
        // Anna gets 100 Taler from the mayor so she can pay the rent.
        game.run("as Anna tp 12 64 12", "/geld zahlen Anna 100");
        assertTrue(game.run("as Anna /immobilie mieten").contains("gemietet. Die Miete (40 Taler)"));
        // The treasury holds exactly the 40 Taler of rent.
        assertEquals(40, town.treasury);
        // A plot with a tenant cannot be deleted.
        assertTrue(game.run("/immobilie loeschen").contains("noch jemand"));
        assertTrue(game.run("as Anna /immobilie kuendigen").contains("gekündigt"));
        // Once the tenant has left, the plot is switched to sale.
        assertTrue(game.run("/immobilie anbieten").contains("jetzt zu verkaufen"));
        assertTrue(game.run("as Anna /immobilie kaufen").contains("gekauft!"));
        assertEquals(anna(), haus.owner);
        // A sold plot cannot be deleted either.
        assertTrue(game.run("/immobilie loeschen").contains("(keine verkauften)"));

        Plot laden = plot(30, 10, 3);
        game.run("tp 32 64 12");
        // Bauernhof is only allowed on Lager plots.
        assertTrue(game.run("/immobilie branche bauernhof").contains("nur auf Lager-Grundstücken"));
        assertTrue(game.run("/immobilie branche baeckerei").contains("Branche Bäckerei."));
        assertTrue(game.run("/immobilie nurnpc true").contains("nur für NPCs."));
        game.run("as Anna tp 32 64 12");
        // An NPC-only shop refuses player tenants.
        assertTrue(game.run("as Anna /immobilie mieten").contains("reserviert (Bäckerei)"));
        assertTrue(game.run("as Anna /immobilie nurnpc false").contains("Nur der Bürgermeister"));
        // Feuerwehr is not allowed here, and the reply lists the services that are.
        assertTrue(game.run("/dienst feuerwehr").contains("Möglich: polizei"));
        assertTrue(game.run("/dienst schule").contains("jetzt eine Schule."));
        // Giving the plot a public service cleared its business branch.
        assertNull(laden.business);
        // The Laden has neither tenant nor owner, so deletion succeeds.
        assertTrue(game.run("/immobilie loeschen").contains("wurde gelöscht."));
        assertTrue(game.run("/immobilie").contains("auf keinem Grundstück"));
    }

    @Test
    void businessFoundedApprovedRejectedAndDissolved() {
        Plot laden = plot(10, 10, 3);
        mark(game, 30, 10, 36, 16);
        // Five cycles give the Gewerbeamt office on 30..36.
        game.run("give amtsurkunde", "sneak on", "use", "use", "use", "use", "use", "sneak off", "use");
        game.run("/geld zahlen Anna 100", "as Anna tp 12 64 12", "as Anna /immobilie mieten");
        assertTrue(game.run("as Anna /unternehmen gruenden bauernhof").contains("Bauernhof gibt es nur auf Lager-Grundstücken."));
        String out = game.run("as Anna /unternehmen gruenden baeckerei");
        // Anna's application gets number 1, and the mayor's notice appears in the same output.
        assertTrue(out.contains("Gewerbeantrag #1 (Bäckerei)") && out.contains("Neuer Gewerbeantrag #1"));
        assertTrue(game.run("tp 12 64 12", "/unternehmen gruenden baeckerei").contains("in einem Laden stehen"));
        // Approving only works inside the Gewerbeamt, and the mayor is still standing in the shop.
        assertTrue(game.run("/gewerbeamt genehmigen 1").contains("ins Gewerbeamt"));
        game.run("tp 32 64 12");
        assertTrue(game.run("/gewerbeamt", "screen").contains("| Gewerbeamt Spielerstadt"));
        game.run("esc");
        assertTrue(game.run("/gewerbeamt genehmigen 5").contains("#5 gibt es nicht"));
        // Approval notifies Anna and makes her the license holder.
        assertTrue(game.run("/gewerbeamt genehmigen 1").contains("[Anna] [Dorrovio] Dein Gewerbe"));
        assertEquals(anna(), laden.licenseHolder);
        // Application numbers keep counting, so the next one is 2.
        assertTrue(game.run("as Anna /unternehmen gruenden metzgerei").contains("Gewerbeantrag #2"));
        assertTrue(game.run("/gewerbeamt ablehnen 2").contains("#2 abgelehnt"));
        // Both the approved and the rejected application have left the list.
        assertTrue(town.applications.isEmpty());
        // The mayor runs no business in this shop; Anna, the license holder, can dissolve it.
        assertTrue(game.run("tp 12 64 12", "/unternehmen aufloesen").contains("kein Unternehmen"));
        assertTrue(game.run("as Anna /unternehmen aufloesen").contains("aufgelöst"));
        assertNull(laden.business);
    }

    @Test
    void workplaceCounterAndBankCommandsOnLookedAtBlocks() {
        plot(10, 10, 3);
        game.run("tp 12 64 12", "give ladentheke", "place 14 64 14");
        assertTrue(game.run("/laden preis 7").contains("7 Taler pro Stück"));
        // The block entity at the counter's position now holds the price 7.
        assertEquals(7, ((LadenthekeBlockEntity) game.level().getBlockEntity(new BlockPos(14, 64, 14))).getPrice());
        game.run("as Anna tp 12 64 12", "as Anna use 14 64 14");
        // Anna, now using the counter, may not change its price because it is not hers.
        assertTrue(game.run("as Anna /laden preis 1").contains("nicht deine Ladentheke"));

        game.run("give smoker", "place 15 64 11");
        // Placing a smoker registers a job site under its block position.
        JobSite site = game.data().jobSites.get(new BlockPos(15, 64, 11));
        assertTrue(game.run("/arbeitsplatz").contains("Arbeitsplatz: Koch"));
        assertTrue(game.run("/arbeitsplatz lohn 33").contains("auf 33 Taler/Tag"));
        assertTrue(game.run("/arbeitsplatz ausschreiben").contains("ausgeschrieben"));
        assertTrue(site.open);
        game.run("/arbeitsplatz schliessen");
        assertFalse(site.open);
        // Nobody works at this site yet.
        assertTrue(game.run("/arbeitsplatz entlassen").contains("niemand für dich"));
        game.run("as Anna use 15 64 11");
        assertTrue(game.run("as Anna /arbeitsplatz lohn 5").contains("nicht dein Arbeitsplatz"));
        // Anna's refused change left the wage at 33.
        assertEquals(33, site.wage);

        // Withdrawals are refused until a bank machine has been placed.
        assertTrue(game.run("/bank abheben 10").contains("an einem Bankautomaten"));
        game.run("give bankautomat", "place 16 64 16");
        assertTrue(game.run("/bank abheben 10", "inv").contains("dorrovio:schein_10"));
        // The 10 Taler withdrawn leave 190 on the account, less than 500, so the second request is
        // refused.
        assertTrue(game.run("/bank abheben 500", "inv").contains("Konto (190 Taler)"));
    }
}
