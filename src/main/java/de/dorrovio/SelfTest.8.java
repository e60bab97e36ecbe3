package de.dorrovio;
import de.dorrovio.data.Area;
import de.dorrovio.data.Business;
import de.dorrovio.data.JobSite;
import de.dorrovio.data.NpcRecord;
import de.dorrovio.data.Plot;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Town;
import de.dorrovio.logic.Commerce;
import de.dorrovio.logic.Enterprises;
import de.dorrovio.logic.JobMarket;
import de.dorrovio.logic.Needs;
import de.dorrovio.logic.NpcService;
import de.dorrovio.logic.Prices;
import de.dorrovio.logic.TownService;
import de.dorrovio.util.Selections;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayer;

/**
 * Selbsttest der Spielfunktionen.
 */
public final class SelfTest {

    /**
     * NPCs in this list are never picked as founders.
     */
    private static final java.util.List<UUID> TEST_NPCS = new java.util.ArrayList<>();
    /** Testschritte, die später ausgeführt werden. */
    private static final java.util.List<Runnable> DEFERRED = new java.util.ArrayList<>();

    private static void v091(net.minecraft.server.MinecraftServer server, ServerLevel level,
                             StadtData data, Town town, FakePlayer mayor, FakePlayer citizen) {
        long now = level.getGameTime();
        // Deal confirmation is switched off for the rest of the run and is not switched back on in
        // this method.
        town.confirmDeals = false;
        String pre = "0.9.1";

        // === 1. Stadt für Höfe erweitern (-x) ===
        check(pre + " Stadt für Höfe erweitert",
            TownService.expand(mayor, data, town, new Area(3300, 3200, 3315, 3247)));

        // Fläche für das L-förmige Grundstück ebnen
        UUID m = mayor.getUUID();
        int ly = flatten(level, new Area(3300, 3200, 3305, 3208));

        // === 2. Aus L-förmigen Teilen ein Grundstück ===
        Selections.clear(m);
        Selections.set(m, 0, new BlockPos(3300, ly, 3200));
        Selections.set(m, 1, new BlockPos(3305, ly, 3203));
        // The first rectangle is always accepted (null means no error), and the check expects the
        // corners to be used up so that no plain area remains selected.
        check(pre + " Rechteck an die Form anfügen",
            Selections.addPart(m) == null && Selections.parts(m).size() == 1
                && Selections.area(m) == null);

        // Ein Teil, das NICHT angrenzt, wird abgelehnt
        Selections.set(m, 0, new BlockPos(3310, ly, 3210));
        Selections.set(m, 1, new BlockPos(3312, ly, 3212));
        // This rectangle ends at 3312 and 3212 but starts at x 3310, more than a block from the
        // first part at x 3305 and z 3203, so it touches nothing and the part count stays at 1.
        check(pre + " Nicht angrenzendes Rechteck wird abgelehnt",
            Selections.addPart(m) != null && Selections.parts(m).size() == 1);

        // Zweites, angrenzendes Teil
        Selections.set(m, 0, new BlockPos(3300, ly, 3204));
        Selections.set(m, 1, new BlockPos(3302, ly, 3208));
        // The pending corners are not added with addPart, yet the check below expects two parts,
        // so the shape is expected to take the open rectangle as its last part.
        var shape = Selections.shape(m);

        mayor.setPos(3301.5, ly, 3201.5);
        Plot corner = TownService.createPlot(mayor, data, shape, Plot.Type.HAUS);
        Selections.clear(m);
        check(pre + " L-förmiges Grundstück angelegt",
            corner != null && corner.parts.size() == 2 && corner.shapeSize() == 6 * 4 + 3 * 5);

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
            // 3303..3305 by 3205..3208 sits wholly in the notch, east of x 3302 and south of z
            // 3203, so it touches no block of the L.
            Plot inNotch = TownService.createPlot(mayor, data,
                new Area(3303, 3205, 3305, 3208), Plot.Type.WOHNUNG);
            check(pre + " In der Aussparung ist Platz für ein anderes Grundstück",
                inNotch != null);

            // Ein Rechteck, das die Form schneidet, wird abgewiesen
            mayor.setPos(3301.5, ly, 3206.5);
            // Columns 3301 and 3302 of this rectangle lie inside the lower arm of the L.
            check(pre + " Überschneidung mit der Form wird erkannt",
                TownService.createPlot(mayor, data,
                    new Area(3301, 3206, 3303, 3208), Plot.Type.WOHNUNG) == null);
        }

        // === 3. Einen Bauernhof aus einem Lager-Grundstück ===
        // Andere Lager-Grundstücke ruhen, damit der Bürger nicht dort einzieht
        java.util.List<Plot> held = new java.util.ArrayList<>();
        // Offers are taken off all other storage plots so that the founder can only take this
        // farm; they are put back at the end of the method.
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
        int fy = flatten(level, fArea);
        for (int x = fArea.minX(); x <= fArea.maxX(); x++) {
            for (int z = fArea.minZ(); z <= fArea.maxZ(); z++) {
                for (int y = fy + 12; y < level.getMaxBuildHeight(); y++) {
                    var above = new BlockPos(x, y, z);
                    if (!level.getBlockState(above).isAir()) {
                        // Flag 2 only tells clients and sends no neighbour updates.
                        level.setBlock(above, Blocks.AIR.defaultBlockState(), 2);
                    }
                }
            }
        }

        // 8x4 Weizen auf Ackerland, ein leeres Feld daneben
        for (int x = 3301; x <= 3308; x++) {
            for (int z = 3213; z <= 3216; z++) {
                // Flag 18 is 2 plus 16: clients are told, but neighbours get no block or shape
                // updates. Age 7 is fully grown wheat.
                level.setBlock(new BlockPos(x, fy - 1, z), Blocks.FARMLAND.defaultBlockState(), 18);
                level.setBlock(new BlockPos(x, fy, z),
                    ((CropBlock) Blocks.WHEAT).getStateForAge(7), 18);
            }
        }
        // Only farmland is placed here and no crop. This field lies at z 3217, outside the
        // 3213..3216 rows counted for replanting, so it tests planting on its own.
        var emptyField = new BlockPos(3308, fy, 3217);
        level.setBlock(emptyField.below(), Blocks.FARMLAND.defaultBlockState(), 18);

        var composter = new BlockPos(3301, fy, 3219);
        var farmChestPos = new BlockPos(3303, fy, 3219);
        level.setBlockAndUpdate(composter, Blocks.COMPOSTER.defaultBlockState());
        level.setBlockAndUpdate(farmChestPos, Blocks.CHEST.defaultBlockState());

        mayor.setPos(3304.5, fy, 3219.5);
        Plot farm = TownService.createPlot(mayor, data, fArea, Plot.Type.LAGER);
        check(pre + " Hof-Grundstück angelegt", farm != null);
        // An early return here skips every later section, including the one that is deferred.
        if (farm == null) return;
        farm.offer = Plot.Offer.MIETE;
        farm.rentPrice = 10;

        var farmSite = new JobSite(composter, JobSite.WorkType.BAUER, town.name, m);
        farmSite.townOwned = true;
        data.jobSites.put(composter, farmSite);

        Enterprises.survey(level, farm);
        DorroVio.LOGGER.info("[SELFTEST] Hof: Felder {}, Kisten {}, passt {}",
            farm.farmCrops, farm.chestCount, Enterprises.suits(data, town, farm));
        // 8 by 4 grown wheat make 32 fields; the bare farmland field is not counted.
        check(pre + " Felder gezählt, Bauernhof passt",
            Plot.total(farm.farmCrops) == 32
                && Enterprises.suits(data, town, farm) == Business.BAUERNHOF);

        NpcRecord farmer = founder(data, town);
        check(pre + " Gründer für den Hof", farmer != null);
        if (farmer == null) return;

        check(pre + " Einwohner übernimmt das Lager als Bauernhof",
            Enterprises.tryOpen(server, data, town, farmer, now)
                && farmer.shopPlot == farm.id && farmer.id.equals(farm.renter)
                && Needs.businessOf(data, farmer) == Business.BAUERNHOF
                && !JobMarket.needsJob(data, farmer));

        // Gewerbeamt: der Bauer bringt die Felder und den Komposter mit
        var fApp = de.dorrovio.logic.BusinessOffice.pending(town, farm.id);
        check(pre + " Gewerbeamt prüft Felder und Arbeitsplatz",
            fApp != null && de.dorrovio.logic.BusinessOffice.checklist(data, fApp)
                .stream().allMatch(de.dorrovio.logic.JobMarket.Check::ok));
        // The application is approved only if it is still pending.
        if (fApp != null) de.dorrovio.logic.BusinessOffice.approve(
            server, data, town, fApp, " (Test)");

        // Der Inhaber übernimmt selbst den Komposter
        check(pre + " Inhaber arbeitet selbst am Komposter",
            Enterprises.ownSite(data, farmer) == farmSite);

        // Eine Runde Bauernhof-Arbeit für den Inhaber
        var farmChest = (Container) level.getBlockEntity(farmChestPos);
        // If the farmer has no loaded entity, the mayor's fake player does the work instead.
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
        NpcRecord customer = data.npcsOf(town).stream()
            .filter(r -> r.isAdultResident() && r != farmer).findFirst().orElse(null);
        long farmerMoney = farmer.money;
        long ownerTreasury = town.treasury;
        if (customer != null) {
            customer.money = 500;
            int got = Commerce.buyLocal(level, data, town,
                Commerce.npcWallet(customer), p -> false, Items.WHEAT, 9, 0);
            // The owning town must gain less than the full price of 9 wheat, so the sale money has
            // to go to the tenant.
            check(pre + " Hof verkauft Weizen, das Geld bekommt der Pächter (nicht der Eigentümer)",
                got == 9 && farmer.money > farmerMoney && farmer.earnedToday > 0
                    && town.treasury - ownerTreasury < Prices.cost(Items.WHEAT, 9, 1.0));
        }

        // Hinter verschlossenen Türen: die Felder erzeugen Weizen
        farmer.workedToday = false;
        Enterprises.simulate(data, farm, farmer);
        int virtual_ = farm.virtualStock.getOrDefault("minecraft:wheat", 0);
        check(pre + " Hof erzeugt im Hintergrund Weizen aus den gezählten Feldern",
            virtual_ == 16 && farmer.workedToday);

        // Hintergrund-Ware zählt als Stadtvorrat, der Kunde greift zuerst zu
        check(pre + " Hintergrund-Ware zählt als Vorrat in der Stadt",
            Commerce.localStock(level, data, town, Items.WHEAT)
                >= countIn(farmChest, Items.WHEAT) + 16);
        if (customer != null) {
            int got = Commerce.buyLocal(level, data, town,
                Commerce.npcWallet(customer), p -> false, Items.WHEAT, 4, 0);
            check(pre + " Händler kaufen zuerst die Hintergrund-Ware",
                got == 4 && farm.virtualStock.getOrDefault("minecraft:wheat", 0) == 12);
        }

        // Lädt jemand das Grundstück, wird die Ware eingelagert
        int chestWheat = countIn(farmChest, Items.WHEAT);
        Enterprises.flushVirtual(level, farm);
        check(pre + " Wieder geladen: Hintergrund-Ware wird eingelagert",
            farm.virtualStock.isEmpty()
                && countIn(farmChest, Items.WHEAT) == chestWheat + 12);

        // === 4. Ein Viehhof mit Tieren und einer Herde ===
        DEFERRED.add(() -> {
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
                // The cows stand three to a row: i 0..2 at z 3233, x 3302..3304, and i 3..4 at z
                // 3234, x 3302..3303. With the two sheep that makes 7 animals.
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

            var ranchSite = new JobSite(hay, JobSite.WorkType.VIEHZUECHTER, town.name, m);
            ranchSite.townOwned = true;
            data.jobSites.put(hay, ranchSite);

            Enterprises.survey(level, ranch);
            DorroVio.LOGGER.info("[SELFTEST] Viehhof: Tiere {}, im Umkreis {}",
                ranch.farmAnimals, level.getEntitiesOfClass(Animal.class,
                    new AABB(hay).inflate(10)).size());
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
            NpcRecord rancher = founder(data, town);
            check(pre + " Einwohner übernimmt das Lager als Viehhof",
                rancher != null && Enterprises.tryOpen(server, data, town, rancher, now)
                    && Needs.businessOf(data, rancher) == Business.VIEHHOF);

            var vKinds = java.util.EnumSet.noneOf(
                de.dorrovio.logic.FarmWork.Kind.class);
            var vBasket = new net.minecraft.world.SimpleContainer(9);
            runTasks(level, data, ranchSite, worker, vBasket, 80, vKinds);

            // Herde nach der Arbeit zählen
            var left = Enterprises.animals(level, ranch);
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
        // The demand is set by hand to 40 cookies so that the plot suits a wholesaler.
        town.importsYesterday.put(Items.COOKIE, 40);
        check(pre + " Großhandel passt (Kisten und Bedarf)",
            Enterprises.suits(data, town, whole) == Business.GROSSHANDEL);

        NpcRecord trader = founder(data, town);
        check(pre + " Einwohner eröffnet einen Großhandel",
            trader != null && Enterprises.tryOpen(server, data, town, trader, now)
                && Needs.businessOf(data, trader) == Business.GROSSHANDEL);

        if (trader == null || Needs.businessOf(data, trader) != Business.GROSSHANDEL) return;
        whole.supplier = true;

        // Bestellung ohne Transportaufschlag
        long traderMoney = trader.money;
        Enterprises.order(level, data, town, whole, trader);
        int ordered = whole.incoming.getOrDefault("minecraft:cookie", 0);
        // Yesterday's 40 cookies lead to an order of 80. The trader must pay at least the plain
        // producer cost for 80, and the central price with factor 0.8 must equal that cost.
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
            long before = customer.money;
            int got = Commerce.buyLocal(level, data, town,
                Commerce.npcWallet(customer), p -> false, Items.COOKIE, 10, 0);
            // The customer pays exactly the producer cost with a factor of 1.15 and must pay less
            // than the central market price at factor 1.0.
            check(pre + " Händler kauft beim Großhandel"
                    + " (15 % über Erzeugerpreis, günstiger als Zentralmarkt)",
                got == 10
                    && before - customer.money == Prices.cost(Items.COOKIE, 10, 1.15)
                    && before - customer.money < Commerce.remotePrice(Items.COOKIE, 10, 1.0)
                    && trader.earnedToday > 0);
        }

        // Reihenfolge der Lieferanten: Höfe vor dem Großhandel
        var sup = Commerce.suppliers(data, town);
        // The farm must be in the supplier list and come before the wholesaler.
        check(pre + " Höfe kommen vor dem Großhandel dran",
            sup.indexOf(farm) >= 0 && sup.indexOf(farm) < sup.indexOf(whole));

        // Aufräumen
        for (var p : held) p.offer = Plot.Offer.MIETE;
        // The demand set by hand is removed so that it does not remain for later steps.
        town.importsYesterday.clear();
    }

    /** Ein erwachsener Einwohner ohne Laden, mit Startgeld für eine Gründung. */
    @Nullable
    private static NpcRecord founder(StadtData data, Town town) {
        // Only adult residents without a shop who are not listed in TEST_NPCS qualify. Since false
        // sorts before true, residents without a job are preferred.
        NpcRecord n = data.npcsOf(town).stream()
            .filter(r -> r.isAdultResident() && r.shopPlot < 0 && Needs.shopOf(data, r) == null
                && !TEST_NPCS.contains(r.id))
            .min(java.util.Comparator.comparing(NpcRecord::hasJob)).orElse(null);
        if (n != null) {
            // When only employed residents are left, the chosen one quits the job before founding
            // a business.
            if (n.hasJob()) NpcService.quitJob(data, n);
            // Every founder gets the same start: 3000 money, middle wealth and no pending plot
            // request.
            n.money = 3000;
            n.wealth = NpcRecord.Wealth.MITTEL;
            n.requestPlot = -1;
        }
        return n;
    }

}
