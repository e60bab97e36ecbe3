package de.dorrovio;

import com.mojang.authlib.GameProfile;
import de.dorrovio.block.LadenthekeBlockEntity;
import de.dorrovio.data.Area;
import de.dorrovio.data.Business;
import de.dorrovio.data.JobSite;
import de.dorrovio.data.Letter;
import de.dorrovio.data.NpcRecord;
import de.dorrovio.data.Plot;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Town;
import de.dorrovio.entity.BuergerEntity;
import de.dorrovio.item.BewerbungItem;
import de.dorrovio.item.BriefItem;
import de.dorrovio.item.CashItem;
import de.dorrovio.logic.Elections;
import de.dorrovio.logic.Families;
import de.dorrovio.logic.JobMarket;
import de.dorrovio.logic.Milestones;
import de.dorrovio.logic.NpcService;
import de.dorrovio.logic.PlotService;
import de.dorrovio.logic.Protection;
import de.dorrovio.logic.Requirements;
import de.dorrovio.logic.ShopService;
import de.dorrovio.logic.Ticker;
import de.dorrovio.logic.TownService;
import de.dorrovio.logic.WorkActions;
import de.dorrovio.menu.MenuManager;
import de.dorrovio.registry.ModBlocks;
import de.dorrovio.registry.ModItems;
import de.dorrovio.util.Cash;
import de.dorrovio.util.Selections;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

public final class SelfTest {

    /**
     * Messages of failed checks, plus exceptions from the 0.5 section with the prefix "Ausnahme
     * 0.5:".
     */
    private static final List<String> FAILURES = new ArrayList<>();
    /**
     * Ids of NPCs spawned here. The mail loop resets health only for these.
     */
    private static final List<UUID> TEST_NPCS = new ArrayList<>();

    /**
     * Runs the checks in one fixed order on one shared town. Later steps rely on plots, the NPC
     * `a`, job sites and mail set up earlier. A null prerequisite returns early after its failed
     * check is recorded.
     */
    private static void phaseOne(MinecraftServer server) {
        ServerLevel level = server.overworld();
        // The forced chunks below are chunk coordinates: 199..207 by 199..204 times 16 covers
        // block x 3184–3327 and z 3184–3279, which holds every block this test places, including
        // the shop counter at x 3250.
        StadtData data = StadtData.get(server);
        // Testbereich laden, damit alle Positionen im geladenen Gebiet liegen
        for (int cx = 199; cx <= 207; cx++) for (int cz = 199; cz <= 204; cz++) level.setChunkForced(cx, cz, true);

        // Fixed UUIDs keep the two test players, and their name entries, the same from one run to
        // the next.
        FakePlayer mayor = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-4000-8000-000000000001"), "TestMayor"));
        FakePlayer other = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-4000-8000-000000000002"), "TestGast"));
        UUID m = mayor.getUUID();
        data.names.put(m, "TestMayor");
        data.names.put(other.getUUID(), "TestGast");

        // sauberer Start
        Town old = data.town("Testhausen");
        // Without this, a second run would be rejected as a duplicate name and the founding check
        // would fail.
        if (old != null) data.removeTown(old);

        // Captured once. Every time-based call below uses this same value, so repeated daily runs
        // all happen "now".
        long now = level.getGameTime();

        // --- Stadtverwaltung ---
        Families.randomEvents = false;                   // Lebenslauf darf die Tests nicht stören
        server.setDifficulty(Difficulty.PEACEFUL, true); // kein Tod durch Monster mitten im Test
        level.setDayTime(1000);                          // Tag
        Selections.set(m, 0, new BlockPos(3200, 64, 3200));
        // Corners are inclusive: 3247 − 3200 + 1 = 48.
        Selections.set(m, 1, new BlockPos(3247, 64, 3247)); // 48x48
        check("Stadt gründen", TownService.found(mayor, data, "Testhausen", Selections.area(m)));
        Town town = data.town("Testhausen");
        check("Bürgermeister gesetzt", town != null && town.isMayor(m) && town.isCitizen(m));
        if (town == null) return;
        // Zeroed so the treasury comparisons below are not offset by a mayor salary.
        town.mayorSalaryPercent = 0;
        town.confirmDeals = false;   // sofort ausführen – diese Prüfung ist nicht der Testgegenstand

        // A 2×2 strip bordering the east edge must be refused. The next line adds x 3248–3279, a
        // 32×48 strip on the same edge.
        check("Zu kleine Erweiterung abgelehnt", !TownService.expand(mayor, data, town, new Area(3248, 3200, 3249, 3201)));
        check("Stadt erweitern", TownService.expand(mayor, data, town, new Area(3248, 3200, 3279, 3247)));
        // Overlaps the town's corner at x/z 3240–3247.
        check("Überlappende Stadt abgelehnt", !TownService.found(other, data, "Andersdorf", new Area(3240, 3240, 3270, 3270)));
        // Differs only in letter case, so the expectation is that names compare
        // case-insensitively.
        check("Doppelter Name abgelehnt", !TownService.found(other, data, "testhausen", new Area(3400, 3200, 3430, 3230)));
        check("Ungültiger Name abgelehnt", !TownService.isValidName("x") && !TownService.isValidName("<script>"));

        // --- gemietete Wohnung ---
        mayor.setPos(3205.5, surface(level, 3205, 3205).getY(), 3205.5);
        int flatY = flatten(level, new Area(3202, 3202, 3209, 3209));
        mayor.setPos(3205.5, flatY, 3205.5);
        furnish(level, 3203, flatY, 3203, false);
        Plot wohnung = TownService.createPlot(mayor, data, new Area(3202, 3202, 3209, 3209), Plot.Type.WOHNUNG);
        check("Wohnung anlegen, Gutachten erkennt Tür/Bett/Licht",
                wohnung != null && wohnung.offer == Plot.Offer.MIETE
                        && wohnung.has(Plot.Feature.TUER) && wohnung.has(Plot.Feature.BETT) && wohnung.has(Plot.Feature.LICHT)
                        && wohnung.beds == 1 && wohnung.quality == 50);
        if (wohnung != null) {   // Preis folgt der Ausstattung
            // A throwaway unfurnished copy with the same area and home position. It is never
            // registered and is used only for its price.
            Plot bare = new Plot(0, "leer", "Testhausen", Plot.Type.WOHNUNG, wohnung.area, wohnung.homePos);
            bare.quality = 0;
            // The stored rent must equal suggestedRent(1.0), so the price set at creation uses
            // factor 1.0.
            check("Preis: ausgestattet (" + wohnung.rentPrice + ") teurer als leer (" + bare.suggestedRent(1.0) + ")",
                    wohnung.rentPrice == wohnung.suggestedRent(1.0) && wohnung.rentPrice > bare.suggestedRent(1.0));
        }

        // --- Grundstücke, Bauschutz ---
        Plot laden = TownService.createPlot(mayor, data, new Area(3212, 3202, 3221, 3211), Plot.Type.LADEN);
        check("Laden anlegen", laden != null);
        check("Überlappendes Grundstück abgelehnt", TownService.createPlot(mayor, data, new Area(3205, 3205, 3214, 3214), Plot.Type.WOHNUNG) == null);
        check("Grundstück außerhalb abgelehnt", TownService.createPlot(mayor, data, new Area(3180, 3180, 3190, 3190), Plot.Type.WOHNUNG) == null);
        check("Nicht-Bürgermeister darf keine Grundstücke anlegen", TownService.createPlot(other, data, new Area(3230, 3230, 3235, 3235), Plot.Type.WOHNUNG) == null);
        if (wohnung != null && laden != null) {
            // Taken off the market so the first NPC rents the flat; it is offered again further
            // down after becoming a house.
            laden.offer = Plot.Offer.KEINES;
            BlockPos inTown = surface(level, 3230, 3230);
            // This block lies inside the town but on no plot.
            check("Fremder darf in der Stadt nicht bauen", !Protection.canBuild(other, data, inTown));
            check("Bürgermeister darf bauen", Protection.canBuild(mayor, data, inTown));
            check("Außerhalb darf jeder bauen", Protection.canBuild(other, data, new BlockPos(3150, 70, 3150)));

            // --- Anforderungen, Rathaus, NPCs, Wirtschaft, Briefe ---
            // Rathaus auf passendem Grundstück: Tür, Licht, Fenster
            Area hallArea = new Area(3220, 3220, 3227, 3227);
            int hallY = flatten(level, hallArea);
            BlockPos hall = new BlockPos(3224, hallY, 3224);
            level.setBlockAndUpdate(hall, ModBlocks.RATHAUS.get().defaultBlockState());
            town.hallPos = hall;
            check("Rathaus ohne Grundstück erfüllt die Anforderungen nicht", !TownService.hasHall(level, data, town));
            // Door, torch and two glass blocks are placed before the plot is created, so the plot
            // is assessed with them present.
            level.setBlockAndUpdate(new BlockPos(3220, hallY, 3221), net.minecraft.world.level.block.Blocks.OAK_DOOR.defaultBlockState());
            level.setBlockAndUpdate(new BlockPos(3221, hallY, 3221), net.minecraft.world.level.block.Blocks.TORCH.defaultBlockState());
            level.setBlockAndUpdate(new BlockPos(3222, hallY, 3221), net.minecraft.world.level.block.Blocks.GLASS.defaultBlockState());
            level.setBlockAndUpdate(new BlockPos(3223, hallY, 3221), net.minecraft.world.level.block.Blocks.GLASS.defaultBlockState());
            mayor.setPos(3224.5, hallY, 3225.5);
            Plot hallPlot = TownService.createPlot(mayor, data, hallArea, Plot.Type.HAUS);
            if (hallPlot != null) hallPlot.offer = Plot.Offer.KEINES;
            check("Rathaus auf passendem Grundstück erkannt", TownService.hasHall(level, data, town)
                    && Requirements.ok(data, Requirements.Facility.RATHAUS, hallPlot));
            // 4×4 at the world origin, quality 0, never registered. At least three RATHAUS
            // requirements must be reported missing.
            Plot tiny = new Plot(0, "klein", town.name, Plot.Type.WOHNUNG, new Area(0, 0, 3, 3), hall);
            tiny.quality = 0;
            check("Zu kleines, leeres Grundstück: Rathaus-Anforderungen fehlen",
                    Requirements.missing(data, Requirements.Facility.RATHAUS, tiny).size() >= 3);

            // NPC einziehen: armer Bürger mietet die Wohnung, Miete geht an die Stadt
            long treasury = town.treasury;
            NpcRecord a = NpcService.spawnAtHall(level, data, town, NpcRecord.Wealth.ARM);
            if (a != null) TEST_NPCS.add(a.id);
            check("Armer NPC mietet die Wohnung", a != null && a.status == NpcRecord.Status.WOHNT
                    && a.plotId == wohnung.id && a.id.equals(wohnung.renter) && wohnung.renterIsNpc);
            check("Miete ging in die Stadtkasse", town.treasury == treasury + wohnung.rentPrice);
            check("NPC-Wesen existiert", a != null && level.getEntity(a.id) instanceof BuergerEntity);
            if (a == null) return;

            // Ohne Geld kein Einzug; danach Einkommensteuer
            NpcRecord broke = new NpcRecord(java.util.UUID.randomUUID(), "Pleite Paul", NpcRecord.Wealth.ARM, town.name);
            check("Ohne Geld kein Einzug", !NpcService.tryHouse(server, data, broke, now, false));
            data.setBalance(m, 1000);
            town.incomeTaxPercent = 20;

            // Werkhof
            Area yardArea = new Area(3228, 3203, 3237, 3213);
            int yardY = flatten(level, yardArea);
            level.setBlockAndUpdate(new BlockPos(3228, yardY, 3208), net.minecraft.world.level.block.Blocks.OAK_DOOR.defaultBlockState());
            level.setBlockAndUpdate(new BlockPos(3229, yardY, 3208), net.minecraft.world.level.block.Blocks.TORCH.defaultBlockState());
            mayor.setPos(3233.5, yardY, 3208.5);
            Plot yard = TownService.createPlot(mayor, data, yardArea, Plot.Type.LAGER);
            // The area is 10 × 11 blocks (3228–3237 by 3203–3213), and the check expects 11
            // positions.
            check("Werkhof anlegen (" + (yard == null ? 0 : JobMarket.capacity(yard)) + " Arbeitsplätze)",
                    yard != null && JobMarket.capacity(yard) == 11);
            if (yard != null) yard.offer = Plot.Offer.KEINES;

            // Arbeitsplatz: Räucherofen + Truhe, als Koch
            BlockPos smoker = new BlockPos(3230, yardY, 3205);
            level.setBlockAndUpdate(smoker, net.minecraft.world.level.block.Blocks.SMOKER.defaultBlockState());
            level.setBlockAndUpdate(smoker.east(), net.minecraft.world.level.block.Blocks.CHEST.defaultBlockState());
            net.minecraft.world.Container chest = (net.minecraft.world.Container) level.getBlockEntity(smoker.east());
            check("Kiste vorhanden", chest != null);
            if (chest == null) return;
            // Five beef and three wheat: one action must give 1 cooked beef and leave 4 beef.
            // After five more, the wheat must be used up into exactly one bread.
            chest.setItem(0, new ItemStack(Items.BEEF, 5));
            chest.setItem(1, new ItemStack(Items.WHEAT, 3));
            JobSite koch = new JobSite(smoker, JobSite.WorkType.KOCH, town.name, m);
            data.jobSites.put(smoker, koch);
            // alltäglicher Ablauf: erst ausschreiben, dann bewerben, dann einstellen, dann arbeiten
            JobMarket.apply(server, data, now);
            check("Nicht ausgeschriebene Stelle: keine Bewerbung", a.appliedKey.isEmpty() && !a.hasJob());
            check("Arbeitsloser braucht Arbeit", JobMarket.needsJob(data, a));
            koch.open = true;
            JobMarket.apply(server, data, now);
            check("Ohne Postamt keine Bewerbung", town.mail.stream().noneMatch(Letter::isApplication));
            // Postamt bauen, Bewerbung erneut zulassen
            BlockPos post = new BlockPos(3236, yardY, 3212);
            level.setBlockAndUpdate(post, ModBlocks.POSTAMT.get().defaultBlockState());
            data.jobSites.put(post, new JobSite(post, JobSite.WorkType.POSTBOTE, town.name, m));
            // 24000 ticks is one in-game day. Moving appliedSince back by that much and clearing
            // appliedKey lets the application be retried at the same `now`.
            a.appliedSince = now - 24000; a.appliedKey = "";
            JobMarket.apply(server, data, now);
            Letter application = town.mail.stream().filter(Letter::isApplication).findFirst().orElse(null);
            check("Bewerbung per Post an den Arbeitgeber", application != null
                    && application.to().equals(m) && application.from().equals(a.id)
                    && application.jobKey().equals(JobMarket.siteKey(smoker)));
            if (application != null) {
                town.mail.remove(application);
                // genau die Einstellung des Rathausmenüs: Bewerbungsbrief in der Hand, Button drücken.
                ItemStack bew = BewerbungItem.create(data, application);
                mayor.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, bew);
                // Uses the item as a player would, which is expected to open the menu. If no
                // button labelled "Einstellen" is found, nobody is hired and the following check
                // records the failure.
                bew.getItem().use(level, mayor, net.minecraft.world.InteractionHand.MAIN_HAND);
                java.util.function.Consumer<String> hireBtn = button(MenuManager.current(mayor), "Einstellen");
                if (hireBtn != null) hireBtn.accept("");
                mayor.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            }
            check("Bewerbung angenommen: NPC arbeitet als Koch",
                    smoker.equals(a.workplace) && a.id.equals(koch.worker) && m.equals(a.employer));

            // Rezepte aus den Truhen der Work-Site
            net.minecraft.world.entity.Entity entity = level.getEntity(a.id);
            boolean cooked = WorkActions.perform(level, entity, data, a, koch);
            check("Koch kocht Rindfleisch", cooked && countIn(chest, Items.COOKED_BEEF) == 1 && countIn(chest, Items.BEEF) == 4);
            for (int i = 0; i < 5; i++) WorkActions.perform(level, entity, data, a, koch);
            check("Koch backt Brot aus Weizen", countIn(chest, Items.BREAD) == 1 && countIn(chest, Items.WHEAT) == 0);

            // Komposter + Feld + Truhe daneben
            int farmY = flatten(level, new Area(3239, 3203, 3243, 3208));
            BlockPos composter = new BlockPos(3240, farmY, 3205);
            level.setBlockAndUpdate(composter, net.minecraft.world.level.block.Blocks.COMPOSTER.defaultBlockState());
            // Farmland two blocks east of the composter and one below it, with wheat at age 7
            // placed on top.
            BlockPos farmland = composter.east(2).below();
            level.setBlockAndUpdate(farmland, net.minecraft.world.level.block.Blocks.FARMLAND.defaultBlockState());
            level.setBlockAndUpdate(farmland.above(), ((net.minecraft.world.level.block.CropBlock) net.minecraft.world.level.block.Blocks.WHEAT).getStateForAge(7));
            level.setBlockAndUpdate(composter.west(), net.minecraft.world.level.block.Blocks.CHEST.defaultBlockState());
            net.minecraft.world.Container farmChest = (net.minecraft.world.Container) level.getBlockEntity(composter.west());
            boolean farmed = WorkActions.perform(level, entity, data, a,
                    new JobSite(composter, JobSite.WorkType.BAUER, town.name, m));
            // Replanting is judged by the crop no longer being at max age.
            check("Bauer erntet und pflanzt neu", farmed && farmChest != null && countIn(farmChest, Items.WHEAT) >= 1
                    && level.getBlockState(farmland.above()).is(net.minecraft.world.level.block.Blocks.WHEAT)
                    && !((net.minecraft.world.level.block.CropBlock) net.minecraft.world.level.block.Blocks.WHEAT).isMaxAge(level.getBlockState(farmland.above())));

            // Fass + Boden: Items sammeln
            BlockPos barrel = surface(level, 3244, 3220);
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
            long employerBefore = data.balance(m), treasuryBefore = town.treasury, npcBefore = a.money;
            NpcService.daily(server, data, now);
            check("Lohn vom Arbeitgeber abgebucht", data.balance(m) == employerBefore - koch.wage);
            // ">=" allows other income on the same day. Example: a wage of 40 adds at least 40 ×
            // 20 / 100 = 8.
            check("Einkommensteuer in die Stadtkasse", town.treasury >= treasuryBefore + koch.wage * 20L / 100L);
            check("NPC verdient Geld (Lohn statt Grundeinkommen)", a.money > npcBefore || a.crimeDays > 0);
            long employerNoWork = data.balance(m);
            // workedToday is not set again, so this run must not charge the employer.
            NpcService.daily(server, data, now);
            check("Kein Lohn ohne Arbeit", data.balance(m) == employerNoWork);

            // Fälligkeitstag: Miete wird bezahlt
            a.money = 500;
            // Makes the rent due as of `now`. The check expects the period to move past `now` and
            // at least 30 to reach the treasury.
            wohnung.rentPaidUntil = now - 1;
            long tBefore = town.treasury;
            NpcService.daily(server, data, now);
            check("Fällige Miete bezahlt", wohnung.rentPaidUntil > now && town.treasury >= tBefore + 30
                    && a.status == NpcRecord.Status.WOHNT);

            // NPC wird Hausbesitzer
            check("0.7 Laden ist keine Wohnung", !NpcRecord.Wealth.REICH.wants.contains(Plot.Type.LADEN)
                    && !NpcRecord.Wealth.MITTEL.wants.contains(Plot.Type.LADEN));
            // Turning the shop into a house offered for sale, plus 5000 money, should make the NPC
            // buy it and give up the rented flat.
            laden.type = Plot.Type.HAUS;            // Laden wird zum Haus
            laden.offer = Plot.Offer.VERKAUF;
            a.money = 5000;
            NpcService.daily(server, data, now);
            check("Aufstieg in die Mittelschicht", a.wealth != NpcRecord.Wealth.ARM);
            check("NPC kauft eigenes Haus statt Miete", a.id.equals(laden.owner) && laden.ownerIsNpc
                    && a.plotId == laden.id && wohnung.renter == null);

            // zweiter NPC, wird Postbote
            Plot wohnung2 = TownService.createPlot(mayor, data, new Area(3202, 3214, 3209, 3221), Plot.Type.WOHNUNG);
            NpcRecord b = NpcService.spawnAtHall(level, data, town, NpcRecord.Wealth.MITTEL);
            if (b != null) TEST_NPCS.add(b.id);
            check("Zweiter NPC zieht ein", b != null && b.status == NpcRecord.Status.WOHNT && wohnung2 != null);
            JobSite postSite = data.jobSites.get(post);
            if (postSite != null) postSite.open = true;
            // Up to 40 simulated days, stopping as soon as a non-application letter exists. Each
            // round gives both test NPCs 50 more and resets their health to 100, so that money or
            // health does not end the run. Applications are hired directly instead of going
            // through the menu.
            for (int i = 0; i < 40 && town.mail.stream().noneMatch(l -> !l.isApplication()); i++) {
                a.money += 50; if (b != null) b.money += 50;   // Testpersonen mit Geld versorgen
                for (UUID id : TEST_NPCS) { NpcRecord r = data.npcs.get(id); if (r != null) r.health = 100; }
                JobMarket.apply(server, data, now);   // bewerben
                // Iterates over a copy because letters are removed from town.mail inside the loop,
                // which would break iteration over the live list.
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
            Letter firstLetter = town.mail.stream().filter(l -> !l.isApplication()).findFirst().orElse(null);
            if (firstLetter != null) {
                Letter letter = firstLetter;
                town.mail.remove(letter);
                ItemStack brief = BriefItem.create(letter, BriefItem.addressOf(data, letter.to()));
                NpcRecord recipient = data.npcs.get(letter.to());
                // The wrong addressee is whichever of a and b did not receive the letter, falling
                // back to a.
                NpcRecord wrong = (recipient == a) ? b : a;
                long before = data.balance(m);
                if (wrong != null) BriefItem.deliver(mayor, data, brief, wrong);
                check("Falscher Empfänger lehnt ab", brief.getCount() == 1 && data.balance(m) == before);
                if (recipient != null) BriefItem.deliver(mayor, data, brief, recipient);
                check("Brief zugestellt, Porto erhalten", brief.isEmpty() && data.balance(m) == before + letter.porto());
            }

            // Ladentheke: Einlagerung, NPC kauft, Geld und Umsatzsteuer
            BlockPos shopPos = surface(level, 3250, 3210);
            level.setBlockAndUpdate(shopPos, ModBlocks.LADENTHEKE.get().defaultBlockState());
            LadenthekeBlockEntity shop = (LadenthekeBlockEntity) level.getBlockEntity(shopPos);
            check("Ladentheke hat BlockEntity", shop != null);
            if (shop != null) {
                shop.setOwner(m, "TestMayor");
                // The counter takes 64 bread but refuses dirt, returning 0 for it.
                check("Ware einlagern", shop.addStock(new ItemStack(Items.BREAD, 64)) == 64);
                check("Falsche Ware abgelehnt", shop.addStock(new ItemStack(Items.DIRT, 5)) == 0);
                shop.setPrice(2); // 2 Taler pro Brot
                data.shops.add(shopPos);
                town.taxPercent = 10;
                long before = data.balance(m), tax = town.treasury;
                shop.markStaffed("TestMayor", 400); // als besetzt markieren
                for (int i = 0; i < 30; i++) {
                    // Clearing boughtToday lets every NPC buy again in each of the 30 passes.
                    for (NpcRecord n : data.npcsOf(town)) n.boughtToday.clear(); // Tageseinkäufe zurücksetzen
                    ShopService.periodic(server, data);
                }
                check("NPCs kaufen im Laden", shop.getSold() > 0 && shop.getStock() == 64 - shop.getSold());
                check("Ladeneinnahmen beim Besitzer", data.balance(m) > before);
                check("Umsatzsteuer aus Ladenverkäufen", town.treasury > tax);
            }

            // Spieler zahlt direkt bei der Stadt: Hotelzimmer buchen
            Plot wohnung3 = TownService.createPlot(mayor, data, new Area(3212, 3214, 3219, 3221), Plot.Type.HOTEL);
            // Exact balance check: 500 minus one rentPrice.
            data.setBalance(other.getUUID(), 500);
            check("Spieler bucht Hotelzimmer", wohnung3 != null
                    && PlotService.take(other, data, wohnung3)
                    && other.getUUID().equals(wohnung3.renter) && data.balance(other.getUUID()) == 500 - wohnung3.rentPrice);
            check("Mieter darf auf seinem Grundstück bauen",
                    wohnung3 != null && Protection.canBuild(other, data, new BlockPos(3215, 70, 3215)));

            // Stückelung: 1234 Taler = 2×500 + Rest
            long sum = 0; int bills500 = 0;
            for (ItemStack s : Cash.toCash(1234)) { sum += CashItem.valueOf(s); if (s.getItem() == ModItems.SCHEIN_500.get()) bills500 += s.getCount(); }
            check("Bargeld-Stückelung 1234 = 2x500 + ...", sum == 1234 && bills500 == 2);
            // Kleingeld wechseln
            long small = 0;
            // Only the total of 500 is checked.
            for (ItemStack s : Cash.toCash(500, 500)) small += CashItem.valueOf(s);
            check("500er klein wechseln", small == 500);

            // --- Wahl, Meilensteine, Speichern/Laden ---
            town.citizens.add(other.getUUID());
            Elections.start(server, data, town, now);
            // Both votes go to `other`, so the result is clear.
            town.election.candidates.add(other.getUUID());
            town.election.votes.put(m, other.getUUID());
            town.election.votes.put(other.getUUID(), other.getUUID());
            Elections.finish(server, data, town, now);
            check("Wahl: neuer Bürgermeister", town.isMayor(other.getUUID()) && town.election == null);

            Milestones.check(server, data);
            check("Stadtaufgabe 'Grundstein' erfüllt", town.milestones.contains("grundstein") && town.pendingTokens >= 2);

            Plot unit1 = v02(server, level, data, town, other, mayor, wohnung);

            v03(server, level, data, town, other, mayor);

            v04(server, level, data, town, other, mayor);

            // Only this section is wrapped, so an exception in it becomes a recorded failure and
            // the save/load checks below still run.
            try {
                v05(server, level, data, town, other, mayor);
            } catch (Throwable t) {
                DorroVio.LOGGER.error("[SELFTEST] Ausnahme in 0.5", t);
                FAILURES.add("Ausnahme 0.5: " + t);
            }

            // Speichern/Laden: alles intakt?
            net.minecraft.nbt.CompoundTag saved = data.save(new net.minecraft.nbt.CompoundTag(), level.registryAccess());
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
            // The first bakery plot, created in the version sections above.
            Plot shopUnit = data.plots.values().stream().filter(pl -> pl.business == Business.BAECKEREI).findFirst().orElse(null);
            check("Speichern/Laden: Branche und nur-NPC", shopUnit != null && copy.plots.get(shopUnit.id) != null
                    && copy.plots.get(shopUnit.id).business == Business.BAECKEREI && copy.plots.get(shopUnit.id).npcOnly);
            // The price index is a floating-point value, so it is compared within 1e-9.
            check("Speichern/Laden: Viertel mit Preisindex", t2 != null && t2.district("Altstadt") != null
                    && Math.abs(t2.district("Altstadt").priceIndex - town.district("Altstadt").priceIndex) < 1e-9);

            // 50 Zeitgeber-Durchläufe müssen fehlerfrei sein
            for (int i = 0; i < 50; i++) Ticker.tick(server);
            check("Zeitgeber läuft fehlerfrei", true);
            return;
        }
    }

}
