package de.dorrovio;

import de.dorrovio.block.HausnummernschildBlock;
import de.dorrovio.block.LadenthekeBlock;
import de.dorrovio.block.LadenthekeBlockEntity;
import de.dorrovio.block.OeffnungsschildBlock;
import de.dorrovio.block.TextschildBlockEntity;
import de.dorrovio.data.Area;
import de.dorrovio.data.Business;
import de.dorrovio.data.BusinessApplication;
import de.dorrovio.data.GoodCategory;
import de.dorrovio.data.JobSite;
import de.dorrovio.data.Letter;
import de.dorrovio.data.NpcRecord;
import de.dorrovio.data.Plot;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Town;
import de.dorrovio.item.BriefItem;
import de.dorrovio.logic.BusinessOffice;
import de.dorrovio.logic.Commerce;
import de.dorrovio.logic.Needs;
import de.dorrovio.logic.NpcService;
import de.dorrovio.logic.Prices;
import de.dorrovio.logic.Recipes;
import de.dorrovio.logic.Streets;
import de.dorrovio.logic.TownService;
import de.dorrovio.logic.WorkActions;
import de.dorrovio.menu.Menus;
import de.dorrovio.registry.ModBlocks;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.FakePlayer;

public final class SelfTest {

    /** v0.7/0.8: Marktplatz, Läden, Handel, Lieferketten, Küche. */
    private static void v07(MinecraftServer server, ServerLevel level, StadtData d, Town t,
                            FakePlayer mayor, FakePlayer owner) {
        long now = level.getGameTime();
        // Deals are made unconfirmed for the whole run. The same value is set again at the end.
        t.confirmDeals = false;

        // ---------- Marktlage -------------------------------------------------
        List<Map.Entry<Business, Double>> lage = Commerce.opportunities(d, t);
        // One entry per non-enterprise business, ordered by falling value. Only the first and last
        // entries are compared.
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
        // createPlot is given the mayor, who is first placed inside the area at the flattened
        // height. The same order is used for every plot below.
        mayor.setPos(3281.5, sy, 3238.5);
        Plot shop = TownService.createPlot(mayor, d, shopArea, Plot.Type.LADEN);
        check("0.7 Laden angelegt", shop != null);
        // Returning early skips every later section, including the final reset of confirmDeals.
        if (shop == null) return;
        shop.business = Business.METZGEREI;
        shop.offer = Plot.Offer.MIETE;
        BlockPos counterPos = new BlockPos(3281, sy, 3238);
        level.setBlockAndUpdate(counterPos,
                ((LadenthekeBlock) ModBlocks.LADENTHEKE.get()).defaultBlockState());
        // Registered in d.shops so the commerce logic finds this counter.
        d.shops.add(counterPos);

        // Gründer finden — einer ohne eigenes Geschäft und ohne Arbeitsplatz
        NpcRecord boss = d.npcsOf(t).stream()
                .filter(n -> n.isAdultResident() && n.shopPlot < 0 && Needs.shopOf(d, n) == null
                        && n.workplace == null && d.plots.get(n.plotId) != null
                        && d.plots.get(n.plotId).type != Plot.Type.LADEN)
                .findFirst().orElse(null);
        check("0.7 Gründer gefunden", boss != null);
        if (boss == null) return;
        // The money covers opening a business. A pending plot request is cleared.
        boss.money = 3000;
        boss.wealth = NpcRecord.Wealth.MITTEL;
        boss.requestPlot = -1;
        int bossHome = boss.plotId;
        // alle anderen angebotenen Läden vorübergehend aus dem Angebot nehmen
        List<Plot> held = new ArrayList<>();
        // Only `shop` may stay on offer, so tryOpenBusiness can only pick this plot. Every held
        // plot is put back as MIETE afterwards, whatever offer it had before.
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
        // Approval runs only when an application is pending. Otherwise the licence check relies on
        // the existing state.
        if (app != null) BusinessOffice.approve(server, d, t, app, " (Test)");
        check("0.7 Gewerbeschein für den Betreiber",
                BusinessOffice.isLicensed(d, shop)
                        && d.operatorOf(shop) == boss);

        // ---------- Tagesgang: Einkauf, Auslage, Verkauf --------------------------
        long moneyBefore = boss.money;
        boss.lastRevenue = 0;
        Commerce.restock(level, d, t, boss);
        // The result is null when the block entity is missing or of another type.
        LadenthekeBlockEntity counter = level.getBlockEntity(counterPos)
                instanceof LadenthekeBlockEntity c ? c : null;
        check("0.7 Händler kauft im Zentralmarkt ein und füllt die Theke",
                counter != null && counter.isNpcOwned() && boss.id.equals(counter.getOwner())
                        && counter.getStock() > 0 && boss.money < moneyBefore
                        && counter.getPrice() >= Commerce.wholesale(counter.getTemplate().getItem()));
        // Stops here so the code below never touches a null counter.
        if (counter == null) return;

        // Käufer: ein anderer erwachsener Einwohner geht an die (unbediente) Theke
        NpcRecord buyer = d.npcsOf(t).stream()
                .filter(n -> n.isAdultResident() && n != boss)
                .findFirst().orElse(null);
        check("0.7 Käufer gefunden", buyer != null);
        // Stops here so the code below never uses a null buyer.
        if (buyer == null) return;
        buyer.money = 500;
        // Cleared so the NAHRUNG check reflects only this purchase.
        buyer.boughtToday.clear();
        // Regel: ohne Bedienung kein Kauf
        check("0.7 Ohne Bedienung kein Verkauf an der Theke",
                !Commerce.npcBuyAtCounter(d, t, buyer, counter));

        // Without a staffed counter the buyer was refused above.
        counter.markStaffed(boss.name, 20);
        int stockBefore = counter.getStock();
        long bossMoney = boss.money;
        boolean bought = Commerce.npcBuyAtCounter(d, t, buyer, counter);
        // One purchase takes exactly one item from stock and pays the operator.
        check("0.7 Einwohner kauft an der besetzten Theke",
                bought && counter.getStock() == stockBefore - 1
                        && boss.money > bossMoney
                        && buyer.boughtToday.contains(GoodCategory.NAHRUNG));

        // ---------- Lieferkette: zweites Gebäude --------------------------------
        Area wArea = new Area(3288, 3210, 3292, 3213);
        int wy = flatten(level, wArea);
        mayor.setPos(3290.5, wy, 3211.5);
        Plot lager = TownService.createPlot(mayor, d, wArea, Plot.Type.LAGER);
        if (lager != null) {
            lager.owner = owner.getUUID();
            lager.ownerIsNpc = false;
            lager.offer = Plot.Offer.KEINES;
            // Only a plot with supplier set is a source for buyLocal. Setting it to false removes
            // the offer.
            lager.supplier = true;
            BlockPos chestPos = new BlockPos(3290, wy, 3211);
            level.setBlockAndUpdate(chestPos, Blocks.CHEST.defaultBlockState());
            var chest = (Container) level.getBlockEntity(chestPos);
            if (chest != null) chest.setItem(0, new ItemStack(Items.COOKED_BEEF, 20));

            long ownerBefore = d.balance(owner.getUUID());
            long bossBefore = boss.money;
            // The chest holds 20 cooked beef and 8 are bought, so 12 must remain. The merchant
            // pays exactly Prices.cost for 8 at factor 1.
            int got = Commerce.buyLocal(level, d, t, boss, Items.COOKED_BEEF, 8, 40);
            check("0.7 Lieferkette: Händler kauft im Lager, Besitzer wird bezahlt",
                    got == 8 && chest != null && countIn(chest, Items.COOKED_BEEF) == 12
                            && d.balance(owner.getUUID()) > ownerBefore
                            && boss.money == bossBefore - Prices.cost(Items.COOKED_BEEF, 8, 1));
            check("0.7 Zentralmarkt ist teurer als Ware aus der Stadt",
                    Commerce.remotePrice(Items.COOKED_BEEF, 10, 1) > Prices.cost(Items.COOKED_BEEF, 10, 1));

            // ohne Liefer-Schalter: kein Angebot
            lager.supplier = false;
            check("0.7 Privates Lager liefert nicht",
                    Commerce.buyLocal(level, d, t, boss, Items.COOKED_BEEF, 4, 40) == 0);

            // ---------- Rezepte & Wertschöpfung -------------------------------------
            var bread = Recipes.KITCHEN.get(0);
            // Retail price is in whole units and producer value in tenths, so the price is
            // multiplied by 10 before comparing. KITCHEN entry 0 is taken to be bread.
            check("0.8 Stufenpreise: Brot ist mehr wert als 3 Weizen, Laden verkauft mit Gewinn",
                    bread.outputTenths() > bread.inputTenths()
                            && Commerce.retailPrice(d, boss, null, new ItemStack(Items.BREAD)) * 10
                            > Prices.producerTenths(Items.BREAD));
            check("0.8 Jedes Rezept lohnt sich", Recipes.KITCHEN.stream()
                    .allMatch(r -> r.outputTenths() > r.inputTenths()));

            // ---------- Küche: mehrstufige Kette ------------------------------------
            Area kArea = new Area(3296, 3210, 3299, 3216);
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

                // The cook job is registered at the smoker's position so WorkActions finds it.
                JobSite cook = new JobSite(smokerPos, JobSite.WorkType.KOCH, t.name, owner.getUUID());
                d.jobSites.put(smokerPos, cook);

                // Weizen in einem entfernteren Fass auf demselben Grundstück
                if (far != null) far.setItem(0, new ItemStack(Items.WHEAT, 3));
                boolean baked = WorkActions.perform(level, null, d, boss, cook);
                check("0.8 Koch nimmt Weizen aus dem gemeinsamen Lager des Grundstücks",
                        baked && near != null && far != null
                                && countIn(near, Items.BREAD) + countIn(far, Items.BREAD) == 1
                                && countIn(far, Items.WHEAT) == 0);

                // Rezept mit mehreren Zutaten (Kürbiskuchen)
                if (far != null) far.setItem(1, new ItemStack(Items.PUMPKIN, 1));
                if (far != null) far.setItem(2, new ItemStack(Items.SUGAR, 1));
                if (far != null) far.setItem(3, new ItemStack(Items.EGG, 1));
                WorkActions.perform(level, null, d, boss, cook);
                check("0.8 Rezept mit mehreren Zutaten (Kürbiskuchen)",
                        near != null && far != null
                                && countIn(near, Items.PUMPKIN_PIE) + countIn(far, Items.PUMPKIN_PIE) == 1);

                // Ohne Einkauf-Schalter kauft die Küche nichts beim Lieferanten
                lager.supplier = true;
                if (chest != null) chest.setItem(1, new ItemStack(Items.WHEAT, 30));
                boolean noAuto = WorkActions.perform(level, null, d, boss, cook);
                check("0.8 Ohne Einkauf-Schalter kauft die Küche nichts", !noAuto);

                // Einkauf aktivieren: Fehlendes beim Lieferanten kaufen und backen
                kitchen.autoBuy = true;
                // With the owner holding both plots, the wheat payment would land back in the same
                // account. Handing the warehouse to the mayor lets the owner's balance visibly
                // fall.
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
                        kitchen.spentToday > 0 && kitchen.spentToday <= 60);
            } else check("0.8 Küche angelegt", false);
        } else check("0.7 Lager angelegt", false);

        // ---------- Lebendes Öffnungsschild --------------------------------------
        BlockPos signPos = new BlockPos(3282, sy + 1, 3236);
        // Facing south with OPEN false. compute returns line 0 as the status and line 1 as the
        // business name.
        BlockState sign = ((OeffnungsschildBlock) ModBlocks.OEFFNUNGSSCHILD.get())
                .defaultBlockState().setValue(HausnummernschildBlock.FACING, Direction.SOUTH)
                .setValue(OeffnungsschildBlock.OPEN, false);
        String[] st = TextschildBlockEntity.compute(d, signPos, sign);
        check("0.7 Öffnungsschild zeigt GESCHLOSSEN und die Branche",
                "GESCHLOSSEN".equals(st[0]) && "Metzgerei".equals(st[1]));
        // A closed sign seen now must block sales, even though the counter is still staffed.
        shop.signClosed = true;
        shop.signSeenAt = level.getGameTime();
        buyer.boughtToday.clear();
        check("0.7 Geschlossenes Schild: kein Verkauf", !Commerce.openNow(d, counter)
                && !Commerce.npcBuyAtCounter(d, t, buyer, counter));
        shop.signClosed = false;
        // The sign is reopened and the counter staffed again for the player purchase.
        counter.markStaffed(boss.name, 0);

        // ---------- Spielerkauf an der besetzten Theke ---------------------------
        d.setBalance(owner.getUUID(), 100);
        long citizenMoney = d.balance(owner.getUUID());
        Menus.buyFromCounter(owner, d, counter, counterPos, 1);
        check("0.7 Spieler kauft an der besetzten Theke",
                d.balance(owner.getUUID()) < citizenMoney);

        // ---------- Umzug: Ladenbesitzer findet Wohnung ---------------------------
        Area lArea = new Area(3280, 3242, 3283, 3247);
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
        // If the shop, merchant or flat is missing, the move test is recorded as failed.
        if (oldShop != null && legacy != null && flat != null) {
            // Händler, der im Laden wohnt und dessen Miete bezahlt ist
            Plot prev = d.plots.get(legacy.plotId);
            // The merchant first gives up the home he rents, so the move-out can only place him in
            // a flat.
            if (prev != null && legacy.id.equals(prev.renter)) {
                NpcService.vacateForTest(prev, legacy);
            }
            oldShop.business = Business.SOUVENIRS;
            oldShop.renter = legacy.id;
            oldShop.renterIsNpc = true;
            // 72000 ticks is three in-game days of 24000, so the rent counts as paid well past
            // now.
            oldShop.rentPaidUntil = now + 72000;   // Miete bezahlt
            oldShop.offer = Plot.Offer.KEINES;
            legacy.plotId = oldShop.id;
            legacy.money = Math.max(legacy.money, 800);
            // A rent of 3 and at least 800 money ensure the merchant can afford the flat.
            flat.rentPrice = 3;
            // The merchant must move into a flat while keeping the shop as renter and operator.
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
        if (home != null) {
            home.renter = owner.getUUID();
            home.renterIsNpc = false;
            check("0.7 Hauptwohnsitz festlegen",
                    Menus.setMainHome(owner, d, home) && d.mainHomeOf(owner.getUUID()) == home);
            check("0.7 Laden kann kein Hauptwohnsitz sein", !Menus.setMainHome(owner, d, shop));
            // If the label contains " · ", the full street address is expected. Otherwise the
            // label is expected, or an address starting with the home's name.
            check("0.7 Post geht an den Hauptwohnsitz",
                    BriefItem.addressOf(d, owner.getUUID()).equals(Streets.label(d, home)
                            .contains(" · ") ? Streets.address(d, home) : Streets.label(d, home))
                            || BriefItem.addressOf(d, owner.getUUID()).startsWith(home.name));

            // Anfrage als Brief-Item und wieder zurückgelesen
            var asker = buyer;
            // A pending request is cleared before writing a new one.
            asker.requestPlot = -1;
            Letter req = Letter.request(asker, owner.getUUID(), "TestMayor", home.id,
                    "WOHNEN", home.name, 10, now);
            // The letter is read back from the item and must carry the same job key, sender and
            // wage.
            ItemStack letterItem = BriefItem.create(req, "x");
            var back = BriefItem.requestOf(letterItem);
            check("0.7 Anfrage als Brief (in den Briefkasten) und zurück",
                    back != null && back.jobKey().equals(req.jobKey()) && back.from().equals(asker.id)
                            && back.wage() == 10 && letterItem.getItem() instanceof BriefItem);
        }

        // Early returns above never reach this line.
        t.confirmDeals = false;
    }

}
