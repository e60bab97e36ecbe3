/*
 * Runs the job and business menus end to end in a town named Testburg with two shop plots and an
 * office plot. Helpers look up the town, plots by name and the player's balance. foundBakery rents
 * the first shop and founds a bakery there, filing application #1, which several tests then
 * approve, reject or build on. Each test drives menus through scripted clicks and checks both the
 * screen text and the saved data: job sites, the plot's licence and business fields, the
 * application list and money.
 */
package de.dorrovio.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrovio.Game;
import de.dorrovio.data.Business;
import de.dorrovio.data.JobSite;
import de.dorrovio.data.NpcRecord;
import de.dorrovio.data.Plot;
import de.dorrovio.data.Town;
import de.dorrovio.util.Msg;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Arbeitsplatz, Gewerbeamt, Unternehmen und das Bürger-Menü: öffnen, Knöpfe drücken, Wirkung prüfen. */
class OfficeMenuTest {

    @TempDir
    Path dir;
    Game game;

    /** Stadt Testburg (-20..20) mit Laden 1 (2..10, 2..10), Laden 2 (2..10, -12..-4) und dem Gewerbeamt (-12..-4, -12..-4). */
    @BeforeEach
    void start() throws Exception {
        game = Game.start(dir.resolve("world"));
        game.run("give vermessungsstab", "use -20 63 -20", "sneak on", "use 20 63 20", "sneak off",
                "give stadturkunde", "rename Testburg", "use");
        shop(2, 2);
        shop(2, -12);
        game.run("give vermessungsstab", "use -12 63 -12", "sneak on", "use -4 63 -4", "sneak off",
                "give amtsurkunde", "sneak on", "use", "use", "use", "use", "use", "sneak off", "use", "give air");
    }

    private void shop(int x, int z) {
        // Surveys the square from (x, z) to (x + 8, z + 8), setting the second corner while
        // sneaking, then registers it with the plot deed; for (2, 2) that is the 2..10 square of
        // Laden 1.
        game.run("give vermessungsstab", "use " + x + " 63 " + z, "sneak on", "use " + (x + 8) + " 63 " + (z + 8),
                "sneak off", "give grundstuecksurkunde", "sneak on", "use", "use", "use", "sneak off", "use");
    }

    @AfterEach
    void stop() {
        game.close();
    }

    private Town town() {
        return game.data().town("Testburg");
    }

    private Plot plot(String name) {
        // Throws when no plot has the name; if names repeated, the first one found would be used.
        return game.data().plots.values().stream().filter(p -> p.name.equals(name)).findFirst().orElseThrow();
    }

    private long balance() {
        return game.data().balance(game.player().getUUID());
    }

    /** Laden 1 mieten und darin über /unternehmen eine Bäckerei gründen (Antrag #1). */
    private void foundBakery() {
        // Teleports into Laden 1, which spans 2 to 10, so renting and founding apply to that plot.
        game.run("tp 5 64 5", "/immobilie mieten", "/unternehmen", "click Bäckerei");
    }

    @Test
    void deskWorkplacePostsTheJobAndSetsTheWage() {
        game.run("give schreibtisch", "place 5 64 5", "give air", "use 5 64 5");
        String menu = game.run("screen");
        // Passing the screen text as the message prints the whole menu when a check fails.
        assertTrue(menu.contains("Arbeitsplatz") && menu.contains("Tätigkeit  Büroarbeit")
                && menu.contains("Arbeitgeber  Stadt Testburg"), menu);
        JobSite site = game.data().jobSites.get(new BlockPos(5, 64, 5));
        game.run("click Stelle ausschreiben");
        assertTrue(site.open);
        game.run("click Lohn +1", "click Lohn +1", "click Lohn −1");
        // Two raises and one cut end at 13, so the desk starts at a wage of 12.
        assertEquals(13, site.wage);
        game.run("click Zurückziehen");
        assertFalse(site.open);
    }

    @Test
    void officeChecksAndApprovesAnApplication() {
        foundBakery();
        assertEquals(1, town().applications.size());
        // The office command only opens inside the office plot, which spans -12 to -4 on both
        // axes.
        game.run("tp -8 64 -8", "/gewerbeamt");
        String office = game.run("screen");
        assertTrue(office.contains("Antragsprüfung (Bürgermeister)") && office.contains("#1 Bäckerei · Spieler  Mängel")
                && office.contains("Bäckerei · Laden 1  Antrag #1 läuft"), office);
        game.run("click Prüfen");
        String sheet = game.run("screen");
        assertTrue(sheet.contains("Gewerbeantrag #1") && sheet.contains("✘ Tür  fehlt"), sheet);
        // The mayor may approve even though the sheet lists the door as absent.
        assertTrue(game.run("click Genehmigen").contains("Dein Gewerbe (Bäckerei in \"Laden 1\") wurde genehmigt"));
        assertEquals(game.player().getUUID(), plot("Laden 1").licenseHolder);
        assertTrue(town().applications.isEmpty());
        // Nach der Entscheidung ist wieder die Liste des Gewerbeamts offen.
        String after = game.run("screen");
        assertTrue(after.contains("Keine offenen Anträge.") && after.contains("Bäckerei · Laden 1  genehmigt"), after);
    }

    @Test
    void officeBlockRejectsAndTheOwnerAppliesAgain() {
        foundBakery();
        // The office block opens the same office menu from Laden 1, outside the office plot.
        game.run("give gewerbeamt", "place 4 64 0", "give air", "use 4 64 0");
        assertTrue(game.run("click Ablehnen").contains("Dein Gewerbeantrag #1 wurde abgelehnt: Der Bürgermeister hat abgelehnt."));
        assertTrue(town().applications.isEmpty());
        assertNull(plot("Laden 1").licenseHolder);
        assertEquals(200 - 27 - 50, balance());
        // After a rejection the owner files again from the same menu; the balance drops by another
        // 50 and the new application gets number 2, so numbers are not reused.
        assertTrue(game.run("click Antrag stellen").contains("Gewerbeantrag #2 (Bäckerei) gestellt."));
        assertEquals(200 - 27 - 100, balance());
        assertEquals(2, town().applications.get(0).id());
    }

    @Test
    void officeOnlyInsideTheOfficeAndDeskThereRedirectsTheMayor() {
        assertTrue(game.run("/gewerbeamt").contains("Geh dafür ins Gewerbeamt."));
        // The refusal opens no screen at all.
        assertNull(game.main().minecraft().screen);
        game.run("give schreibtisch", "place -8 64 -8", "give air", "tp -7 64 -7", "use -8 64 -8");
        assertTrue(game.run("screen").contains("Gewerbeamt Testburg"));
        // A sneaking right-click on the same desk skips the redirect and opens the workplace.
        game.run("esc", "sneak on", "use -8 64 -8", "sneak off");
        assertTrue(game.run("screen").contains("Arbeitsplatz"));
    }

    @Test
    void companyIsFoundedAndBuysAtTheCentralMarket() {
        foundBakery();
        Plot shop = plot("Laden 1");
        assertEquals(Business.BAECKEREI, shop.business);
        assertEquals(game.player().getUUID(), shop.businessOwner);
        // Ohne Gewerbeschein verkauft der Zentralmarkt nichts.
        game.run("click Zentralmarkt");
        assertTrue(game.run("screen").contains("Nur Gewerbetreibende mit Gewerbeschein"));
        // Approves application #1 by command and reopens the company menu before retrying the
        // market.
        game.run("esc", "tp -8 64 -8", "/gewerbeamt genehmigen 1", "/unternehmen", "click Zentralmarkt");
        // 24 for 16 loaves is 1.5 per loaf; the lines below check both the stock and the balance.
        assertTrue(game.run("click 16 kaufen").contains("16× item.minecraft.bread im Zentralmarkt gekauft für 24 Taler."));
        assertTrue(game.run("inv").contains("16x minecraft:bread"));
        assertEquals(200 - 27 - 50 - 24, balance());
    }

    @Test
    void companyMovesWithItsLicenceAndIsDissolved() {
        foundBakery();
        // Renting Laden 2 first, which spans -12 to -4 on z, gives the company a second shop to
        // move to.
        game.run("tp -8 64 -8", "/gewerbeamt genehmigen 1", "tp 5 64 -8", "/immobilie mieten", "/unternehmen",
                "click Umziehen");
        assertTrue(game.run("screen").contains("Hierhin umziehen: Laden 2"));
        assertTrue(game.run("click Hierhin umziehen").contains("Umgezogen nach \"Laden 2\" – der Gewerbeschein gilt weiter."));
        Plot from = plot("Laden 1"), to = plot("Laden 2");
        assertNull(from.business);
        assertEquals(Business.BAECKEREI, to.business);
        assertEquals(game.player().getUUID(), to.licenseHolder);
        // Dissolving from the menu shown after the move leaves the company menu open in its empty
        // state.
        game.run("click Auflösen");
        assertNull(to.business);
        assertNull(to.businessOwner);
        assertTrue(game.run("screen").contains("Du hast noch kein Unternehmen."));
    }

    @Test
    void citizenInfoMenuShowsTheResident() {
        game.run("give buerger_spawn_egg", "use 3 63 3", "give air", "wait 20");
        // Exactly one citizen was spawned, so the first record in the map is that one.
        NpcRecord npc = game.data().npcs.values().iterator().next();
        game.run("interact " + npc.name);
        String menu = game.run("screen");
        // Msg.money formats the expected sum, so the check follows the menu's money format.
        assertTrue(menu.contains(npc.name) && menu.contains("Vermögen  " + Msg.money(npc.money))
                && menu.contains("Arbeit  arbeitslos") && menu.contains("Zufriedenheit  " + npc.satisfaction + "%"), menu);
    }
}
