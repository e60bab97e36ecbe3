/*
 * Runs a multi-day soak test of the town simulation when the JVM property dorrovio.longtest is
 * true. On server start, setup flattens and walls a 96 by 64 area and founds a town over it. It
 * builds homes with mailboxes, a town hall, post office, shop, kitchen, storage, farm, ranch and
 * wholesale plots with their job sites, spawns residents, assigns a merchant, cook, postman and
 * enterprise owners, and starts a sprint of DAYS game days. onTick counts ticks and calls sample
 * every SAMPLE_EVERY ticks to add to static counters; at the end, report logs the results and a
 * list of failed checks, and the server halts. All state lives in static fields that setup writes
 * and sample and report read, so setup must finish before ticks leaves -1, and any throwable in
 * either phase is logged and halts the server.
 */
package de.dorrovio;

import com.mojang.authlib.GameProfile;

import de.dorrovio.block.BriefkastenBlockEntity;
import de.dorrovio.block.FacingBlock;
import de.dorrovio.block.HausnummernschildBlock;
import de.dorrovio.block.LadenthekeBlockEntity;
import de.dorrovio.data.Area;
import de.dorrovio.data.Business;
import de.dorrovio.data.BusinessApplication;
import de.dorrovio.data.JobSite;
import de.dorrovio.data.Letter;
import de.dorrovio.data.NpcRecord;
import de.dorrovio.data.Plot;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Town;
import de.dorrovio.data.Widmung;
import de.dorrovio.entity.BuergerEntity;
import de.dorrovio.logic.BusinessOffice;
import de.dorrovio.logic.Commerce;
import de.dorrovio.logic.Enterprises;
import de.dorrovio.logic.Families;
import de.dorrovio.logic.FarmWork;
import de.dorrovio.logic.HomeQuality;
import de.dorrovio.logic.JobMarket;
import de.dorrovio.logic.Needs;
import de.dorrovio.logic.NpcService;
import de.dorrovio.logic.NpcSpots;
import de.dorrovio.logic.Streets;
import de.dorrovio.logic.TownService;
import de.dorrovio.registry.ModBlocks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Langzeit-Probe fuer das Dorrovio: baut eine kleine Stadt mit Haeusern,
 * Laden, Postamt und Betrieben, spult drei Spieltage im Sprint vor und meldet
 * am Ende, was erreicht wurde.
 */
public final class LongTest {

    /**
     * The test island's north-west corner is (LX, LZ) and Y0 is the ground height: grass sits at
     * Y0 - 1, so buildings and entities stand at Y0. DAYS sets how many game days the sprint
     * covers.
     */
    private static final int LX = 6400, LZ = 6400, Y0 = 120, DAYS = 3;
    /**
     * Number of rented homes in the row; setup places them 10 blocks apart, so eight of them span
     * x from LX + 4 to LX + 80.
     */
    private static final int HOUSES = 8;

    /** Alle 100 Ticks wird einmal festgehalten, was die Wesen gerade tun. */
    private static final int SAMPLE_EVERY = 100;

    /**
     * ticks stays at -1 while idle, so onTick ignores events until setup sets it to 0; totalTicks
     * is the sprint length, NpcService.DAY times DAYS.
     */
    private static long ticks = -1, totalTicks;

    // Beobachtung
    private static final List<UUID> residents = new ArrayList<>();
    /**
     * Home plot id of each tracked resident at move-in, keyed by the same UUIDs as residents.
     */
    private static final Map<UUID, Integer> homes = new HashMap<>();
    /**
     * Both stay null when setup finds nobody for the role; report then prints "-" in their place.
     */
    private static UUID merchantId, postmanId;
    /**
     * Shop counter and the farmer's supply chest; sample and report read both again, so they must
     * be set before ticking starts.
     */
    private static BlockPos counterPos, supplyChest;
    private static BlockPos kitchenSmoker;
    private static Plot kitchen;
    private static UUID cookId;
    /**
     * kitchenSold sums the kitchen's lastSupplied counter across resets, with kitchenLastSeen as
     * the previous reading, the same scheme the supplied map uses.
     */
    private static int kitchenSold, kitchenLastSeen;
    private static UUID farmerId;
    /**
     * The farmer's balance before the run; report subtracts it to get what the farmer earned.
     */
    private static long farmerMoneyStart;
    /**
     * Sample counters: nightInside and nightSleeping are counted against nightSamples,
     * counterStaffed against workSamples and merchantAtShop against merchantSamples; missing
     * counts resident samples that lack a record or a loaded BuergerEntity.
     */
    private static int nightSamples, nightInside, nightSleeping, workSamples, counterStaffed,
            merchantSamples, merchantAtShop, missing;
    /**
     * Baselines taken at the end of setup: counter sales so far and the number of letters waiting
     * in the town mail.
     */
    private static long soldStart, mailStart;
    /**
     * merchantMoneyStart includes counter stock at wholesale price (see worth); lastMerchantMoney
     * is cash only and moves each time sample logs a change of 100 or more.
     */
    private static long merchantMoneyStart, lastMerchantMoney;
    private static int residentsStart;
    /**
     * Each enterprise plot and the resident who opened it; an owner stays null if no one took that
     * plot.
     */
    private static Plot farmPlot, ranchPlot, wholesalePlot;
    private static UUID farmOwner, ranchOwner, wholesaleOwner;
    /** Aufsummierte Lieferungen je Betrieb und der zuletzt gesehene Zaehlerstand. */
    private static final Map<Plot, int[]> supplied = new HashMap<>();
    /**
     * Copy of the global FarmWork.DONE counters, one slot per Kind ordinal; report subtracts it so
     * that only work done during the run counts.
     */
    private static final int[] doneStart = new int[FarmWork.Kind.values().length];
    /**
     * Holds -1 until the first sample, which records how many animals Enterprises.animals finds on
     * the ranch.
     */
    private static int animalsStart;
    /**
     * Highest total of wholesalePlot.incoming seen at any sample; report compares the final total
     * against it.
     */
    private static int maxIncoming;

    /**
     * Only static members; the class is never instantiated.
     */
    private LongTest() {
    }

    /**
     * Boolean.getBoolean is true only when the system property's text is "true", ignoring case.
     */
    public static boolean enabled() {
        // Enabled with the JVM property dorrovio.longtest=true. Without it, both event handlers
        // return at once.
        return Boolean.getBoolean("dorrovio.longtest");
    }

    /**
     * Runs setup once the server is up. A failure before setup's last steps leaves ticks at -1, so
     * onTick stays idle while the server halts.
     */
    public static void onStarted(ServerStartedEvent event) {
        if (!enabled()) return;
        try {
            setup(event.getServer());
        } catch (Throwable t) {
            DorroVio.LOGGER.error("[LANGZEIT] Aufbau fehlgeschlagen", t);
            // halt(false) asks the server to stop without waiting for the shutdown to finish.
            event.getServer().halt(false);
        }
    }

    // -------------------------------------------------------------- Aufbau

    private static void setup(MinecraftServer server) {
        ServerLevel level = server.overworld();
        StadtData data = StadtData.get(server);
        // Peaceful difficulty removes hostile mobs from the test area for the whole run.
        server.setDifficulty(Difficulty.PEACEFUL, true);
        // Keine Zufallsereignisse in den Familien waehrend der Probe
        Families.randomEvents = false;

        // Forces every chunk the island touches plus a margin: x chunks from (6400 - 16) >> 4 =
        // 399 to (6495 >> 4) + 2 = 407, z chunks from 399 to (6463 >> 4) + 2 = 405, so the town
        // keeps ticking without a player nearby.
        for (int cx = (LX - 16) >> 4; cx <= ((LX + 95) >> 4) + 2; cx++)
            for (int cz = (LZ - 16) >> 4; cz <= ((LZ + 63) >> 4) + 2; cz++)
                level.setChunkForced(cx, cz, true);
        // The island covers 96 by 64 blocks, x LX to LX + 95 and z LZ to LZ + 63; every plot built
        // below lies inside it.
        Area area = new Area(LX, LZ, LX + 95, LZ + 63);
        for (int x = area.minX(); x <= area.maxX(); x++)
            for (int z = area.minZ(); z <= area.maxZ(); z++) {
                // Each column gets stone, dirt and grass below Y0 and 20 blocks of air from Y0
                // upward, replacing whatever the world generated there. Flag 2 only sends the
                // change to clients, without neighbour notifications.
                level.setBlock(new BlockPos(x, Y0 - 3, z), Blocks.STONE.defaultBlockState(), 2);
                level.setBlock(new BlockPos(x, Y0 - 2, z), Blocks.DIRT.defaultBlockState(), 2);
                level.setBlock(new BlockPos(x, Y0 - 1, z), Blocks.GRASS_BLOCK.defaultBlockState(), 2);
                for (int dy = 0; dy < 20; dy++)
                    level.setBlock(new BlockPos(x, Y0 + dy, z), Blocks.AIR.defaultBlockState(), 2);
                // The outer ring of columns gets a two-high cobblestone wall, set with flag 3 so
                // neighbours are notified too.
                boolean edge = x == area.minX() || x == area.maxX() || z == area.minZ() || z == area.maxZ();
                if (edge) {
                    level.setBlock(new BlockPos(x, Y0, z), Blocks.COBBLESTONE_WALL.defaultBlockState(), 3);
                    level.setBlock(new BlockPos(x, Y0 + 1, z), Blocks.COBBLESTONE_WALL.defaultBlockState(), 3);
                }
            }

        // Die ganze Insel einer Stadt zuschlagen
        FakePlayer mayor = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-4000-8000-0000000000b1"), "Langzeit"));
        // Registers a display name for the mayor's UUID in the town data.
        data.names.put(mayor.getUUID(), "Langzeit");
        // An existing town with this name is removed first, so found does not run into it.
        Town old = data.town("Langzeitstadt");
        if (old != null) data.removeTown(old);
        // found must succeed with the whole island as its area; otherwise setup throws and
        // onStarted halts the server.
        if (!TownService.found(mayor, data, "Langzeitstadt", area))
            throw new IllegalStateException("Stadt nicht gegründet");
        Town town = data.town("Langzeitstadt");
        // Deal confirmation is switched off and the treasury filled before any plot, hiring or
        // business step below runs.
        town.confirmDeals = false;
        town.treasury = 5000;

        // Rathaus mit Rathaus-Block
        house(level, LX + 70, LZ + 4, 10, 10, true, false);
        // stand moves the mayor inside each new area before the plot call. The hall plot may come
        // back null, in which case only its evaluation is skipped.
        Plot hall = TownService.createPublicPlot(stand(mayor, LX + 75, LZ + 9), data,
                new Area(LX + 70, LZ + 4, LX + 79, LZ + 13), Widmung.RATHAUS);
        // The hall block sits inside the 10 by 10 building and is stored on the town before any
        // resident spawns at the hall.
        BlockPos hallPos = new BlockPos(LX + 74, Y0, LZ + 6);
        level.setBlockAndUpdate(hallPos, ModBlocks.RATHAUS.get().defaultBlockState());
        town.hallPos = hallPos;
        if (hall != null) HomeQuality.evaluate(level, hall);

        // Haeuser entlang der Hauptstrasse, jedes mit Briefkasten
        List<Plot> houses = new ArrayList<>();
        // House i starts at x LX + 4 + 10i, so i = 2 covers x LX + 24 to LX + 30 and leaves a
        // three-block gap to the next; all share z LZ + 20 to LZ + 26, with the door on the south
        // wall.
        for (int i = 0; i < HOUSES; i++) {
            int x0 = LX + 4 + i * 10, z0 = LZ + 20;
            house(level, x0, z0, 7, 7, true, true);
            // The plot area matches the 7 by 7 building exactly; a null plot aborts setup.
            Plot p = TownService.createPlot(stand(mayor, x0 + 3, z0 + 3), data,
                    new Area(x0, z0, x0 + 6, z0 + 6), Plot.Type.WOHNUNG);
            if (p == null) throw new IllegalStateException("Haus " + i + " nicht angelegt");
            // Evaluation runs after both the building and the plot exist; the home is then offered
            // for rent at 6.
            HomeQuality.evaluate(level, p);
            p.offer = Plot.Offer.MIETE;
            p.rentPrice = 6;
            houses.add(p);
            // The mailbox hangs one block up at z0 + 7, just outside the south wall and one block
            // east of the door at x0 + 3, facing south. Its block entity is tied to the plot id,
            // and its position goes into data.mailboxes, which report scans for letters.
            BlockPos box = new BlockPos(x0 + 4, Y0 + 1, z0 + 7);
            level.setBlockAndUpdate(box,
                    ModBlocks.BRIEFKASTEN.get().defaultBlockState().setValue(FacingBlock.FACING, Direction.SOUTH));
            if (level.getBlockEntity(box) instanceof BriefkastenBlockEntity b) b.setPlotId(p.id);
            data.mailboxes.add(box);
        }

        // Die Hauptstrasse entlang der Haeuser
        Streets.create(mayor, data, town, "Hauptstraße", 3,
                List.of(new BlockPos(LX + 2, Y0 - 1, LZ + 31), new BlockPos(LX + 93, Y0 - 1, LZ + 31)));

        // Postamt hinter den Haeusern, als Postamt-Block mit offenem Postbote-Posten
        house(level, LX + 60, LZ + 38, 7, 7, false, false);
        // Public post office plot. Its block and an open, town-owned POSTBOTE job site share one
        // position, which JobMarket.siteKey uses later to hire the postman.
        Plot post = TownService.createPublicPlot(stand(mayor, LX + 63, LZ + 41), data,
                new Area(LX + 60, LZ + 38, LX + 66, LZ + 44), Widmung.POSTAMT);
        BlockPos postPos = new BlockPos(LX + 63, Y0, LZ + 42);
        level.setBlockAndUpdate(postPos, ModBlocks.POSTAMT.get().defaultBlockState());
        JobSite postSite = new JobSite(postPos, JobSite.WorkType.POSTBOTE, town.name, mayor.getUUID());
        postSite.townOwned = true;
        postSite.open = true;
        data.jobSites.put(postPos, postSite);
        if (post != null) HomeQuality.evaluate(level, post);

        // Geschaeft, als Laden vermietet
        house(level, LX + 30, LZ + 38, 8, 8, false, false);
        // Rented shop plot for a BAECKEREI. The counter is registered both in data.shops and as a
        // town-owned VERKAEUFER job site; unlike the post and kitchen sites, setup does not set
        // open on it.
        Plot shop = TownService.createPlot(stand(mayor, LX + 33, LZ + 41), data,
                new Area(LX + 30, LZ + 38, LX + 37, LZ + 45), Plot.Type.LADEN);
        if (shop == null) throw new IllegalStateException("Laden nicht angelegt");
        shop.business = Business.BAECKEREI;
        shop.offer = Plot.Offer.MIETE;
        shop.rentPrice = 6;
        counterPos = new BlockPos(LX + 33, Y0, LZ + 41);
        level.setBlockAndUpdate(counterPos, ModBlocks.LADENTHEKE.get().defaultBlockState());
        data.shops.add(counterPos);
        JobSite sale = new JobSite(counterPos, JobSite.WorkType.VERKAEUFER, town.name, mayor.getUUID());
        sale.townOwned = true;
        data.jobSites.put(counterPos, sale);
        // The opening sign hangs one block up outside the north wall, facing north and one block
        // west of the door at x LX + 33, since the shop is built with doorSouth false.
        level.setBlockAndUpdate(new BlockPos(LX + 32, Y0 + 1, LZ + 37),
                ModBlocks.OEFFNUNGSSCHILD.get().defaultBlockState().setValue(HausnummernschildBlock.FACING, Direction.NORTH));
        HomeQuality.evaluate(level, shop);

        // Lager des Bauern mit Weizenvorrat
        house(level, LX + 44, LZ + 38, 7, 7, false, false);
        FakePlayer farmer = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-4000-8000-0000000000b2"), "Bauer"));
        data.names.put(farmer.getUUID(), "Bauer");
        // The farmer's storage plot is owned by the farmer's fake player, not offered (KEINES) and
        // marked as a supplier. Its chest starts with three stacks of wheat, 192 items, the figure
        // report subtracts from to get wheat sold.
        Plot lager = TownService.createPlot(stand(mayor, LX + 47, LZ + 41), data,
                new Area(LX + 44, LZ + 38, LX + 50, LZ + 44), Plot.Type.LAGER);
        if (lager == null) throw new IllegalStateException("Lager nicht angelegt");
        lager.owner = farmer.getUUID();
        lager.offer = Plot.Offer.KEINES;
        lager.supplier = true;
        supplyChest = new BlockPos(LX + 47, Y0, LZ + 43);
        level.setBlockAndUpdate(supplyChest, Blocks.CHEST.defaultBlockState());
        // Der Bauer faengt mit drei Stapeln Weizen an
        if (level.getBlockEntity(supplyChest) instanceof Container chest) {
            chest.setItem(0, new ItemStack(Items.WHEAT, 64));
            chest.setItem(1, new ItemStack(Items.WHEAT, 64));
            chest.setItem(2, new ItemStack(Items.WHEAT, 64));
        }
        farmerId = farmer.getUUID();
        // The balance is read before any trading step runs, so farmerEarned in report covers only
        // the run.
        farmerMoneyStart = data.balance(farmerId);
        // Kueche fuer den Koch — Raeucherofen mit Kiste daneben
        house(level, LX + 52, LZ + 38, 7, 7, false, false);
        // Kitchen plot: a supplier with autoBuy on, a smoker serving as the town-owned, open KOCH
        // job site, and a chest directly east of the smoker.
        kitchen = TownService.createPlot(stand(mayor, LX + 55, LZ + 41), data,
                new Area(LX + 52, LZ + 38, LX + 58, LZ + 44), Plot.Type.LAGER);
        if (kitchen == null) throw new IllegalStateException("Küche nicht angelegt");
        kitchen.offer = Plot.Offer.KEINES;
        kitchen.supplier = true;
        kitchen.autoBuy = true;
        kitchenSmoker = new BlockPos(LX + 55, Y0, LZ + 42);
        level.setBlockAndUpdate(kitchenSmoker, Blocks.SMOKER.defaultBlockState());
        level.setBlockAndUpdate(kitchenSmoker.east(), Blocks.CHEST.defaultBlockState());
        JobSite cookSite = new JobSite(kitchenSmoker, JobSite.WorkType.KOCH, town.name, mayor.getUUID());
        cookSite.townOwned = true;
        cookSite.open = true;
        data.jobSites.put(kitchenSmoker, cookSite);

        // Bauernhof, Viehhof und Grosshandel
        farmPlot = buildFarm(level, data, mayor, town);
        ranchPlot = buildRanch(level, data, mayor, town);
        wholesalePlot = buildWholesale(level, data, mayor, town);

        // Acht Einwohner ziehen ein, drei davon mit mittlerem Vermoegen
        for (int i = 0; i < 8; i++) {
            NpcRecord n = NpcService.spawnAtHall(level, data, town,
                    i < 3 ? NpcRecord.Wealth.MITTEL : NpcRecord.Wealth.ARM);
            if (n == null) continue;
            n.health = 100;
            if (n.status == NpcRecord.Status.WOHNT) {
                residents.add(n.id);
                homes.put(n.id, n.plotId);
            }
        }

        // Ein nicht armer Einwohner eroeffnet den Laden
        for (UUID id : residents) {
            NpcRecord n = data.npcs.get(id);
            if (n == null || n.wealth == NpcRecord.Wealth.ARM) continue;
            n.money = 3000;
            n.requestPlot = -1;
            if (!Commerce.tryOpenBusiness(server, data, town, n, level.getGameTime())) continue;
            merchantId = n.id;
            BusinessApplication app = BusinessOffice.pending(town, shop.id);
            if (app != null) BusinessOffice.approve(server, data, town, app, " (Langzeit)");
            Commerce.restock(level, data, town, n);
            merchantMoneyStart = worth(level, n);
            lastMerchantMoney = n.money;
            break;
        }
        // Koch und Postbote einstellen
        for (UUID id : residents) {
            NpcRecord n = data.npcs.get(id);
            if (n != null && !id.equals(merchantId) && !n.hasJob()
                    && JobMarket.hire(server, data, n, JobMarket.siteKey(kitchenSmoker))) {
                cookId = n.id;
                break;
            }
        }
        for (UUID id : residents) {
            NpcRecord n = data.npcs.get(id);
            if (n != null && !id.equals(merchantId) && !n.hasJob()
                    && JobMarket.hire(server, data, n, JobMarket.siteKey(postPos))) {
                postmanId = n.id;
                break;
            }
        }

        // Die drei Betriebe von uebrigen Einwohnern eroeffnen lassen
        for (Plot p : List.of(farmPlot, wholesalePlot))
            Enterprises.survey(level, p);
        // The remaining residents, excluding the merchant, cook, postman and anyone who already
        // has a shop, are given at least 2000 money and offered an enterprise. The plot each one
        // got is read back through Needs.shopOf and compared by identity with the three plots;
        // after approval, isLicensed decides whether that plot becomes a supplier.
        for (UUID id : residents) {
            NpcRecord n = data.npcs.get(id);
            if (n == null || id.equals(merchantId) || id.equals(cookId)
                    || id.equals(postmanId) || Needs.shopOf(data, n) != null) continue;
            // Checked before each attempt, so the loop stops as soon as farm, ranch and wholesale
            // all have owners.
            if (farmOwner != null && ranchOwner != null && wholesaleOwner != null) break;
            n.money = Math.max(n.money, 2000);
            n.requestPlot = -1;
            if (!Enterprises.tryOpen(server, data, town, n, level.getGameTime())) continue;
            Plot op = Needs.shopOf(data, n);
            if (op == farmPlot) farmOwner = n.id;
            else if (op == ranchPlot) ranchOwner = n.id;
            else if (op == wholesalePlot) wholesaleOwner = n.id;
            BusinessApplication app = op == null ? null : BusinessOffice.pending(town, op.id);
            if (app != null) BusinessOffice.approve(server, data, town, app, " (Langzeit)");
            if (op != null) op.supplier = BusinessOffice.isLicensed(data, op);
        }
        // Counters start at {0, 0} for the four supply points that sample tracks.
        for (Plot p : List.of(farmPlot, ranchPlot, wholesalePlot, kitchen))
            supplied.put(p, new int[2]);
        // Taken after setup's own steps, so anything FarmWork counted up to here is left out of
        // the report.
        System.arraycopy(FarmWork.DONE, 0, doneStart, 0, doneStart.length);
        // Reset here so the ranch animal count is taken at the first sample.
        animalsStart = -1;

        // Jeder bekommt einen Brief in den Briefkasten
        long now = level.getGameTime();
        // Each tracked resident gets one letter from the mayor in the town's mail queue; report
        // later counts how many of these residents' letters are still queued.
        for (UUID id : residents) {
            NpcRecord n = data.npcs.get(id);
            if (n != null)
                town.mail.add(Letter.normal(mayor.getUUID(), "Langzeit", n.id, n.name, 2, now));
        }
        mailStart = town.mail.size();
        residentsStart = residents.size();
        // Counter sales before the run, so report counts only sales made during the sprint; stays
        // 0 if no counter block entity is found.
        if (level.getBlockEntity(counterPos) instanceof LadenthekeBlockEntity c) soldStart = c.getSold();

        // Ab dem naechsten Tagesbeginn im Sprint vorspulen
        data.lastProcessedDay = level.getGameTime() / NpcService.DAY;
        level.setDayTime((level.getDayTime() / NpcService.DAY + 1) * NpcService.DAY);
        DorroVio.LOGGER.info("[LANGZEIT] Aufbau fertig: {} Einwohner, Händler {}, Postbote {}, {} Briefe. Spule {} Tage vor ...",
                residents.size(), merchantId == null ? "-" : data.name(merchantId),
                postmanId == null ? "-" : data.name(postmanId), mailStart, DAYS);
        // Setting ticks to 0 arms onTick; the sprint request asks the tick rate manager to run
        // totalTicks ticks as fast as it can.
        totalTicks = NpcService.DAY * DAYS;
        ticks = 0;
        server.tickRateManager().requestGameToSprint((int) totalTicks);
    }

    /**
     * Ein reifes Weizenfeld mit Wasserreihe, zwei Kompostierern als
     * Arbeitsstellen und einer Sammelkiste.
     */
    private static Plot buildFarm(ServerLevel level, StadtData data, FakePlayer mayor, Town town) {
        // The field spans x LX + 5 to LX + 16 and z LZ + 49 to LZ + 57. The row z0 + 5 (LZ + 53)
        // gets water one block down; every other cell gets fully moist farmland with wheat at age
        // 7, the ripe stage, so harvesting can begin at once.
        int x0 = LX + 4, z0 = LZ + 48;
        for (int x = x0 + 1; x <= x0 + 12; x++)
            for (int z = z0 + 1; z <= z0 + 9; z++) {
                BlockPos below = new BlockPos(x, Y0 - 1, z);
                if (z == z0 + 5) level.setBlock(below, Blocks.WATER.defaultBlockState(), 2); // Wasserteil
                else {
                    level.setBlock(below, Blocks.FARMLAND.defaultBlockState().setValue(FarmBlock.MOISTURE, 7), 2);
                    level.setBlock(below.above(), ((CropBlock) Blocks.WHEAT).getStateForAge(7), 2);
                }
            }

        // Zwei Kompostierer als Arbeitsstellen, dazwischen die Sammelkiste
        Plot p = TownService.createPlot(stand(mayor, x0 + 14, z0 + 12), data,
                new Area(x0, z0, x0 + 15, z0 + 13), Plot.Type.LAGER);
        // The plot covers x0 to x0 + 15 by z0 to z0 + 13, enclosing the field and the column x0 +
        // 14 that holds the composters and the chest.
        if (p == null) throw new IllegalStateException("Hof nicht angelegt");
        p.offer = Plot.Offer.MIETE;
        p.rentPrice = 6;
        // Composters at z0 + 2 and z0 + 8 become town-owned BAUER job sites; the chest stands
        // between them at z0 + 5, in line with the water row.
        for (BlockPos c : List.of(new BlockPos(x0 + 14, Y0, z0 + 2), new BlockPos(x0 + 14, Y0, z0 + 8))) {
            level.setBlockAndUpdate(c, Blocks.COMPOSTER.defaultBlockState());
            JobSite s = new JobSite(c, JobSite.WorkType.BAUER, town.name, mayor.getUUID());
            s.townOwned = true;
            data.jobSites.put(c, s);
        }
        level.setBlockAndUpdate(new BlockPos(x0 + 14, Y0, z0 + 5), Blocks.CHEST.defaultBlockState());
        return p;
    }

    /**
     * Das Gehege: Holzzaun mit Tuer an der Nordseite, Heuballen als
     * Arbeitsstelle, eine Kiste mit Futter und je fuenf Kuehe, Schafe und Huehner.
     */
    private static Plot buildRanch(ServerLevel level, StadtData data, FakePlayer mayor, Town town) {
        // Fence ring on the border of a 14 by 14 square, x LX + 24 to LX + 37 and z LZ + 48 to LZ
        // + 61, set with flag 3 so neighbours are notified.
        int x0 = LX + 24, z0 = LZ + 48, x1 = x0 + 13, z1 = z0 + 13;
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++)
                if (x == x0 || x == x1 || z == z0 || z == z1)
                    level.setBlock(new BlockPos(x, Y0, z), Blocks.OAK_FENCE.defaultBlockState(), 3);
        // Tuer in der Mitte der Nordseite
        BlockState door = Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.NORTH);
        // The door replaces the fence at the rounded-down midpoint of the north side: (2·x0 + 13)
        // / 2 gives x0 + 6.
        int dx = (x0 + x1) / 2;
        level.setBlock(new BlockPos(dx, Y0, z0), door.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER), 3);
        level.setBlock(new BlockPos(dx, Y0 + 1, z0), door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 3);
        // Fackeln auf den Eckpfosten
        for (BlockPos c : List.of(new BlockPos(x0, Y0 + 1, z0), new BlockPos(x1, Y0 + 1, z0),
                new BlockPos(x0, Y0 + 1, z1), new BlockPos(x1, Y0 + 1, z1)))
            level.setBlockAndUpdate(c, Blocks.TORCH.defaultBlockState());
        // The plot is created with the mayor standing three blocks inside the door; farmAnimals
        // lists five each of cow, sheep and chicken by registry id.
        Plot p = TownService.createPlot(stand(mayor, dx, z0 + 3), data,
                new Area(x0, z0, x1, z1), Plot.Type.LAGER);
        if (p == null) throw new IllegalStateException("Viehhof nicht angelegt");
        p.farmAnimals.put("minecraft:cow", 5);
        p.farmAnimals.put("minecraft:sheep", 5);
        p.farmAnimals.put("minecraft:chicken", 5);
        p.offer = Plot.Offer.MIETE;
        p.rentPrice = 6;
        // A hay block in the north-west inside corner is the VIEHZUECHTER job site. The chest east
        // of it starts with 32 wheat and 16 seeds, two item kinds that report leaves out when
        // counting ranch goods.
        BlockPos hay = new BlockPos(x0 + 2, Y0, z0 + 2);
        level.setBlockAndUpdate(hay, Blocks.HAY_BLOCK.defaultBlockState());
        JobSite s = new JobSite(hay, JobSite.WorkType.VIEHZUECHTER, town.name, mayor.getUUID());
        s.townOwned = true;
        data.jobSites.put(hay, s);
        BlockPos chest = new BlockPos(x0 + 3, Y0, z0 + 2);
        level.setBlockAndUpdate(chest, Blocks.CHEST.defaultBlockState());
        if (level.getBlockEntity(chest) instanceof Container c) {
            c.setItem(0, new ItemStack(Items.WHEAT, 32));
            c.setItem(1, new ItemStack(Items.WHEAT_SEEDS, 16));
        }
        // Je fuenf Tiere jeder Art in Reihen zu acht ins Gehege setzen
        EntityType<?>[] kinds = {EntityType.COW, EntityType.SHEEP, EntityType.CHICKEN};
        // i counts all 15 animals across the kinds and advances even when create yields no Animal,
        // so positions stay fixed. i % 8 gives the column and i / 8 the row: the first chicken (i
        // = 10) stands at x0 + 5, z0 + 7. setPersistenceRequired keeps the animals from
        // despawning.
        int i = 0;
        for (EntityType<?> t : kinds)
            for (int k = 0; k < 5; k++, i++) {
                Entity e = t.create(level);
                if (!(e instanceof Animal a)) continue;
                a.moveTo(x0 + 3 + (i % 8) + 0.5, Y0, z0 + 5 + (i / 8) * 2 + 0.5, 0, 0);
                a.setPersistenceRequired();
                level.addFreshEntity(a);
            }
        return p;
    }

    /**
     * Der Grosshandel: ein Haus mit Lesepult fuer den Lageristen und drei Truhen.
     */
    private static Plot buildWholesale(ServerLevel level, StadtData data, FakePlayer mayor, Town town) {
        // A 9 by 8 building whose plot area equals its walls. The lectern at x0 + 2, z0 + 5 is the
        // LAGERIST job site, and three chests stand two blocks apart along z0 + 2, at x0 + 2, x0 +
        // 4 and x0 + 6.
        int x0 = LX + 44, z0 = LZ + 50;
        house(level, x0, z0, 9, 8, false, false);
        Plot p = TownService.createPlot(stand(mayor, x0 + 4, z0 + 4), data,
                new Area(x0, z0, x0 + 8, z0 + 7), Plot.Type.LAGER);
        if (p == null) throw new IllegalStateException("Großhandel nicht angelegt");
        p.offer = Plot.Offer.MIETE;
        p.rentPrice = 6;
        p.business = Business.GROSSHANDEL;
        // Das Pult ist die Arbeitsstelle des Lageristen
        BlockPos lectern = new BlockPos(x0 + 2, Y0, z0 + 5);
        level.setBlockAndUpdate(lectern, Blocks.LECTERN.defaultBlockState());
        JobSite s = new JobSite(lectern, JobSite.WorkType.LAGERIST, town.name, mayor.getUUID());
        s.townOwned = true;
        data.jobSites.put(lectern, s);
        for (int k = 0; k < 3; k++)
            level.setBlockAndUpdate(new BlockPos(x0 + 2 + k * 2, Y0, z0 + 2),
                    Blocks.CHEST.defaultBlockState());
        return p;
    }

    /**
     * Moves the fake player to the centre of block (x, z) at ground height and returns it, so a
     * plot call can receive a positioned player inline.
     */
    private static FakePlayer stand(FakePlayer p, int x, int z) {
        p.setPos(x + 0.5, Y0, z + 0.5);
        return p;
    }

    /** Ein kleines Haus: Holzquader mit Fenstern und einer Tuer, auf Wunsch eingerichtet. */
    private static void house(ServerLevel level, int x0, int z0, int w, int d, boolean doorSouth, boolean furnish) {
        // w and d count blocks including walls: w = 7 at x0 = 10 gives x1 = 16 and a door column
        // of (10 + 16) / 2 = 13. Each column gets a plank floor at Y0 - 1, three layers of plank
        // wall or inside air, and a plank roof at Y0 + 3.
        int x1 = x0 + w - 1, z1 = z0 + d - 1;
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++) {
                boolean wall = x == x0 || x == x1 || z == z0 || z == z1;
                level.setBlock(new BlockPos(x, Y0 - 1, z), Blocks.OAK_PLANKS.defaultBlockState(), 2);
                for (int dy = 0; dy < 3; dy++)
                    level.setBlock(new BlockPos(x, Y0 + dy, z), wall ? Blocks.OAK_PLANKS.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
                level.setBlock(new BlockPos(x, Y0 + 3, z), Blocks.OAK_PLANKS.defaultBlockState(), 2);
            }
        // Ein Leuchtstein in der Mitte der Decke
        level.setBlock(new BlockPos((x0 + x1) / 2, Y0 + 3, (z0 + z1) / 2),
                Blocks.GLOWSTONE.defaultBlockState(), 2);
        // Fenster in der einen Wand
        int wz = doorSouth ? z0 : z1;
        // Two windows at Y0 + 1, one block in from each corner of the wall opposite the door.
        level.setBlock(new BlockPos(x0 + 1, Y0 + 1, wz), Blocks.GLASS.defaultBlockState(), 2);
        level.setBlock(new BlockPos(x1 - 1, Y0 + 1, wz), Blocks.GLASS.defaultBlockState(), 2);
        // Tuer in der Mitte der gegenueberliegenden Wand
        int dx = (x0 + x1) / 2;
        // The door faces outward through its wall; both halves are set with flag 3, the lower at
        // Y0 and the upper at Y0 + 1.
        int dz = doorSouth ? z1 : z0;
        Direction facing = doorSouth ? Direction.SOUTH : Direction.NORTH;
        BlockState door = Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.FACING, facing);
        level.setBlock(new BlockPos(dx, Y0, dz), door.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER), 3);
        level.setBlock(new BlockPos(dx, Y0 + 1, dz), door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 3);
        if (!furnish) return;
        // Einrichtung an der Fensterseite: Bett, Ofen, Kiste, Werktisch
        int iz = doorSouth ? z0 + 1 : z1 - 1;
        // The bed faces the window wall, so its head lies in the row next to that wall and its
        // foot one row toward the door. The chest mirrors this at x1 - 1 beside the furnace, and
        // the crafting table sits next to the furnace.
        BlockState bed = Blocks.RED_BED.defaultBlockState().setValue(BedBlock.FACING,
                doorSouth ? Direction.NORTH : Direction.SOUTH);
        level.setBlock(new BlockPos(x0 + 1, Y0, iz), bed.setValue(BedBlock.PART, BedPart.HEAD), 3);
        level.setBlock(new BlockPos(x0 + 1, Y0, doorSouth ? iz + 1 : iz - 1), bed.setValue(BedBlock.PART, BedPart.FOOT), 3);
        level.setBlock(new BlockPos(x1 - 1, Y0, iz), Blocks.FURNACE.defaultBlockState(), 3);
        level.setBlock(new BlockPos(x1 - 1, Y0, doorSouth ? iz + 1 : iz - 1), Blocks.CHEST.defaultBlockState(), 3);
        level.setBlock(new BlockPos(x1 - 2, Y0, iz), Blocks.CRAFTING_TABLE.defaultBlockState(), 3);
    }

    // -------------------------------------------------------------- Tick

    public static void onTick(ServerTickEvent.Post event) {
        // ticks counts every server tick after setup, and the run ends once it reaches totalTicks.
        if (!enabled() || ticks < 0) return;
        MinecraftServer server = event.getServer();
        ticks++;
        try {
            // Sampling runs before the end check, so a final tick that falls on the interval is
            // still sampled before the report.
            if (ticks % SAMPLE_EVERY == 0) sample(server);
            if (ticks >= totalTicks) {
                // ticks goes back to -1 before report, so later tick events return at once even if
                // report or halt throws.
                ticks = -1;
                report(server);
                server.halt(false);
            }
        } catch (Throwable t) {
            // Any error while sampling or reporting ends the run the same way a setup failure
            // does: it is logged, the counter is disarmed and the server halts.
            DorroVio.LOGGER.error("[LANGZEIT] Fehler", t);
            ticks = -1;
            server.halt(false);
        }
    }

    private static void sample(MinecraftServer server) {
        ServerLevel level = server.overworld();
        StadtData data = StadtData.get(server);
        // Time within the current day: night is 13500 to 22999 and the work window 2500 to 9999,
        // so a day time of three days plus 14000 counts as night.
        long dayTime = level.getDayTime() % NpcService.DAY;
        boolean night = dayTime >= 13500 && dayTime < 23000;
        boolean work = dayTime >= 2500 && dayTime < 10000;

        // Residents without a record, or whose entity is not a loaded BuergerEntity, count as
        // missing and are skipped for this sample.
        for (UUID id : residents) {
            NpcRecord r = data.npcs.get(id);
            Entity e = level.getEntity(id);
            if (r == null || !(e instanceof BuergerEntity b)) {
                missing++;
                continue;
            }
            Plot home = data.plots.get(r.plotId);
            // Night samples count only residents whose home plot still exists. A resident is
            // inside when standing in the plot's area at a spot NpcSpots.roofed accepts; sleeping
            // is counted whether or not the resident is inside.
            if (night && home != null) {
                nightSamples++;
                boolean in = home.contains(b.blockPosition()) && NpcSpots.roofed(level, b.blockPosition());
                if (in) nightInside++;
                if (b.isSleeping()) nightSleeping++;
                // Wer um Mitternacht draussen ist, wird mit Zustand und Tueren in der Naehe geloggt.
                if (!in && dayTime >= 18000 && dayTime < 18100)
                    DorroVio.LOGGER.info("[LANGZEIT] Mitternacht draußen: {} bei {} | Zuhause {} {} | Abstand {} | {}",
                            r.name, b.blockPosition().toShortString(), home.name, home.area,
                            Math.round(Math.sqrt(b.blockPosition().distSqr(home.homePos))),
                            b.debugState() + doorInfo(level, b));
            }
            // The merchant is at the shop only when standing inside the plot Needs.shopOf returns;
            // having no shop plot counts as away.
            if (work && id.equals(merchantId)) {
                merchantSamples++;
                Plot shop = Needs.shopOf(data, r);
                if (shop != null && shop.contains(b.blockPosition())) merchantAtShop++;
            }
        }
        // Logs the merchant's cash whenever it has moved by 100 or more since the last log, for
        // example from 3000 to 2890, with counter sales, stock and price, or -1 for each if the
        // counter is gone. Smaller changes build up until they reach 100.
        NpcRecord m = merchantId == null ? null : data.npcs.get(merchantId);
        if (m != null && Math.abs(m.money - lastMerchantMoney) >= 100) {
            LadenthekeBlockEntity cc = level.getBlockEntity(counterPos) instanceof LadenthekeBlockEntity x ? x : null;
            DorroVio.LOGGER.info("[LANGZEIT] Händler-Geld {} -> {} (Tageszeit {}, Umsatz {}, Aufschlag {}, Theke: verkauft {}, Bestand {}, Preis {})",
                    lastMerchantMoney, m.money, dayTime, m.lastRevenue, String.format("%.2f", m.markup),
                    cc == null ? -1 : cc.getSold(), cc == null ? -1 : cc.getStock(), cc == null ? -1 : cc.getPrice());
            lastMerchantMoney = m.money;
        }
        // Lieferzaehler aufsummieren; faellt ein Zaehler, wurde er zurueckgesetzt
        // und zaehlt ab null weiter.
        if (kitchen.lastSupplied < kitchenLastSeen) kitchenLastSeen = 0;
        // For example, readings of 4, 9 and then 3 add 4, 5 and 3, because the drop to 3 first
        // resets the last reading to 0.
        kitchenSold += kitchen.lastSupplied - kitchenLastSeen;
        kitchenLastSeen = kitchen.lastSupplied;
        // Same accumulation for each tracked plot, with s[0] the running total and s[1] the last
        // reading.
        for (Map.Entry<Plot, int[]> e : supplied.entrySet()) {
            int[] s = e.getValue();
            if (e.getKey().lastSupplied < s[1]) s[1] = 0;
            s[0] += e.getKey().lastSupplied - s[1];
            s[1] = e.getKey().lastSupplied;
        }
        // Keeps the peak delivery backlog for the wholesale checks in report.
        maxIncoming = Math.max(maxIncoming, Plot.total(wholesalePlot.incoming));

        // Filled once, at the first sample, and then kept.
        if (animalsStart < 0) animalsStart = Enterprises.animals(level, ranchPlot).size();
        // Counter staffing is sampled only in the work window and only while the counter block
        // entity exists.
        if (work && level.getBlockEntity(counterPos) instanceof LadenthekeBlockEntity c) {
            workSamples++;
            if (c.isStaffedNow()) counterStaffed++;
        }
    }

    /** Was die Wesen im Tagesrhythmus taten — Stichproben alle {@value #SAMPLE_EVERY} Ticks. */
    private static void report(MinecraftServer server) {
        ServerLevel level = server.overworld();
        StadtData data = StadtData.get(server);
        Town town = data.town("Langzeitstadt");
        // Sales made during the run, or 0 if the counter block entity is gone.
        long sold = level.getBlockEntity(counterPos) instanceof LadenthekeBlockEntity c ? c.getSold() - soldStart : 0;
        int inBoxes = 0;
        // Letters still sitting in any registered mailbox.
        for (BlockPos pos : data.mailboxes)
            if (level.getBlockEntity(pos) instanceof BriefkastenBlockEntity b) inBoxes += b.letterCount();
        // Letters still queued in the town mail for a tracked resident; 0 if the town is gone.
        long mailLeft = town == null ? 0 : town.mail.stream().filter(l -> residents.contains(l.to())).count();
        int stay = 0;
        long money = 0;
        // Residents still living in town (WOHNT) and their summed money, used for the average
        // below, which divides integers: 1000 over 3 residents gives 333.
        for (UUID id : residents) {
            NpcRecord r = data.npcs.get(id);
            if (r != null && r.status == NpcRecord.Status.WOHNT) {
                stay++;
                money += r.money;
            }
        }
        NpcRecord merchant = merchantId == null ? null : data.npcs.get(merchantId);
        // Shares in percent; pct returns 0 when there were no samples.
        double inside = pct(nightInside, nightSamples);
        double sleeping = pct(nightSleeping, nightSamples);
        double staffed = pct(counterStaffed, workSamples);
        double atShop = pct(merchantAtShop, merchantSamples);
        DorroVio.LOGGER.info("[LANGZEIT] ===== Ergebnis nach {} Spieltagen =====", DAYS);
        DorroVio.LOGGER.info("[LANGZEIT] Nachts im eigenen Haus (unter Dach): {}% ({} von {} Stichproben)",
                Math.round(inside), nightInside, nightSamples);
        DorroVio.LOGGER.info("[LANGZEIT] Nachts schlafend im Bett: {}%", Math.round(sleeping));
        DorroVio.LOGGER.info("[LANGZEIT] Händler tagsüber im Laden: {}% | Theke besetzt: {}% | Verkäufer eingestellt: {}",
                Math.round(atShop), Math.round(staffed),
                merchant != null && Commerce.hasWorkingStaff(data, merchant) ? "ja (Chef erledigt anderes)" : "nein");
        DorroVio.LOGGER.info("[LANGZEIT] Verkäufe an der Theke: {} | Händler: Geld {}, Vermögen mit Ware {} (am Anfang {})",
                sold, merchant == null ? "-" : merchant.money,
                merchant == null ? "-" : worth(level, merchant), merchantMoneyStart);
        DorroVio.LOGGER.info("[LANGZEIT] Briefe: {} am Anfang, {} noch im Postamt, {} in Briefkästen",
                mailStart, mailLeft, inBoxes);
        DorroVio.LOGGER.info("[LANGZEIT] Einwohner: {} am Anfang, {} am Ende, Durchschnittsvermögen {} | fehlende Wesen-Stichproben: {}",
                residentsStart, stay, stay == 0 ? 0 : money / stay, missing);
        // Wheat left in the farmer's supply chest; with 192 stocked in setup, 192 - wheatLeft is
        // what left the chest.
        int wheatLeft = 0;
        if (level.getBlockEntity(supplyChest) instanceof Container chest)
            for (int i = 0; i < chest.getContainerSize(); i++)
                if (chest.getItem(i).is(Items.WHEAT)) wheatLeft += chest.getItem(i).getCount();
        long farmerEarned = data.balance(farmerId) - farmerMoneyStart;
        int kitchenBread = 0;
        // Bread in every container that Commerce.containers lists for the kitchen plot.
        for (Container kc : Commerce.containers(level, kitchen))
            for (int i = 0; i < kc.getContainerSize(); i++)
                if (kc.getItem(i).is(Items.BREAD)) kitchenBread += kc.getItem(i).getCount();
        DorroVio.LOGGER.info("[LANGZEIT] Lieferkette: Bauer hat {} Weizen verkauft und {} verdient | Küche (Koch {}): {} Brot an die Bäckerei verkauft, {} noch im Lager",
                192 - wheatLeft, farmerEarned, cookId == null ? "-" : data.name(cookId), kitchenSold, kitchenBread);
        // Work done per kind during the run: current FarmWork.DONE minus the snapshot, read
        // through n by Kind ordinal.
        int[] d = new int[doneStart.length];
        for (int i = 0; i < d.length; i++) d[i] = FarmWork.DONE[i] - doneStart[i];
        ToIntFunction<FarmWork.Kind> n = k -> d[k.ordinal()];
        int farmChest = 0;
        for (Container fc : Commerce.containers(level, farmPlot))
            for (int i = 0; i < fc.getContainerSize(); i++)
                if (fc.getItem(i).is(Items.WHEAT)) farmChest += fc.getItem(i).getCount();
        DorroVio.LOGGER.info("[LANGZEIT] Bauernhof ({}): {} geerntet, {} gesät, {}x zur Kiste gebracht, {} Weizen in der Kiste, {} Stück verkauft, Angestellte {}",
                farmOwner == null ? "-" : data.name(farmOwner), n.applyAsInt(FarmWork.Kind.HARVEST),
                n.applyAsInt(FarmWork.Kind.PLANT), n.applyAsInt(FarmWork.Kind.DEPOSIT), farmChest,
                supplied.get(farmPlot)[0], workers(data, farmPlot));
        // animalsNow counts the ranch animals that Enterprises.animals finds. animalsTown counts
        // every Animal in a box over the whole island, from 5 below to 20 above Y0.
        int animalsNow = Enterprises.animals(level, ranchPlot).size();
        int animalsTown = level.getEntitiesOfClass(Animal.class,
                new AABB(LX, Y0 - 5, LZ, LX + 96, Y0 + 20, LZ + 64)).size();
        DorroVio.LOGGER.info("[LANGZEIT] Tiere in der ganzen Stadt: {}", animalsTown);
        // Ranch goods are everything in its containers except wheat and seeds, the feed stocked in
        // setup.
        int ranchStock = 0;
        for (Container rc : Commerce.containers(level, ranchPlot))
            for (int i = 0; i < rc.getContainerSize(); i++)
                if (!rc.getItem(i).is(Items.WHEAT) && !rc.getItem(i).is(Items.WHEAT_SEEDS))
                    ranchStock += rc.getItem(i).getCount();
        DorroVio.LOGGER.info("[LANGZEIT] Viehhof ({}): {} eingesammelt, {} geschoren, {} gefüttert/vermehrt, {} geschlachtet | Tiere {} -> {} (Höchstzahl {}) | {} Stück Ware in der Kiste, {} verkauft",
                ranchOwner == null ? "-" : data.name(ranchOwner), n.applyAsInt(FarmWork.Kind.PICKUP),
                n.applyAsInt(FarmWork.Kind.SHEAR), n.applyAsInt(FarmWork.Kind.BREED),
                n.applyAsInt(FarmWork.Kind.SLAUGHTER), animalsStart, animalsNow,
                FarmWork.cap(ranchPlot) * 3, ranchStock, supplied.get(ranchPlot)[0]);
        DorroVio.LOGGER.info("[LANGZEIT] Großhandel ({}): höchstens {} Stück in der Anlieferung, {}x abgeholt, {} noch nicht eingeräumt, {} Stück verkauft",
                wholesaleOwner == null ? "-" : data.name(wholesaleOwner), maxIncoming,
                n.applyAsInt(FarmWork.Kind.FETCH), Plot.total(wholesalePlot.incoming),
                supplied.get(wholesalePlot)[0]);

        // Each failed check adds one German problem text; an empty list means the run passed.
        List<String> problems = new ArrayList<>();
        // Wheat trade fails only when the chest is untouched or the farmer earned nothing, and at
        // the same time the farm plot delivered nothing.
        if ((wheatLeft >= 192 || farmerEarned <= 0) && supplied.get(farmPlot)[0] <= 0)
            problems.add("niemand verkauft Weizen");
        // The farm needs at least 50 harvests and 2 deposits; the ranch further down needs at
        // least 3 pickups and 1 shearing.
        if (farmOwner == null)
            problems.add("niemand übernimmt den Bauernhof");
        else if (n.applyAsInt(FarmWork.Kind.HARVEST) < 50 || n.applyAsInt(FarmWork.Kind.DEPOSIT) < 2)
            problems.add("Bauer arbeitet nicht richtig");
        if (ranchOwner == null)
            problems.add("niemand übernimmt den Viehhof");
        else if (n.applyAsInt(FarmWork.Kind.PICKUP) < 3 || n.applyAsInt(FarmWork.Kind.SHEAR) < 1)
            problems.add("Viehzüchter arbeitet nicht richtig");
        // The animal ceiling is FarmWork.cap for the plot times three, one share per species;
        // fewer than 4 animals left also fails.
        if (animalsNow > FarmWork.cap(ranchPlot) * 3)
            problems.add("zu viele Tiere");
        if (animalsNow < 4)
            problems.add("Tiere fast alle weg");
        // The wholesaler is judged only if anything arrived at all (maxIncoming > 0). It fails
        // when nothing was fetched or when the final incoming total is still at its peak.
        if (wholesaleOwner == null)
            problems.add("niemand eröffnet den Großhandel");
        else if (maxIncoming > 0 && (n.applyAsInt(FarmWork.Kind.FETCH) < 1
                || Plot.total(wholesalePlot.incoming) >= maxIncoming))
            problems.add("Lagerist räumt nicht ein");
        if (cookId == null)
            problems.add("kein Koch");
        if (kitchenSold <= 0)
            problems.add("Küche liefert kein Brot an die Bäckerei");
        // Thresholds: at least 70% inside at night, 40% asleep and 40% counter staffing; the
        // merchant may be away for more than half the work time only while
        // Commerce.hasWorkingStaff holds.
        if (inside < 70.0) problems.add("nachts zu selten drinnen");
        if (sleeping < 40.0) problems.add("zu selten im Bett");
        if (merchantId == null)
            problems.add("kein Händler");
        else if (atShop < 50.0 && (merchant == null || !Commerce.hasWorkingStaff(data, merchant)))
            problems.add("Händler zu selten im Laden");
        if (staffed < 40.0)
            problems.add("Theke zu selten besetzt");
        // Any count under 9 also triggers the "zu wenige Verkäufe" text below, so zero sales add
        // both texts.
        if (sold < 1) problems.add("keine Verkäufe an der Theke");
        // Mail passes once at least one queued letter to a resident is gone; the number of staying
        // residents must not drop below the count at setup.
        if (mailLeft >= mailStart) problems.add("keine Post ausgetragen");
        if (stay < residentsStart) problems.add("Einwohner verloren");
        // Verkaufpreise muessen ueber dem Einkauf liegen — sonst ist es kein Handel
        if (level.getBlockEntity(counterPos) instanceof LadenthekeBlockEntity cc && !cc.getTemplate().isEmpty()
                && cc.getPrice() <= Commerce.wholesale(cc.getTemplate().getItem()))
            problems.add("Händler verkauft ohne Gewinn");
        // Mindestens neun Verkaeufe in der ganzen Probe
        if (sold < 9) problems.add("zu wenige Verkäufe");
        // Logs either the passing text or the collected problems on one line.
        DorroVio.LOGGER.info("[LANGZEIT] ERGEBNIS: {}",
                problems.isEmpty() ? "alles in Ordnung" : "PROBLEME " + problems);
    }

    /** Tueren im Umkreis, genaue Position, Bewegung und Nachbarn eines Bewohners. */
    private static String doorInfo(ServerLevel level, BuergerEntity b) {
        // Scans the 5 by 5 area around the resident from one block below to one above. Only lower
        // door halves are listed, so each door appears once with its open state.
        StringBuilder sb = new StringBuilder();
        for (BlockPos p : BlockPos.betweenClosed(b.blockPosition().offset(-2, -1, -2), b.blockPosition().offset(2, 1, 2))) {
            BlockState s = level.getBlockState(p);
            if (s.getBlock() instanceof DoorBlock
                    && s.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER)
                sb.append(" | Tür ").append(p.toShortString())
                        .append(s.getValue(DoorBlock.OPEN) ? " offen" : " zu");
        }
        // Adds the exact position and horizontal speed, then the number of other BuergerEntity
        // within one block of the bounding box; the -1 removes the resident itself, which the
        // search also finds.
        sb.append(String.format(" | genau %.2f %.2f %.2f, Bewegung %.3f",
                b.getX(), b.getY(), b.getZ(), b.getDeltaMovement().horizontalDistance()));
        sb.append(" | Nachbarn ").append(level.getEntitiesOfClass(BuergerEntity.class,
                b.getBoundingBox().inflate(1.0)).size() - 1);
        return sb.toString();
    }

    /** Geld plus Ware an der Theke zum Grosshandelspreis. */
    private static long worth(ServerLevel level, NpcRecord m) {
        // Stock is valued at Commerce.wholesale for the counter's template item: 3000 money and 10
        // items at 4 each give 3040. With no counter or an empty template, only the money counts.
        long w = m.money;
        if (level.getBlockEntity(counterPos) instanceof LadenthekeBlockEntity c && !c.getTemplate().isEmpty())
            w += c.getStock() * Commerce.wholesale(c.getTemplate().getItem());
        return w;
    }

    /** Wer in diesem Betrieb mitarbeitet — fuer den Bericht. */
    private static String workers(StadtData data, Plot plot) {
        // Collects the named worker of each job site Enterprises.sites returns for the plot; sites
        // without a worker are skipped, and an empty result reads "keine".
        List<String> names = new ArrayList<>();
        for (JobSite s : Enterprises.sites(data, plot))
            if (s.worker != null) names.add(data.name(s.worker));
        return names.isEmpty() ? "keine" : String.join(", ", names);
    }

    /**
     * Percentage of a in b, so pct(7, 10) is 70.0. It returns 0 when b is 0, which makes a check
     * with no samples fail its threshold.
     */
    private static double pct(int a, int b) {
        return b == 0 ? 0 : 100.0 * a / b;
    }

}
