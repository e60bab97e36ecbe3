/*
 * Lets a player-run town live through many in-game days via text commands and checks the stored
 * records. Static helpers build the scene the way a player would: survey corners, use deeds, place
 * door, windows and light, then call the appraisal. town() lays out hall, post office, one flat
 * and 500 Taler in the treasury. moveIn, arrive, hire, round and until then bring in residents and
 * advance time. Most helpers use the coordinates town() creates, so town() has to run first. Tests
 * read NpcRecord, Plot, Town and block entities directly, or parse amounts from the printed output
 * with taler().
 */
package de.dorrovio.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrovio.Game;
import de.dorrovio.block.LadenthekeBlockEntity;
import de.dorrovio.data.NpcRecord;
import de.dorrovio.data.Plot;
import de.dorrovio.data.Town;
import de.dorrovio.entity.BuergerEntity;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Das Leben der Stadt über die Tage: Einzug, Arbeit, Einkauf, Betriebe, Familien, Kasse, Wahlen. */
public class TownLifeTest {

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
        // One test turns random family events off. The flag is static, so without this reset it
        // would stay off for every later test in the same JVM.
        Families.randomEvents = true;
    }

    // ------------------------------------------------------------------ Szene, so wie ein Spieler sie baut

    /** Zwei Ecken mit dem Vermessungsstab markieren, dann die Zeilen danach, in der Mitte stehend. */
    public static String[] survey(int x0, int z0, int x1, int z1, String... then) {
        // The first corner is marked normally and the second while sneaking. The player then moves
        // to the integer midpoint, so the following lines act inside the area: for 0..7 that is 3
        // 64 3.
        List<String> l = new ArrayList<>(List.of("give vermessungsstab", "use " + x0 + " 63 " + z0, "sneak on",
                "use " + x1 + " 63 " + z1, "sneak off", "tp " + (x0 + x1) / 2 + " 64 " + (z0 + z1) / 2));
        l.addAll(List.of(then));
        return l.toArray(String[]::new);
    }

    /** Tür, zwei Fenster und Licht an einem 6×6-Grundstück ab x0/z0. */
    static String[] shell(int x0, int z0, String... then) {
        // For x0 = 10, z0 = 0 the door goes to 12 64 0, the glass to 10 64 1 and 10 65 1, and the
        // torch to 15 64 5.
        List<String> l = new ArrayList<>(List.of("give oak_door", "place " + (x0 + 2) + " 64 " + z0, "give glass",
                "place " + x0 + " 64 " + (z0 + 1), "give glass", "place " + x0 + " 65 " + (z0 + 1), "give torch",
                "place " + (x0 + 5) + " 64 " + (z0 + 5)));
        l.addAll(List.of(then));
        // /gutachten comes after the extra lines, so the appraisal already sees what they place,
        // such as the counter in shop().
        l.add("/gutachten");
        return l.toArray(String[]::new);
    }

    /** Eine 6×6-Wohnung ab x0/z0 mit {@code beds} Betten, zur Miete angeboten. */
    public static void flat(Game game, int x0, int z0, int beds) {
        game.run(survey(x0, z0, x0 + 5, z0 + 5, "give grundstuecksurkunde", "use"));
        // Beds go in a row along z0 + 3 starting at x0 + 1. The one-bed flat at 10..15 × 0..5
        // therefore has its bed at 11 64 3.
        for (int i = 0; i < beds; i++) game.run("give red_bed", "place " + (x0 + 1 + i) + " 64 " + (z0 + 3));
        game.run(shell(x0, z0));
    }

    /** Ein 6×6-Laden ab x0/z0 (Urkunde dreimal umgestellt: Haus, Mehrfamilienhaus, Laden) mit Branche und Theke. */
    public static void shop(Game game, int x0, int z0, String branche) {
        game.run(survey(x0, z0, x0 + 5, z0 + 5, "give grundstuecksurkunde", "sneak on", "use", "use", "use",
                "sneak off", "use", "/immobilie branche " + branche));
        // The counter stands at x0 + 2, z0 + 3. For the shop at 30 0 that is 32 64 3, the block
        // the tests read back.
        game.run(shell(x0, z0, "give ladentheke", "place " + (x0 + 2) + " 64 " + (z0 + 3)));
    }

    /** Ein Lager-Grundstück (Urkunde viermal umgestellt). */
    static void lager(Game game, int x0, int z0, int x1, int z1) {
        game.run(survey(x0, z0, x1, z1, "give grundstuecksurkunde", "sneak on", "use", "use", "use", "use", "sneak off", "use"));
    }

    /** Das Lager 20..28 × 20..27 als Großhandel mit Lesepult und zwei Kisten, schon gezählt (Enterprises.survey). */
    static Plot wholesaleYard(Game game) {
        lager(game, 20, 20, 28, 27);
        game.run("/immobilie branche grosshandel", "give lectern", "place 22 64 25", "give chest", "place 21 64 21",
                "give chest", "place 23 64 21");
        Plot yard = game.data().plotAt(new BlockPos(22, 64, 25));
        // Surveying right away makes the lectern and chests count before any business tries to use
        // the yard.
        Enterprises.survey(game.level(), yard);
        return yard;
    }

    /**
     * Die Spielerstadt von -30/-30 bis 40/40: Rathaus (0..7 × 0..7, Block bei 4 64 4), Postamt (20..25 × 0..5, Block
     * bei 21 64 3), eine Wohnung mit einem Bett (10..15 × 0..5) und 500 Taler in der Stadtkasse.
     */
    public static void town(Game game) {
        game.run("/geld setzen Spieler 5000");
        game.run(survey(-30, -30, 40, 40, "give stadturkunde", "use"));
        game.run(survey(0, 0, 7, 7, "give amtsurkunde", "use", "give oak_door", "place 3 64 0", "give torch",
                "place 2 64 2", "give glass", "place 1 64 1", "give glass", "place 1 65 1", "give rathaus", "place 4 64 4"));
        // Unlike the hall's deed, the post office deed is switched once while sneaking before it
        // is used.
        game.run(survey(20, 0, 25, 5, "give amtsurkunde", "sneak on", "use", "sneak off", "use", "give oak_door",
                "place 22 64 0", "give torch", "place 24 64 4", "give postamt", "place 21 64 3", "/gutachten"));
        flat(game, 10, 0, 1);
        assertTrue(game.run("/stadt kasse einzahlen 500").contains("500 Taler in die Stadtkasse"));
        // The hall block placed at 4 64 4 must be the town's recorded hall position;
        // withoutRequests() and the reward pickup use that block later.
        assertEquals(new BlockPos(4, 64, 4), spielerstadt(game).hallPos);
    }

    /** Ein Zuzugsschein bringt einen Einwohner; der Bürgermeister sagt im Posteingang des Postamts Ja zur Wohnung. */
    public static NpcRecord moveIn(Game game) {
        NpcRecord n = arrive(game, "zuzugsschein");
        // Standing at 22 64 2 beside the post office block at 21 64 3, the mayor opens the inbox
        // and confirms the flat. This needs the post office and flat that town() builds.
        game.run("tp 22 64 2", "use 21 64 3", "click Posteingang", "click Ja", "esc");
        return n;
    }

    public static NpcRecord arrive(Game game, String ticket) {
        game.run("tp 4 64 -2", "give " + ticket, "use");
        // The newest resident is taken to be the record with the largest statusSince; orElseThrow
        // fails when no resident exists at all.
        return game.data().npcs.values().stream().max(Comparator.comparingLong(r -> r.statusSince)).orElseThrow();
    }

    /** Die Postbote-Stelle ausschreiben, eine Bewerbungsrunde abwarten und im Posteingang einstellen. */
    public static void hirePostman(Game game) {
        game.run("tp 22 64 2", "give stellenanzeige", "sneak on", "use 21 64 3", "sneak off");
        // round() waits for the next application cycle, so the posted job has an applicant before
        // Einstellen is clicked.
        round(game);
        game.run("use 21 64 3", "click Posteingang", "click Einstellen", "esc");
    }

    /** Im Rathaus auf "ohne Rückfrage" stellen: Einwohner ziehen gleich in Stadtwohnungen. */
    static void withoutRequests(Game game) {
        game.run("tp 4 64 2", "use 4 64 4", "click Verwaltung", "click Auf \"ohne Rückfrage\"", "esc");
        assertFalse(spielerstadt(game).confirmDeals);
    }

    /** Stelle ausschreiben (Stellenanzeige) und den Einwohner gleich einstellen. */
    static void hire(Game game, NpcRecord n, int x, int z) {
        game.run("give stellenanzeige", "sneak on", "use " + x + " 64 " + z, "sneak off");
        // Calls the job market directly instead of waiting for an application round. siteKey turns
        // the advertised block position into the site key, and hire has to report success.
        assertTrue(JobMarket.hire(game.main().server(), game.data(), n, JobMarket.siteKey(new BlockPos(x, 64, z))));
    }

    /** Mit der Hacke umgegrabenes Ackerland; die Pflanzen darauf sind gleich reif (Warten bräuchte je Feld 100000 Ticks). */
    static void field(Game game, int x0, int z0, int x1, int z1, Block crop) {
        game.run("give iron_hoe");
        // Each ground block is hoed, then the crop above it is set to age 7. Because of the cast,
        // crop must be a CropBlock such as wheat or carrots.
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(x0, 63, z0), new BlockPos(x1, 63, z1))) {
            game.run("use " + p.getX() + " 63 " + p.getZ());
            game.level().setBlockAndUpdate(p.above(), ((CropBlock) crop).getStateForAge(7));
        }
    }

    static Town spielerstadt(Game game) {
        return game.data().town("Spielerstadt");
    }

    /** Bis zur nächsten Bewerbungsrunde. */
    static String round(Game game) {
        // Application rounds fall on multiples of 2400 ticks. At game time 5000 this waits 2400 -
        // 200 = 2200 ticks to reach 7200; on an exact multiple it waits a full 2400.
        return game.run("wait " + (2400 - game.level().getGameTime() % 2400));
    }

    /** Bis zur Tageszeit {@code time} (0-23999). */
    static String until(Game game, long time) {
        // floorMod keeps the wait between 0 and 23999 when the target lies earlier in the day.
        // From 23000 to 100 it waits 1100 ticks; at the target itself it waits 0.
        return game.run("wait " + Math.floorMod(time - game.level().getDayTime(), 24000));
    }

    /** Die Inventarzeile mit dem Item in die Hand nehmen. */
    public static void hold(Game game, String item) {
        String line = game.run("inv").lines().filter(l -> l.contains(item)).findFirst().orElseThrow();
        // The text before the first colon or asterisk of the first matching inventory line is
        // passed to hold. No matching line throws.
        game.run("hold " + line.trim().split("[:*]")[0]);
    }

    static long taler(String out, String before) {
        // The prefix is quoted so its characters match literally. Dots inside the amount are
        // dropped before parsing, so "1.250 Taler" yields 1250.
        Matcher m = Pattern.compile(Pattern.quote(before) + "([0-9.]+) Taler").matcher(out);
        // Without a match the assertion fails and prints the whole output.
        assertTrue(m.find(), out);
        return Long.parseLong(m.group(1).replace(".", ""));
    }

    // ------------------------------------------------------------------ Tests

    @Test
    void residentMovesInAndPaysRent() {
        town(game);
        long before = spielerstadt(game).treasury;
        NpcRecord n = moveIn(game);
        assertEquals(NpcRecord.Status.WOHNT, n.status);
        Plot home = game.data().plots.get(n.plotId);
        assertEquals(n.id, home.renter);
        // The first rent is booked into the treasury as soon as the resident moves in.
        assertEquals(before + home.rentPrice, spielerstadt(game).treasury);
        String stats = game.run("/stadt statistik");
        // The new resident has no job yet, so the statistics show one unemployed adult.
        assertTrue(stats.contains("Erwachsene: 1") && stats.contains("Arbeitslos: 1"), stats);
    }

    @Test
    void applicationsArriveAtThePostOfficeAndTheBewerbungHires() {
        town(game);
        NpcRecord n = moveIn(game);
        game.run("give stellenanzeige", "sneak on", "use 21 64 3", "sneak off");
        assertTrue(round(game).contains("Neue Bewerbung von " + n.name + " als Postbote (Stadt)"));
        // The application waits in the post office inbox. Once collected, holding and using the
        // item opens the hiring dialog, and hiring removes the item from the inventory.
        assertTrue(game.run("use 21 64 3", "click Posteingang", "screen").contains("Bewerbung: " + n.name));
        game.run("click Alles abholen", "esc");
        hold(game, "dorrovio:bewerbung");
        game.run("use");
        assertTrue(game.run("click Einstellen").contains(n.name + " hat eine neue Stelle: Postbote"));
        assertEquals(new BlockPos(21, 64, 3), n.workplace);
        assertEquals(n.id, game.data().jobSites.get(n.workplace).worker);
        assertFalse(game.run("inv").contains("bewerbung"));
    }

    @Test
    void workersGoToWorkInTheDayAndSleepAtHomeAtNight() {
        town(game);
        NpcRecord n = moveIn(game);
        hirePostman(game);
        BuergerEntity e = (BuergerEntity) game.level().getEntity(n.id);
        until(game, 5000);
        // A squared distance under 9 means within 3 blocks of the post office block's centre at
        // day time 5000.
        assertTrue(e.distanceToSqr(21.5, 64, 3.5) < 9, "am Postamt: " + e.blockPosition());
        until(game, 18000);
        assertTrue(e.isSleeping(), e.debugState());
        // At 18000 the worker is asleep, inside the rented plot.
        assertTrue(game.data().plots.get(n.plotId).contains(e.blockPosition()));
    }

    @Test
    void residentsBuyAtAStaffedCounter() {
        town(game);
        NpcRecord n = moveIn(game);
        shop(game, 30, 0, "keine");
        // The counter gets 32 bread at 3 Taler each, and the player moves to 32 64 1, two blocks
        // in front of it.
        game.run("give bread 32", "use 32 64 3", "/laden preis 3", "tp 32 64 1");
        LadenthekeBlockEntity counter = (LadenthekeBlockEntity) game.level().getBlockEntity(new BlockPos(32, 64, 3));
        long treasury = spielerstadt(game).treasury;
        // Waits up to 30 rounds of 2400 ticks, stopping at the first sale.
        for (int i = 0; i < 30 && counter.getSold() == 0; i++) game.run("wait 2400");
        assertEquals(n.name, counter.getLastBuyer());
        // No bread appears or vanishes: stock and sold together stay at 32.
        assertEquals(32, counter.getStock() + counter.getSold());
        assertTrue(spielerstadt(game).treasury >= treasury + 3, "die Stadt verkauft an ihrer Theke");
    }

    /** Werkhof (0..15 × 20..33): Küche, Fass, Komposter und reifer Weizen; vier Einwohner als Koch, Bauer, Sammler und
     *  Postbote; ein Brief für den Koch im Postbriefkasten, Erde beim Fass. */
    static List<NpcRecord> busyTown(Game game) {
        town(game);
        // Without requests the four arrivals move straight into the three extra flats and the one
        // from town(), as asserted below.
        withoutRequests(game);
        flat(game, -10, 0, 1);
        flat(game, -20, 0, 1);
        flat(game, -10, -10, 1);
        lager(game, 0, 20, 15, 33);
        game.run("give smoker", "place 2 64 22", "give chest", "place 3 64 22", "give barrel", "place 8 64 22",
                "give composter", "place 13 64 22", "give chest", "place 14 64 22");
        field(game, 2, 26, 13, 31, Blocks.WHEAT);
        List<NpcRecord> staff = new ArrayList<>();
        for (int i = 0; i < 4; i++) staff.add(arrive(game, "zuzugsschein"));
        assertTrue(staff.stream().allMatch(n -> n.status == NpcRecord.Status.WOHNT));
        // The positions are smoker, composter, barrel and post office, so the arrivals become
        // cook, farmer, collector and postman in that order.
        hire(game, staff.get(0), 2, 22);
        hire(game, staff.get(1), 13, 22);
        hire(game, staff.get(2), 8, 22);
        hire(game, staff.get(3), 21, 3);
        // Placing and breaking dirt at 9 64 24 leaves a dropped item near the barrel. The letter
        // is addressed to the cook's name and posted at the mailbox at 24 64 2.
        game.run("give dirt", "tp 9 64 24", "place 9 64 24", "break 9 64 24", "give postbriefkasten", "place 24 64 2",
                "give briefpapier", "use", "type " + staff.get(0).name, "type Guten Appetit!", "use 24 64 2");
        assertEquals(1, spielerstadt(game).mail.size());
        return staff;
    }

    @Test
    void cookFarmerCollectorAndPostmanDoTheirWork() {
        busyTown(game);
        // Dazu ein eingezäunter Viehhof (8×8, also höchstens 5 Tiere je Art): 6 Schafe, 2 Kühe, Weizen in der Kiste.
        flat(game, -20, -10, 1);
        lager(game, 20, 20, 27, 27);
        game.run("give hay_block", "place 21 64 21", "give chest", "place 22 64 21");
        // The fence uses x % 7 == 6, which for 20..27 holds only at 20 and 27, and likewise for z,
        // so only the outer ring is fenced. The chest next to the hay block is then stocked with
        // 32 wheat.
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(20, 64, 20), new BlockPos(27, 64, 27)))
            if (p.getX() % 7 == 6 || p.getZ() % 7 == 6) game.level().setBlockAndUpdate(p, Blocks.OAK_FENCE.defaultBlockState());
        ((Container) game.level().getBlockEntity(new BlockPos(22, 64, 21))).setItem(0, new ItemStack(Items.WHEAT, 32));
        // Sheep for i < 6, cows after. They stand at x 21.5 to 24.5 and z 23.5 or 24.5, inside the
        // fence.
        for (int i = 0; i < 8; i++) {
            Animal a = (i < 6 ? EntityType.SHEEP : EntityType.COW).create(game.level());
            a.moveTo(21.5 + i % 4, 64, 23.5 + i / 4, 0, 0);
            game.level().addFreshEntity(a);
        }
        // The extra arrival is hired at the hay block at 21 64 21.
        hire(game, arrive(game, "zuzugsschein"), 21, 21);
        until(game, 12000);
        assertTrue(FarmWork.done(FarmWork.Kind.SHEAR) > 0 && FarmWork.done(FarmWork.Kind.SLAUGHTER) > 0
                && FarmWork.done(FarmWork.Kind.BREED) > 0, "Viehzüchter schert, schlachtet und züchtet");
        // The work yard is the plot containing the chest at 3 64 22.
        Plot yard = game.data().plotAt(new BlockPos(3, 64, 22));
        assertTrue(Commerce.stockAt(game.level(), yard, Items.BREAD) > 0, "Koch backt Brot aus Weizen");
        assertTrue(FarmWork.done(FarmWork.Kind.HARVEST) > 20 && FarmWork.done(FarmWork.Kind.DEPOSIT) > 0, "Bauer erntet");
        assertTrue(Commerce.stockAt(game.level(), yard, Items.DIRT) > 0, "Sammler räumt auf");
        assertTrue(spielerstadt(game).mail.isEmpty(), "Post ausgetragen");
    }

    @Test
    void aFarmAndAWholesalerSupplyTheSupermarket() {
        town(game);
        withoutRequests(game);
        flat(game, -10, 0, 1);
        flat(game, -20, 0, 1);
        // This official plot has its type switched five times. Later the player stands inside it
        // at 2 64 -18 to run /gewerbeamt.
        game.run(survey(0, -20, 5, -15, "give amtsurkunde", "sneak on", "use", "use", "use", "use", "use", "sneak off",
                "use", "give oak_door", "place 2 64 -20", "give torch", "place 5 64 -15", "/gutachten"));
        lager(game, 0, 20, 15, 33);
        game.run("give composter", "place 13 64 22", "give chest", "place 14 64 22");
        field(game, 2, 26, 13, 31, Blocks.CARROTS);
        Plot yard = wholesaleYard(game);
        shop(game, 30, 0, "supermarkt");
        // A second counter for the same shop, at 34 64 3.
        game.run("give ladentheke", "place 34 64 3");
        Town town = spielerstadt(game);
        // The farm is the plot holding the composter at 13 64 22. Surveying it right away makes
        // its composter and chest count before the first business opens.
        Plot farm = game.data().plotAt(new BlockPos(13, 64, 22));
        // Wer einen Betrieb gründet, ist Zufall (Commerce.considerBusiness); hier gründen alle drei sofort.
        Enterprises.survey(game.level(), farm);
        for (int i = 0; i < 3; i++) {
            NpcRecord n = arrive(game, "goldener_zuzugsschein");
            // The first two arrivals open through Enterprises.tryOpen and the third through
            // Commerce.tryOpenBusiness; each call has to succeed.
            assertTrue(i == 2 ? Commerce.tryOpenBusiness(game.main().server(), game.data(), town, n, game.level().getGameTime())
                    : Enterprises.tryOpen(game.main().server(), game.data(), town, n, game.level().getGameTime()));
        }
        game.run("tp 2 64 -18");
        // Iterating over a copy keeps the loop valid even if approving removes the application
        // from the town's list.
        for (var app : new ArrayList<>(town.applications))
            assertTrue(game.run("/gewerbeamt genehmigen " + app.id()).contains("Gewerbeschein erteilt"));
        // Noon leaves the farmer time to harvest. By 100 the next morning the farm must have
        // delivered carrots to the first counter.
        until(game, 12000);
        assertTrue(Commerce.stockAt(game.level(), farm, Items.CARROT) > 0, "geerntet");
        until(game, 100);
        LadenthekeBlockEntity counter = (LadenthekeBlockEntity) game.level().getBlockEntity(new BlockPos(32, 64, 3));
        assertTrue(farm.supplier && farm.lastSupplied > 0, "Hof hat geliefert");
        assertTrue(counter.getTemplate().is(Items.CARROT) && counter.getStock() > 0);
        // Was von außen kam (gebackene Kartoffeln für die zweite Theke), hält ab dann der Großhandel vor.
        game.run("wait " + 2 * 24000);
        // Two days on, the stock ordered from outside has been fetched and the yard's incoming
        // list is empty.
        assertTrue(FarmWork.done(FarmWork.Kind.FETCH) > 0 && yard.incoming.isEmpty(), "Lagerist räumt ein");
        // Was der Supermarkt braucht, hängt vom Zufall der Einkäufe ab: Tag für Tag auf die Lieferung warten.
        for (int day = 0; day < 10 && yard.lastSupplied == 0; day++) game.run("wait 24000");
        assertTrue(yard.supplier && yard.lastSupplied > 0, "Großhandel hat geliefert");
        LadenthekeBlockEntity second = (LadenthekeBlockEntity) game.level().getBlockEntity(new BlockPos(34, 64, 3));
        assertTrue(counter.getSold() + second.getSold() > 0, "die Einwohner kaufen im Supermarkt");
    }

    @Test
    void theMayorsJaRentsTheLagerForAnEnterprise() {
        town(game);
        Plot yard = wholesaleYard(game);
        NpcRecord n = arrive(game, "goldener_zuzugsschein");
        // This first Ja confirms the move-in request.
        game.run("tp 22 64 2", "use 21 64 3", "click Posteingang", "click Ja", "esc");
        // Wer einen Betrieb gründet, ist Zufall; hier fragt der Einwohner gleich per Post nach dem Lager.
        assertTrue(Enterprises.tryOpen(game.main().server(), game.data(), spielerstadt(game), n, game.level().getGameTime()));
        // The second Ja answers the letter asking to rent the yard. The confirmation names the
        // yard, its rent and the 7-day period.
        String ja = game.run("use 21 64 3", "click Posteingang", "click Ja");
        assertTrue(ja.contains("Zugesagt: " + n.name + " – \"" + yard.name + "\" für " + yard.rentPrice
                + " Taler / 7 Tag(e) mieten, um einen Großhandel zu eröffnen"), ja);
        assertEquals(n.id, yard.renter);
    }

    @Test
    void familiesMarryHaveChildrenAndTheChildrenGrowUp() {
        town(game);
        withoutRequests(game);
        flat(game, -10, 0, 3);
        // Eine Rettungswache behandelt Kranke, und die Kasse reicht für die Löhne: so stirbt und verarmt keiner.
        game.run(survey(-10, 10, -3, 15, "give amtsurkunde", "sneak on", "use", "use", "use", "sneak off", "use",
                "give oak_door", "place -7 64 10", "give torch", "place -3 64 15", "/gutachten", "give schreibtisch",
                "place -6 64 13", "/stadt kasse einzahlen 4000", "give barrel", "place 6 64 6"));
        NpcRecord a = arrive(game, "zuzugsschein"), b = arrive(game, "zuzugsschein");
        // a works at the desk in the service plot, b at the barrel inside the hall plot.
        hire(game, a, -6, 13);
        hire(game, b, 6, 6);
        // Waits up to 40 days for a marriage, after which both partners share one plot.
        for (int day = 0; day < 40 && a.partner == null; day++) game.run("wait 24000");
        assertEquals(b.id, a.partner);
        assertEquals(a.plotId, b.plotId);
        // The head of household is whichever partner's plot is the flat around -8 64 2.
        NpcRecord head = a.plotId == game.data().plotAt(new BlockPos(-8, 64, 2)).id ? a : b;
        // Waits up to 60 days for the first child. The child lives in the parents' plot and
        // appears as a citizen entity.
        for (int day = 0; day < 60 && Families.children(game.data(), head).isEmpty(); day++) game.run("wait 24000");
        NpcRecord kid = Families.children(game.data(), head).get(0);
        assertEquals(head.plotId, kid.plotId);
        assertTrue(game.level().getEntity(kid.id) instanceof BuergerEntity, "Kind ist da");
        // Waiting ADULT_AGE whole days makes the child an adult, and the output announces it.
        assertTrue(game.run("wait " + Families.ADULT_AGE * 24000).contains(kid.name + " ist erwachsen"));
        assertFalse(kid.child);
    }

    @Test
    void residentsWithoutWorkMoveAwayAfterEightDays() {
        Families.randomEvents = false; // keine Heirat: sonst gibt nur der Haushaltsvorstand auf
        town(game);
        withoutRequests(game);
        flat(game, -10, 0, 1);
        NpcRecord idle = arrive(game, "zuzugsschein"), busy = arrive(game, "zuzugsschein");
        Plot home = game.data().plots.get(idle.plotId);
        // After five days both are still without work. busy then takes the post office job, which
        // resets its count.
        game.run("wait " + 5 * 24000);
        assertEquals(5, busy.unemployedDays);
        hire(game, busy, 21, 3);
        // Three more days bring idle to 8 days without work. The resident then leaves, the rental
        // ends and the status turns to ABREISEND.
        String out = game.run("wait " + 3 * 24000);
        assertTrue(out.contains(idle.name + " findet seit 8 Tagen keine Arbeit und verlässt die Stadt."), out);
        assertEquals(NpcRecord.Status.ABREISEND, idle.status);
        assertNull(home.renter);
        // 1300 ticks later both the record and the entity are gone.
        game.run("wait 1300");
        assertNull(game.data().npcs.get(idle.id));
        assertNull(game.level().getEntity(idle.id));
        assertEquals(0, busy.unemployedDays, "eine Stelle setzt die Tage zurück");
        assertEquals(NpcRecord.Status.WOHNT, busy.status);
    }

    @Test
    void townFinanceBooksServiceWagesPropertyTaxSalaryAndArrears() {
        town(game);
        NpcRecord n = moveIn(game);
        game.run(survey(-10, 10, -3, 15, "give amtsurkunde", "sneak on", "use", "use", "sneak off", "use", "give oak_door",
                "place -7 64 10", "give torch", "place -3 64 15", "/gutachten", "give schreibtisch", "place -6 64 13",
                "give stellenanzeige", "sneak on", "use -6 64 13", "sneak off"));
        // Surveys -30..-11 × 20..39 as a private plot, offers it and buys it as the player. Then
        // it sets property tax 20, mayor salary 10 and income tax 30.
        game.run(survey(-30, 20, -11, 39, "give grundstuecksurkunde", "use", "/immobilie anbieten", "/immobilie kaufen",
                "/stadt grundsteuer 20", "/stadt gehalt 10", "/stadt einkommensteuer 30"));
        assertEquals(game.player().getUUID(), game.data().plotAt(new BlockPos(-20, 64, 30)).owner);
        round(game);
        // Hiring from the inbox fills the desk advertised at -6 64 13, so that plot becomes the
        // resident's service plot.
        game.run("tp 22 64 2", "use 21 64 3", "click Posteingang", "click Einstellen", "esc");
        assertEquals(game.data().plotAt(new BlockPos(-6, 64, 13)).id, n.servicePlot);
        Town town = spielerstadt(game);
        // The snapshot at 23990 and the 10-tick wait bracket the day change, so every difference
        // below comes from that one booking.
        until(game, 23990);
        long treasury = town.treasury, balance = game.data().balance(game.player().getUUID());
        String out = until(game, 10);
        // The salary is 10 % of the day's income with integer division. A tax of 36, for example,
        // would give (4 + 36) / 10 = 4.
        long tax = taler(out, "Grundsteuer Spielerstadt für deine Immobilien: "), salary = taler(out, "Bürgermeistergehalt: ");
        // Dienstlohn 15 aus der Kasse, 30 % davon (4) als Einkommensteuer zurück, Grundsteuer rein, 10 % Gehalt raus.
        assertEquals((4 + tax) / 10, salary);
        assertEquals(treasury - 15 + 4 + tax - salary, town.treasury);
        assertEquals(balance - tax + salary, game.data().balance(game.player().getUUID()));
        assertEquals(1.0, town.security, "ein Polizist für einen Einwohner");
        // Ohne Geld bleibt die Grundsteuer als Schuld stehen und wird am nächsten Tag mit eingezogen.
        game.run("/geld setzen Spieler 0");
        assertTrue(game.run("wait 24000").contains("konnten nicht abgebucht werden (Steuerschulden)"));
        long arrears = game.data().arrearsOf(game.player().getUUID());
        game.run("/geld setzen Spieler 1000");
        // This collection exceeds the recorded arrears because that day's tax comes on top.
        // Afterwards no arrears entry remains.
        assertTrue(taler(game.run("wait 24000"), "Grundsteuer Spielerstadt für deine Immobilien: ") > arrears);
        assertNull(game.data().taxArrears.get(game.player().getUUID()));
        // Steuerschulden gelten je Stadt: Bobs Stadt zieht nicht die der Spielerstadt mit ein.
        game.run("join Bob", "/geld setzen Bob 5000");
        // Every line gets the prefix "as Bob ". Bob thus founds Bobstadt over 100..170, offers a
        // plot at 110..125 and sets its property tax.
        game.run(Stream.of(survey(100, 100, 170, 170, "give stadturkunde", "use"), survey(110, 110, 125, 125,
                "give grundstuecksurkunde", "use", "/immobilie anbieten", "/stadt grundsteuer 20"))
                .flatMap(Stream::of).map(line -> "as Bob " + line).toArray(String[]::new));
        // The player buys Bob's offered plot while standing inside it at 118 64 118.
        game.run("tp 118 64 118", "/immobilie kaufen");
        long bobTax = taler(game.run("wait 24000"), "Grundsteuer Bobstadt für deine Immobilien: ");
        game.run("/geld setzen Spieler 0");
        // The amount equals exactly one day of Bobstadt tax.
        assertEquals(bobTax, taler(game.run("wait 24000"), "Grundsteuer Bobstadt: "));
    }

    @Test
    void electionsEndAfterADayAndStartAgainAfterSevenDays() {
        town(game);
        game.run("join Anna", "as Anna /stadt beitreten Spielerstadt", "/wahl starten", "as Anna /wahl kandidieren");
        assertTrue(game.run("/wahl stimme Niemand").contains("Kein Kandidat mit diesem Namen"));
        // Gleichstand: der Amtsinhaber bleibt; eine zweite Stimme ersetzt die erste.
        game.run("as Anna /wahl stimme Anna", "/wahl stimme Anna", "/wahl stimme Spieler");
        // 24020 ticks is one day plus 20 ticks of margin.
        assertTrue(game.run("wait 24020").contains("Wahl beendet: Spieler bleibt Bürgermeister."));
        // due is the number of ticks from now until TERM after the last election ended. One tick
        // before it no election starts; on that tick one does.
        long due = spielerstadt(game).lastElectionEnd + Elections.TERM - game.level().getGameTime();
        assertFalse(game.run("wait " + (due - 1)).contains("Bürgermeisterwahl hat begonnen"));
        assertTrue(game.run("wait 1").contains("Die Bürgermeisterwahl hat begonnen!"));
        // This time both votes go to Anna, so the incumbent loses.
        game.run("as Anna /wahl kandidieren", "as Anna /wahl stimme Anna", "/wahl stimme Anna");
        assertTrue(game.run("wait 24020").contains("Wahl beendet: Anna ist neuer Bürgermeister (2 Stimmen)!"));
        assertEquals(game.data().playerByName("Anna"), spielerstadt(game).mayor);
    }

    @Test
    void milestonesAwardZuzugsscheine() {
        town(game);
        // Milestones are checked every 1200 ticks. This waits until the next multiple, a full 1200
        // if the time already is one.
        String out = game.run("wait " + (1200 - game.level().getGameTime() % 1200));
        assertTrue(out.contains("Stadtaufgabe erfüllt: Grundstein! Belohnung: 2x Zuzugsschein") && out.contains("Bauland"), out);
        game.run("tp 4 64 2", "use 4 64 4", "click Belohnungen abholen", "esc");
        // After collecting the rewards at the hall, the inventory shows a stack of 3 tickets.
        assertTrue(game.run("inv").contains("3x dorrovio:zuzugsschein"));
        assertEquals(0, spielerstadt(game).pendingTokens);
    }

    @Test
    void aTownRunsForDaysWithoutErrors() {
        List<NpcRecord> staff = busyTown(game);
        shop(game, 30, 0, "baeckerei");
        // A golden and a normal ticket bring two more residents before six days pass.
        game.run("give goldener_zuzugsschein", "use", "give zuzugsschein", "use", "wait " + 6 * 24000);
        assertTrue(staff.stream().allMatch(n -> n.status == NpcRecord.Status.WOHNT));
        // Any exception or launcher error printed during the run fails the test, which shows the
        // full output.
        assertFalse(game.output().contains("Exception") || game.output().contains("[Launcher] Fehler"), game.output());
    }

    // ------------------------------------------------------------------ Regeln

    @Test
    void wagesPayIncomeTaxDailyAndRentIsDueAfterItsPeriod() {
        town(game);
        game.run("/stadt einkommensteuer 10");
        NpcRecord n = moveIn(game);
        Plot home = game.data().plots.get(n.plotId);
        hirePostman(game);
        for (int day = 0; day < 4; day++) {
            until(game, 23990);
            long treasury = spielerstadt(game).treasury, due = home.rentPaidUntil;
            until(game, 10);
            // getGameTime() - 10 is the snapshot time; rent is booked if that was already at or
            // past rentPaidUntil.
            boolean rent = game.level().getGameTime() - 10 >= due;
            // Lohn 10 aus der Stadtkasse, davon 1 Einkommensteuer zurück; die Miete erst nach ihren 3 Tagen.
            assertEquals(treasury - 10 + 1 + (rent ? home.rentPrice : 0), spielerstadt(game).treasury, "Tag " + day);
            // A payment pushes rentPaidUntil forward by 3 × 24000 = 72000 ticks; otherwise it
            // stays.
            assertEquals(rent ? due + 3 * 24000 : due, home.rentPaidUntil);
        }
    }

    @Test
    void residentsApplyForTheBestWageAndSwitchOnlyForThirtyPercentMore() {
        town(game);
        NpcRecord n = moveIn(game);
        // The ad renamed 12 offers 12 Taler at the barrel at 6 64 6. The second ad, used while
        // still sneaking, opens the post office job.
        game.run("give barrel", "place 6 64 6", "give stellenanzeige", "rename 12", "sneak on", "use 6 64 6",
                "give stellenanzeige", "use 21 64 3", "sneak off", "tp 22 64 2");
        assertTrue(round(game).contains("Neue Bewerbung von " + n.name + " als Sammler (Stadt)"));
        game.run("use 21 64 3", "click Posteingang", "click Einstellen", "esc");
        // The resident first took the collector job and earns 12.
        assertEquals(12, n.wage);
        game.run("use 21 64 3", "esc", "/arbeitsplatz lohn 15");
        // 30 % more than 12 is 15.6, so 15 draws no application but 16 does.
        assertFalse(round(game).contains("Neue Bewerbung"), "15 ist weniger als 30 % mehr als 12");
        game.run("use 21 64 3", "esc", "/arbeitsplatz lohn 16");
        assertTrue(round(game).contains("Neue Bewerbung von " + n.name + " als Postbote"));
        game.run("use 21 64 3", "click Posteingang", "click Einstellen", "esc");
        assertEquals(new BlockPos(21, 64, 3), n.workplace);
        assertEquals(16, n.wage);
        // Switching to the post office leaves the barrel job without a worker.
        assertNull(game.data().jobSites.get(new BlockPos(6, 64, 6)).worker);
    }
}
