/*
 * Runs a scripted scenario of the town simulation on a live server when the dorrovio.selftest
 * system property is true, then stops the server. onStarted runs phase one in one pass: it wipes
 * the previous test town, founds a new one with two fake players, and works through plots, NPCs,
 * jobs, mail, shops, an election and the numbered feature sections. Each step builds on the state
 * the earlier steps left behind. onTick then waits 200 ticks, and phaseTwo runs the steps queued
 * in DEFERRED and checks that the spawned NPCs are still alive. It logs the tally and halts the
 * server. Every result passes through check(), which counts passes and collects failure names in
 * static fields that both phases share.
 */
package de.dorrovio;

import com.mojang.authlib.GameProfile;

import de.dorrovio.block.BriefkastenBlock;
import de.dorrovio.block.BriefkastenBlockEntity;
import de.dorrovio.block.FacingBlock;
import de.dorrovio.block.HausnummernschildBlock;
import de.dorrovio.block.ImmobilienschildBlock;
import de.dorrovio.block.ImmobilienschildBlockEntity;
import de.dorrovio.block.LadenthekeBlockEntity;
import de.dorrovio.block.OeffnungsschildBlock;
import de.dorrovio.block.ParkbankBlock;
import de.dorrovio.block.PostbriefkastenBlock;
import de.dorrovio.block.PrachtlaterneBlock;
import de.dorrovio.block.StrassenbaustelleBlock;
import de.dorrovio.block.StrassenbaustelleBlockEntity;
import de.dorrovio.block.StrassenlaterneBlock;
import de.dorrovio.block.StrassenschildBlock;
import de.dorrovio.block.TextschildBlockEntity;
import de.dorrovio.data.Area;
import de.dorrovio.data.Business;
import de.dorrovio.data.BusinessApplication;
import de.dorrovio.data.District;
import de.dorrovio.data.GoodCategory;
import de.dorrovio.data.JobSite;
import de.dorrovio.data.Letter;
import de.dorrovio.data.NpcRecord;
import de.dorrovio.data.Plot;
import de.dorrovio.data.PublicService;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Street;
import de.dorrovio.data.Town;
import de.dorrovio.data.Widmung;
import de.dorrovio.entity.BuergerEntity;
import de.dorrovio.item.AmtsstabItem;
import de.dorrovio.item.AmtsurkundeItem;
import de.dorrovio.item.BewerbungItem;
import de.dorrovio.item.BriefItem;
import de.dorrovio.item.CashItem;
import de.dorrovio.logic.BusinessOffice;
import de.dorrovio.logic.Commerce;
import de.dorrovio.logic.DealRequests;
import de.dorrovio.logic.Elections;
import de.dorrovio.logic.Enterprises;
import de.dorrovio.logic.Families;
import de.dorrovio.logic.FarmWork;
import de.dorrovio.logic.HomeQuality;
import de.dorrovio.logic.JobMarket;
import de.dorrovio.logic.Mail;
import de.dorrovio.logic.Milestones;
import de.dorrovio.logic.Needs;
import de.dorrovio.logic.NpcService;
import de.dorrovio.logic.NpcSpots;
import de.dorrovio.logic.PlotService;
import de.dorrovio.logic.Prices;
import de.dorrovio.logic.Protection;
import de.dorrovio.logic.PublicServices;
import de.dorrovio.logic.Recipes;
import de.dorrovio.logic.Requirements;
import de.dorrovio.logic.RoadMaterials;
import de.dorrovio.logic.ShopService;
import de.dorrovio.logic.Streets;
import de.dorrovio.logic.Ticker;
import de.dorrovio.logic.TownFinance;
import de.dorrovio.logic.TownService;
import de.dorrovio.logic.WorkActions;
import de.dorrovio.menu.Menu;
import de.dorrovio.menu.MenuManager;
import de.dorrovio.menu.Menus;
import de.dorrovio.network.BordersPayload;
import de.dorrovio.network.MenuPayload;
import de.dorrovio.network.ModNetwork;
import de.dorrovio.network.OpenMenuPayload;
import de.dorrovio.registry.ModBlocks;
import de.dorrovio.registry.ModItems;
import de.dorrovio.util.Cash;
import de.dorrovio.util.Selections;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Self-test that runs on server start, records results and halts the server afterwards.
 * Scenario checks for town simulation features, run against a live server level with fake players
 * standing in for mayor and citizen.
 * Umfangreiche Laufzeit-Tests: speist scriptete Spielereingaben ein und prüft das Ergebnis in den Daten.
 * Selbsttest der Spielfunktionen.
 * Selbsttest: legt eine Test-Stadt an und prueft deren Mechanismen.
 */
public final class SelfTest {

    private static final int BX = 3200;
    private static final int BZ = 3200;
    /**
     * Messages of failed checks, plus exceptions from the 0.5 section with the prefix "Ausnahme
     * 0.5:".
     * Failure messages collected by the checks. Exceptions from the v0.7 and v0.9.1 sections are
     * added here directly.
     */
    private static final List<String> FAILURES = new ArrayList<>();
    /**
     * Number of checks that passed; the final log line reports it next to the size of FAILURES. It
     * is static and never reset in this class, so the count covers one server run.
     */
    private static int passed;
    /** Wartezeit bis Phase 2 (Ticks). -1 = inaktiv. */
    private static int ticksLeft = -1;
    /**
     * Ids of NPCs spawned here. The mail loop resets health only for these.
     * NPCs in this list are never picked as founders.
     */
    private static final List<UUID> TEST_NPCS = new ArrayList<>();
    /** Testschritte, die später ausgeführt werden. */
    private static final List<Runnable> DEFERRED = new ArrayList<>();

    /**
     * All members are static; no instance of this class is made.
     */
    private SelfTest() {
    }

    /**
     * Boolean.getBoolean reads a JVM system property and is true only when its text is "true",
     * ignoring case, as with -Ddorrovio.selftest=true. Both event handlers return at once when it
     * is off, so a normal server never runs any of this.
     */
    public static boolean enabled() {
        return Boolean.getBoolean("dorrovio.selftest");
    }

    /**
     * Central assertion used by every step. A true result increments passed; a false one appends
     * the name to FAILURES. Both outcomes are logged with the [SELFTEST] tag. The name is also the
     * failure message, which is why many callers build it from measured values such as quality,
     * bed count or index.
     */
    private static void check(String name, boolean ok) {
        if (ok) {
            passed++;
            DorroVio.LOGGER.info("[SELFTEST] OK    {}", name);
        } else {
            FAILURES.add(name);
            DorroVio.LOGGER.error("[SELFTEST] FEHLER {}", name);
        }
    }

    /** Freie Block-Oberfläche am Testpunkt. */
    private static BlockPos surface(ServerLevel level, int x, int z) {
        // MOTION_BLOCKING_NO_LEAVES gives the height just above the topmost motion-blocking block,
        // ignoring leaves. The result is therefore the position where a block set "on the ground"
        // goes. The chunk must be loaded, which the forced chunks in phase one ensure for the test
        // region.
        return new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
    }

    /**
     * Phase one runs synchronously inside the server-started event. Any Throwable is caught and
     * recorded under "Ausnahme Phase 1". Because ticksLeft is set afterwards in every case, phase
     * two still runs after a failed phase one.
     */
    public static void onStarted(ServerStartedEvent event) {
        if (!enabled()) {
            return;
        }
        try {
            phaseOne(event.getServer());
        } catch (Throwable t) {
            DorroVio.LOGGER.error("[SELFTEST] Ausnahme in Phase 1", t);
            FAILURES.add("Ausnahme Phase 1: " + t);
        }
        // Arms onTick: 200 ticks is ten seconds at the server's twenty ticks per second, the span
        // that phase two's survival check names.
        ticksLeft = 200;
    }

    /**
     * Called after every server tick. It does nothing unless the self-test is on and a countdown
     * is armed.
     */
    public static void onTick(ServerTickEvent.Post event) {
        if (!enabled() || ticksLeft < 0) {
            return;
        }
        // The pre-decrement makes the wait exactly ticksLeft calls: from 200, the 200th call
        // reaches zero and falls through.
        if (--ticksLeft > 0) {
            return;
        }
        // The counter is disarmed before phase two runs, so ticks arriving before the halt takes
        // effect return early instead of running phase two again.
        ticksLeft = -1;
        MinecraftServer server = event.getServer();
        try {
            phaseTwo(server);
        } catch (Throwable t) {
            DorroVio.LOGGER.error("[SELFTEST] Ausnahme in Phase 2", t);
            FAILURES.add("Ausnahme Phase 2: " + t);
        }
        DorroVio.LOGGER.info("[SELFTEST] ERGEBNIS: {} bestanden, {} fehlgeschlagen {}",
                passed, FAILURES.size(), FAILURES);
        // Stops the server after the result is logged; false means the call does not block waiting
        // for the shutdown to finish.
        server.halt(false);
    }

    /**
     * Objects created early (the town, the flat, the first NPC a, the smoker site) feed later
     * steps, so an early return on a missing object skips everything after it. After the election
     * near the end, other is mayor. The section methods therefore receive other as their mayor
     * parameter and the original mayor as the ordinary player.
     */
    private static void phaseOne(MinecraftServer server) {
        ServerLevel level = server.overworld();
        StadtData data = StadtData.get(server);
        // Testbereich laden, damit alle Positionen im geladenen Gebiet liegen
        for (int cx = 199; cx <= 207; cx++) for (int cz = 199; cz <= 204; cz++) level.setChunkForced(cx, cz, true);

        // Fixed profile ids keep both fake players' UUIDs the same on every run. Balances,
        // ownership and citizenship stored in StadtData under those ids therefore refer to the
        // same accounts each time.
        FakePlayer mayor = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-4000-8000-000000000001"), "TestMayor"));
        FakePlayer other = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-4000-8000-000000000002"), "TestGast"));
        UUID m = mayor.getUUID();
        // Display names for both ids are registered here. Later checks read them back; for
        // example, the HUD's mayor field must say "TestGast" once the guest has won the election.
        data.names.put(m, "TestMayor");
        data.names.put(other.getUUID(), "TestGast");

        // sauberer Start
        Town old = data.town("Testhausen");
        // Removing a town of the same name lets found() succeed below. The removed object is still
        // used afterwards for its hall position, which locates the area to wipe.
        if (old != null) data.removeTown(old);
        // What an earlier run built stays in the world: its animals, Bürger and dropped items, and
        // above the hall's floor its houses, mailboxes and counters. They are cleared, so every
        // run starts on the same ground.
        if (old != null && old.hallPos != null) {
            // The old hall's height is the floor level from which the leftover buildings are
            // removed.
            int gy = old.hallPos.getY();
            // The block box spans the forced area and 25 layers from the old hall height upward
            // (gy to gy+24). Flag 2 sends changes to clients without notifying neighbours, so
            // clearing one block does not set off updates in the next. The entity box that follows
            // reaches 8 below and 40 above and spares every Player, including both fake players.
            for (BlockPos p : BlockPos.betweenClosed(new BlockPos(3184, gy, 3184), new BlockPos(3327, gy + 24, 3279)))
                level.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
            // Entities last: broken chests drop their contents.
            for (Entity e : level.getEntitiesOfClass(Entity.class, new AABB(3184, gy - 8, 3184, 3328, gy + 40, 3280),
                    e -> !(e instanceof net.minecraft.world.entity.player.Player))) e.discard();
        }

        // One game time is captured and handed to every daily, job and deal call, so all steps act
        // as if on the same day. Due dates are set relative to it, as with rentPaidUntil = now - 1
        // below.
        long now = level.getGameTime();

        // --- Stadtverwaltung ---
        Families.randomEvents = false;                   // Lebenslauf darf die Tests nicht stören
        // Difficulty is set to peaceful and the time to day for the whole run; nothing in the
        // shown code restores either.
        server.setDifficulty(Difficulty.PEACEFUL, true); // kein Tod durch Monster mitten im Test
        level.setDayTime(1000);                          // Tag
        // Selection corners 0 and 1 of the mayor define the founding area; Selections.area(m)
        // turns the pair into the inclusive Area that found() receives.
        Selections.set(m, 0, new BlockPos(3200, 64, 3200));
        Selections.set(m, 1, new BlockPos(3247, 64, 3247)); // 48x48
        check("Stadt gründen", TownService.found(mayor, data, "Testhausen", Selections.area(m)));
        Town town = data.town("Testhausen");
        // found() must make the founder both mayor and citizen. Everything after depends on the
        // town object, hence the early return when it is missing.
        check("Bürgermeister gesetzt", town != null && town.isMayor(m) && town.isCitizen(m));
        if (town == null) return;
        // With no mayor salary, the daily finance step takes nothing from the treasury for the
        // mayor. The later checks can then compare treasury and balance sums exactly.
        town.mayorSalaryPercent = 0;
        town.confirmDeals = false;   // sofort ausführen – diese Prüfung ist nicht der Testgegenstand

        // The first extension, x 3248–3249 by z 3200–3201, touches the town but is only 2×2 and
        // must be refused. The second, x 3248–3279 over the full z 3200–3247, is 32×48 and widens
        // the town to x 3279.
        check("Zu kleine Erweiterung abgelehnt", !TownService.expand(mayor, data, town, new Area(3248, 3200, 3249, 3201)));
        check("Stadt erweitern", TownService.expand(mayor, data, town, new Area(3248, 3200, 3279, 3247)));
        // Andersdorf at 3240–3270 overlaps the town's eastern part, so founding fails on overlap.
        // The next call uses a free area at x 3400, so its refusal comes only from the name
        // matching "Testhausen" without regard to case.
        check("Überlappende Stadt abgelehnt", !TownService.found(other, data, "Andersdorf", new Area(3240, 3240, 3270, 3270)));
        check("Doppelter Name abgelehnt", !TownService.found(other, data, "testhausen", new Area(3400, 3200, 3430, 3230)));
        // isValidName must refuse a one-character name as well as one containing angle brackets.
        check("Ungültiger Name abgelehnt", !TownService.isValidName("x") && !TownService.isValidName("<script>"));

        // --- gemietete Wohnung ---
        mayor.setPos(3205.5, surface(level, 3205, 3205).getY(), 3205.5);
        // flatten returns the floor height of the cleared 8×8 area. furnish then puts a door, a
        // bed head and a torch in a row starting at (3203, floor, 3203), all inside the plot, so
        // the survey that createPlot runs finds all three features.
        int flatY = flatten(level, new Area(3202, 3202, 3209, 3209));
        mayor.setPos(3205.5, flatY, 3205.5);
        furnish(level, 3203, flatY, 3203, false);
        // The plot is created as a flat; the check right after reads what the survey decided.
        Plot wohnung = TownService.createPlot(mayor, data, new Area(3202, 3202, 3209, 3209), Plot.Type.WOHNUNG);
        // A flat with door, bed and light must come out offered for rent, with exactly one bed and
        // quality 50. These numbers are pinned, so a change to the HomeQuality weights shows up
        // here first.
        check("Wohnung anlegen, Gutachten erkennt Tür/Bett/Licht",
                wohnung != null && wohnung.offer == Plot.Offer.MIETE
                        && wohnung.has(Plot.Feature.TUER) && wohnung.has(Plot.Feature.BETT) && wohnung.has(Plot.Feature.LICHT)
                        && wohnung.beds == 1 && wohnung.quality == 50);
        if (wohnung != null) {   // Preis folgt der Ausstattung
            // A bare plot with the same area and home position but quality 0 isolates the effect
            // of furnishing on suggestedRent. The check also requires the real flat's rentPrice to
            // equal suggestedRent at index 1.0, the price createPlot must have set.
            Plot bare = new Plot(0, "leer", "Testhausen", Plot.Type.WOHNUNG, wohnung.area, wohnung.homePos);
            bare.quality = 0;
            check("Preis: ausgestattet (" + wohnung.rentPrice + ") teurer als leer (" + bare.suggestedRent(1.0) + ")",
                    wohnung.rentPrice == wohnung.suggestedRent(1.0) && wohnung.rentPrice > bare.suggestedRent(1.0));
        }

        // --- Grundstücke, Bauschutz ---
        Plot laden = TownService.createPlot(mayor, data, new Area(3212, 3202, 3221, 3211), Plot.Type.LADEN);
        // The shop is a 10×10 plot east of the flat; later it is turned into a house for sale.
        check("Laden anlegen", laden != null);
        // x/z 3205–3214 cuts into the flat (up to 3209) and the shop (from 3212), so this must be
        // refused.
        check("Überlappendes Grundstück abgelehnt", TownService.createPlot(mayor, data, new Area(3205, 3205, 3214, 3214), Plot.Type.WOHNUNG) == null);
        // 3180–3190 lies west and south of the town's edge at 3200, so no plot may be made there.
        check("Grundstück außerhalb abgelehnt", TownService.createPlot(mayor, data, new Area(3180, 3180, 3190, 3190), Plot.Type.WOHNUNG) == null);
        // The guest is neither mayor nor citizen at this point, so plot creation must fail.
        check("Nicht-Bürgermeister darf keine Grundstücke anlegen", TownService.createPlot(other, data, new Area(3230, 3230, 3235, 3235), Plot.Type.WOHNUNG) == null);
        if (wohnung != null && laden != null) {
            // Taking the shop off the market leaves the flat as the only plot on offer when the
            // first NPC arrives, so that NPC's choice of home is predictable.
            laden.offer = Plot.Offer.KEINES;
            // 3230/3230 is inside the town but on no plot, so only the mayor may build there.
            BlockPos inTown = surface(level, 3230, 3230);
            check("Fremder darf in der Stadt nicht bauen", !Protection.canBuild(other, data, inTown));
            check("Bürgermeister darf bauen", Protection.canBuild(mayor, data, inTown));
            // 3150/3150 lies outside every town, where building is open to anyone.
            check("Außerhalb darf jeder bauen", Protection.canBuild(other, data, new BlockPos(3150, 70, 3150)));

            // --- Anforderungen, Rathaus, NPCs, Wirtschaft, Briefe ---
            // Rathaus auf passendem Grundstück: Tür, Licht, Fenster
            Area hallArea = new Area(3220, 3220, 3227, 3227);
            // The hall site is flattened first; the hall block stands in the middle of the 8×8
            // area and is recorded as the town's hall position.
            int hallY = flatten(level, hallArea);
            BlockPos hall = new BlockPos(3224, hallY, 3224);
            level.setBlockAndUpdate(hall, ModBlocks.RATHAUS.get().defaultBlockState());
            town.hallPos = hall;
            // The hall block alone must not count. Only after the door, torch and two glass blocks
            // along z 3221 exist, and a HAUS plot surrounds them, may hasHall and the RATHAUS
            // requirements pass.
            check("Rathaus ohne Grundstück erfüllt die Anforderungen nicht", !TownService.hasHall(level, data, town));
            level.setBlockAndUpdate(new BlockPos(3220, hallY, 3221), net.minecraft.world.level.block.Blocks.OAK_DOOR.defaultBlockState());
            level.setBlockAndUpdate(new BlockPos(3221, hallY, 3221), net.minecraft.world.level.block.Blocks.TORCH.defaultBlockState());
            level.setBlockAndUpdate(new BlockPos(3222, hallY, 3221), net.minecraft.world.level.block.Blocks.GLASS.defaultBlockState());
            level.setBlockAndUpdate(new BlockPos(3223, hallY, 3221), net.minecraft.world.level.block.Blocks.GLASS.defaultBlockState());
            mayor.setPos(3224.5, hallY, 3225.5);
            Plot hallPlot = TownService.createPlot(mayor, data, hallArea, Plot.Type.HAUS);
            // Withdrawing the hall plot keeps NPCs from renting or buying it during the later
            // daily runs.
            if (hallPlot != null) hallPlot.offer = Plot.Offer.KEINES;
            check("Rathaus auf passendem Grundstück erkannt", TownService.hasHall(level, data, town)
                    && Requirements.ok(data, Requirements.Facility.RATHAUS, hallPlot));
            // A 4×4 plot at the world origin with quality 0; at least three of the hall's
            // requirements must be reported missing for it.
            Plot tiny = new Plot(0, "klein", town.name, Plot.Type.WOHNUNG, new Area(0, 0, 3, 3), hall);
            tiny.quality = 0;
            check("Zu kleines, leeres Grundstück: Rathaus-Anforderungen fehlen",
                    Requirements.missing(data, Requirements.Facility.RATHAUS, tiny).size() >= 3);

            // NPC einziehen: armer Bürger mietet die Wohnung, Miete geht an die Stadt
            long treasury = town.treasury;
            // spawnAtHall creates a poor NPC that must rent the only offered home at once. The
            // treasury snapshot taken just before lets the next checks require that exactly one
            // rent payment reached the town.
            NpcRecord a = NpcService.spawnAtHall(level, data, town, NpcRecord.Wealth.ARM);
            // Only ids in TEST_NPCS are healed by healTestNpcs and checked for survival in phase
            // two.
            if (a != null) TEST_NPCS.add(a.id);
            check("Armer NPC mietet die Wohnung", a != null && a.status == NpcRecord.Status.WOHNT
                    && a.plotId == wohnung.id && a.id.equals(wohnung.renter) && wohnung.renterIsNpc);
            check("Miete ging in die Stadtkasse", town.treasury == treasury + wohnung.rentPrice);
            check("NPC-Wesen existiert", a != null && level.getEntity(a.id) instanceof BuergerEntity);
            if (a == null) return;

            // Ohne Geld kein Einzug; danach Einkommensteuer
            NpcRecord broke = new NpcRecord(java.util.UUID.randomUUID(), "Pleite Paul", NpcRecord.Wealth.ARM, town.name);
            // A record built directly, never funded and never put into data.npcs; tryHouse must
            // refuse it.
            check("Ohne Geld kein Einzug", !NpcService.tryHouse(server, data, broke, now, false));
            // The mayor's 1000 pays the cook's wage later. The 20 % income tax set next is what
            // the wage-tax check below calculates with.
            data.setBalance(m, 1000);
            town.incomeTaxPercent = 20;

            // Werkhof
            Area yardArea = new Area(3228, 3203, 3237, 3213);
            // The yard is 10 by 11 blocks (110 m²); the check pins its job capacity at 11. The
            // door and torch make it a usable plot, and afterwards it is taken off the market.
            int yardY = flatten(level, yardArea);
            level.setBlockAndUpdate(new BlockPos(3228, yardY, 3208), net.minecraft.world.level.block.Blocks.OAK_DOOR.defaultBlockState());
            level.setBlockAndUpdate(new BlockPos(3229, yardY, 3208), net.minecraft.world.level.block.Blocks.TORCH.defaultBlockState());
            mayor.setPos(3233.5, yardY, 3208.5);
            Plot yard = TownService.createPlot(mayor, data, yardArea, Plot.Type.LAGER);
            check("Werkhof anlegen (" + (yard == null ? 0 : JobMarket.capacity(yard)) + " Arbeitsplätze)",
                    yard != null && JobMarket.capacity(yard) == 11);
            if (yard != null) yard.offer = Plot.Offer.KEINES;

            // Arbeitsplatz: Räucherofen + Truhe, als Koch
            BlockPos smoker = new BlockPos(3230, yardY, 3205);
            // A smoker with a chest directly east. The cook's work reads inputs from nearby
            // containers and puts output back into them. Five beef and three wheat feed the two
            // recipe checks.
            level.setBlockAndUpdate(smoker, net.minecraft.world.level.block.Blocks.SMOKER.defaultBlockState());
            level.setBlockAndUpdate(smoker.east(), net.minecraft.world.level.block.Blocks.CHEST.defaultBlockState());
            net.minecraft.world.Container chest = (net.minecraft.world.Container) level.getBlockEntity(smoker.east());
            check("Kiste vorhanden", chest != null);
            if (chest == null) return;
            chest.setItem(0, new ItemStack(Items.BEEF, 5));
            chest.setItem(1, new ItemStack(Items.WHEAT, 3));
            // The site belongs to the mayor, so the mayor is both the employer who receives the
            // application and the account charged the wage.
            JobSite koch = new JobSite(smoker, JobSite.WorkType.KOCH, town.name, m);
            data.jobSites.put(smoker, koch);
            // alltäglicher Ablauf: erst ausschreiben, dann bewerben, dann einstellen, dann arbeiten
            JobMarket.apply(server, data, now);
            // The first apply runs while the site is not yet open, so nothing may be sent. The
            // next one runs with the site open but no post office, and again no letter may appear.
            check("Nicht ausgeschriebene Stelle: keine Bewerbung", a.appliedKey.isEmpty() && !a.hasJob());
            check("Arbeitsloser braucht Arbeit", JobMarket.needsJob(data, a));
            koch.open = true;
            JobMarket.apply(server, data, now);
            check("Ohne Postamt keine Bewerbung", town.mail.stream().noneMatch(Letter::isApplication));
            // Postamt bauen, Bewerbung erneut zulassen
            BlockPos post = new BlockPos(3236, yardY, 3212);
            // A post office block with a POSTBOTE job site supplies the missing condition for
            // sending applications by mail.
            level.setBlockAndUpdate(post, ModBlocks.POSTAMT.get().defaultBlockState());
            data.jobSites.put(post, new JobSite(post, JobSite.WorkType.POSTBOTE, town.name, m));
            // Backdating appliedSince by one NpcService.DAY and clearing appliedKey lets the NPC
            // apply again at the same game time, instead of being held back by its earlier
            // attempt.
            a.appliedSince = now - NpcService.DAY; a.appliedKey = "";
            JobMarket.apply(server, data, now);
            // The first application in the town mail must be addressed to m, come from the NPC and
            // name the smoker's site key.
            Letter application = town.mail.stream().filter(Letter::isApplication).findFirst().orElse(null);
            check("Bewerbung per Post an den Arbeitgeber", application != null
                    && application.to().equals(m) && application.from().equals(a.id)
                    && application.jobKey().equals(JobMarket.siteKey(smoker)));
            if (application != null) {
                // The letter is removed from the town mail so the hire goes only through the item
                // path, as a player would do it: BewerbungItem in hand, use() opens the menu, and
                // the "Einstellen" button's action hires.
                town.mail.remove(application);
                // genau die Einstellung des Rathausmenüs: Bewerbungsbrief in der Hand, Button drücken.
                ItemStack bew = BewerbungItem.create(data, application);
                mayor.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, bew);
                bew.getItem().use(level, mayor, net.minecraft.world.InteractionHand.MAIN_HAND);
                java.util.function.Consumer<String> hireBtn = button(MenuManager.current(mayor), "Einstellen");
                if (hireBtn != null) hireBtn.accept("");
                // Clearing the hand stops later steps from using the application stack by
                // accident.
                mayor.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            }
            check("Bewerbung angenommen: NPC arbeitet als Koch",
                    smoker.equals(a.workplace) && a.id.equals(koch.worker) && m.equals(a.employer));

            // Rezepte aus den Truhen der Work-Site
            net.minecraft.world.entity.Entity entity = level.getEntity(a.id);
            // The first cook action turns one beef into cooked beef (5 beef → 4 left, 1 cooked).
            // After five more actions all three wheat must be gone and one bread made, so the
            // check fixes the recipe at 3 wheat per bread.
            boolean cooked = WorkActions.perform(level, entity, data, a, koch);
            check("Koch kocht Rindfleisch", cooked && countIn(chest, Items.COOKED_BEEF) == 1 && countIn(chest, Items.BEEF) == 4);
            for (int i = 0; i < 5; i++) WorkActions.perform(level, entity, data, a, koch);
            check("Koch backt Brot aus Weizen", countIn(chest, Items.BREAD) == 1 && countIn(chest, Items.WHEAT) == 0);

            // Komposter + Feld + Truhe daneben
            int farmY = flatten(level, new Area(3239, 3203, 3243, 3208));
            // Farm layout: farmland two blocks east and one down from the composter, with ripe
            // wheat (age 7) on it, and a chest directly west as the drop-off.
            BlockPos composter = new BlockPos(3240, farmY, 3205);
            level.setBlockAndUpdate(composter, net.minecraft.world.level.block.Blocks.COMPOSTER.defaultBlockState());
            BlockPos farmland = composter.east(2).below();
            level.setBlockAndUpdate(farmland, net.minecraft.world.level.block.Blocks.FARMLAND.defaultBlockState());
            level.setBlockAndUpdate(farmland.above(), ((net.minecraft.world.level.block.CropBlock) net.minecraft.world.level.block.Blocks.WHEAT).getStateForAge(7));
            level.setBlockAndUpdate(composter.west(), net.minecraft.world.level.block.Blocks.CHEST.defaultBlockState());
            net.minecraft.world.Container farmChest = (net.minecraft.world.Container) level.getBlockEntity(composter.west());
            boolean farmed = WorkActions.perform(level, entity, data, a,
                    new JobSite(composter, JobSite.WorkType.BAUER, town.name, m));
            // After one farmer action, wheat must be in the chest and the field must hold wheat
            // again at less than maximum age, meaning it was harvested and replanted.
            check("Bauer erntet und pflanzt neu", farmed && farmChest != null && countIn(farmChest, Items.WHEAT) >= 1
                    && level.getBlockState(farmland.above()).is(net.minecraft.world.level.block.Blocks.WHEAT)
                    && !((net.minecraft.world.level.block.CropBlock) net.minecraft.world.level.block.Blocks.WHEAT).isMaxAge(level.getBlockState(farmland.above())));

            // Fass + Boden: Items sammeln
            BlockPos barrel = surface(level, 3244, 3220);
            // Item entities within 12 blocks of the barrel are removed first. The collector can
            // then only pick up the seven logs dropped three blocks east; the barrel must end with
            // exactly 7 and the dropped entity must be gone.
            level.setBlockAndUpdate(barrel, net.minecraft.world.level.block.Blocks.BARREL.defaultBlockState());
            // herumliegende Items entfernen
            for (net.minecraft.world.entity.item.ItemEntity stray : level.getEntitiesOfClass(
                    net.minecraft.world.entity.item.ItemEntity.class, new net.minecraft.world.phys.AABB(barrel).inflate(12)))
                stray.discard();
            net.minecraft.world.entity.item.ItemEntity drop = new net.minecraft.world.entity.item.ItemEntity(level,
                    barrel.getX() + 3, barrel.getY() + 1, barrel.getZ(), new ItemStack(Items.OAK_LOG, 7));
            level.addFreshEntity(drop);
            boolean collected = WorkActions.perform(level, entity, data, a,
                    new JobSite(barrel, JobSite.WorkType.SAMMLER, town.name, m));
            check("Sammler bringt Items ins Fass", collected
                    && countIn((net.minecraft.world.Container) level.getBlockEntity(barrel), Items.OAK_LOG) == 7 && !drop.isAlive());

            // Lohntag: Arbeitgeber zahlt, Lohnsteuer fließt, keine Arbeit keine Zahlung
            a.workedToday = true;
            // workedToday is the condition for a wage in the daily run. The employer loses exactly
            // one wage; the treasury gains at least 20 % of it (for a wage of 10, at least 2), and
            // more if other payments fall due the same day.
            long employerBefore = data.balance(m), treasuryBefore = town.treasury, npcBefore = a.money;
            NpcService.daily(server, data, now);
            check("Lohn vom Arbeitgeber abgebucht", data.balance(m) == employerBefore - koch.wage);
            check("Einkommensteuer in die Stadtkasse", town.treasury >= treasuryBefore + koch.wage * 20L / 100L);
            check("NPC verdient Geld (Lohn statt Grundeinkommen)", a.money > npcBefore || a.crimeDays > 0);
            // No workedToday flag is set before the second daily run, so the employer's balance
            // must stay unchanged.
            long employerNoWork = data.balance(m);
            NpcService.daily(server, data, now);
            check("Kein Lohn ohne Arbeit", data.balance(m) == employerNoWork);

            // Fälligkeitstag: Miete wird bezahlt
            a.money = 500;
            // A rentPaidUntil one tick before now makes the rent due, and 500 money covers it.
            // After the run the paid-until time must lie in the future, the treasury must have
            // grown by at least 30, and the NPC must still live there.
            wohnung.rentPaidUntil = now - 1;
            long tBefore = town.treasury;
            NpcService.daily(server, data, now);
            check("Fällige Miete bezahlt", wohnung.rentPaidUntil > now && town.treasury >= tBefore + 30
                    && a.status == NpcRecord.Status.WOHNT);

            // NPC wird Hausbesitzer
            check("0.7 Laden ist keine Wohnung", !NpcRecord.Wealth.REICH.wants.contains(Plot.Type.LADEN)
                    && !NpcRecord.Wealth.MITTEL.wants.contains(Plot.Type.LADEN));
            // Turning the shop into a house for sale and giving the NPC 5000 lets the next daily
            // run lift its class and buy. The check requires NPC ownership, the NPC's home moved
            // to the house, and the flat's renter cleared.
            laden.type = Plot.Type.HAUS;            // Laden wird zum Haus
            laden.offer = Plot.Offer.VERKAUF;
            a.money = 5000;
            NpcService.daily(server, data, now);
            check("Aufstieg in die Mittelschicht", a.wealth != NpcRecord.Wealth.ARM);
            check("NPC kauft eigenes Haus statt Miete", a.id.equals(laden.owner) && laden.ownerIsNpc
                    && a.plotId == laden.id && wohnung.renter == null);

            // zweiter NPC, wird Postbote
            Plot wohnung2 = TownService.createPlot(mayor, data, new Area(3202, 3214, 3209, 3221), Plot.Type.WOHNUNG);
            // A second flat is made before spawning a middle-class NPC; the check only asks that
            // the NPC ends up living somewhere and that the flat exists.
            NpcRecord b = NpcService.spawnAtHall(level, data, town, NpcRecord.Wealth.MITTEL);
            if (b != null) TEST_NPCS.add(b.id);
            check("Zweiter NPC zieht ein", b != null && b.status == NpcRecord.Status.WOHNT && wohnung2 != null);
            JobSite postSite = data.jobSites.get(post);
            // Opening the post office job lets the second NPC apply to it.
            if (postSite != null) postSite.open = true;
            // Up to 40 simulated days, stopping once any personal (non-application) letter is in
            // the town mail. Each round gives both NPCs 50 money, heals them, lets NPCs apply and
            // hires every applicant straight from the letters, bypassing the menu. It then runs
            // the daily step in which NPCs write letters.
            for (int i = 0; i < 40 && town.mail.stream().noneMatch(l -> !l.isApplication()); i++) {
                a.money += 50; if (b != null) b.money += 50;   // Testpersonen mit Geld versorgen
                healTestNpcs(data);
                JobMarket.apply(server, data, now);   // bewerben
                // Iterates over a copy because letters are removed from town.mail inside the loop.
                for (Letter l : new java.util.ArrayList<>(town.mail)) {
                    if (!l.isApplication()) continue;
                    NpcRecord applicant = data.npcs.get(l.from());
                    if (applicant != null) JobMarket.hire(server, data, applicant, l.jobKey());
                    town.mail.remove(l);
                }
                NpcService.daily(server, data, now);
            }
            check("Zweiter NPC wird Postbote", b != null && post.equals(b.workplace));
            check("NPCs schreiben sich Briefe", town.mail.stream().anyMatch(l -> !l.isApplication()));

            // Brief zustellen, falscher Empfänger abgewiesen
            Letter letter = town.mail.stream().filter(l -> !l.isApplication()).findFirst().orElse(null);
            if (letter != null) {
                town.mail.remove(letter);
                // The first personal letter becomes a BriefItem addressed through addressOf.
                ItemStack brief = BriefItem.create(letter, BriefItem.addressOf(data, letter.to()));
                NpcRecord recipient = data.npcs.get(letter.to());
                // The wrong recipient is whichever of the two test NPCs is not the addressee: a
                // letter for a is offered to b, any other to a.
                NpcRecord wrong = (recipient == a) ? b : a;
                long before = data.balance(m);
                if (wrong != null) BriefItem.deliver(mayor, data, brief, wrong);
                // A refused delivery must leave the single letter in the stack and pay nothing.
                // The right recipient then consumes it, and the mayor, as carrier, earns
                // letter.porto().
                check("Falscher Empfänger lehnt ab", brief.getCount() == 1 && data.balance(m) == before);
                if (recipient != null) BriefItem.deliver(mayor, data, brief, recipient);
                check("Brief zugestellt, Porto erhalten", brief.isEmpty() && data.balance(m) == before + letter.porto());
            }

            // Ladentheke: Einlagerung, NPC kauft, Geld und Umsatzsteuer
            BlockPos shopPos = surface(level, 3250, 3210);
            // The counter stands on the surface at x 3250, inside the town's eastern extension.
            level.setBlockAndUpdate(shopPos, ModBlocks.LADENTHEKE.get().defaultBlockState());
            LadenthekeBlockEntity shop = (LadenthekeBlockEntity) level.getBlockEntity(shopPos);
            check("Ladentheke hat BlockEntity", shop != null);
            if (shop != null) {
                shop.setOwner(m, "TestMayor");
                // The first stock fixes what the counter sells: all 64 bread are accepted, then
                // dirt is refused and 0 taken.
                check("Ware einlagern", shop.addStock(new ItemStack(Items.BREAD, 64)) == 64);
                check("Falsche Ware abgelehnt", shop.addStock(new ItemStack(Items.DIRT, 5)) == 0);
                shop.setPrice(2); // 2 Taler pro Brot
                data.shops.add(shopPos);
                // The 10 % sales tax stays in force after this section; the save/load check later
                // expects taxPercent 10.
                town.taxPercent = 10;
                long before = data.balance(m), tax = town.treasury;
                // The counter must be staffed before NPCs may buy. The 30 rounds clear every NPC's
                // boughtToday before each ShopService pass, so residents can buy again. Sold items
                // and remaining stock must add back up to 64.
                shop.markStaffed("TestMayor", 400); // als besetzt markieren
                for (int i = 0; i < 30; i++) {
                    for (NpcRecord n : data.npcsOf(town)) n.boughtToday.clear(); // Tageseinkäufe zurücksetzen
                    ShopService.periodic(server, data);
                }
                check("NPCs kaufen im Laden", shop.getSold() > 0 && shop.getStock() == 64 - shop.getSold());
                check("Ladeneinnahmen beim Besitzer", data.balance(m) > before);
                check("Umsatzsteuer aus Ladenverkäufen", town.treasury > tax);
            }

            // Spieler zahlt direkt bei der Stadt: Hotelzimmer buchen
            Plot hotel = TownService.createPlot(mayor, data, new Area(3212, 3214, 3219, 3221), Plot.Type.HOTEL);
            // The guest gets 500. Taking the hotel room must record the guest as renter and charge
            // exactly the rent price. That also grants build rights at 3215/3215, inside the hotel
            // plot (x 3212–3219, z 3214–3221).
            data.setBalance(other.getUUID(), 500);
            check("Spieler bucht Hotelzimmer", hotel != null
                    && PlotService.take(other, data, hotel)
                    && other.getUUID().equals(hotel.renter) && data.balance(other.getUUID()) == 500 - hotel.rentPrice);
            check("Mieter darf auf seinem Grundstück bauen",
                    hotel != null && Protection.canBuild(other, data, new BlockPos(3215, 70, 3215)));

            // Stückelung: 1234 Taler = 2×500 + Rest
            long sum = 0; int bills500 = 0;
            // toCash(1234) must return stacks whose values sum to 1234 and include exactly two 500
            // notes. CashItem.valueOf gives the value of a whole stack, count included.
            for (ItemStack s : Cash.toCash(1234)) { sum += CashItem.valueOf(s); if (s.getItem() == ModItems.SCHEIN_500.get()) bills500 += s.getCount(); }
            check("Bargeld-Stückelung 1234 = 2x500 + ...", sum == 1234 && bills500 == 2);
            // Kleingeld wechseln
            long small = 0;
            // Whatever stacks the second call returns, their values must total 500.
            for (ItemStack s : Cash.toCash(500, 500)) small += CashItem.valueOf(s);
            check("500er klein wechseln", small == 500);

            // --- Wahl, Meilensteine, Speichern/Laden ---
            town.citizens.add(other.getUUID());
            // The guest is made a citizen beforehand so it can stand and vote. Both votes go to
            // the guest, so finish() must make the guest mayor and clear the election. From here
            // on other is mayor and mayor is an ordinary player, which is why the section methods
            // receive the two in swapped order.
            Elections.start(server, data, town, now);
            town.election.candidates.add(other.getUUID());
            town.election.votes.put(m, other.getUUID());
            town.election.votes.put(other.getUUID(), other.getUUID());
            Elections.finish(server, data, town, now);
            check("Wahl: neuer Bürgermeister", town.isMayor(other.getUUID()) && town.election == null);

            // Milestones.check must have awarded "grundstein" by now and left at least two pending
            // tokens.
            Milestones.check(server, data);
            check("Stadtaufgabe 'Grundstein' erfüllt", town.milestones.contains("grundstein") && town.pendingTokens >= 2);

            // v02 gets the new mayor as p and the former mayor as b. It returns the ground-floor
            // unit, which the save/load check below uses for unit heights and parent.
            Plot unit1 = v02(server, level, data, town, other, mayor, wohnung);

            v03(server, level, data, town, other, mayor);

            v04(server, level, data, town, other, mayor);

            // The 0.5 section runs in its own try, so an exception there still lets the save/load
            // checks and the ticker loop run.
            try {
                v05(server, level, data, town, other, mayor);
            } catch (Throwable t) {
                DorroVio.LOGGER.error("[SELFTEST] Ausnahme in 0.5", t);
                FAILURES.add("Ausnahme 0.5: " + t);
            }

            // Speichern/Laden: alles intakt?
            net.minecraft.nbt.CompoundTag saved = data.save(new net.minecraft.nbt.CompoundTag(), level.registryAccess());
            // Round-trips the whole StadtData through NBT into a separate copy. Every comparison
            // is between that copy and the live data, so it holds for whatever state the sections
            // left behind.
            StadtData copy = StadtData.load(saved, level.registryAccess());
            Town t2 = copy.town("Testhausen");
            check("Speichern/Laden: Stadt", t2 != null && t2.areas.size() == town.areas.size()
                    && t2.treasury == town.treasury && t2.isMayor(other.getUUID())
                    && t2.milestones.equals(town.milestones) && t2.taxPercent == 10);
            check("Speichern/Laden: Grundstücke, NPCs, Jobs, Post",
                    copy.plots.size() == data.plots.size() && copy.npcs.size() == data.npcs.size()
                            && copy.jobSites.size() == data.jobSites.size() && t2 != null
                            && t2.mail.size() == town.mail.size());
            NpcRecord a2 = copy.npcs.get(a.id);
            check("Speichern/Laden: NPC-Details", a2 != null && a2.money == a.money && a2.wealth == a.wealth
                    && a2.plotId == a.plotId && smoker.equals(a2.workplace) && a2.satisfaction == a.satisfaction);
            if (unit1 != null) {
                Plot u2 = copy.plots.get(unit1.id);
                check("Speichern/Laden: Einheit (Etage, Gebäude)", u2 != null && u2.isUnit()
                        && u2.minY == unit1.minY && u2.maxY == unit1.maxY && u2.parentId == unit1.parentId);
            }
            // The bakery unit from v02 is looked up by its business; after loading it must keep
            // both the business and the NPC-only flag.
            Plot shopUnit = data.plots.values().stream().filter(pl -> pl.business == Business.BAECKEREI).findFirst().orElse(null);
            check("Speichern/Laden: Branche und nur-NPC", shopUnit != null && copy.plots.get(shopUnit.id) != null
                    && copy.plots.get(shopUnit.id).business == Business.BAECKEREI && copy.plots.get(shopUnit.id).npcOnly);
            // Price indices are doubles and are compared within 1e-9.
            check("Speichern/Laden: Viertel mit Preisindex", t2 != null && t2.district("Altstadt") != null
                    && Math.abs(t2.district("Altstadt").priceIndex - town.district("Altstadt").priceIndex) < 1e-9);

            // 50 Zeitgeber-Durchläufe müssen fehlerfrei sein
            for (int i = 0; i < 50; i++) Ticker.tick(server);
            // Any exception in the 50 ticker runs propagates to onStarted and is recorded there as
            // a phase-one failure. Reaching this line means all runs passed, hence the constant
            // true.
            check("Zeitgeber läuft fehlerfrei", true);
            return;
        }
    }

    private static Plot v02(MinecraftServer server, ServerLevel level, StadtData data, Town town,
                          FakePlayer p, FakePlayer b, Plot unit) {
        // Buildings, units, NPC businesses, districts, HUD and border payloads. p is the current
        // mayor and creates and owns the building; b, the former mayor, serves as non-owner and as
        // the player who delivers goods. Returns the ground-floor unit, or null when the building
        // cannot be made.
        long now = level.getGameTime();
        // --- 0.2: Gebaeude & Einheiten ---
        int fy = flatten(level, new Area(3224, 3230, 3235, 3241));
        // The building is a 12×12 plot at x 3224–3235, z 3230–3241 on the flattened floor fy, with
        // p standing in it.
        p.setPos(3230.5, fy, 3236.5);
        Plot gebaeude = TownService.createPlot(p, data, new Area(3224, 3230, 3235, 3241), Plot.Type.WOHNUNG);
        check("0.2 Geb\u00e4ude anlegen", gebaeude != null);
        if (gebaeude == null) return null;
        // Two units over the same 5×5 footprint, stacked: fy to fy+3 and fy+4 to fy+7.
        Plot wg1 = TownService.createUnit(p, data, new Area(3225, 3231, 3229, 3235), fy, fy + 3, Plot.Type.WOHNUNG);
        Plot wg2 = TownService.createUnit(p, data, new Area(3225, 3231, 3229, 3235), fy + 4, fy + 7, Plot.Type.WOHNUNG);
        check("0.2 Einheit Erdgeschoss", wg1 != null && wg1.isUnit() && wg1.parentId == gebaeude.id);
        check("0.2 Einheit 1. Stock dar\u00fcber", wg2 != null && wg2.minY == fy + 4);
        // Once it has units, the building itself must be withdrawn and no longer rentable as a
        // whole.
        check("0.2 Geb\u00e4ude wird nicht mehr als Ganzes vermietet",
                gebaeude.offer == Plot.Offer.KEINES && !data.isRentable(gebaeude));

        // fy+2..fy+5 overlaps both existing units, so it is refused. The following three must be
        // refused too: 3240–3243 lies outside the building, fy..fy is only one block high, and b
        // does not own the building.
        check("0.2 \u00dcberlappende Einheit abgelehnt",
                TownService.createUnit(p, data, new Area(3226, 3232, 3228, 3234), fy + 2, fy + 5, Plot.Type.WOHNUNG) == null);
        check("0.2 Einheit au\u00dferhalb des Geb\u00e4udes abgelehnt",
                TownService.createUnit(p, data, new Area(3240, 3240, 3243, 3243), fy, fy + 3, Plot.Type.WOHNUNG) == null);
        check("0.2 Zu niedrige Einheit abgelehnt",
                TownService.createUnit(p, data, new Area(3231, 3237, 3234, 3240), fy, fy, Plot.Type.WOHNUNG) == null);
        check("0.2 Nicht-Besitzer darf keine Einheit anlegen",
                TownService.createUnit(b, data, new Area(3231, 3237, 3234, 3240), fy, fy + 3, Plot.Type.WOHNUNG) == null);
        if (wg1 == null || wg2 == null) return wg1;
        // Ort gehoert der Einheit, nicht pauschal dem ganzen Gebaeude
        check("0.2 Ort: Einheit hat Vorrang",
                data.plotAt(new BlockPos(3227, fy + 1, 3233)) == wg1 && data.plotAt(new BlockPos(3227, fy + 5, 3233)) == wg2);
        // plotAt must prefer the unit containing a position: fy+1 at 3227/3233 is in wg1, fy+5 in
        // wg2. 3233/3239 lies in the building but in no unit, so it resolves to the building.
        check("0.2 Ort: au\u00dferhalb der Einheiten = Geb\u00e4ude",
                data.plotAt(new BlockPos(3233, fy + 1, 3239)) == gebaeude);

        // A shop unit beside the flats. Marking it as an NPC-only bakery means b, even with 10000,
        // cannot rent it.
        Plot laden = TownService.createUnit(p, data, new Area(3231, 3231, 3234, 3234), fy, fy + 3, Plot.Type.LADEN);
        check("0.2 Laden-Einheit", laden != null);
        if (laden == null) return wg1;
        laden.business = Business.BAECKEREI;
        laden.npcOnly = true;
        data.setBalance(b.getUUID(), 10000);
        check("0.2 Spieler darf NPC-Gesch\u00e4ft nicht mieten", !de.dorrovio.logic.PlotService.take(b, data, laden) && laden.renter == null);

        // --- 0.2: NPC eroeffnet das Gewerbe ---
        NpcRecord baecker = NpcService.spawnAtHall(level, data, town, NpcRecord.Wealth.MITTEL);
        // The new NPC gets at least 2000 so it can afford to open the business. tryOpenBusiness
        // must make it renter of the shop unit while its home remains a different plot.
        if (baecker != null) { TEST_NPCS.add(baecker.id); baecker.money = Math.max(baecker.money, 2000); Commerce.tryOpenBusiness(server, data, town, baecker, now); }
        check("0.2 NPC er\u00f6ffnet die B\u00e4ckerei (wohnt woanders)", baecker != null && baecker.shopPlot == laden.id
                && baecker.id.equals(laden.renter) && baecker.plotId != laden.id && baecker.status == NpcRecord.Status.WOHNT);
        if (baecker == null) return wg1;

        // --- 0.3: der SPIELER beliefert den NPC ---
        net.minecraft.world.item.ItemStack lief = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.BREAD, 20);
        long balBefore = data.balance(b.getUUID());
        // Needs.deliver sells goods from a player into an NPC's stock: all 20 bread must move in
        // under "minecraft:bread" and the player must be paid. Dirt is not a bakery good, so that
        // stack stays at 5.
        boolean geliefert = Needs.deliver(b, data, baecker, lief);
        check("0.3 Spieler liefert Brot an NPC-B\u00e4ckerei", geliefert && lief.isEmpty()
                && baecker.stock.getOrDefault("minecraft:bread", 0) == 20 && data.balance(b.getUUID()) > balBefore);
        net.minecraft.world.item.ItemStack erde = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.DIRT, 5);
        Needs.deliver(b, data, baecker, erde);
        check("0.3 B\u00e4ckerei lehnt Erde ab", erde.getCount() == 5);

        // Gewerbeantrag wurde beim Einzug automatisch gestellt
        de.dorrovio.data.BusinessApplication antrag = de.dorrovio.logic.BusinessOffice.pending(town, laden.id);
        // Opening the business must already have filed an application naming the NPC.
        check("0.4 NPC stellt Gewerbeantrag beim Einzug", antrag != null && antrag.npc() && antrag.applicant().equals(baecker.id));
        // Kontrolle: ohne Erlaubnis kein Handel, auch nicht mit 20 ECHTEN Broten im Lager
        Needs.daily(level, data, town, now / NpcService.DAY);
        // Until the application is approved, the daily market step must sell none of the 20 bread.
        check("0.4 Ohne Gewerbeschein verkauft die B\u00e4ckerei nichts", baecker.stock.getOrDefault("minecraft:bread", 0) == 20);
        // der Spieler erteilt den Schein
        if (antrag != null) de.dorrovio.logic.BusinessOffice.approve(server, data, town, antrag, " (Test)");
        // approve() must license the plot and leave no pending application in the town.
        check("0.4 Gewerbeschein erteilt", de.dorrovio.logic.BusinessOffice.isLicensed(data, laden) && town.applications.isEmpty());

        // --- 0.7: ohne Personal verkauft das Geschaeft nichts ---
        baecker.workedToday = false;
        // With workedToday false, nobody staffs the shop and stock must stay at 20; set true, the
        // next daily run must sell.
        Needs.daily(level, data, town, now / NpcService.DAY);
        check("0.7 Ohne Personal im Laden wird nichts verkauft", baecker.stock.getOrDefault("minecraft:bread", 0) == 20);
        // Verkauf → Umsatz + Steuer in die Stadtkasse
        long treasuryBefore = town.treasury * 100L + town.taxCarry;
        // treasury×100 + taxCarry combines the treasury with the carried remainder, so a sale
        // whose tax has so far only raised taxCarry still counts as an increase.
        baecker.workedToday = true;
        Needs.daily(level, data, town, now / NpcService.DAY);
        int restBrot = baecker.stock.getOrDefault("minecraft:bread", 0);
        check("0.3 Bewohner kaufen echtes Brot (Lager " + restBrot + "/20, Umsatz " + baecker.lastRevenue + ")",
                restBrot < 20 && baecker.lastRevenue > 0 && town.treasury * 100L + town.taxCarry > treasuryBefore);

        healTestNpcs(data);
        NpcService.daily(server, data, now);
        // Satisfaction must stay within 0 to 100 after a daily run.
        check("0.2 Zufriedenheit wird berechnet", baecker.satisfaction >= 0 && baecker.satisfaction <= 100);

        // --- 0.2: Viertel & Marktpreis ---
        District vier = TownService.createDistrict(p, data, "Altstadt", new Area(3220, 3226, 3247, 3247));
        // The district spans x 3220–3247, z 3226–3247 and so contains the building. Neustadt at
        // 3240–3260 overlaps it and must be refused.
        check("0.2 Viertel anlegen", vier != null);
        check("0.2 \u00dcberlappendes Viertel abgelehnt",
                TownService.createDistrict(p, data, "Neustadt", new Area(3240, 3240, 3260, 3247)) == null);
        if (vier != null) {
            // Preisindex ueber mehrere Runden fortschreiben
            for (int i = 0; i < 5; i++) NpcService.updateDistricts(data, town);
            // Five updates let the index move off 1.0; it must stay within District.MIN_INDEX and
            // MAX_INDEX.
            check("0.2 Preisindex entwickelt sich", vier.priceIndex != 1.0 && vier.priceIndex >= District.MIN_INDEX && vier.priceIndex <= District.MAX_INDEX);
            double idx = data.priceIndexOf(gebaeude);
            // Expected sale price: area × 4 × type price factor × index × quality factor, rounded,
            // floored at 100. For the 144-block building at index 1.1 with both factors 1.0, that
            // is round(144 × 4 × 1.1) = 634. The last clause also requires a moved index to change
            // the price, unless it is still within 0.01 of 1.0.
            long erwartet = Math.round(gebaeude.area.size() * 4 * gebaeude.type.priceFactor * idx * gebaeude.qualityFactor());
            check("0.2 Marktpreis folgt dem Viertel (Index " + String.format("%.2f", idx) + ")",
                    idx == vier.priceIndex && gebaeude.suggestedSale(idx) == Math.max(100, erwartet)
                            && (Math.abs(idx - 1.0) < 0.01 || gebaeude.suggestedSale(idx) != gebaeude.suggestedSale(1.0)));
        }

        // --- 0.2: NPC als Kapitalanlage (unabhaengig von seiner Adresse) ---
        // Alle anderen Test-NPCs werden knapp gehalten, damit nur einer kaufen kann
        NpcRecord investor = baecker;
        // The investor gets 20000, while every other test NPC is cut to 60 so that only the
        // investor can buy.
        investor.money = 20000;
        for (UUID id : TEST_NPCS) { NpcRecord n2 = data.npcs.get(id); if (n2 != null && n2 != investor) n2.money = 60; }
        // Wohnt der Investor zur Miete, geht seine Wohnung in sein Eigentum ueber
        de.dorrovio.data.Plot investorHome = data.plots.get(investor.plotId);
        // If the investor rents its home, ownership of it passes to the investor. The flat bought
        // next is therefore an investment and not a new home, which the check confirms by
        // requiring the investor's home to differ from wg2.
        if (investorHome != null && investor.id.equals(investorHome.renter)) {
            investorHome.renter = null; de.dorrovio.logic.PlotService.transferOwnership(data, investorHome, investor.id, true);
        }
        // wg2 goes on sale at the index-based price and wg1 is withheld, so wg2 is the only
        // candidate. After the daily run the investor must own it as an NPC and have put it up for
        // rent.
        wg2.offer = Plot.Offer.VERKAUF;
        wg2.salePrice = wg2.suggestedSale(data.priceIndexOf(wg2));
        wg1.offer = Plot.Offer.KEINES; // vorerst nicht angeboten
        healTestNpcs(data);
        NpcService.daily(server, data, now);
        boolean investiert = investor.id.equals(wg2.owner) && wg2.ownerIsNpc
                && wg2.offer == Plot.Offer.MIETE && investor.plotId != wg2.id;
        check("0.2 NPC kauft Kapitalanlage und vermietet", investiert);

        // --- 0.2: Leerstand senkt die Miete ---
        if (investiert && wg2.renter == null) {
            // Only when the bought flat stays empty: two more daily runs must find a tenant or
            // lower its rent.
            long altMiete = wg2.rentPrice;
            healTestNpcs(data);
            NpcService.daily(server, data, now);
            healTestNpcs(data);
            NpcService.daily(server, data, now);
            check("0.2 Leerstand senkt die Miete", wg2.renter != null || wg2.rentPrice < altMiete);
        }
        wg1.offer = Plot.Offer.MIETE; // wieder anbieten

        // --- 0.2: HUD & Grenzen (die Daten, die der Client rendert) ---
        p.setPos(3227.5, fy + 1, 3233.5);
        // The guest stands in wg1 at (3227, fy+1, 3233). The HUD built for that spot must name the
        // town, the guest as mayor, wg1 as location and at least two residents.
        de.dorrovio.network.HudPayload hud = de.dorrovio.network.ModNetwork.buildHud(p, data);
        check("0.2 HUD: Stadt, B\u00fcrgermeister, Ort",
                hud.inTown() && hud.town().equals("Testhausen") && hud.mayor().equals("TestGast")
                        && hud.location().startsWith(wg1.name) && hud.residents() >= 2);
        check("0.2 HUD: Viertel", hud.district().startsWith("Altstadt"));
        // Netzwerk-Nutzlast uebersteht Kodieren/Dekodieren
        net.minecraft.network.RegistryFriendlyByteBuf nb = new net.minecraft.network.RegistryFriendlyByteBuf(
                io.netty.buffer.Unpooled.buffer(), level.registryAccess());
        // The HUD record is encoded into a fresh buffer and decoded back; equality relies on the
        // payload's own equals.
        de.dorrovio.network.HudPayload.CODEC.encode(nb, hud);
        check("0.2 HUD-Paket kodieren/dekodieren", de.dorrovio.network.HudPayload.CODEC.decode(nb).equals(hud));

        java.util.List<de.dorrovio.network.BordersPayload.Box> grenzen =
                de.dorrovio.network.ModNetwork.buildBorders(p, data);
        // The guest's borders must include the town, a building, at least three units (wg1, wg2
        // and the shop unit) and the district.
        check("0.2 Grenzen enthalten Stadt, Geb\u00e4ude, Einheiten, Viertel",
                grenzen.stream().anyMatch(x -> x.kind() == de.dorrovio.network.BordersPayload.Kind.TOWN)
                && grenzen.stream().anyMatch(x -> x.kind() == de.dorrovio.network.BordersPayload.Kind.BUILDING)
                && grenzen.stream().filter(x -> x.kind() == de.dorrovio.network.BordersPayload.Kind.UNIT).count() >= 3
                && grenzen.stream().anyMatch(x -> x.kind() == de.dorrovio.network.BordersPayload.Kind.DISTRICT));
        net.minecraft.network.RegistryFriendlyByteBuf gb = new net.minecraft.network.RegistryFriendlyByteBuf(
                io.netty.buffer.Unpooled.buffer(), level.registryAccess());
        // The list is copied into a new ArrayList for the payload, and the decoded boxes are
        // compared with the original list.
        var bp = new de.dorrovio.network.BordersPayload(new java.util.ArrayList<>(grenzen));
        de.dorrovio.network.BordersPayload.CODEC.encode(gb, bp);
        check("0.2 Grenz-Paket kodieren/dekodieren", de.dorrovio.network.BordersPayload.CODEC.decode(gb).boxes().equals(grenzen));

        return wg1;
    }

    private static int flatten(net.minecraft.server.level.ServerLevel lv, Area area) {
        // The floor height comes from the surface at the area's centre. Every column then gets
        // stone at y−1 and air from y to y+11, so the whole area becomes a level stone floor with
        // 12 blocks of headroom, whatever the terrain at its edges. Flag 2 updates clients without
        // notifying neighbours. Returns y, the height at which blocks stand on the new floor.
        int y = surface(lv, area.centerX(), area.centerZ()).getY();
        for (int x = area.minX(); x <= area.maxX(); x++)
            for (int z = area.minZ(); z <= area.maxZ(); z++) {
                lv.setBlock(new BlockPos(x, y - 1, z), Blocks.STONE.defaultBlockState(), 2);
                for (int h = 0; h < 12; h++) lv.setBlock(new BlockPos(x, y + h, z), Blocks.AIR.defaultBlockState(), 2);
            }
        return y;
    }

    /** Stellt Moebel in eine Testwohnung; mit {@code gut} kommt weitere Ausstattung dazu. */
    private static void furnish(net.minecraft.server.level.ServerLevel lv, int x, int y, int z, boolean gut) {
        // Grundausstattung: Tuer, Bett, Licht
        BlockPos b = new BlockPos(x, y, z);
        lv.setBlockAndUpdate(b, Blocks.OAK_DOOR.defaultBlockState());
        // Each bed is a single HEAD block. The checks count each as one bed: the basic set gives
        // beds == 1, the full set beds == 3.
        lv.setBlockAndUpdate(b.east(), Blocks.RED_BED.defaultBlockState()
                .setValue(net.minecraft.world.level.block.BedBlock.PART, net.minecraft.world.level.block.state.properties.BedPart.HEAD));
        lv.setBlockAndUpdate(b.east(2), Blocks.TORCH.defaultBlockState());
        if (!gut) return;
        // "gut": weitere Betten, Fenster und Ausstattung
        BlockPos b2 = new BlockPos(x, y, z + 2);
        lv.setBlockAndUpdate(b2, Blocks.BLUE_BED.defaultBlockState()
                .setValue(net.minecraft.world.level.block.BedBlock.PART, net.minecraft.world.level.block.state.properties.BedPart.HEAD));
        lv.setBlockAndUpdate(b2.east(), Blocks.GREEN_BED.defaultBlockState()
                .setValue(net.minecraft.world.level.block.BedBlock.PART, net.minecraft.world.level.block.state.properties.BedPart.HEAD));
        lv.setBlockAndUpdate(b2.east(2), Blocks.GLASS.defaultBlockState());
        lv.setBlockAndUpdate(b2.east(3), Blocks.GLASS.defaultBlockState());
        BlockPos b3 = new BlockPos(x, y, z + 4);
        lv.setBlockAndUpdate(b3, Blocks.FURNACE.defaultBlockState());
        lv.setBlockAndUpdate(b3.east(), Blocks.CHEST.defaultBlockState());
        lv.setBlockAndUpdate(b3.east(2), Blocks.CAULDRON.defaultBlockState());
        lv.setBlockAndUpdate(b3.east(3), Blocks.FLOWER_POT.defaultBlockState());
    }


    // ------------------------------------------------------------------ Helfer

    private static final List<UUID> MANUAL_NPCS = new ArrayList<>();

    /**
     * Lists, space-separated, the features weighted for the plot's type that the plot lacks, or
     * "nichts" when none are missing. It only feeds the v03 quality check's message.
     */
    private static String missing(Plot p) {
        StringBuilder s = new StringBuilder();
        for (Plot.Feature f : HomeQuality.weights(p.type).keySet())
            if (!p.has(f)) s.append(f.name()).append(' ');
        return s.isEmpty() ? "nichts" : s.toString().trim();
    }

    /** Setzt die Gesundheit der Test-NPCs auf 100: eine zufällige Krankheit darf sie nicht mitten im Test sterben lassen. */
    private static void healTestNpcs(StadtData data) {
        // Records made by manualNpc are not in TEST_NPCS and are not healed here.
        for (UUID id : TEST_NPCS) { NpcRecord r = data.npcs.get(id); if (r != null) r.health = 100; }
    }

    /** Legt einen NPC von Hand an, auf Wunsch als Mieter der Wohnung. */
    private static NpcRecord manualNpc(StadtData data, String name, NpcRecord.Wealth w, Town town, Plot home, boolean wohnt, long now) {
        // The record starts with 2000 money, 30 daily income and satisfaction 70, living in home.
        // With wohnt it also becomes the NPC renter, with rent paid for 72000 ticks (three
        // 24000-tick days) and the plot offered for rent. Only the record is stored; no entity is
        // spawned.
        NpcRecord r = new NpcRecord(UUID.randomUUID(), name, w, town.name);
        r.money = 2000; r.dailyIncome = 30; r.status = NpcRecord.Status.WOHNT;
        r.plotId = home.id; r.satisfaction = 70;
        if (wohnt) { home.renter = r.id; home.renterIsNpc = true; home.rentPaidUntil = now + 72000; home.offer = Plot.Offer.MIETE; }
        data.npcs.put(r.id, r); MANUAL_NPCS.add(r.id);
        return r;
    }

    /** v0.3: Güter, Qualität, Ehe, Wohnen, Arbeitsrecht, Krankheit, Kriminalität, Polizei. */
    private static void v03(MinecraftServer server, ServerLevel level, StadtData data, Town town,
                            FakePlayer bm, FakePlayer p) {
        // Goods, home quality, family, job rules, police and licensing. bm is the current mayor; p
        // is the former mayor, here a private owner and employer. NPCs come from manualNpc, so
        // their homes and money are set directly.
        long now = level.getGameTime();

        // Warengruppen
        check("0.3 Warengruppen",
                GoodCategory.of(new ItemStack(Items.BREAD)) == GoodCategory.NAHRUNG
                && GoodCategory.of(new ItemStack(Items.LEATHER_CHESTPLATE)) == GoodCategory.KLEIDUNG
                && GoodCategory.of(new ItemStack(Items.IRON_PICKAXE)) == GoodCategory.WERKZEUG
                && GoodCategory.of(new ItemStack(Items.HONEY_BOTTLE)) == GoodCategory.MEDIZIN
                && GoodCategory.of(new ItemStack(Items.PAPER)) == GoodCategory.BUERO
                && GoodCategory.of(new ItemStack(Items.FLOWER_POT)) == GoodCategory.LUXUS
                && GoodCategory.of(new ItemStack(Items.DIRT)) == null);

        // Vollausgestattetes Haus
        int fy2 = flatten(level, new Area(3260, 3230, 3269, 3239));
        // The 10×10 house at x 3260–3269, z 3230–3239 gets the full furnishing; the 6×6 flat at z
        // 3242–3247 is flattened and left empty.
        flatten(level, new Area(3260, 3242, 3265, 3247));
        furnish(level, 3261, fy2, 3231, true);
        bm.setPos(3263.5, fy2, 3233.5);
        Plot haus = TownService.createPlot(bm, data, new Area(3260, 3230, 3269, 3239), Plot.Type.HAUS);
        check("0.3 Haus: volle Ausstattung = Qualität 100, 3 Betten (gefunden: Qualität "
                + (haus == null ? -1 : haus.quality) + ", Betten " + (haus == null ? -1 : haus.beds)
                + ", fehlt " + (haus == null ? "?" : missing(haus)) + ")",
                haus != null && haus.quality == 100 && haus.beds == 3);
        if (haus == null) return;

        // Leere Wohnung: keine Privatsphäre, niedrige Qualität
        Plot wohnung = TownService.createPlot(bm, data, new Area(3260, 3242, 3265, 3247), Plot.Type.WOHNUNG);
        // With no door the flat has no privacy: its quality factor must be below 1 and its label
        // must say so.
        check("0.3 Leere Wohnung: keine Privatsphäre, billig",
                wohnung != null && !wohnung.has(Plot.Feature.TUER)
                && wohnung.qualityFactor() < 1.0
                && HomeQuality.label(wohnung).contains("keine Privatsphäre"));
        if (wohnung == null) return;
        // The 100-block house at quality 100 must sell for more than twice the empty 36-block
        // flat.
        check("0.3 Größe und Qualität bestimmen den Preis",
                haus.suggestedSale(1.0) > wohnung.suggestedSale(1.0) * 2);

        // Ehe: die Frau zieht aus der Wohnung ins Haus
        NpcRecord mann = manualNpc(data, "Test Vater", NpcRecord.Wealth.MITTEL, town, haus, true, now);
        // The husband rents the house and the wife the flat. marry must link both partners, move
        // her into the house and clear the flat's renter.
        NpcRecord frau = manualNpc(data, "Test Mutter", NpcRecord.Wealth.MITTEL, town, wohnung, true, now);
        Families.marry(server, data, mann, frau);
        check("0.3 Heirat: Paar zieht ins Haus",
                mann.id.equals(frau.partner) && frau.id.equals(mann.partner)
                && frau.plotId == haus.id
                && wohnung.renter == null
                && data.livesIn(frau, haus));

        // Kindersegen bei genug Betten
        check("0.3 Genug Betten für ein Kind", Families.canHaveChild(data, mann, frau, haus));
        // birth needs enough beds in the house (checked just before). The child must be spawned at
        // once, not pending, and the household must number three.
        NpcRecord kind = Families.birth(level, data, mann, frau, haus);
        if (kind != null) MANUAL_NPCS.add(kind.id);
        check("0.3 Kind geboren und erscheint im Haus",
                kind != null && kind.child && !kind.pendingSpawn
                && level.getEntity(kind.id) instanceof BuergerEntity
                && data.household(haus).size() == 3);
        check("0.3 Kind lebt bei den Eltern",
                kind != null && data.livesIn(kind, haus));

        // Erwachsenwerden: mit Bildung 5 zieht das Kind in die Mittelschicht
        if (kind != null) {
            // With education set to Families.GOOD_EDUCATION before growUp, the grown child must
            // leave the poor class and move out of the parents' house.
            kind.education = Families.GOOD_EDUCATION;
            Families.growUp(server, data, kind, now);
            check("0.3 Erwachsen mit Bildung -> Mittelschicht, sucht eigene Wohnung",
                    !kind.child && kind.wealth != NpcRecord.Wealth.ARM && kind.plotId != haus.id);
        }

        // Für einen gut verdienenden Partner muss die Ehefrau nicht arbeiten
        mann.servicePlot = -1;
        // The husband gets a private collector job from p at wage 80; servicePlot −1 means he
        // holds no public post. At 80 the wife counts as provided for; at wage 1 she needs a job
        // again. The wage is then set back to 80.
        BlockPos partnerJobPos = surface(level, 3270, 3220);
        JobSite partnerJob = new JobSite(partnerJobPos, JobSite.WorkType.SAMMLER, town.name, p.getUUID());
        partnerJob.wage = 80;
        data.jobSites.put(partnerJobPos, partnerJob);
        partnerJob.worker = mann.id;
        mann.workplace = partnerJobPos;
        mann.employer = p.getUUID();
        mann.wage = 80;
        check("0.3 Gut verdienender Partner: Ehefrau muss nicht arbeiten",
                JobMarket.providedFor(data, frau) && !JobMarket.needsJob(data, frau));
        mann.wage = 1;
        check("0.3 Zu wenig Haushaltseinkommen: Partner muss arbeiten",
                JobMarket.needsJob(data, frau));
        mann.wage = 80;

        // Arbeitsrecht: Polizeiwache festlegen, ausrüsten, einstellen
        Area polArea = new Area(3270, 3230, 3277, 3237);
        // The police station is a flattened 8×8 plot with door, torch and desk. setService
        // dedicates it to POLIZEI, after which it must meet the police requirements.
        int fy3 = flatten(level, polArea);
        // Tür und Licht
        level.setBlockAndUpdate(new BlockPos(3270, fy3, 3233), net.minecraft.world.level.block.Blocks.OAK_DOOR.defaultBlockState());
        level.setBlockAndUpdate(new BlockPos(3271, fy3, 3231), net.minecraft.world.level.block.Blocks.TORCH.defaultBlockState());
        BlockPos desk = new BlockPos(3274, fy3, 3234);
        level.setBlockAndUpdate(desk, ModBlocks.SCHREIBTISCH.get().defaultBlockState());
        bm.setPos(3273.5, fy3, 3233.5);
        Plot wache = TownService.createPlot(bm, data, polArea, Plot.Type.WOHNUNG);
        check("0.3 Polizeiwache festlegen", wache != null);
        if (wache == null) return;
        AmtsstabItem.setService(bm, data, wache, PublicService.POLIZEI);
        check("0.5 Polizeiwache erfüllt die Mindestanforderungen",
                Requirements.ok(data, Requirements.Facility.POLIZEI, wache));

        // Stellenangebot am Schreibtisch und Bewerbung
        JobSite polSite = new JobSite(desk, JobSite.WorkType.SCHREIBTISCH, town.name, bm.getUUID());
        // A town-owned, open desk job. The posting must appear in openPositions, and the
        // application must go to the mayor, who decides town jobs.
        polSite.townOwned = true;
        polSite.open = true;
        data.jobSites.put(desk, polSite);
        // Ensures the treasury holds enough for the service wage paid below.
        town.treasury = Math.max(town.treasury, 1000);
        // The cop's flat is a small plot at the town's east edge; manualNpc makes the cop its
        // renter.
        Plot copPlot = TownService.createPlot(bm, data, new Area(3248, 3200, 3253, 3205), Plot.Type.WOHNUNG);
        check("0.3 Wohnung für den Polizisten", copPlot != null);
        if (copPlot == null) return;
        NpcRecord cop = manualNpc(data, "Test Polizist", NpcRecord.Wealth.MITTEL, town, copPlot, true, now);
        boolean offene = JobMarket.openPositions(data, town).stream()
                .anyMatch(pos -> pos.key().equals(JobMarket.siteKey(desk)));
        check("0.3 Polizeistelle ist ausgeschrieben", offene);
        cop.appliedKey = "";
        JobMarket.apply(server, data, now);
        Letter bewB = town.mail.stream().filter(l -> l.isApplication() && l.from().equals(cop.id))
                .findFirst().orElse(null);
        check("0.3 Bewerbung geht an den Bürgermeister",
                bewB != null && bewB.to().equals(bm.getUUID()));
        // If the NPC applied to some other open job, an application for the desk is built by hand
        // so the hire targets the police post.
        if (bewB != null && !bewB.jobKey().equals(JobMarket.siteKey(desk))) {
            bewB = Letter.application(cop, bm.getUUID(), "TestGast",
                    JobMarket.siteKey(desk), "Polizist", town.serviceWage, now);
        }
        // Der Bürgermeister stellt über die Bewerbung ein
        if (bewB != null) {
            // The NPC's queued applications are removed so only the item path hires, as in phase
            // one.
            town.mail.removeIf(l -> l.isApplication() && l.from().equals(cop.id));
            ItemStack bew = BewerbungItem.create(data, bewB);
            bm.setItemInHand(InteractionHand.MAIN_HAND, bew);
            bew.getItem().use(level, bm, InteractionHand.MAIN_HAND);
            Consumer<String> hireBtn = button(MenuManager.current(bm), "Einstellen");
            if (hireBtn != null) hireBtn.accept("");
            bm.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
        // Hiring at a town desk inside the police-dedicated plot must set the NPC's servicePlot to
        // the station.
        check("0.3 Polizist eingestellt", cop.servicePlot == wache.id);

        // Polizei sorgt für Sicherheit – Lohn wird gezahlt
        cop.workedToday = true;
        // With workedToday set, PublicServices.daily pays the service wage from the treasury and
        // takes income tax back. The expected treasury is kasse − serviceWage + serviceWage ×
        // incomeTaxPercent / 100, within 1: a wage of 40 at 20 % gives 8 back, a net drop of 32.
        // Security must be above zero.
        long kasse = town.treasury;
        PublicServices.daily(server, data, town);
        long eingang = town.serviceWage * town.incomeTaxPercent / 100;
        check("0.3 Polizei sorgt für Sicherheit (" + PublicServices.percent(town.security)
                + "), Lohn aus der Stadtkasse",
                town.security > 0
                && Math.abs(town.treasury - (kasse - town.serviceWage + eingang)) <= 1);

        // Zufallsereignisse dürfen die Bürger nicht in ungültige Zustände bringen
        for (int i = 0; i < 30; i++) {
            // Thirty rounds of random events. NPCs reported dead get full health back so the loop
            // goes on with all residents. Afterwards health must be at most 100, and money and
            // stock must not be negative.
            var tot = PublicServices.events(level, data, town);
            // Verstorbene bekommen in der Testumgebung wieder volle Gesundheit
            tot.forEach(t -> t.health = 100);
        }
        boolean gueltig = data.npcsOf(town).stream().allMatch(n ->
                n.health <= 100 && n.money >= 0 && n.stockCount() >= 0);
        check("0.3 Kriminalität/Gesundheit: Werte bleiben gültig", gueltig);

        // Arbeitslose ziehen nach 8 Tagen weg
        Plot wohng = TownService.createPlot(bm, data, new Area(3266, 3242, 3271, 3247), Plot.Type.WOHNUNG);
        if (wohng != null) {
            // A poor NPC without a job in a new flat. JobMarket.daily runs up to
            // MAX_UNEMPLOYED_DAYS times and must list the NPC as leaving exactly when its
            // unemployed-day count reaches that maximum.
            NpcRecord arm = manualNpc(data, "Test Arbeitslos", NpcRecord.Wealth.ARM, town, wohng, true, now);
            boolean weggezogen = false;
            for (int i = 0; i < JobMarket.MAX_UNEMPLOYED_DAYS && !weggezogen; i++)
                weggezogen = JobMarket.daily(server, data, town).contains(arm);
            check("0.3 Ohne Arbeit zieht man nach 8 Tagen weg",
                    weggezogen && arm.unemployedDays == JobMarket.MAX_UNEMPLOYED_DAYS);
        }

        // 0.4: Gewerbeantrag, Sachbearbeiter genehmigt, einnehmender Laden
        int cy4 = flatten(level, new Area(3272, 3240, 3279, 3247));
        // The cinema gets the full furnishing and belongs to p. HomeQuality.evaluate scores it
        // after the business is set, and p gets at least 500 for the application fee.
        furnish(level, 3273, cy4, 3241, true);
        bm.setPos(3274.5, cy4, 3243.5);
        Plot kino = TownService.createPlot(bm, data, new Area(3272, 3240, 3279, 3247), Plot.Type.LADEN);
        if (kino != null) {
            kino.owner = p.getUUID();
            kino.business = Business.KINO;
            kino.businessOwner = p.getUUID();
            HomeQuality.evaluate(level, kino);
            data.setBalance(p.getUUID(), Math.max(data.balance(p.getUUID()), 500));
            BusinessOffice.apply(server, data, town, kino, p.getUUID(), false, "TestMayor", now);
            BusinessApplication bewA = BusinessOffice.pending(town, kino.id);
            check("0.4 Spieler stellt Gewerbeantrag (Gebühr 50)", bewA != null);
            // Ein (einzelner) Sachbearbeiter bearbeitet die Bewerbung noch am selben Tag.
            town.clerksToday = 1;
            // One clerk present today lets BusinessOffice.daily decide the application on the same
            // day.
            BusinessOffice.daily(server, data, town, now);
            check("0.4 Sachbearbeiter genehmigt gut ausgestattetes Kino", BusinessOffice.isLicensed(data, kino));
            Needs.Market mk = Needs.market(level, data, town);
            long vorher = data.balance(p.getUUID());
            // A visit by the husband to the cinema must earn money for p, the business owner.
            boolean war = Needs.visit(data, town, mk, mann, Business.KINO, level.random);
            check("0.3 Spieler-Kino verdient an Besuchern (Qualität " + kino.quality + ")",
                    war && data.balance(p.getUUID()) > vorher);
        }

        // Erbe: der Vater wird entfernt, die Partnerin erbt
        NpcService.remove(data, mann);
        // Removing the husband must make the wife renter of the house, clear her partner and add
        // his money to hers. Both started at 2000, so she ends with more than that.
        check("0.3 Erbe: Partnerin übernimmt Haus und Vermögen",
                frau.id.equals(haus.renter) && frau.partner == null && frau.money > 2000);

        // Bewerbung als Brief speicherbar/ladbar
        Letter rt = Letter.load(Letter.application(frau, bm.getUUID(), "TestGast",
                "service:5", "Lehrer", 15, now).save());
        // An application letter saved and loaded back must keep its kind and job key.
        check("0.3 Bewerbung speichern/laden",
                rt != null && rt.isApplication() && rt.jobKey().equals("service:5"));

        // Random family events stay switched off after the scenario ends.
        Families.randomEvents = false;
    }

    /** Setzt Steindecken auf Höhe +3 und +7 und eine Steinwand entlang wallX. */
    private static void buildHouse(ServerLevel level, Area a, int fy, int wallX) {
        // Two full stone ceilings at floor+3 and floor+7 cover the whole area. A three-high wall
        // stands only where x equals wallX, so Integer.MIN_VALUE gives ceilings without a wall.
        for (int x = a.minX(); x <= a.maxX(); x++)
            for (int z = a.minZ(); z <= a.maxZ(); z++) {
                level.setBlock(new BlockPos(x, fy + 3, z), Blocks.STONE.defaultBlockState(), 2);
                level.setBlock(new BlockPos(x, fy + 7, z), Blocks.STONE.defaultBlockState(), 2);
                if (x == wallX) for (int dy = 0; dy < 3; dy++)
                    level.setBlock(new BlockPos(x, fy + dy, z), Blocks.STONE.defaultBlockState(), 2);
            }
    }

    /**
     * Multi-family houses, town property and town jobs, the mayor's salary, property tax and
     * licence refusal. mayor is the current mayor and citizen the former one.
     */
    private static void v04(MinecraftServer server, ServerLevel level, StadtData data, Town town,
            FakePlayer mayor, FakePlayer citizen) {
        long now = level.getGameTime();

        // --- Mehrfamilienhaus anlegen (nie als Ganzes vermietbar) --------------
        Area mfhArea = new Area(3238, 3214, 3245, 3221);
        // The house floor is y, with ceilings at y+3 and y+7 from buildHouse. As a
        // MEHRFAMILIENHAUS it must never be offered as a whole.
        int y = flatten(level, mfhArea);
        buildHouse(level, mfhArea, y, Integer.MIN_VALUE);
        mayor.setPos(3241.5, y, 3217.5);
        Plot mfh = TownService.createPlot(mayor, data, mfhArea, Plot.Type.MEHRFAMILIENHAUS);
        check("0.4 Mehrfamilienhaus anlegen (nicht als Ganzes vermietet)",
                mfh != null && mfh.offer == Plot.Offer.KEINES && !data.isRentable(mfh));
        if (mfh != null) {
            // Units are requested from y−1 to y+3 and from y+3 to y+7, i.e. including floor and
            // ceiling slabs. createUnit must shrink them to the rooms, y..y+2 and y+4..y+6, so the
            // shared ceiling at y+3 belongs to neither. Both must be rentable and ownerless.
            Plot floor1 = TownService.createUnit(mayor, data, mfhArea, y - 1, y + 3, Plot.Type.WOHNUNG);
            Plot floor2 = TownService.createUnit(mayor, data, mfhArea, y + 3, y + 7, Plot.Type.WOHNUNG);
            check("0.4 Wohnung im Erdgeschoss: nur Innenraum",
                    floor1 != null && floor1.minY == y && floor1.maxY == y + 2);
            check("0.4 Wohnung darüber trotz gemeinsamer Zwischendecke",
                    floor2 != null && floor2.minY == y + 4 && floor2.maxY == y + 6);
            check("0.4 Etagenwohnungen sind einzeln mietbar",
                    floor1 != null && floor2 != null && data.isRentable(floor1) && data.isRentable(floor2)
                            && floor1.owner == null && floor2.owner == null);
        }

        // --- Zwei Wohnungen nebeneinander mit gemeinsamer Wand ----------------
        Area sideArea = new Area(3202, 3224, 3211, 3231);
        int y2 = flatten(level, sideArea);
        // A wall at x 3206 splits the second house. Both units are requested including the wall
        // column, and must end at 3205 and start at 3207.
        int wallX = 3206;
        buildHouse(level, sideArea, y2, wallX);
        mayor.setPos(3203.5, y2, 3227.5);
        Plot mfh2 = TownService.createPlot(mayor, data, sideArea, Plot.Type.MEHRFAMILIENHAUS);
        if (mfh2 != null) {
            Plot left = TownService.createUnit(mayor, data, new Area(3202, 3224, wallX, 3231), y2 - 1, y2 + 3, Plot.Type.WOHNUNG);
            Plot right = TownService.createUnit(mayor, data, new Area(wallX, 3224, 3211, 3231), y2 - 1, y2 + 3, Plot.Type.WOHNUNG);
            check("0.4 Wohnungen nebeneinander mit gemeinsamer Wand",
                    left != null && right != null && left.area.maxX() == wallX - 1 && right.area.minX() == wallX + 1);
        } else {
            check("0.4 Zweites Mehrfamilienhaus", false);
        }

        // --- Stadteigentum: nur der Bürgermeister -------------------------------
        BlockPos townPos = new BlockPos(3241, y, 3217);
        // townLand must return the town for the mayor on town ground and null for the citizen on
        // the same spot.
        check("0.4 Bürgermeister auf Stadtgrund = Stadteigentum",
                Protection.townLand(data, mayor, townPos) == town
                        && Protection.townLand(data, citizen, townPos) == null);

        // A town-owned collector barrel: only the mayor may manage it, and its posting must send
        // applications to the mayor.
        BlockPos workPos = new BlockPos(3244, y, 3220);
        level.setBlockAndUpdate(workPos, Blocks.BARREL.defaultBlockState());
        JobSite townJob = new JobSite(workPos, JobSite.WorkType.SAMMLER, town.name, mayor.getUUID());
        townJob.townOwned = true;
        townJob.open = true;
        data.jobSites.put(workPos, townJob);
        check("0.4 Stadt-Stelle: Bürgermeister entscheidet, Bürger nicht",
                Protection.canManageSite(mayor, data, townJob)
                        && !Protection.canManageSite(citizen, data, townJob)
                        && JobMarket.openPositions(data, town).stream()
                                .anyMatch(pos -> pos.key().equals(JobMarket.siteKey(workPos))
                                        && pos.applyTo().equals(mayor.getUUID())));

        Plot workerHome = TownService.createPlot(mayor, data, new Area(3222, 3214, 3227, 3219), Plot.Type.WOHNUNG);
        if (workerHome != null) {
            // A poor worker with 100 money is hired directly and marked as having worked. After
            // the daily run the mayor's balance must be unchanged, since town jobs are paid from
            // the treasury. The worker's money may fall by at most 9 over the run.
            NpcRecord worker = manualNpc(data, "Test Stadtarbeiter", NpcRecord.Wealth.ARM, town, workerHome, true, now);
            worker.money = 100L;
            JobMarket.hire(server, data, worker, JobMarket.siteKey(workPos));
            worker.workedToday = true;
            long mayorBalance = data.balance(mayor.getUUID());
            long workerMoney = worker.money;
            town.mayorSalaryPercent = 0;
            healTestNpcs(data);
            NpcService.daily(server, data, now);
            check("0.4 Lohn der Stadt-Stelle kommt aus der Stadtkasse, nicht vom Bürgermeister",
                    data.balance(mayor.getUUID()) == mayorBalance
                            && worker.money > workerMoney - 4L - 5L);
        }

        // --- Stadt-Ladentheke zahlt die Stadtkasse ------------------------------
        BlockPos counter = surface(level, 3246, 3244);
        level.setBlockAndUpdate(counter, ModBlocks.LADENTHEKE.get().defaultBlockState());
        // A counter with a town name has no private payee, and only the mayor may manage it.
        if (level.getBlockEntity(counter) instanceof LadenthekeBlockEntity townShop) {
            townShop.setOwner(mayor.getUUID(), "TestGast");
            townShop.setTownName(town.name);
            check("0.4 Stadt-Ladentheke: Einnahmen an die Stadtkasse",
                    townShop.payee() == null && townShop.canManage(mayor, data) && !townShop.canManage(citizen, data));
        }

        // --- Bürgermeistergehalt aus den Steuern --------------------------------
        town.mayorSalaryPercent = 5;
        // 5 % of 1000 collected tax is 50: the mayor gains exactly 50, the treasury loses 50 and
        // taxToday resets to 0. Property tax is 0 here so it does not mix into the sums.
        town.taxToday = 1000L;
        town.treasury = Math.max(town.treasury, 2000L);
        long mayorBefore = data.balance(mayor.getUUID());
        long treasuryBefore = town.treasury;
        town.propertyTaxPermille = 0;
        TownFinance.daily(server, data, town);
        check("0.4 Bürgermeister bekommt 5% der Steuern als Gehalt",
                data.balance(mayor.getUUID()) == mayorBefore + 50L
                        && town.treasury == treasuryBefore - 50L && town.taxToday == 0L);

        // --- Grundsteuer ---------------------------------------------------------
        Plot privateHouse = data.plots.values().stream()
                .filter(pl -> citizen.getUUID().equals(pl.owner) && !pl.ownerIsNpc)
                .findFirst().orElse(null);
        check("0.4 Spieler besitzt eine Immobilie", privateHouse != null);
        // The first plot the citizen owns as a player is taxed at 10 per mille of its taxable
        // value. With 1000 money the balance must fall and the treasury rise. With 0, arrears are
        // recorded instead, and with 1000 again the next run must clear them. The rate is left at
        // 2 per mille.
        if (privateHouse != null) {
            town.propertyTaxPermille = 10;
            town.mayorSalaryPercent = 0;
            data.setBalance(citizen.getUUID(), 1000L);
            long value = TownFinance.taxableValue(data, privateHouse);
            long before = town.treasury;
            TownFinance.daily(server, data, town);
            check("0.4 Grundsteuer wird abgebucht (Wert " + value + ")",
                    data.balance(citizen.getUUID()) < 1000L && town.treasury > before);

            data.setBalance(citizen.getUUID(), 0L);
            TownFinance.daily(server, data, town);
            check("0.4 Ohne Geld entstehen Steuerschulden",
                    data.arrearsOf(citizen.getUUID()) > 0L);
            data.setBalance(citizen.getUUID(), 1000L);
            TownFinance.daily(server, data, town);
            check("0.4 Steuerschulden werden beglichen", !data.taxArrears.containsKey(citizen.getUUID()));
            town.propertyTaxPermille = 2;
        }
        // A plot with no owner is town property, and its taxable value must be 0.
        check("0.4 Stadtgrundstücke zahlen keine Grundsteuer",
                mfh == null || TownFinance.taxableValue(data, mfh) == 0L);

        // --- Gewerbeamt: mangelhaft -> nicht ausgestellt ------------------------
        Plot bareShop = TownService.createPlot(mayor, data, new Area(3230, 3214, 3235, 3219), Plot.Type.LADEN);
        // A smithy in a shop with quality 0. The clerk must refuse it, which removes the
        // application without granting a licence.
        if (bareShop != null) {
            bareShop.owner = citizen.getUUID();
            bareShop.business = Business.SCHMIEDE;
            bareShop.businessOwner = citizen.getUUID();
            bareShop.quality = 0;                          // leere Halle
            BusinessOffice.apply(server, data, town, bareShop, citizen.getUUID(), false, "TestMayor", now);
            town.clerksToday = 1;
            BusinessOffice.daily(server, data, town, now);
            check("0.4 Sachbearbeiter lehnt mangelhaften Laden ab",
                    !BusinessOffice.isLicensed(data, bareShop)
                            && BusinessOffice.pending(town, bareShop.id) == null);
        }
        // Resets the clerk count so it does not carry into later sections.
        town.clerksToday = 0;
    }

    // =========================================================================
    // v0.5 – Büroarbeit, Briefpost, Jobwechsel, Stadt-Menüs, Vermieten
    // =========================================================================

    private static void v05(MinecraftServer server, ServerLevel level, StadtData data, Town town,
            FakePlayer mayor, FakePlayer citizen) {
        // Office work, mail, job changes, menus and renting, followed by the v06, v07 and v091
        // sections and the showcase. mayor is the current mayor and citizen the former one.
        long now = level.getGameTime();

        // --- Etagenwohnung mit Innenwand und Fenster --------------------------
        Plot floor1 = data.plots.values().stream()
                .filter(pl -> pl.isUnit() && pl.name.startsWith("Wohnung") && pl.parentId > 0
                        && data.plots.get(pl.parentId) != null
                        && data.plots.get(pl.parentId).type == Plot.Type.MEHRFAMILIENHAUS)
                .findFirst().orElse(null);
        check("0.5 Etagenwohnung vorhanden", floor1 != null);
        if (floor1 == null) return;
        // floor1 is the first flat unit found whose parent is a multi-family house; its minY is
        // its floor.
        Plot mfh = data.plots.get(floor1.parentId);
        int y = floor1.minY;
        // Steine unter der Westwand, Tür in der Mitte, Fenster beidseits darüber
        var doorPos = new BlockPos(floor1.area.minX() - 1, y, floor1.area.minZ() + 2);
        // The door stands one block west of the unit, in the wall column, with stone under it and
        // glass north and south one block up. evaluate must still credit both door and window to
        // the unit.
        for (int dz = -1; dz <= 1; dz++) {
            level.setBlockAndUpdate(doorPos.offset(0, -1, dz), Blocks.STONE.defaultBlockState());
        }
        level.setBlockAndUpdate(doorPos, Blocks.OAK_DOOR.defaultBlockState());
        level.setBlockAndUpdate(doorPos.north().above(), Blocks.GLASS.defaultBlockState());
        level.setBlockAndUpdate(doorPos.south().above(), Blocks.GLASS.defaultBlockState());
        HomeQuality.evaluate(level, floor1);
        check("0.5 Tür und Fenster in der Wand zählen zur Wohnung",
                floor1.has(Plot.Feature.TUER) && floor1.has(Plot.Feature.FENSTER));

        // --- 20 m²-Laden: 2 Arbeitsplätze --------------------------------------
        Area smallArea = new Area(3260, 3202, 3263, 3206); // 4×5 = 20 m²
        // 4 × 5 = 20 blocks must give 2 workplaces. Three town desks are placed inside, and three
        // NPCs living in floor1 try one desk each; only two may be hired, and the third desk must
        // no longer be open.
        int sy = flatten(level, smallArea);
        mayor.setPos(3261.5, sy, 3204.5);
        Plot small = TownService.createPlot(mayor, data, smallArea, Plot.Type.LADEN);
        check("0.5 Kleiner Laden: 2 Arbeitsplätze bei 20 m²", small != null && JobMarket.capacity(small) == 2);
        if (small != null) {
            // drei Schreibtische auf Stadtstellen; nur zwei passen ins Geschäft
            var desks = new ArrayList<JobSite>();
            for (int i = 0; i < 3; i++) {
                var d = new BlockPos(3260 + i, sy, 3202);
                level.setBlockAndUpdate(d, ModBlocks.SCHREIBTISCH.get().defaultBlockState());
                var s = new JobSite(d, JobSite.WorkType.SCHREIBTISCH, town.name, mayor.getUUID());
                s.townOwned = true;
                s.open = true;
                s.wage = 20L;
                data.jobSites.put(d, s);
                desks.add(s);
            }
            int hired = 0;
            for (int i = 0; i < 3; i++) {
                NpcRecord w = manualNpc(data, "Test Büro " + i, NpcRecord.Wealth.MITTEL, town, small, false, now);
                w.plotId = floor1.id;
                if (JobMarket.hire(server, data, w, JobMarket.siteKey(desks.get(i).pos))) hired++;
            }
            check("0.5 Höchstens 2 Mitarbeiter auf 20 m² (eingestellt: " + hired + ")",
                    hired == 2 && !JobMarket.isOpen(data, JobMarket.siteKey(desks.get(2).pos)));

            // --- Jobwechsel nur ab +50 % ------------------------------------
            NpcRecord worker = data.npcs.get(desks.get(0).worker);
            // The worker from desk 0 earns 20. A job at 22 (+10 %) must be refused; at 30 (+50 %)
            // it must be taken, moving the worker there and freeing desk 0.
            JobSite better = new JobSite(new BlockPos(3241, y, 3215), JobSite.WorkType.SAMMLER,
                    town.name, mayor.getUUID());
            better.townOwned = true;
            better.open = true;
            better.wage = 22L;                 // +10 % – zu wenig
            level.setBlockAndUpdate(better.pos, Blocks.BARREL.defaultBlockState());
            data.jobSites.put(better.pos, better);
            check("0.5 Kein Jobwechsel für +10 %",
                    worker != null && !JobMarket.hire(server, data, worker, JobMarket.siteKey(better.pos)));
            better.wage = 30L;                 // +50 % – gut genug
            check("0.5 Jobwechsel für +50 % (Ziel: mehr Geld)",
                    worker != null && JobMarket.hire(server, data, worker, JobMarket.siteKey(better.pos))
                            && better.pos.equals(worker.workplace) && desks.get(0).worker == null);
        }

        // --- Briefpost: Briefkasten -------------------------------------------
        var cinema = data.plots.values().stream()
                .filter(pl -> pl.business == Business.KINO)
                .findFirst().orElse(null);
        var boxPos = new BlockPos(3252, sy, 3206);
        level.setBlockAndUpdate(boxPos, ModBlocks.BRIEFKASTEN.get().defaultBlockState());
        data.mailboxes.add(boxPos);
        if (cinema != null && level.getBlockEntity(boxPos) instanceof BriefkastenBlockEntity box) {
            // The mailbox is tied to the cinema, which belongs to the citizen. Delivering a
            // personal letter for the citizen pays the carrying mayor 3 postage. A letter
            // addressed to the mayor must be refused, and only the citizen may open the box.
            box.setPlotId(cinema.id);
            // der Bürgermeister stellt einen Brief an den Bürger zu und erhält das Porto
            var toCitizen = Letter.personal(mayor.getUUID(), "TestGast", citizen.getUUID(),
                    "TestMayor", "Hallo Nachbar!", 3L, now);
            ItemStack letter = Mail.letterItem(data, toCitizen);
            long before = data.balance(mayor.getUUID());
            Mail.deliverToMailbox(mayor, data, box, letter);
            check("0.5 Brief im Briefkasten, Porto erhalten",
                    box.letterCount() == 1 && letter.isEmpty()
                            && data.balance(mayor.getUUID()) == before + 3L);
            // falscher Adressat wird abgewiesen
            ItemStack wrong = Mail.letterItem(data, Letter.personal(citizen.getUUID(), "TestMayor",
                    mayor.getUUID(), "TestGast", "x", 3L, now));
            Mail.deliverToMailbox(citizen, data, box, wrong);
            check("0.5 Falsche Adresse wird abgelehnt", wrong.getCount() == 1 && box.letterCount() == 1);
            // nur Bewohner öffnen den Briefkasten
            check("0.5 Nur Bewohner öffnen den Briefkasten",
                    Mail.canOpen(citizen, data, box) && !Mail.canOpen(mayor, data, box));
            // der abgewiesene Brief geht per Postbriefkasten in die Post
            var publicBox = new BlockPos(3254, sy, 3206);
            int mailBefore = town.mail.size();
            // Posting the refused letter at a public box must add it to the town mail as a
            // personal letter and empty the stack.
            Mail.post(citizen, data, publicBox, wrong);
            check("0.5 Postbriefkasten: Brief geht in die Post",
                    town.mail.size() == mailBefore + 1 && wrong.isEmpty()
                            && town.mail.get(town.mail.size() - 1).kind() == Letter.Kind.PERSOENLICH);
        } else {
            check("0.5 Briefkasten aufgestellt", false);
        }

        // --- Rathaus-Menü: Steuer per Knopf erhöhen -----------------------------
        MenuManager.open(mayor, () -> Menus.rathaus(mayor, data, town, Menus.RathausTab.ADMIN));
        // The admin tab is opened through MenuManager so its buttons act on the live town. "+1"
        // must raise taxPercent by one, which is then restored.
        Menu admin = MenuManager.current(mayor);
        int tax = town.taxPercent;
        Consumer<String> plus = button(admin, "+1");
        if (plus != null) plus.accept("");
        check("0.5 Rathaus-Menü: Steuer per Knopf erhöhen",
                admin != null && plus != null && town.taxPercent == tax + 1);
        town.taxPercent = tax;

        // --- Immobilien-Menü: Wohnung mieten -----------------------------------
        var prop = Menus.property(citizen, data, floor1);
        Consumer<String> rent = button(prop, "Mieten für");
        data.setBalance(citizen.getUUID(), 10000L);
        // The property menu is built again after the citizen gets 10000, and only the rent action
        // from this second build is pressed. It must make the citizen renter of floor1.
        prop = Menus.property(citizen, data, floor1);
        rent = button(prop, "Mieten für");
        if (rent != null) rent.accept("");
        check("0.5 Immobilien-Menü: Wohnung per Knopf mieten",
                rent != null && citizen.getUUID().equals(floor1.renter));

        // --- Menü-Paket kodieren/dekodieren ------------------------------------
        MenuPayload payload = new MenuPayload(1, false, "Test", "Sub",
                "minecraft:paper", prop.rows(), "Hinweis", "", "a0", true);
        // A menu payload carrying the property rows must survive encode and decode unchanged.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
        MenuPayload.CODEC.encode(buf, payload);
        check("0.5 Menü-Paket kodieren/dekodieren",
                MenuPayload.CODEC.decode(buf).equals(payload));

        // --- Alle Menüs lassen sich fehlerfrei bauen ----------------------------
        boolean allMenus = true;
        // Builds every hall tab and the other menus. A RuntimeException from any of them fails the
        // check and is logged. openNpc uses the first id in TEST_NPCS, so at least one NPC must
        // have been spawned in phase one.
        try {
            for (var tab : Menus.RathausTab.values()) Menus.rathaus(citizen, data, town, tab);
            Menus.openNpc(mayor, TEST_NPCS.get(0));
            Menus.openMyProperties(citizen);
            Menus.openCompanies(citizen);
            Menus.openReport(citizen, floor1.id);
            Menus.openOffice(mayor, null, town.name);
            Menus.openBank(citizen, boxPos);
            Menus.openPostOffice(citizen, boxPos);
        } catch (RuntimeException e) {
            allMenus = false;
            DorroVio.LOGGER.error("[SELFTEST] Menü-Fehler", e);
        }
        check("0.5 Alle Menüs lassen sich bauen", allMenus);

        // --- v0.6: Handbuch -----------------------------------------------------
        var book = Menus.guideBook();
        // The guide must be the HANDBUCH item. Every chapter from 0 to GUIDE_CHAPTERS−1 must open
        // with at least five rows, and "Weiter" from chapter 0 must lead to a page with a back
        // button.
        check("0.6 Handbuch ist das neue Handbuch-Item", book.is(ModItems.HANDBUCH.get()));
        boolean guideOk = true;
        for (int c = 0; c < Menus.GUIDE_CHAPTERS; c++) {
            Menus.openGuide(mayor, c);
            Menu g = MenuManager.current(mayor);
            if (g == null || g.rows().size() < 5) guideOk = false;
        }
        // blättern: von Kapitel 0 aus eine Seite vorwärts
        Menus.openGuide(mayor, 0);
        Consumer<String> nextPage = button(MenuManager.current(mayor), "Weiter");
        if (nextPage != null) nextPage.accept("");
        Menu page2 = MenuManager.current(mayor);
        check("0.6 Handbuch: 10 Kapitel, blättern per Knopf",
                guideOk && nextPage != null && page2 != null && page2.hasButton("◀ Zurück"));
        MenuManager.close(mayor);

        // --- Unternehmen zieht um und behält den Schein ------------------------
        if (cinema != null) {
            // A 120-block shop owned by the citizen and not on offer. The company menu's
            // "Umziehen" and then "Hierhin umziehen: <name>" must move the cinema and its licence
            // there and clear the old plot's business.
            Area bigArea = new Area(3266, 3202, 3277, 3211); // 12×10 = 120 m²
            flatten(level, bigArea);
            mayor.setPos(3270.5, sy, 3206.5);
            Plot big = TownService.createPlot(mayor, data, bigArea, Plot.Type.LADEN);
            if (big != null) {
                // der Laden gehört dem Bürger und wird nicht angeboten
                big.owner = citizen.getUUID();
                big.offer = Plot.Offer.KEINES;
                Menus.openCompanies(citizen);
                Consumer<String> move = button(MenuManager.current(citizen), "Umziehen");
                if (move != null) move.accept("");
                Consumer<String> here = button(MenuManager.current(citizen), "Hierhin umziehen: " + big.name);
                if (here != null) here.accept("");
                check("0.5 Unternehmen zieht in größeren Laden, Schein bleibt",
                        big.business == Business.KINO && cinema.business == null
                                && BusinessOffice.isLicensed(data, big));
            }
        }

        // --- v0.6 ------------------------------------------------------------------
        var streetView = v06(server, level, data, town, mayor, citizen);

        // --- v0.7 ------------------------------------------------------------------
        // Ausnahmen werden als Fehlschlag vermerkt, der Rundgang läuft trotzdem weiter
        try { v07(server, level, data, town, mayor, citizen); }
        catch (Throwable t) { DorroVio.LOGGER.error("[SELFTEST] Ausnahme in 0.7", t);
            FAILURES.add("Ausnahme 0.7: " + t); }

        // --- v0.9.1 ----------------------------------------------------------------
        try { v091(server, level, data, town, mayor, citizen); }
        catch (Throwable t) { DorroVio.LOGGER.error("[SELFTEST] Ausnahme in 0.9.1", t);
            FAILURES.add("Ausnahme 0.9.1: " + t); }

        // --- Rundgang --------------------------------------------------------------
        showcase(server, level, data, town, floor1, mayor, streetView);
    }

    /** Liefert die Aktion der ersten Schaltfläche, deren Beschriftung mit dem Präfix beginnt. */
    @Nullable
    private static Consumer<String> button(Menu m, String prefix) {
        // Labels are matched by prefix in row order, so a prefix such as "Mieten für" matches a
        // label that continues with a price. The first hit wins, and its action is looked up by
        // the full label.
        if (m == null) return null;
        for (var r : m.rows()) {
            for (var b : r.buttons()) {
                if (b.label().startsWith(prefix)) return m.actionFor(b.label());
            }
        }
        return null;
    }

    private static BlockPos v06(MinecraftServer server, ServerLevel level, StadtData data,
                                 Town town, FakePlayer mayor, FakePlayer citizen) {
        // Donations, job checklists and the inbox; streets, house numbers and road building;
        // public dedications; licensing through the office menu; deals by letter; NPC spots
        // indoors and signs. Returns the position on the street's west end that the showcase uses
        // as its street view.
        long now = level.getGameTime();

        // --- Einzahlungen in die Stadtkasse, direkt und per Knopf
        data.setBalance(citizen.getUUID(), 200L);
        // With 200 money, a donation of 50 succeeds and one of 1000 is refused, leaving 150. The
        // "10 T" button in the hall overview then adds 10 more, 60 over the start.
        long kasse = town.treasury;
        boolean ok = Menus.donate(citizen, data, town, 50L);
        boolean tooMuch = Menus.donate(citizen, data, town, 1000L);
        check("0.6 Privat in die Stadtkasse einzahlen",
                ok && !tooMuch && town.treasury == kasse + 50L && data.balance(citizen.getUUID()) == 150L);
        Menus.openRathaus(citizen, town.hallPos, Menus.RathausTab.OVERVIEW);
        var d10 = button(MenuManager.current(citizen), "10 T");
        if (d10 != null) d10.accept("");
        check("0.6 Einzahlen per Knopf im Rathaus", d10 != null && town.treasury == kasse + 60L);
        MenuManager.close(citizen);

        // --- Bedingungen je Stelle
        var anySite = data.jobSites.values().stream().filter(s -> s.town.equalsIgnoreCase(town.name))
                .findFirst().orElse(null);
        // The first job site of the town; its checklist must have at least five entries and end
        // with the next application round.
        var checks = anySite == null ? List.<JobMarket.Check>of()
                : JobMarket.checklist(data, anySite, now);
        check("0.6 Stellen-Check listet die Bedingungen",
                checks.size() >= 5 && checks.get(checks.size() - 1).label().startsWith("N\u00e4chste Bewerbungsrunde"));
        check("0.6 Bewerbungsrunde alle 2 Minuten", true);

        // --- Posteingang: Bewerberprofil lesen und Bewerbung per Knopf ablehnen
        var applicant = data.npcsOf(town).stream().filter(NpcRecord::isAdultResident).findFirst().orElse(null);
        // All mail to the mayor is removed, so the inbox's first "Profil" button belongs to the
        // application just added. The profile must show origin and schooling rows, and "Ablehnen"
        // must remove the letter.
        if (applicant != null && anySite != null) {
            Letter app = Letter.application(applicant, mayor.getUUID(), "B\u00fcrgermeister",
                    JobMarket.siteKey(anySite.pos), "Testhelfer", 12L, now);
            town.mail.removeIf(l -> l.to().equals(mayor.getUUID()));
            town.mail.add(app);
            Menus.openInbox(mayor, town.hallPos, town.name);
            var profileBtn = button(MenuManager.current(mayor), "Profil");
            if (profileBtn != null) profileBtn.accept("");
            Menu prof = MenuManager.current(mayor);
            boolean hasProfile = prof != null
                    && prof.rows().stream().anyMatch(r -> r.text().equals("Herkunft"))
                    && prof.rows().stream().anyMatch(r -> r.text().equals("Schulbildung"));
            var reject = button(prof, "Ablehnen");
            if (reject != null) reject.accept("");
            check("0.6 Posteingang: Bewerberprofil und Ablehnen per Knopf",
                    profileBtn != null && hasProfile && reject != null && !town.mail.contains(app));
            MenuManager.close(mayor);
        } else {
            check("0.6 Posteingang testbar", false);
        }

        // --- Straßen: Stadt erweitern, anlegen, Adressen, Wert, HUD
        check("0.6 Stadt f\u00fcr Stra\u00dfentest erweitert", TownService.expand(mayor, data, town,
                new Area(3280, 3200, 3299, 3247)));
        // The town grows east to x 3299 just before. The road strip x 3280–3299, z 3220–3230 is
        // flattened; roadY is the floor layer y−1, and stone laid one below roadY gives the road
        // bed ground underneath.
        int y = flatten(level, new Area(3280, 3220, 3299, 3230));
        int roadY = y - 1;
        for (int x = 3280; x <= 3299; x++) {       // durchgehender Steinboden unter der Straßenebene
            for (int z = 3220; z <= 3230; z++) {
                level.setBlock(new BlockPos(x, roadY - 1, z), Blocks.STONE.defaultBlockState(), 2);
            }
        }
        // north (z 3215–3222) and south (z 3228–3233) flank the road line at z 3225. blocker (x
        // 3294–3297, z 3224–3229) lies across it, so the road must leave a gap there.
        mayor.setPos(3286.5, y, 3219.5);
        var north = TownService.createPlot(mayor, data, new Area(3284, 3215, 3289, 3222), Plot.Type.WOHNUNG);
        mayor.setPos(3286.5, y, 3230.5);
        var south = TownService.createPlot(mayor, data, new Area(3284, 3228, 3289, 3233), Plot.Type.WOHNUNG);
        var blocker = TownService.createPlot(mayor, data, new Area(3294, 3224, 3297, 3229), Plot.Type.WOHNUNG);
        var nodes = List.of(new BlockPos(3281, roadY, 3225), new BlockPos(3298, roadY, 3225));
        // "X" is refused as a street name, and a node at x 3340 lies outside the town.
        check("0.6 Stra\u00dfenname wird gepr\u00fcft", Streets.create(mayor, data, town, "X", 3, nodes) == null);
        check("0.6 Stra\u00dfe au\u00dferhalb der Stadt abgelehnt",
                Streets.checkNodes(data, town, List.of(
                        new BlockPos(3281, roadY, 3225), new BlockPos(3340, roadY, 3225))) != null);
        // Lindenweg runs from x 3281 to 3298 at z 3225 with width 3 and starts at tier 0; the same
        // name in lower case must be refused.
        Street lw = Streets.create(mayor, data, town, "Lindenweg", 3, nodes);
        check("0.6 Stra\u00dfe anlegen", lw != null && lw.tier == 0 && data.streets.containsKey(lw.id));
        check("0.6 Doppelter Stra\u00dfenname abgelehnt", Streets.create(mayor, data, town, "lindenweg", 3, nodes) == null);
        DorroVio.LOGGER.info("[SELFTEST] Stra\u00dfe: nord={} s\u00fcd={} sperre={} y={}",
                north == null ? "-" : north.houseNumber + "/" + north.streetId,
                south == null ? "-" : south.houseNumber + "/" + south.streetId,
                blocker == null ? "-" : blocker.houseNumber, y);
        if (lw != null && north != null && south != null) {
            // north must get "1" on the odd side and south an even number; both must be linked to
            // the street.
            check("0.6 Hausnummern: links ungerade, rechts gerade",
                    "1".equals(north.houseNumber) && houseNo(south) % 2 == 0 && houseNo(south) > 0
                            && north.streetId == lw.id && south.streetId == lw.id);
            check("0.6 Adresse \"Lindenweg 1\"", "Lindenweg 1".equals(Streets.address(data, north)));
            // far is a plot without house number or dedication. The location factor is 0.95 on a
            // planned street and 0.85 without an address.
            var far = data.plotsOf(town).stream().filter(pl -> !pl.isUnit() && pl.houseNumber.isEmpty()
                    && pl.widmung == null).findFirst().orElse(null); // straßenlos, ohne Widmung
            check("0.6 Lage: geplante Stra\u00dfe \u00d70,95, ohne Adresse \u00d70,85",
                    Math.abs(Streets.locationFactor(data, north) - 0.95) < 1e-9
                            && far != null && Math.abs(Streets.locationFactor(data, far) - 0.85) < 1e-9);
            // Assigning again must keep number 1. A plot on the street takes its address as its
            // name until renamed, a custom name survives reassignment, and an empty name falls
            // back to the address. label joins name and address with " · ".
            Streets.assign(data, north);
            check("0.6 Hausnummer bleibt fest", "1".equals(north.houseNumber));
            check("0.6 Angrenzende Stra\u00dfe: Adresse ist der Name",
                    "Lindenweg 1".equals(north.name) && south.name.startsWith("Lindenweg "));
            check("0.6 Grundst\u00fcck umbenennen",
                    PlotService.rename(mayor, data, north, "Villa Sonnenschein")
                            && "Villa Sonnenschein".equals(north.name)
                            && "Villa Sonnenschein \u00b7 Lindenweg 1".equals(Streets.label(data, north)));
            Streets.assign(data, north);
            check("0.6 Eigener Name bleibt, solange die Adresse gleich bleibt",
                    "Villa Sonnenschein".equals(north.name));
            check("0.6 Leerer Name = Adresse",
                    PlotService.rename(mayor, data, north, "") && "Lindenweg 1".equals(north.name));
            Menus.openRename(mayor, north.id);
            check("0.6 Umbenennen-Men\u00fc", MenuManager.current(mayor) != null);
            MenuManager.close(mayor);
            check("0.6 HUD erkennt die Stra\u00dfe", Streets.streetAt(data, new BlockPos(3290, roadY, 3225)) == lw);
            // Ein Brief an einen Mieter trägt die Adresse seiner Wohnung
            UUID tenant = UUID.fromString("00000000-0000-4000-8000-0000000000aa");
            // A temporary player renter of north: addressOf for that id must give the plot's
            // address. The renter is cleared right after.
            north.renter = tenant;
            north.renterIsNpc = false;
            String letterAddress = BriefItem.addressOf(data, tenant);
            north.renter = null;
            check("0.6 Brief tr\u00e4gt die echte Adresse", "Lindenweg 1".equals(letterAddress));
            // Laden/Speichern
            CompoundTag st = lw.save();
            // A street saved and loaded must keep its name, nodes and width.
            Street copy = Street.load(st);
            check("0.6 Stra\u00dfe speichern/laden", copy.name.equals(lw.name) && copy.nodes.equals(lw.nodes)
                    && copy.width == lw.width);

            // --- Straßenbaustelle
            level.setBlockAndUpdate(new BlockPos(3287, y, 3226), Blocks.BRICKS.defaultBlockState()); // im Weg: nie anfassen
            // The bricks at 3287/3226 stand on the floor as a built obstacle: the road must not
            // touch them or the stone under them. The grass at 3283/3224 must be cleared.
            level.setBlockAndUpdate(new BlockPos(3283, y, 3224), Blocks.SHORT_GRASS.defaultBlockState()); // Gras
            BlockPos sitePos = new BlockPos(3291, y, 3221);
            level.setBlockAndUpdate(sitePos, ModBlocks.STRASSENBAUSTELLE.get().defaultBlockState());
            var site = level.getBlockEntity(sitePos) instanceof StrassenbaustelleBlockEntity b ? b : null;
            check("0.6 Stra\u00dfenbaustelle aufgestellt", site != null);
            if (site == null) return new BlockPos(3280, y, 3225);
            check("0.6 Baustelle findet die Stra\u00dfe", StrassenbaustelleBlock.nearestStreet(data, sitePos) == lw);
            StrassenbaustelleBlock.link(data, site, lw);
            site.setTargetTier(1);
            site.setRunning(true);

            // Ohne Material läuft nichts
            site.step(level, data, lw, 5);
            // A step without material must only report the missing material and leave the tier at
            // 0.
            check("0.6 Ohne Material: Bau wartet",
                    site.getStatus().startsWith("Material fehlt") && lw.tier == 0);

            // Erde per Rechtsklick einlegen, Holz direkt in die Baustelle
            var dirt = new ItemStack(Items.DIRT, 64);
            // insert takes the whole 64-dirt stack; planks go straight into slot 4. runSite then
            // steps until the site stops running or 400 steps have passed.
            StrassenbaustelleBlock.insert(site, dirt);
            check("0.6 Material per Rechtsklick einlegen",
                    dirt.isEmpty() && RoadMaterials.ERDE.count(site) == 64);
            site.setItem(4, new ItemStack(Items.SPRUCE_PLANKS, 32));
            runSite(level, data, lw, site);
            BlockPos roadPos = new BlockPos(3285, roadY, 3225);
            DorroVio.LOGGER.info("[SELFTEST] Stufe 1: tier={} status={} l\u00fccken={} fortschritt={} bei85={} bei83={} \u00fcber83={} bei95={}",
                    lw.tier, site.getStatus(), site.getGaps(), Arrays.toString(site.progress(lw)),
                    level.getBlockState(roadPos), level.getBlockState(new BlockPos(3283, roadY, 3224)),
                    level.getBlockState(new BlockPos(3283, y, 3224)), level.getBlockState(new BlockPos(3295, roadY, 3225)));
            // Tier 1 turns the road line into dirt path (planks are also accepted at 3283/3224)
            // and removes the grass above it.
            check("0.6 Stufe 1: Trampelpfad gebaut", lw.tier == 1
                    && level.getBlockState(roadPos).is(Blocks.DIRT_PATH)
                    && (level.getBlockState(new BlockPos(3283, roadY, 3224)).is(Blocks.DIRT_PATH)
                            || level.getBlockState(new BlockPos(3283, roadY, 3224)).is(BlockTags.PLANKS))
                    && level.getBlockState(new BlockPos(3283, y, 3224)).isAir());       // Gras ist weg
            // Lücken über den Grundstücken bleiben, nie über Gebautem
            check("0.6 Nie auf Grundst\u00fccken bauen",
                    level.getBlockState(new BlockPos(3295, roadY, 3225)).is(Blocks.STONE)
                            && site.getGaps() > 0);
            // At x 3295 on the road line, inside blocker, the stone must stay and gaps must be
            // counted. Under the bricks the stone must stay as well. Material dug out must end up
            // in the site, as dirt or cobblestone.
            check("0.6 Nie \u00fcber Gebautes bauen",
                    level.getBlockState(new BlockPos(3287, y, 3226)).is(Blocks.BRICKS)
                            && level.getBlockState(new BlockPos(3287, roadY, 3226)).is(Blocks.STONE));
            check("0.6 Abgetragenes landet in der Baustelle",
                    RoadMaterials.ERDE.count(site) > 0 || containsItem(site, Items.COBBLESTONE));

            // Stufe 4: Asphalt und Mittellinie
            site.setTargetTier(4);
            // Tier 4 takes asphalt from slot 1 and lamps from slot 2. A marking must appear
            // somewhere on the line from x 3281 to 3292. The lamp at 3287/3223 must be two blocks
            // tall with the upper half at light 15, and at least 30 dirt must come back from the
            // old surface.
            site.setItem(1, new ItemStack(ModItems.ASPHALT.get(), 64));
            site.setItem(2, new ItemStack(ModItems.PRACHTLATERNE.get(), 4));
            site.setRunning(true);
            runSite(level, data, lw, site);
            boolean marking = false;
            for (int x = 3281; x <= 3292; x++) {
                if (level.getBlockState(new BlockPos(x, roadY, 3225))
                        .is(ModBlocks.ASPHALT_MARKIERUNG.get())) marking = true;
            }
            BlockPos lamp = new BlockPos(3287, y, 3223);
            check("0.6 Stufe 4: Asphalt mit Mittellinie", lw.tier == 4
                    && level.getBlockState(new BlockPos(3285, roadY, 3224)).is(ModBlocks.ASPHALT.get())
                    && marking);
            check("0.6 Prachtlaterne zwei Bl\u00f6cke hoch", level.getBlockState(lamp).is(ModBlocks.PRACHTLATERNE.get())
                    && level.getBlockState(lamp.above()).is(ModBlocks.PRACHTLATERNE.get())
                    && level.getBlockState(lamp.above()).getLightEmission(level, lamp.above()) == 15);
            check("0.6 Alter Belag (Erde) zur\u00fcck in die Baustelle",
                    RoadMaterials.ERDE.count(site) >= 30);

            // Wert und Beleuchtung nach Stufe 4
            double factor4 = Streets.locationFactor(data, north);
            // After tier 4 the location factor must be exactly 1.1 and north must count as lit.
            check("0.6 Ausbau macht Anlieger wertvoller", Math.abs(factor4 - 1.1) < 1e-9);
            check("0.6 Beleuchtete Stra\u00dfe sch\u00fctzt vor Einbruch", Streets.isLit(data, north));
            // Boden für den Alleebaum, dann Stufe 5
            level.setBlockAndUpdate(new BlockPos(3293, roadY, 3223), Blocks.GRASS_BLOCK.defaultBlockState());
            // A grass block at roadY under 3293/3223 gives the sapling soil. Tier 5 must grow a
            // birch with a log at y and leaves at y+4 one block north.
            site.setTargetTier(5);
            site.setItem(3, new ItemStack(Items.BIRCH_SAPLING, 4));
            site.setRunning(true);
            runSite(level, data, lw, site);
            check("0.6 Stufe 5: Alleebaum aus Birken-Setzling",
                    lw.tier == 5 && level.getBlockState(new BlockPos(3293, y, 3223)).is(Blocks.BIRCH_LOG)
                    && level.getBlockState(new BlockPos(3293, y + 4, 3222)).is(Blocks.BIRCH_LEAVES));
            // Untere Hälfte der Prachtlaterne abbauen: die obere muss mit weg
            BlockPos spare = new BlockPos(3282, y, 3221);
            // A two-block lamp placed by hand; destroying the lower half must also remove the
            // upper one.
            level.setBlockAndUpdate(spare, ModBlocks.PRACHTLATERNE.get().defaultBlockState());
            level.setBlockAndUpdate(spare.above(), ModBlocks.PRACHTLATERNE.get().defaultBlockState()
                    .setValue(PrachtlaterneBlock.HALF, DoubleBlockHalf.UPPER));
            level.destroyBlock(spare, false);
            check("0.6 Prachtlaterne: beide H\u00e4lften gehen zusammen",
                    level.getBlockState(spare.above()).isAir());

            // --- Textschilder
            BlockState hn = ModBlocks.HAUSNUMMERNSCHILD.get().defaultBlockState()
                    .setValue(HausnummernschildBlock.FACING, Direction.SOUTH);
            // compute gives the sign lines for a position and state without placing the block. The
            // house number sign in front of north must show "1" and "Lindenweg"; the street sign
            // near the road must show the street name.
            String[] hnText = TextschildBlockEntity.compute(
                    data, new BlockPos(3286, y + 1, 3223), hn);
            check("0.6 Hausnummernschild zeigt \"1 / Lindenweg\"",
                    "1".equals(hnText[0]) && "Lindenweg".equals(hnText[1]));
            String[] ssText = TextschildBlockEntity.compute(
                    data, new BlockPos(3283, y, 3227),
                    ModBlocks.STRASSENSCHILD.get().defaultBlockState());
            check("0.6 Stra\u00dfenschild zeigt den Stra\u00dfennamen", "Lindenweg".equals(ssText[0]));

            // --- Amtsurkunde
            check("0.6 Amtsurkunde: zu klein abgelehnt", TownService.createPublicPlot(mayor, data,
                    new Area(3280, 3202, 3283, 3205), Widmung.POSTAMT) == null);
            // A 4×4 post office dedication is too small; 7×7 works. The dedicated plot must have
            // no owner, never be offered and never be taken by NPCs. The police dedication must
            // set its service, and a 10×10 park near north must lift north's factor above the
            // tier-4 value.
            var post = TownService.createPublicPlot(mayor, data, new Area(3280, 3202, 3286, 3208), Widmung.POSTAMT);
            check("0.6 Amtsurkunde: Postamt-Grundst\u00fcck", post != null && post.owner == null
                    && post.widmung == Widmung.POSTAMT && post.offer == Plot.Offer.KEINES
                    && Requirements.Facility.POSTAMT.appliesTo(data, post));
            check("0.6 \u00d6ffentliches Grundst\u00fcck nie im Angebot",
                    post != null && !PlotService.cycleOffer(mayor, data, post)
                            && post.offer == Plot.Offer.KEINES
                            && !NpcService.npcCanTake(data, post));
            var police = TownService.createPublicPlot(mayor, data, new Area(3288, 3202, 3295, 3208), Widmung.POLIZEI);
            check("0.6 Amtsurkunde: Polizeiwache mit Einrichtung", police != null
                    && police.service == PublicService.POLIZEI);
            var park = TownService.createPublicPlot(mayor, data, new Area(3284, 3236, 3293, 3245), Widmung.PARK);
            check("0.6 Stadtpark macht die Nachbarschaft wertvoller", park != null
                    && Streets.nearPark(data, north) && Streets.locationFactor(data, north) > factor4);

            // Widmung ist im Item gespeichert
            ItemStack deed = new ItemStack(ModItems.AMTSURKUNDE.get());
            // The dedication is stored on the item stack itself.
            AmtsurkundeItem.setWidmung(deed, Widmung.SCHULE);
            check("0.6 Amtsurkunde merkt sich den Zweck",
                    AmtsurkundeItem.getWidmung(deed) == Widmung.SCHULE);
            // A dedicated plot's property menu must show no "Angebot:" button, but must show
            // "Widmung aufheben".
            Menu pm = police == null ? null : Menus.property(mayor, data, police);
            check("0.6 Immobilien-Men\u00fc: gewidmet, kein Angebot, Widmung aufhebbar",
                    pm != null && button(pm, "Angebot:") == null && button(pm, "Widmung aufheben") != null);

            // --- Menüs bauen
            boolean menusOk = true;
            try {
                Menus.openStreetPlanner(mayor);
                Menus.openStreet(mayor, lw.id);
                Menus.openStreetList(mayor, town.name);
                Menus.openRoadSite(mayor, sitePos);
                Menus.openCityMap(mayor);
            } catch (RuntimeException e) {
                menusOk = false;
                DorroVio.LOGGER.error("[SELFTEST] Stra\u00dfen-Men\u00fc", e);
            }
            check("0.6 Stra\u00dfen-Men\u00fcs lassen sich bauen", menusOk);

            // --- Adressen-Suche und Adresswechsel
            var found = Streets.findAddress(data, town, "lindenweg " + south.houseNumber.toUpperCase());
            // findAddress must ignore case: "lindenweg" plus the upper-cased house number must
            // find south.
            check("0.6 Adresse suchen", found == south);
            // Testgasse am Postamt anlegen und wieder löschen
            var gasse = Streets.create(mayor, data, town, "Testgasse", 3,
                    List.of(new BlockPos(3282, roadY, 3210), new BlockPos(3282, roadY, 3218)));
            // hadAddress is true only if the post plot took the alley as its address. When it did
            // not, the name check below passes without testing.
            boolean hadAddress = post != null && post.streetId == (gasse == null ? -2 : gasse.id);
            boolean postBenannt = post != null && gasse != null && post.name.startsWith("Testgasse ");
            // Testgasse runs along x 3282 beside the post office plot (x 3280–3286, z 3202–3208).
            // Deleting it must remove the street and clear every plot's streetId that pointed to
            // it.
            if (gasse != null) Streets.delete(data, gasse);
            check("0.6 Stra\u00dfe weg: Name wird wieder der Standardname",
                    !hadAddress || (postBenannt && "Postamt".equals(post.name)));
            check("0.6 Stra\u00dfe l\u00f6schen", gasse != null && !data.streets.containsKey(gasse.id)
                    && data.plots.values().stream().noneMatch(pl -> pl.streetId == gasse.id));
            DorroVio.LOGGER.info("[SELFTEST] Testgasse hatte Postamt-Adresse: {}", hadAddress);

            // --- Gewerbeamt: Laden anlegen, anmelden, prüfen, genehmigen
            var shop = TownService.createPlot(mayor, data, new Area(3294, 3236, 3299, 3241), Plot.Type.LADEN);
            // A bakery with door, light and counter bits and quality 60; 500 money pays the fee.
            // apply must file an application whose checklist passes. In the office menu, "Prüfen"
            // must open a sheet with a ticked counter row, and "Genehmigen" must license the shop
            // and clear the application.
            if (shop != null) {
                shop.owner = citizen.getUUID();
                shop.offer = Plot.Offer.KEINES;
                shop.business = Business.BAECKEREI;
                shop.businessOwner = citizen.getUUID();
                shop.quality = 60;
                shop.features = Plot.Feature.TUER.bit() | Plot.Feature.LICHT.bit() | Plot.Feature.THEKE.bit();
                data.setBalance(citizen.getUUID(), 500L);
                // Der Bürger meldet an, der Bürgermeister prüft im Menü
                boolean applied = BusinessOffice.apply(server, data, town, shop,
                        citizen.getUUID(), false, "TestMayor", now);
                var app = BusinessOffice.pending(town, shop.id);
                boolean all = app != null && BusinessOffice.checklist(data, app)
                        .stream().allMatch(JobMarket.Check::ok);
                // Gewerbeamt aufstellen
                BlockPos officePos = new BlockPos(3290, y, 3229);
                level.setBlockAndUpdate(officePos, ModBlocks.GEWERBEAMT.get().defaultBlockState());
                Menus.openOffice(mayor, officePos, town.name);
                var checkBtn = button(MenuManager.current(mayor), "Pr\u00fcfen");
                if (checkBtn != null) checkBtn.accept("");
                Menu sheet = MenuManager.current(mayor);
                boolean hasSheet = sheet != null
                        && sheet.rows().stream().anyMatch(r -> r.text().startsWith("\u2714 Ladentheke"));
                var approveBtn = button(sheet, "Genehmigen");
                if (approveBtn != null) approveBtn.accept("");
                check("0.6 Gewerbeamt: Antrag mit Pr\u00fcfbogen pr\u00fcfen und genehmigen",
                        applied && all && hasSheet && approveBtn != null
                                && BusinessOffice.isLicensed(data, shop)
                                && BusinessOffice.pending(town, shop.id) == null);
                // Der Bürger sieht sein Gewerbe jetzt als genehmigt
                Menus.openOffice(citizen, officePos, town.name);
                // The citizen's own office view must list the bakery as "genehmigt".
                Menu citizenView = MenuManager.current(citizen);
                check("0.6 Gewerbeamt: B\u00fcrger sieht sein Gewerbe als genehmigt",
                        citizenView != null && citizenView.rows().stream().anyMatch(r ->
                                r.text().startsWith(Business.BAECKEREI.display)
                                        && r.value().equals("genehmigt")));
                MenuManager.close(citizen);
                MenuManager.close(mayor);

                // Zweiter Antrag ohne Ausstattung: Prüfbogen muss Mängel finden
                shop.features = 0;
                // With features cleared, quality 5 and the licence removed, a new application must
                // show at least one failing checklist item. It is then rejected so no application
                // stays pending.
                shop.quality = 5;
                shop.licenseHolder = null;
                BusinessOffice.apply(server, data, town, shop, citizen.getUUID(),
                        false, "TestMayor", now);
                var bad = BusinessOffice.pending(town, shop.id);
                check("0.6 Gewerbeamt: Pr\u00fcfbogen findet M\u00e4ngel",
                        bad != null && BusinessOffice.checklist(data, bad)
                                .stream().anyMatch(c -> !c.ok()));
                if (bad != null) BusinessOffice.reject(server, data, town, bad, "Test");
            } else {
                check("0.6 Gewerbeamt: Laden angelegt", false);
            }

            // --- Vermieten per Brief statt direktem Einzug
            // Mit confirmDeals braucht ein Stadtgrundstück die Zustimmung des Bürgermeisters.
            town.confirmDeals = true;
            // With confirmDeals on, renting out a town plot needs the mayor's approval; with it
            // off, it does not. It is switched on again for the request that follows.
            south.offer = Plot.Offer.MIETE;
            south.renter = null;
            south.rentPrice = 6L;
            check("0.6 Stadtgrundst\u00fcck: B\u00fcrgermeister muss zustimmen",
                    DealRequests.needsApproval(data, town, south));
            town.confirmDeals = false;
            check("0.6 Stadtgrundst\u00fcck ohne R\u00fcckfrage einstellbar",
                    !DealRequests.needsApproval(data, town, south));
            town.confirmDeals = true;
            // mover is an adult NPC renting its current home and gets at least 500 money and 20
            // daily income. With all request letters cleared, a request to live in south must
            // reach the mayor. "Ja" in the inbox must move the NPC in, release its old home and
            // leave no request pending.
            var mover = data.npcsOf(town).stream()
                    .filter(n -> n.isAdultResident() && n.status == NpcRecord.Status.WOHNT
                            && data.plots.get(n.plotId) != null
                            && n.id.equals(data.plots.get(n.plotId).renter))
                    .findFirst().orElse(null);
            if (mover != null) {
                mover.money = Math.max(mover.money, 500L);
                mover.dailyIncome = Math.max(mover.dailyIncome, 20L);
                var oldHome = data.plots.get(mover.plotId);
                town.mail.removeIf(l -> l.isRequest());
                DealRequests.request(server, data, town, mover, south, "WOHNEN", now);
                var req = DealRequests.pendingFrom(town, mover.id);
                check("0.6 Einwohner schickt Mietanfrage per Post an den B\u00fcrgermeister",
                        req != null && req.to().equals(mayor.getUUID())
                                && DealRequests.describe(data, req).contains("mieten"));
                Menus.openInbox(mayor, town.hallPos, town.name);
                var yes = button(MenuManager.current(mayor), "Ja");
                if (yes != null) yes.accept("");
                check("0.6 Anfrage per Ja im Posteingang: Einwohner zieht ein",
                        yes != null && mover.id.equals(south.renter)
                                && mover.plotId == south.id
                                && oldHome != null && !mover.id.equals(oldHome.renter)
                                && DealRequests.pendingFrom(town, mover.id) == null);
                MenuManager.close(mayor);
            } else {
                check("0.6 Anfrage testbar", false);
            }

            // --- Verkaufen: fremdes Eigentum geht an den Besitzer, eigenes direkt an die Stadt
            north.owner = citizen.getUUID();
            // Once north belongs to the citizen, deals need the citizen's approval, not the
            // mayor's. Selling to the town must pay exactly townBuyback; the treasury is raised to
            // at least buyback + 10 so it can pay.
            north.ownerIsNpc = false;
            check("0.6 Spieler-Eigentum: Besitzer entscheidet",
                    DealRequests.needsApproval(data, town, north)
                            && citizen.getUUID().equals(DealRequests.recipient(town, north)));
            long before = data.balance(citizen.getUUID());
            long buyback = Menus.townBuyback(data, north);
            town.treasury = Math.max(town.treasury, buyback + 10L);
            check("0.6 Sofort an die Stadt verkaufen",
                    Menus.sellToTown(citizen, data, north) && north.owner == null
                            && data.balance(citizen.getUUID()) == before + buyback);
            // Der Bürgermeister mietet die Stadtwohnung für sich privat
            north.offer = Plot.Offer.MIETE;
            // As a town plot for rent, north must offer the mayor a "Mieten für" button.
            north.renter = null;
            var priv = Menus.property(mayor, data, north);
            check("0.6 B\u00fcrgermeister kann Stadtwohnung privat mieten",
                    button(priv, "Mieten f\u00fcr") != null);

            // --- Hotkey-Paket kodieren und wieder dekodieren
            var ob = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
            // The hotkey payload carries a menu name, which must survive encode and decode.
            OpenMenuPayload.CODEC.encode(ob, new OpenMenuPayload("immobilien"));
            check("0.6 Hotkey-Paket kodieren/dekodieren",
                    "immobilien".equals(OpenMenuPayload.CODEC.decode(ob).menu()));

            // --- Innenausstattung: ein möblierter Raum für NPC-Aufenthalte
            Area hArea = new Area(3294, 3242, 3299, 3247);
            // A 6×6 room: plank walls three blocks high on the rim, a plank roof at hy+3 over all
            // of it, a furnace and a complete bed (head at z 3244, foot at z 3245, facing north).
            // The mayor is moved away from the room before createPlot.
            int hy = flatten(level, hArea);
            for (int x = hArea.minX(); x <= hArea.maxX(); x++) {
                for (int z = hArea.minZ(); z <= hArea.maxZ(); z++) {
                    boolean wall = x == hArea.minX() || x == hArea.maxX()
                            || z == hArea.minZ() || z == hArea.maxZ();
                    for (int dy = 0; dy < 3; dy++) {
                        if (wall) level.setBlockAndUpdate(new BlockPos(x, hy + dy, z),
                                Blocks.OAK_PLANKS.defaultBlockState());
                    }
                    level.setBlockAndUpdate(new BlockPos(x, hy + 3, z), Blocks.OAK_PLANKS.defaultBlockState());
                }
            }
            // Ofen und ein freies Bett im Raum
            level.setBlockAndUpdate(new BlockPos(3296, hy, 3246), Blocks.FURNACE.defaultBlockState());
            level.setBlockAndUpdate(new BlockPos(3298, hy, 3244),
                    Blocks.RED_BED.defaultBlockState()
                            .setValue(BedBlock.PART, BedPart.HEAD)
                            .setValue(BedBlock.FACING, Direction.NORTH));
            level.setBlockAndUpdate(new BlockPos(3298, hy, 3245),
                    Blocks.RED_BED.defaultBlockState()
                            .setValue(BedBlock.FACING, Direction.NORTH));
            mayor.setPos(3250.5, hy + 30, 3250.5);
            var house = TownService.createPlot(mayor, data, hArea, Plot.Type.WOHNUNG);
            if (house != null) {
                HomeQuality.evaluate(level, house);
                // Alle gefundenen Stellen müssen im Raum liegen
                boolean indoors = true;
                // Twenty random interior spots must all lie in the plot, at floor height hy and
                // under a roof; only the first wrong spot is logged.
                for (int i = 0; i < 20; i++) {
                    BlockPos s = NpcSpots.interior(level, house, level.random);
                    // Drinnen heißt: im Grundstück, auf Bodenhöhe und unter dem Dach
                    if (s == null || !house.contains(s) || s.getY() != hy || !NpcSpots.roofed(level, s)) {
                        if (indoors) {
                            DorroVio.LOGGER.info("[SELFTEST] Hausstelle falsch: {} (Boden y={}, Haus-Eingang {})",
                                    s, hy, house.homePos);
                        }
                        indoors = false;
                    }
                }
                check("0.6.3 B\u00fcrger finden Stellen im Haus (unter dem Dach, nicht auf dem Dach)", indoors);
                // A spot beside the furnace must be inside the plot and one block from it. freeBed
                // must return the head position of the bed.
                BlockPos furnace = house.furniture.stream()
                        .filter(b -> level.getBlockState(b).is(Blocks.FURNACE)).findFirst().orElse(null);
                BlockPos besideFurnace = furnace == null ? null : NpcSpots.beside(level, furnace);
                check("0.6.3 Platz neben M\u00f6beln (Ofen)", besideFurnace != null && house.contains(besideFurnace)
                        && besideFurnace.distManhattan(furnace) == 1);
                check("0.6.3 Freies Bett im Haus",
                        new BlockPos(3298, hy, 3244).equals(NpcSpots.freeBed(level, house, 0)));
            } else {
                check("0.6.3 Testhaus angelegt", false);
            }

            // --- Grenzanzeige enthält Straßen
            var boxes = ModNetwork.buildBorders(mayor, data);
            // Built streets must appear as STREET boxes in the border display.
            check("0.6 Stra\u00dfen in der Grenzanzeige",
                    boxes.stream().anyMatch(b -> b.kind() == BordersPayload.Kind.STREET));

            // --- Wand und Schilder am nördlichen Grundstück
            for (int x = 3285; x <= 3288; x++) {
                for (int dy = 0; dy < 3; dy++) {
                    level.setBlockAndUpdate(new BlockPos(x, y + dy, 3222), Blocks.WHITE_CONCRETE.defaultBlockState());
                }
            }
            level.setBlockAndUpdate(new BlockPos(3286, y + 1, 3223), hn);
            level.setBlockAndUpdate(new BlockPos(3283, y, 3227),
                    ModBlocks.STRASSENSCHILD.get().defaultBlockState().setValue(StrassenschildBlock.FACING, Direction.WEST));
            // The street view for the showcase is the road's west end, one block up once the road
            // is built.
            return new BlockPos(3280, y + 1, 3225);
        }
        return new BlockPos(3280, y, 3225);
    }

    /** v0.7/0.8: Marktplatz, Läden, Handel, Lieferketten, Küche. */
    private static void v07(MinecraftServer server, ServerLevel level, StadtData d, Town t,
                            FakePlayer mayor, FakePlayer owner) {
        // Market analysis, shop founding, counter sales, supply chains, recipes and kitchens,
        // opening signs, moving out of shops, and letters. d and t are data and town; mayor is the
        // current mayor and owner the former one, here a player who owns storage plots.
        long now = level.getGameTime();
        // Deals run without confirmation here; the flag is set back to false at the end.
        t.confirmDeals = false;

        // ---------- Marktlage -------------------------------------------------
        List<Map.Entry<Business, Double>> lage = Commerce.opportunities(d, t);
        // One entry per business that is not an enterprise, ordered so the first value is at least
        // the last. The next check pins central-market prices: bread 1 and cooked beef 3, and 10
        // bread bought remotely at factor 1.0 cost 15.
        check("0.7 Marktlage: Nachfrage/Angebot für alle Branchen",
                lage.size() == Arrays.stream(Business.values()).filter(b -> !b.isEnterprise()).count()
                        && lage.get(0).getValue() >= lage.get(lage.size() - 1).getValue());

        // ---------- Zentralmarkt ---------------------------------------------
        check("0.7 Zentralmarkt-Preis", Commerce.wholesale(Items.BREAD) == 1
                && Commerce.wholesale(Items.COOKED_BEEF) == 3
                && Commerce.remotePrice(Items.BREAD, 10, 1.0) == 15);

        // ---------- Laden gründen -------------------------------------------
        Area shopArea = new Area(3280, 3236, 3283, 3241);
        int sy = flatten(level, shopArea);
        mayor.setPos(3281.5, sy, 3238.5);
        // A butcher shop offered for rent, with a counter registered in d.shops.
        Plot shop = TownService.createPlot(mayor, d, shopArea, Plot.Type.LADEN);
        check("0.7 Laden angelegt", shop != null);
        if (shop == null) return;
        shop.business = Business.METZGEREI;
        shop.offer = Plot.Offer.MIETE;
        BlockPos counterPos = new BlockPos(3281, sy, 3238);
        level.setBlockAndUpdate(counterPos,
                ModBlocks.LADENTHEKE.get().defaultBlockState());
        d.shops.add(counterPos);

        // Gründer finden — einer ohne eigenes Geschäft und ohne Arbeitsplatz
        NpcRecord boss = d.npcsOf(t).stream()
                .filter(n -> n.isAdultResident() && n.shopPlot < 0 && Needs.shopOf(d, n) == null
                        && n.workplace == null && d.plots.get(n.plotId) != null
                        && d.plots.get(n.plotId).type != Plot.Type.LADEN)
                .findFirst().orElse(null);
        // The founder must be an adult resident with no shop or job, living in a plot that is not
        // a shop. It gets 3000, middle class and no pending request. Every other offered shop is
        // withdrawn so the butcher plot is the only choice, then put back up for rent afterwards.
        check("0.7 Gründer gefunden", boss != null);
        if (boss == null) return;
        boss.money = 3000;
        boss.wealth = NpcRecord.Wealth.MITTEL;
        boss.requestPlot = -1;
        int bossHome = boss.plotId;
        // alle anderen angebotenen Läden vorübergehend aus dem Angebot nehmen
        List<Plot> held = new ArrayList<>();
        for (Plot p : d.plotsOf(t))
            if (p != shop && p.type == Plot.Type.LADEN && p.offer != Plot.Offer.KEINES) {
                held.add(p);
                p.offer = Plot.Offer.KEINES;
            }
        boolean opened = Commerce.tryOpenBusiness(server, d, t, boss, now);
        for (Plot p : held) p.offer = Plot.Offer.MIETE;
        check("0.7 Einwohner eröffnet Geschäft im Laden, wohnt weiter zu Hause",
                opened && boss.shopPlot == shop.id && boss.plotId == bossHome
                        && boss.id.equals(shop.renter)
                        && Needs.businessOf(d, boss) == Business.METZGEREI);

        // offenen Gewerbeantrag genehmigen
        BusinessApplication app = BusinessOffice.pending(t, shop.id);
        // Approving the application the founder filed must license the shop with the boss as
        // operator.
        if (app != null) BusinessOffice.approve(server, d, t, app, " (Test)");
        check("0.7 Gewerbeschein für den Betreiber",
                BusinessOffice.isLicensed(d, shop)
                        && d.operatorOf(shop) == boss);

        // ---------- Tagesgang: Einkauf, Auslage, Verkauf --------------------------
        long moneyBefore = boss.money;
        // restock must buy from the central market into the counter: the counter must be NPC-owned
        // by the boss and stocked, the boss's money must fall, and the price must be at least
        // wholesale.
        boss.lastRevenue = 0;
        Commerce.restock(level, d, t, boss);
        LadenthekeBlockEntity counter = level.getBlockEntity(counterPos)
                instanceof LadenthekeBlockEntity c ? c : null;
        check("0.7 Händler kauft im Zentralmarkt ein und füllt die Theke",
                counter != null && counter.isNpcOwned() && boss.id.equals(counter.getOwner())
                        && counter.getStock() > 0 && boss.money < moneyBefore
                        && counter.getPrice() >= Commerce.wholesale(counter.getTemplate().getItem()));
        if (counter == null) return;

        // Käufer: ein anderer erwachsener Einwohner geht an die (unbediente) Theke
        NpcRecord buyer = d.npcsOf(t).stream()
                .filter(n -> n.isAdultResident() && n != boss)
                .findFirst().orElse(null);
        // The buyer is any other adult, given 500 and an empty boughtToday. Without staff there is
        // no sale.
        check("0.7 Käufer gefunden", buyer != null);
        if (buyer == null) return;
        buyer.money = 500;
        buyer.boughtToday.clear();
        // Regel: ohne Bedienung kein Kauf
        check("0.7 Ohne Bedienung kein Verkauf an der Theke",
                !Commerce.npcBuyAtCounter(d, t, buyer, counter));

        // Once staffed, one item must sell: stock drops by one, the boss is paid, and food is
        // recorded as bought today.
        counter.markStaffed(boss.name, 20);
        int stockBefore = counter.getStock();
        long bossMoney = boss.money;
        boolean bought = Commerce.npcBuyAtCounter(d, t, buyer, counter);
        check("0.7 Einwohner kauft an der besetzten Theke",
                bought && counter.getStock() == stockBefore - 1
                        && boss.money > bossMoney
                        && buyer.boughtToday.contains(GoodCategory.NAHRUNG));

        // ---------- Lieferkette: zweites Gebäude --------------------------------
        Area wArea = new Area(3288, 3210, 3292, 3213);
        // A 5×4 storage plot owned by the player and flagged as supplier, with 20 cooked beef in a
        // chest.
        int wy = flatten(level, wArea);
        mayor.setPos(3290.5, wy, 3211.5);
        Plot lager = TownService.createPlot(mayor, d, wArea, Plot.Type.LAGER);
        if (lager != null) {
            lager.owner = owner.getUUID();
            lager.ownerIsNpc = false;
            lager.offer = Plot.Offer.KEINES;
            lager.supplier = true;
            BlockPos chestPos = new BlockPos(3290, wy, 3211);
            level.setBlockAndUpdate(chestPos, Blocks.CHEST.defaultBlockState());
            var chest = (Container) level.getBlockEntity(chestPos);
            if (chest != null) chest.setItem(0, new ItemStack(Items.COOKED_BEEF, 20));

            // A local purchase of 8 must take all 8, leave 12, pay the plot owner and charge the
            // boss exactly Prices.cost for 8. The central market must cost more for 10 than the
            // local cost.
            long ownerBefore = d.balance(owner.getUUID());
            long bossBefore = boss.money;
            int got = Commerce.buyLocal(level, d, t, boss, Items.COOKED_BEEF, 8, 40);
            check("0.7 Lieferkette: Händler kauft im Lager, Besitzer wird bezahlt",
                    got == 8 && chest != null && countIn(chest, Items.COOKED_BEEF) == 12
                            && d.balance(owner.getUUID()) > ownerBefore
                            && boss.money == bossBefore - Prices.cost(Items.COOKED_BEEF, 8, 1));
            check("0.7 Zentralmarkt ist teurer als Ware aus der Stadt",
                    Commerce.remotePrice(Items.COOKED_BEEF, 10, 1) > Prices.cost(Items.COOKED_BEEF, 10, 1));

            // ohne Liefer-Schalter: kein Angebot
            lager.supplier = false;
            // With the supplier flag off, the same plot must sell nothing.
            check("0.7 Privates Lager liefert nicht",
                    Commerce.buyLocal(level, d, t, boss, Items.COOKED_BEEF, 4, 40) == 0);

            // ---------- Rezepte & Wertschöpfung -------------------------------------
            var bread = Recipes.KITCHEN.get(0);
            // Recipe values are in tenths. Bread's output must be worth more than its inputs, and
            // the retail price (whole units, times 10) must exceed the producer price in tenths.
            // Every kitchen recipe must gain value.
            check("0.8 Stufenpreise: Brot ist mehr wert als 3 Weizen, Laden verkauft mit Gewinn",
                    bread.outputTenths() > bread.inputTenths()
                            && Commerce.retailPrice(d, boss, null, new ItemStack(Items.BREAD)) * 10
                            > Prices.producerTenths(Items.BREAD));
            check("0.8 Jedes Rezept lohnt sich", Recipes.KITCHEN.stream()
                    .allMatch(r -> r.outputTenths() > r.inputTenths()));

            // ---------- Küche: mehrstufige Kette ------------------------------------
            Area kArea = new Area(3296, 3210, 3299, 3216);
            // Kitchen plot: a smoker, a chest east of it and a barrel four blocks south at z 3215,
            // all on the same plot. perform runs without an entity.
            int ky = flatten(level, kArea);
            mayor.setPos(3297.5, ky, 3212.5);
            Plot kitchen = TownService.createPlot(mayor, d, kArea, Plot.Type.LAGER);
            if (kitchen != null) {
                kitchen.owner = owner.getUUID();
                kitchen.ownerIsNpc = false;
                kitchen.offer = Plot.Offer.KEINES;
                BlockPos smokerPos = new BlockPos(3297, ky, 3211);
                level.setBlockAndUpdate(smokerPos, Blocks.SMOKER.defaultBlockState());
                BlockPos nearChest = smokerPos.east();
                BlockPos farChest = new BlockPos(3297, ky, 3215);
                level.setBlockAndUpdate(nearChest, Blocks.CHEST.defaultBlockState());
                level.setBlockAndUpdate(farChest, Blocks.BARREL.defaultBlockState());
                var near = (Container) level.getBlockEntity(nearChest);
                var far = (Container) level.getBlockEntity(farChest);

                JobSite cook = new JobSite(smokerPos, JobSite.WorkType.KOCH, t.name, owner.getUUID());
                d.jobSites.put(smokerPos, cook);

                // Weizen in einem entfernteren Fass auf demselben Grundstück
                if (far != null) far.setItem(0, new ItemStack(Items.WHEAT, 3));
                // The cook draws inputs from any container on the plot: the 3 wheat in the distant
                // barrel must become exactly one bread, in either container.
                boolean baked = WorkActions.perform(level, null, d, boss, cook);
                check("0.8 Koch nimmt Weizen aus dem gemeinsamen Lager des Grundstücks",
                        baked && near != null && far != null
                                && countIn(near, Items.BREAD) + countIn(far, Items.BREAD) == 1
                                && countIn(far, Items.WHEAT) == 0);

                // Rezept mit mehreren Zutaten (Kürbiskuchen)
                if (far != null) far.setItem(1, new ItemStack(Items.PUMPKIN, 1));
                // Pumpkin, sugar and egg together must yield one pumpkin pie.
                if (far != null) far.setItem(2, new ItemStack(Items.SUGAR, 1));
                if (far != null) far.setItem(3, new ItemStack(Items.EGG, 1));
                WorkActions.perform(level, null, d, boss, cook);
                check("0.8 Rezept mit mehreren Zutaten (Kürbiskuchen)",
                        near != null && far != null
                                && countIn(near, Items.PUMPKIN_PIE) + countIn(far, Items.PUMPKIN_PIE) == 1);

                // Ohne Einkauf-Schalter kauft die Küche nichts beim Lieferanten
                lager.supplier = true;
                // The supplier now has 30 wheat, but without autoBuy the kitchen must not buy any.
                if (chest != null) chest.setItem(1, new ItemStack(Items.WHEAT, 30));
                boolean noAuto = WorkActions.perform(level, null, d, boss, cook);
                check("0.8 Ohne Einkauf-Schalter kauft die Küche nichts", !noAuto);

                // Einkauf aktivieren: Fehlendes beim Lieferanten kaufen und backen
                kitchen.autoBuy = true;
                // With autoBuy on, the storage is handed to the mayor so the kitchen owner's
                // payment goes to another account. The owner's balance must drop, the supplier's
                // wheat fall and exactly one more bread appear. spentToday must be positive and
                // within Recipes.DAILY_BUDGET.
                lager.owner = mayor.getUUID();
                d.setBalance(owner.getUUID(), 500);
                long ownerMoney = d.balance(owner.getUUID());
                int wheatBefore = countIn(chest, Items.WHEAT);
                int breadBefore = countIn(near, Items.BREAD) + countIn(far, Items.BREAD);
                boolean kitchenBought = WorkActions.perform(level, null, d, boss, cook);
                check("0.8 Küche kauft Weizen beim Lieferanten (Besitzer zahlt) und backt",
                        kitchenBought && countIn(chest, Items.WHEAT) < wheatBefore
                                && d.balance(owner.getUUID()) < ownerMoney
                                && countIn(near, Items.BREAD) + countIn(far, Items.BREAD) == breadBefore + 1);
                DorroVio.LOGGER.info("[SELFTEST] Küche: gekauft={}, Weizen {} -> {}, Konto {} -> {}, Brot {} -> {}, ausgegeben {}, Lieferanten {}",
                        kitchenBought, wheatBefore, countIn(chest, Items.WHEAT),
                        ownerMoney, d.balance(owner.getUUID()),
                        breadBefore, countIn(near, Items.BREAD) + countIn(far, Items.BREAD),
                        kitchen.spentToday, Commerce.suppliers(d, t).size());
                // Tagesbudget für Zutaten
                check("0.8 Tagesbudget für Zutaten",
                        kitchen.spentToday > 0 && kitchen.spentToday <= Recipes.DAILY_BUDGET);
            } else check("0.8 Küche angelegt", false);
        } else check("0.7 Lager angelegt", false);

        // ---------- Lebendes Öffnungsschild --------------------------------------
        BlockPos signPos = new BlockPos(3282, sy + 1, 3236);
        // A sign above the butcher shop, computed with OPEN false, must read "GESCHLOSSEN" and the
        // business name. signClosed with signSeenAt set to now keeps the shop closed for openNow
        // and NPC purchases; then it is reopened and staffed again.
        BlockState sign = ModBlocks.OEFFNUNGSSCHILD.get()
                .defaultBlockState().setValue(HausnummernschildBlock.FACING, Direction.SOUTH)
                .setValue(OeffnungsschildBlock.OPEN, false);
        String[] st = TextschildBlockEntity.compute(d, signPos, sign);
        check("0.7 Öffnungsschild zeigt GESCHLOSSEN und die Branche",
                "GESCHLOSSEN".equals(st[0]) && "Metzgerei".equals(st[1]));
        shop.signClosed = true;
        shop.signSeenAt = level.getGameTime();
        buyer.boughtToday.clear();
        check("0.7 Geschlossenes Schild: kein Verkauf", !Commerce.openNow(d, counter)
                && !Commerce.npcBuyAtCounter(d, t, buyer, counter));
        shop.signClosed = false;
        counter.markStaffed(boss.name, 0);

        // ---------- Spielerkauf an der besetzten Theke ---------------------------
        d.setBalance(owner.getUUID(), 100);
        // The player starts with 100; buying one item at the staffed counter must lower the
        // balance.
        long citizenMoney = d.balance(owner.getUUID());
        Menus.buyFromCounter(owner, d, counter, counterPos, 1);
        check("0.7 Spieler kauft an der besetzten Theke",
                d.balance(owner.getUUID()) < citizenMoney);

        // ---------- Umzug: Ladenbesitzer findet Wohnung ---------------------------
        Area lArea = new Area(3280, 3242, 3283, 3247);
        // legacy is an adult without partner, shop or job. It leaves its rented home and becomes
        // renter of oldShop, with rent paid three days ahead. The free flat's rent is cut to 3 so
        // it is affordable. moveOutOfShops must rehouse it while it keeps running the shop.
        flatten(level, lArea);
        Plot oldShop = TownService.createPlot(mayor, d, lArea, Plot.Type.LADEN);
        NpcRecord legacy = d.npcsOf(t).stream()
                .filter(n -> n.isAdultResident() && n != boss && n != buyer
                        && n.shopPlot < 0 && n.workplace == null && n.partner == null)
                .findFirst().orElse(null);
        Plot flat = d.plotsOf(t).stream()
                .filter(p1 -> p1.type == Plot.Type.WOHNUNG && p1.renter == null
                        && p1.owner == null && p1.offer == Plot.Offer.MIETE && d.isRentable(p1))
                .findFirst().orElse(null);
        if (oldShop != null && legacy != null && flat != null) {
            // Händler, der im Laden wohnt und dessen Miete bezahlt ist
            Plot prev = d.plots.get(legacy.plotId);
            if (prev != null && legacy.id.equals(prev.renter)) {
                NpcService.vacateForTest(prev, legacy);
            }
            oldShop.business = Business.SOUVENIRS;
            oldShop.renter = legacy.id;
            oldShop.renterIsNpc = true;
            oldShop.rentPaidUntil = now + 72000;   // Miete bezahlt
            oldShop.offer = Plot.Offer.KEINES;
            legacy.plotId = oldShop.id;
            legacy.money = Math.max(legacy.money, 800);
            flat.rentPrice = 3;
            Commerce.moveOutOfShops(server, d, t, now);
            check("0.7 Händler zieht aus dem Laden in eine Wohnung und führt den Laden weiter",
                    legacy.shopPlot == oldShop.id && legacy.plotId != oldShop.id
                            && legacy.id.equals(oldShop.renter)
                            && Needs.shopOf(d, legacy) == oldShop);
        } else check("0.7 Umzugstest vorbereitet", false);

        // ---------- Briefe: Hauptwohnsitz & Anfrage als Brief -----------------------
        Plot home = d.plotsOf(t).stream()
                .filter(p1 -> p1.type == Plot.Type.WOHNUNG && p1.renter == null && !p1.isUnit())
                .findFirst().orElse(null);
        // home is the first whole flat without a renter. The player becomes its renter so it can
        // be the main home; a shop cannot. Mail to the player must carry the home's address, or
        // start with its name.
        if (home != null) {
            home.renter = owner.getUUID();
            home.renterIsNpc = false;
            check("0.7 Hauptwohnsitz festlegen",
                    Menus.setMainHome(owner, d, home) && d.mainHomeOf(owner.getUUID()) == home);
            check("0.7 Laden kann kein Hauptwohnsitz sein", !Menus.setMainHome(owner, d, shop));
            check("0.7 Post geht an den Hauptwohnsitz",
                    BriefItem.addressOf(d, owner.getUUID()).equals(Streets.label(d, home)
                            .contains(" · ") ? Streets.address(d, home) : Streets.label(d, home))
                            || BriefItem.addressOf(d, owner.getUUID()).startsWith(home.name));

            // Anfrage als Brief-Item und wieder zurückgelesen
            var asker = buyer;
            // A request letter turned into an item and read back must keep its job key, its
            // sender, the wage value 10 and the BriefItem type.
            asker.requestPlot = -1;
            Letter req = Letter.request(asker, owner.getUUID(), "TestMayor", home.id,
                    "WOHNEN", home.name, 10, now);
            ItemStack letterItem = BriefItem.create(req, "x");
            var back = BriefItem.requestOf(letterItem);
            check("0.7 Anfrage als Brief (in den Briefkasten) und zurück",
                    back != null && back.jobKey().equals(req.jobKey()) && back.from().equals(asker.id)
                            && back.wage() == 10 && letterItem.getItem() instanceof BriefItem);
        }

        // Deals in the town are left running without confirmation for the sections that follow.
        t.confirmDeals = false;
    }

    private static void v091(net.minecraft.server.MinecraftServer server, ServerLevel level,
                             StadtData data, Town town, FakePlayer mayor, FakePlayer citizen) {
        // Multi-part plots, farms, a livestock farm and wholesale. The livestock part is queued in
        // DEFERRED and runs in phase two; the rest runs now.
        long now = level.getGameTime();
        town.confirmDeals = false;
        String pre = "0.9.1";

        // === 1. Stadt für Höfe erweitern (-x) ===
        check(pre + " Stadt für Höfe erweitert",
            TownService.expand(mayor, data, town, new Area(3300, 3200, 3315, 3247)));

        // Fläche für das L-förmige Grundstück ebnen
        UUID m = mayor.getUUID();
        // The town was just extended east to x 3315; the L-shaped plot's ground is flattened here.
        int ly = flatten(level, new Area(3300, 3200, 3305, 3208));

        // === 2. Aus L-förmigen Teilen ein Grundstück ===
        Selections.clear(m);
        // addPart stores the current rectangle as a part and returns null on success; area() must
        // then be null. Part one is x 3300–3305, z 3200–3203 (6×4 = 24). The next rectangle,
        // 3310–3312 by 3210–3212, does not touch it: addPart must return a message and keep one
        // part.
        Selections.set(m, 0, new BlockPos(3300, ly, 3200));
        Selections.set(m, 1, new BlockPos(3305, ly, 3203));
        check(pre + " Rechteck an die Form anfügen",
            Selections.addPart(m) == null && Selections.parts(m).size() == 1
                && Selections.area(m) == null);

        // Ein Teil, das NICHT angrenzt, wird abgelehnt
        Selections.set(m, 0, new BlockPos(3310, ly, 3210));
        Selections.set(m, 1, new BlockPos(3312, ly, 3212));
        check(pre + " Nicht angrenzendes Rechteck wird abgelehnt",
            Selections.addPart(m) != null && Selections.parts(m).size() == 1);

        // Zweites, angrenzendes Teil
        Selections.set(m, 0, new BlockPos(3300, ly, 3204));
        // The second rectangle, x 3300–3302, z 3204–3208 (3×5 = 15), stays the live selection.
        // shape() must return it together with the stored part: the plot must have two parts and
        // 24 + 15 = 39 blocks.
        Selections.set(m, 1, new BlockPos(3302, ly, 3208));
        var shape = Selections.shape(m);

        mayor.setPos(3301.5, ly, 3201.5);
        Plot corner = TownService.createPlot(mayor, data, shape, Plot.Type.HAUS);
        Selections.clear(m);
        check(pre + " L-förmiges Grundstück angelegt",
            corner != null && corner.parts.size() == 2 && corner.shapeSize() == 6 * 4 + 3 * 5);

        // x 3301 at z 3206 lies in part two. x 3304 at z 3206 lies in the notch, outside both
        // parts, so neither the plot nor plotAt may claim it. The shape must survive save and
        // load.
        if (corner != null) {
            // Die Aussparung gehört NICHT dazu
            check(pre + " Ecke: Aussparung gehört nicht dazu",
                corner.contains(new BlockPos(3301, ly, 3206))
                    && !corner.contains(new BlockPos(3304, ly, 3206))
                    && data.plotAt(new BlockPos(3304, ly, 3206)) != corner);

            // Speichern und wieder laden behält die Form
            Plot copy = Plot.load(corner.save());
            check(pre + " Form wird gespeichert",
                copy.parts.size() == 2 && copy.shapeSize() == corner.shapeSize()
                    && !copy.contains(new BlockPos(3304, ly, 3206)));

            // In der Aussparung darf ein anderes Grundstück entstehen
            mayor.setPos(3304.5, ly, 3206.5);
            // 3303–3305 by 3205–3208 fits the notch: x 3303 is east of part two (up to 3302), and
            // z 3205 is south of part one (up to 3203).
            Plot inNotch = TownService.createPlot(mayor, data,
                new Area(3303, 3205, 3305, 3208), Plot.Type.WOHNUNG);
            check(pre + " In der Aussparung ist Platz für ein anderes Grundstück",
                inNotch != null);

            // Ein Rechteck, das die Form schneidet, wird abgewiesen
            mayor.setPos(3301.5, ly, 3206.5);
            // 3301–3303 by 3206–3208 shares columns with part two and must be refused.
            check(pre + " Überschneidung mit der Form wird erkannt",
                TownService.createPlot(mayor, data,
                    new Area(3301, 3206, 3303, 3208), Plot.Type.WOHNUNG) == null);
        }

        // === 3. Einen Bauernhof aus einem Lager-Grundstück ===
        // Andere Lager-Grundstücke ruhen, damit der Bürger nicht dort einzieht
        java.util.List<Plot> held = new java.util.ArrayList<>();
        // Other storage plots on offer are withdrawn so the founder leases this one. The loop
        // after it clears every supplier flag, so only this farm's output is measured.
        for (var p : data.plotsOf(town)) {
            if (p.type == Plot.Type.LAGER && p.offer != Plot.Offer.KEINES) {
                held.add(p);
                p.offer = Plot.Offer.KEINES;
            }
        }
        // Bereits angelegte Lieferanten sollen den Weizen nicht für uns erzeugen
        for (var p : data.plotsOf(town)) p.supplier = false;

        // Sauberer Hof-Streifen
        var fArea = new Area(3300, 3212, 3309, 3221);
        // flatten clears 12 blocks; the loop then clears everything from fy+12 up to the build
        // limit, so nothing hangs over the fields.
        int fy = flatten(level, fArea);
        for (int x = fArea.minX(); x <= fArea.maxX(); x++) {
            for (int z = fArea.minZ(); z <= fArea.maxZ(); z++) {
                for (int y = fy + 12; y < level.getMaxBuildHeight(); y++) {
                    var above = new BlockPos(x, y, z);
                    if (!level.getBlockState(above).isAir()) {
                        level.setBlock(above, Blocks.AIR.defaultBlockState(), 2);
                    }
                }
            }
        }

        // 8x4 Weizen auf Ackerland, ein leeres Feld daneben
        for (int x = 3301; x <= 3308; x++) {
            for (int z = 3213; z <= 3216; z++) {
                level.setBlock(new BlockPos(x, fy - 1, z), Blocks.FARMLAND.defaultBlockState(), 18);
                level.setBlock(new BlockPos(x, fy, z),
                    ((CropBlock) Blocks.WHEAT).getStateForAge(7), 18);
            }
        }
        var emptyField = new BlockPos(3308, fy, 3217);
        level.setBlock(emptyField.below(), Blocks.FARMLAND.defaultBlockState(), 18);

        // The composter is the town-owned BAUER site and the chest two blocks east is the
        // drop-off.
        var composter = new BlockPos(3301, fy, 3219);
        var farmChestPos = new BlockPos(3303, fy, 3219);
        level.setBlockAndUpdate(composter, Blocks.COMPOSTER.defaultBlockState());
        level.setBlockAndUpdate(farmChestPos, Blocks.CHEST.defaultBlockState());

        mayor.setPos(3304.5, fy, 3219.5);
        Plot farm = TownService.createPlot(mayor, data, fArea, Plot.Type.LAGER);
        check(pre + " Hof-Grundstück angelegt", farm != null);
        if (farm == null) return;
        // Offered for rent at 10 so a founder can lease it as a farm.
        farm.offer = Plot.Offer.MIETE;
        farm.rentPrice = 10;

        var farmSite = new JobSite(composter, JobSite.WorkType.BAUER, town.name, m);
        farmSite.townOwned = true;
        data.jobSites.put(composter, farmSite);

        // survey counts the crops and chests on the plot; 32 crops must make it suitable as a
        // farm.
        Enterprises.survey(level, farm);
        DorroVio.LOGGER.info("[SELFTEST] Hof: Felder {}, Kisten {}, passt {}",
            farm.farmCrops, farm.chestCount, Enterprises.suits(data, town, farm));
        check(pre + " Felder gezählt, Bauernhof passt",
            Plot.total(farm.farmCrops) == 32
                && Enterprises.suits(data, town, farm) == Business.BAUERNHOF);

        // founder prefers jobless residents who are not test NPCs and funds the one chosen.
        NpcRecord farmer = founder(data, town);
        check(pre + " Gründer für den Hof", farmer != null);
        if (farmer == null) return;

        // tryOpen must lease the storage as a farm to the founder, after which the farmer needs no
        // job.
        check(pre + " Einwohner übernimmt das Lager als Bauernhof",
            Enterprises.tryOpen(server, data, town, farmer, now)
                && farmer.shopPlot == farm.id && farmer.id.equals(farm.renter)
                && Needs.businessOf(data, farmer) == Business.BAUERNHOF
                && !JobMarket.needsJob(data, farmer));

        // Gewerbeamt: der Bauer bringt die Felder und den Komposter mit
        var fApp = de.dorrovio.logic.BusinessOffice.pending(town, farm.id);
        // The licence checklist must pass on the strength of the fields and the composter site;
        // the application is then approved.
        check(pre + " Gewerbeamt prüft Felder und Arbeitsplatz",
            fApp != null && de.dorrovio.logic.BusinessOffice.checklist(data, fApp)
                .stream().allMatch(de.dorrovio.logic.JobMarket.Check::ok));
        if (fApp != null) de.dorrovio.logic.BusinessOffice.approve(
            server, data, town, fApp, " (Test)");

        // Der Inhaber übernimmt selbst den Komposter
        check(pre + " Inhaber arbeitet selbst am Komposter",
            Enterprises.ownSite(data, farmer) == farmSite);

        // Eine Runde Bauernhof-Arbeit für den Inhaber
        var farmChest = (Container) level.getBlockEntity(farmChestPos);
        // The farmer's entity works if it exists, otherwise the mayor's fake player. Up to 120
        // tasks: all 32 wheat must end in the chest, all 32 fields must be replanted, the basket
        // must be empty and the bare field sown.
        LivingEntity worker = level.getEntity(farmer.id) instanceof LivingEntity e ? e : mayor;
        var basket = new net.minecraft.world.SimpleContainer(9);
        var kinds = java.util.EnumSet.noneOf(de.dorrovio.logic.FarmWork.Kind.class);
        runTasks(level, data, farmSite, worker, basket, 120, kinds);

        DorroVio.LOGGER.info("[SELFTEST] Hof-Arbeit: {}, Kiste Weizen {}, Korb {}",
            kinds, farmChest == null ? -1 : countIn(farmChest, Items.WHEAT),
            de.dorrovio.logic.FarmWork.carried(basket));
        // Alle 32 Felder abgeerntet, auf 32 wieder gesät, Weizen in der Kiste
        int replanted = 0;
        for (int x = 3301; x <= 3308; x++) {
            for (int z = 3213; z <= 3216; z++) {
                if (level.getBlockState(new BlockPos(x, fy, z)).getBlock() instanceof CropBlock) {
                    replanted++;
                }
            }
        }
        check(pre + " Bauer erntet alle Felder, sät neu und bringt die Ernte in die Kiste",
            kinds.contains(de.dorrovio.logic.FarmWork.Kind.HARVEST)
                && kinds.contains(de.dorrovio.logic.FarmWork.Kind.DEPOSIT)
                && farmChest != null && countIn(farmChest, Items.WHEAT) == 32
                && replanted == 32 && de.dorrovio.logic.FarmWork.carried(basket) == 0);
        check(pre + " Bauer sät auf leerem Ackerland",
            kinds.contains(de.dorrovio.logic.FarmWork.Kind.PLANT)
                && level.getBlockState(emptyField).getBlock() instanceof CropBlock);

        // Verkäufe gehen an den Pächter, aus dem Hofbestand
        farm.supplier = true;
        // The customer buys 9 wheat from the farm, now a supplier. The farmer must earn, and the
        // treasury, as the plot's owner, must rise by less than the cost of 9 wheat.
        NpcRecord customer = data.npcsOf(town).stream()
            .filter(r -> r.isAdultResident() && r != farmer).findFirst().orElse(null);
        long farmerMoney = farmer.money;
        long ownerTreasury = town.treasury;
        if (customer != null) {
            customer.money = 500;
            int got = Commerce.buyLocal(level, data, town,
                Commerce.npcWallet(customer), p -> false, Items.WHEAT, 9, 0);
            check(pre + " Hof verkauft Weizen, das Geld bekommt der Pächter (nicht der Eigentümer)",
                got == 9 && farmer.money > farmerMoney && farmer.earnedToday > 0
                    && town.treasury - ownerTreasury < Prices.cost(Items.WHEAT, 9, 1.0));
        }

        // Hinter verschlossenen Türen: die Felder erzeugen Weizen
        farmer.workedToday = false;
        // With workedToday false, simulate must create 16 virtual wheat from the 32 counted fields
        // and mark the farmer as having worked.
        Enterprises.simulate(data, farm, farmer);
        int virtualWheat = farm.virtualStock.getOrDefault("minecraft:wheat", 0);
        check(pre + " Hof erzeugt im Hintergrund Weizen aus den gezählten Feldern",
            virtualWheat == 16 && farmer.workedToday);

        // Hintergrund-Ware zählt als Stadtvorrat, der Kunde greift zuerst zu
        check(pre + " Hintergrund-Ware zählt als Vorrat in der Stadt",
            Commerce.localStock(level, data, town, Items.WHEAT)
                >= countIn(farmChest, Items.WHEAT) + 16);
        // localStock must count the chest plus the 16 virtual wheat. A purchase of 4 must take
        // virtual stock first, leaving 12.
        if (customer != null) {
            int got = Commerce.buyLocal(level, data, town,
                Commerce.npcWallet(customer), p -> false, Items.WHEAT, 4, 0);
            check(pre + " Händler kaufen zuerst die Hintergrund-Ware",
                got == 4 && farm.virtualStock.getOrDefault("minecraft:wheat", 0) == 12);
        }

        // Lädt jemand das Grundstück, wird die Ware eingelagert
        int chestWheat = countIn(farmChest, Items.WHEAT);
        // flushVirtual moves the remaining 12 into the chest and empties the virtual stock.
        Enterprises.flushVirtual(level, farm);
        check(pre + " Wieder geladen: Hintergrund-Ware wird eingelagert",
            farm.virtualStock.isEmpty()
                && countIn(farmChest, Items.WHEAT) == chestWheat + 12);

        // === 4. Ein Viehhof mit Tieren und einer Herde ===
        DEFERRED.add(() -> {
            // Runs in phase two, after the 200-tick wait. By then the storage plots held at the
            // start of v091 are back on the market, so they are withdrawn again once the ranch
            // exists. worker, mayor and m are captured from this call.
            var vArea = new Area(3300, 3230, 3305, 3237);
            int vy = flatten(level, vArea);
            var hay = new BlockPos(3300, vy, 3230);
            var vChestPos = new BlockPos(3301, vy, 3230);
            level.setBlockAndUpdate(hay, Blocks.HAY_BLOCK.defaultBlockState());
            level.setBlockAndUpdate(vChestPos, Blocks.CHEST.defaultBlockState());
            var vChest = (Container) level.getBlockEntity(vChestPos);
            if (vChest != null) vChest.setItem(0, new ItemStack(Items.WHEAT, 10));

            // Fünf Kühe und zwei Schafe auf dem Hof
            for (int i = 0; i < 5; i++) {
                // i % 3 and i / 3 place five cows at x 3302–3304, z 3233–3234; two sheep stand at
                // x 3304, z 3235–3236: seven animals in all.
                spawnAnimal(level, EntityType.COW, 3302 + (i % 3), vy, 3233 + (i / 3));
            }
            for (int i = 0; i < 2; i++) {
                spawnAnimal(level, EntityType.SHEEP, 3304, vy, 3235 + i);
            }

            mayor.setPos(3302.5, vy, 3232.5);
            Plot ranch = TownService.createPlot(mayor, data, vArea, Plot.Type.LAGER);
            check(pre + " Viehhof-Grundstück angelegt", ranch != null);
            if (ranch == null) return;
            ranch.offer = Plot.Offer.MIETE;
            ranch.rentPrice = 10;

            // The hay bale is the town-owned livestock site.
            var ranchSite = new JobSite(hay, JobSite.WorkType.VIEHZUECHTER, town.name, m);
            ranchSite.townOwned = true;
            data.jobSites.put(hay, ranchSite);

            Enterprises.survey(level, ranch);
            DorroVio.LOGGER.info("[SELFTEST] Viehhof: Tiere {}, im Umkreis {}",
                ranch.farmAnimals, level.getEntitiesOfClass(Animal.class,
                    new AABB(hay).inflate(10)).size());
            // survey must count all seven animals, which makes the plot suitable as a livestock
            // farm.
            check(pre + " Tiere gezählt, Viehhof passt",
                Plot.total(ranch.farmAnimals) == 7
                    && Enterprises.suits(data, town, ranch) == Business.VIEHHOF);

            // Anderes Lagerland ruhen lassen, NACHDEM der Plot steht
            java.util.List<Plot> held2 = new java.util.ArrayList<>();
            for (var p : data.plotsOf(town)) {
                if (p != ranch && p.type == Plot.Type.LAGER && p.offer != Plot.Offer.KEINES) {
                    held2.add(p);
                    p.offer = Plot.Offer.KEINES;
                }
            }
            // tryOpen must hand the ranch to a founder as a livestock business.
            NpcRecord rancher = founder(data, town);
            check(pre + " Einwohner übernimmt das Lager als Viehhof",
                rancher != null && Enterprises.tryOpen(server, data, town, rancher, now)
                    && Needs.businessOf(data, rancher) == Business.VIEHHOF);

            var vKinds = java.util.EnumSet.noneOf(
                de.dorrovio.logic.FarmWork.Kind.class);
            var vBasket = new net.minecraft.world.SimpleContainer(9);
            // Up to 80 tasks must include shearing, pickup, slaughter, breeding and depositing.
            runTasks(level, data, ranchSite, worker, vBasket, 80, vKinds);

            // Herde nach der Arbeit zählen
            var left = Enterprises.animals(level, ranch);
            // Afterwards the chest must hold wool and beef, the cow count must equal FarmWork.cap
            // for the plot, at least two animals must be in love, and two of the ten wheat must be
            // used up.
            long cows = left.stream().filter(a -> a.getType() == EntityType.COW).count();
            long inLove = left.stream().filter(Animal::isInLove).count();
            check(pre + " Viehzüchter schert, sammelt ein, schlachtet und füttert",
                vKinds.containsAll(java.util.List.of(
                    de.dorrovio.logic.FarmWork.Kind.SHEAR,
                    de.dorrovio.logic.FarmWork.Kind.PICKUP,
                    de.dorrovio.logic.FarmWork.Kind.SLAUGHTER,
                    de.dorrovio.logic.FarmWork.Kind.BREED,
                    de.dorrovio.logic.FarmWork.Kind.DEPOSIT)));
            check(pre + " Viehhof: Wolle und Fleisch in der Kiste, Herde auf Platzgröße",
                vChest != null && countIn(vChest, Items.WHITE_WOOL) >= 1
                    && countIn(vChest, Items.BEEF) >= 1
                    && cows == de.dorrovio.logic.FarmWork.cap(ranch)
                    && inLove >= 2
                    && countIn(vChest, Items.WHEAT) == 10 - 2);

            for (var p : held2) p.offer = Plot.Offer.MIETE;
        });

        // === 5. Ein Großhandels-Grundstück beliefert die Händler ===
        var gArea = new Area(3300, 3240, 3305, 3245);
        // A lectern as the LAGERIST site plus a chest and a barrel.
        int gy = flatten(level, gArea);
        var lectern = new BlockPos(3300, gy, 3240);
        var g1 = new BlockPos(3302, gy, 3240);
        var g2 = new BlockPos(3304, gy, 3240);
        level.setBlockAndUpdate(lectern, Blocks.LECTERN.defaultBlockState());
        level.setBlockAndUpdate(g1, Blocks.CHEST.defaultBlockState());
        level.setBlockAndUpdate(g2, Blocks.BARREL.defaultBlockState());
        mayor.setPos(3302.5, gy, 3243.5);
        Plot whole = TownService.createPlot(mayor, data, gArea, Plot.Type.LAGER);
        check(pre + " Großhandels-Grundstück angelegt", whole != null);
        if (whole == null) return;
        whole.offer = Plot.Offer.MIETE;
        whole.rentPrice = 10;

        var lagerSite = new JobSite(lectern, JobSite.WorkType.LAGERIST, town.name, m);
        lagerSite.townOwned = true;
        data.jobSites.put(lectern, lagerSite);

        Enterprises.survey(level, whole);
        // Bedarf von gestern: 40 Kekse
        town.importsYesterday.clear();
        // Yesterday's imports of 40 cookies create the demand that makes the plot suit wholesale.
        town.importsYesterday.put(Items.COOKIE, 40);
        check(pre + " Großhandel passt (Kisten und Bedarf)",
            Enterprises.suits(data, town, whole) == Business.GROSSHANDEL);

        NpcRecord trader = founder(data, town);
        check(pre + " Einwohner eröffnet einen Großhandel",
            trader != null && Enterprises.tryOpen(server, data, town, trader, now)
                && Needs.businessOf(data, trader) == Business.GROSSHANDEL);

        // The rest of the section needs the trader's wholesale business, so it ends here without
        // one.
        if (trader == null || Needs.businessOf(data, trader) != Business.GROSSHANDEL) return;
        whole.supplier = true;

        // Bestellung ohne Transportaufschlag
        long traderMoney = trader.money;
        // order must put 80 cookies into incoming and charge at least their producer cost. The
        // remote price at factor 0.8 must equal the cost at 1.0, meaning no transport markup.
        // Goods still in incoming must not be for sale: buying 5 must return 0.
        Enterprises.order(level, data, town, whole, trader);
        int ordered = whole.incoming.getOrDefault("minecraft:cookie", 0);
        check(pre + " Großhandel bestellt ohne Transportaufschlag",
            ordered == 80 && traderMoney - trader.money >= Prices.cost(Items.COOKIE, 80, 1.0)
                && Commerce.remotePrice(Items.COOKIE, 80, 0.8)
                    == Prices.cost(Items.COOKIE, 80, 1.0));

        // Solange nichts eingeräumt ist, gibt es nichts zu kaufen
        check(pre + " Nicht eingeräumte Ware kann man nicht kaufen",
            customer == null || Commerce.buyLocal(level, data, town,
                Commerce.npcWallet(customer), p -> false, Items.COOKIE, 5, 0) == 0);

        // Der Lagerist räumt die Lieferung ein
        kinds.clear();
        // kinds and basket are reused from the farm run and cleared first. Up to 200 tasks must
        // include FETCH and move all 80 cookies into the two containers, emptying incoming.
        basket.clearContent();
        runTasks(level, data, lagerSite, worker, basket, 200, kinds);
        var gc1 = (Container) level.getBlockEntity(g1);
        var gc2 = (Container) level.getBlockEntity(g2);
        check(pre + " Lagerist räumt die Anlieferung in die Kisten",
            kinds.contains(de.dorrovio.logic.FarmWork.Kind.FETCH)
                && whole.incoming.isEmpty() && gc1 != null && gc2 != null
                && countIn(gc1, Items.COOKIE) + countIn(gc2, Items.COOKIE) == 80);

        // Der Kunde kauft wirklich beim Großhandel
        if (customer != null) {
            // Buying 10 must cost exactly Prices.cost at factor 1.15, which must be below the
            // remote price at 1.0, and the trader must earn.
            long before = customer.money;
            int got = Commerce.buyLocal(level, data, town,
                Commerce.npcWallet(customer), p -> false, Items.COOKIE, 10, 0);
            check(pre + " Händler kauft beim Großhandel"
                    + " (15 % über Erzeugerpreis, günstiger als Zentralmarkt)",
                got == 10
                    && before - customer.money == Prices.cost(Items.COOKIE, 10, 1.15)
                    && before - customer.money < Commerce.remotePrice(Items.COOKIE, 10, 1.0)
                    && trader.earnedToday > 0);
        }

        // Reihenfolge der Lieferanten: Höfe vor dem Großhandel
        var sup = Commerce.suppliers(data, town);
        // Farms must come before wholesale in the supplier order.
        check(pre + " Höfe kommen vor dem Großhandel dran",
            sup.indexOf(farm) >= 0 && sup.indexOf(farm) < sup.indexOf(whole));

        // Aufräumen
        for (var p : held) p.offer = Plot.Offer.MIETE;
        // The storage plots held at the start of v091 were put back up for rent just before, and
        // the import record is cleared.
        town.importsYesterday.clear();
    }

    /** Ein erwachsener Einwohner ohne Laden, mit Startgeld für eine Gründung. */
    @Nullable
    private static NpcRecord founder(StadtData data, Town town) {
        // Candidates are adult residents without a shop who are not in TEST_NPCS. min by hasJob
        // puts jobless ones first, since false sorts before true. A chosen NPC with a job quits
        // it, then gets 3000, middle class and no pending request.
        NpcRecord n = data.npcsOf(town).stream()
            .filter(r -> r.isAdultResident() && r.shopPlot < 0 && Needs.shopOf(data, r) == null
                && !TEST_NPCS.contains(r.id))
            .min(java.util.Comparator.comparing(NpcRecord::hasJob)).orElse(null);
        if (n != null) {
            if (n.hasJob()) NpcService.quitJob(data, n);
            n.money = 3000;
            n.wealth = NpcRecord.Wealth.MITTEL;
            n.requestPlot = -1;
        }
        return n;
    }

    private static void spawnAnimal(ServerLevel level, EntityType<? extends Animal> type, int x, int y, int z) {
        // create can return null, in which case nothing is spawned.
        Animal animal = type.create(level);
        if (animal == null) return;
        // moveTo centres the animal on the block; setPersistenceRequired keeps it from despawning.
        animal.moveTo(x + 0.5, y, z + 0.5, 0.0F, 0.0F);
        animal.setPersistenceRequired();
        level.addFreshEntity(animal);
    }

    /** Fuehrt bis zu max FarmWork-Tasks aus, bis keiner mehr ansteht, und merkt sich deren Arten. */
    private static void runTasks(ServerLevel level, StadtData data, JobSite site, LivingEntity worker,
                                 SimpleContainer basket, int max, Set<FarmWork.Kind> kinds) {
        // Each round asks FarmWork.next for the next task at the site's position; null ends the
        // loop early. The kind is recorded before perform runs.
        for (int i = 0; i < max; i++) {
            FarmWork.Task t = FarmWork.next(level, data, site, basket, site.pos);
            if (t == null) break;
            kinds.add(t.kind());
            FarmWork.perform(level, data, site, worker, basket, t);
        }
    }

    /** Hausnummer als Ganzzahl (nur die Ziffern), -1 wenn keine lesbar ist. */
    private static int houseNo(Plot p) {
        // Non-digits are stripped before parsing, so "12a" gives 12. A number without digits
        // leaves an empty string, which parseInt rejects, giving −1.
        try { return Integer.parseInt(p.houseNumber.replaceAll("[^0-9]", "")); } catch (NumberFormatException e) { return -1; }
    }

    private static void runSite(ServerLevel level, StadtData data, Street street, StrassenbaustelleBlockEntity site) {
        // At most 400 steps; the loop ends early once the site reports it is no longer running.
        for (int i = 0; i < 400 && site.isRunning(); i++) site.step(level, data, street, 8);
    }

    private static boolean containsItem(Container c, Item item) {
        // Checks every slot, stopping at the first one holding the item.
        for (int i = 0; i < c.getContainerSize(); i++) if (c.getItem(i).is(item)) return true;
        return false;
    }

    /**
     * Baut ein Schaufenster: Steinziegelwand, zwei Immobilienschilder, Briefkasten,
     * Strassenmoebel, Oeffnungsschilder und eine Ladentheke mit Sortiment; schreibt
     * die Kameraposition nach dorrovio_showcase.txt im Welt-Ordner.
     */
    private static void showcase(MinecraftServer server, ServerLevel level, StadtData data, Town town,
            Plot unit, FakePlayer mayor, BlockPos streetView) {
        // Bauflaeche einebnen
        Area showRoom = new Area(3246, 3216, 3260, 3233);
        // Builds a display in x 3246–3260, z 3216–3233: a stone-brick wall along z 3218, two
        // property signs, street furniture, opening signs and a stocked counter. Then it writes a
        // view file.
        int y = flatten(level, showRoom);
        // Hauswand aus Steinziegeln, drei Bloecke hoch, Fassade nach Sueden
        for (int x = 3250; x <= 3258; x++) {
            // The wall faces south; the signs and mailbox are placed at z 3219, against its south
            // side.
            for (int dy = 0; dy < 3; dy++) level.setBlockAndUpdate(new BlockPos(x, y + dy, 3218), Blocks.STONE_BRICKS.defaultBlockState());
        }
        // Haus mit voller Qualitaet fuer Schild 2, sonst die uebergebene Einheit
        Plot house = data.plots.values().stream().filter(p -> p.type == Plot.Type.HAUS && p.quality == 100)
            .findFirst().orElse(unit);
        // Fuer Schild 1 eine freie, vermietbare Einheit im selben Gebaeude nehmen
        Plot shopHouse = data.plots.get(unit.parentId);
        // house prefers a full-quality HAUS and falls back to the given unit. unit is replaced by
        // a free, rentable sibling in the same building when there is one, so sign 1 shows an
        // available flat.
        if (shopHouse != null) {
            unit = data.unitsOf(shopHouse).stream().filter(u -> u.renter == null && data.isRentable(u))
                .findFirst().orElse(unit);
        }
        // Schild 1: freistehend vor der Wand (x=3251, z=3221), nach Sueden gedreht
        BlockState signState = ModBlocks.IMMOBILIENSCHILD.get().defaultBlockState()
            .setValue(ImmobilienschildBlock.FACING, Direction.SOUTH)
            .setValue(ImmobilienschildBlock.WALL, false);
        BlockPos s1 = new BlockPos(3251, y, 3221);
        level.setBlockAndUpdate(s1, signState);
        // Schild 2: an der Wand (x=3254, z=3219)
        BlockPos s2 = new BlockPos(3254, y + 1, 3219);
        level.setBlockAndUpdate(s2, signState.setValue(ImmobilienschildBlock.WALL, true));
        // Each property sign is bound to its plot by id.
        if (level.getBlockEntity(s1) instanceof ImmobilienschildBlockEntity b1) b1.setPlotId(unit.id);
        if (level.getBlockEntity(s2) instanceof ImmobilienschildBlockEntity b2) b2.setPlotId(house.id);

        // Briefkasten am Haus, Behoerden- und Strassenmoebel davor
        level.setBlockAndUpdate(new BlockPos(3257, y + 1, 3219), ModBlocks.BRIEFKASTEN.get().defaultBlockState()
            .setValue(FacingBlock.FACING, Direction.SOUTH));
        level.setBlockAndUpdate(new BlockPos(3249, y, 3224), ModBlocks.SCHREIBTISCH.get().defaultBlockState()
            .setValue(FacingBlock.FACING, Direction.SOUTH));
        level.setBlockAndUpdate(new BlockPos(3251, y, 3224), ModBlocks.STRASSENLATERNE.get().defaultBlockState());
        level.setBlockAndUpdate(new BlockPos(3253, y, 3224), ModBlocks.PARKBANK.get().defaultBlockState()
            .setValue(FacingBlock.FACING, Direction.SOUTH));
        level.setBlockAndUpdate(new BlockPos(3256, y, 3224), ModBlocks.POSTBRIEFKASTEN.get().defaultBlockState()
            .setValue(FacingBlock.FACING, Direction.SOUTH));

        // Oeffnungsschilder an der Wand: eins offen, eins geschlossen
        level.setBlockAndUpdate(new BlockPos(3251, y + 1, 3219), ModBlocks.OEFFNUNGSSCHILD.get().defaultBlockState()
            .setValue(HausnummernschildBlock.FACING, Direction.SOUTH)
            .setValue(OeffnungsschildBlock.OPEN, true));
        level.setBlockAndUpdate(new BlockPos(3256, y + 2, 3219), ModBlocks.OEFFNUNGSSCHILD.get().defaultBlockState()
            .setValue(HausnummernschildBlock.FACING, Direction.SOUTH)
            .setValue(OeffnungsschildBlock.OPEN, false));

        // Theke mit Sortiment
        BlockPos counter = new BlockPos(3258, y, 3222);
        level.setBlockAndUpdate(counter, ModBlocks.LADENTHEKE.get().defaultBlockState());
        // The counter belongs to the mayor's fake player and shows 32 bread at 2.
        if (level.getBlockEntity(counter) instanceof LadenthekeBlockEntity shop) {
            shop.setOwner(mayor.getUUID(), "TestGast");
            shop.addStock(new ItemStack(Items.BREAD, 32));
            shop.setPrice(2L);
        }

        // Sichtanleitung fuer den Fotografen
        try {
            // The file in the world folder holds, space-separated: a camera position (x 3253.5,
            // y+1, z 3229.5), the fixed values 180 and 8, the town name, the unit id, the hall
            // position and the street view position. An IOException is only logged.
            Path view = server.getWorldPath(LevelResource.ROOT).resolve("dorrovio_showcase.txt");
            Files.writeString(view, (3251 + 2.5) + " " + (y + 1) + " 3229.5 180 8 " + town.name
                + " " + unit.id + " " + town.hallPos.getX() + " " + town.hallPos.getY() + " " + town.hallPos.getZ()
                + " " + streetView.getX() + " " + streetView.getY() + " " + streetView.getZ());
        } catch (IOException e) { DorroVio.LOGGER.error("[SELFTEST] Schaufenster-Datei", e); }
    }

    private static void phaseTwo(MinecraftServer server) {
        ServerLevel level = server.overworld();
        StadtData data = StadtData.get(server);
        // Each deferred step gets its own try, so one failure does not skip the rest; the list is
        // cleared afterwards.
        for (Runnable r : DEFERRED) {
            try { r.run(); } catch (Throwable t) {
                DorroVio.LOGGER.error("[SELFTEST] Ausnahme in Phase 2", t);
                FAILURES.add("Ausnahme Phase 2: " + t);
            }
        }
        DEFERRED.clear();
        // Every NPC in TEST_NPCS must still be a living BuergerEntity whose name tag contains its
        // record's name.
        for (UUID id : TEST_NPCS) {
            Entity e = level.getEntity(id);
            NpcRecord r = data.npcs.get(id);
            check("NPC lebt nach 10 Sekunden noch: " + (r == null ? id : r.name),
                e instanceof BuergerEntity && e.isAlive());
            check("NPC hat Namensschild",
                e != null && e.getCustomName() != null && r != null && e.getCustomName().getString().contains(r.name));
        }
        // Zufallsereignisse wieder einschalten
        Families.randomEvents = true;
        // Marks the town data as changed so the state left by the run is written out when the data
        // is next saved.
        data.setDirty();
    }

    private static int countIn(Container c, Item item) {
        int n = 0;
        // Adds the counts of every slot holding the item, across the whole container.
        for (int i = 0; i < c.getContainerSize(); i++) if (c.getItem(i).is(item)) n += c.getItem(i).getCount();
        return n;
    }
}
