package de.dorrovio;

import de.dorrovio.block.BriefkastenBlockEntity;
import de.dorrovio.block.LadenthekeBlockEntity;
import de.dorrovio.data.Area;
import de.dorrovio.data.Business;
import de.dorrovio.data.JobSite;
import de.dorrovio.data.Letter;
import de.dorrovio.data.NpcRecord;
import de.dorrovio.data.Plot;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Town;
import de.dorrovio.logic.BusinessOffice;
import de.dorrovio.logic.HomeQuality;
import de.dorrovio.logic.JobMarket;
import de.dorrovio.logic.Mail;
import de.dorrovio.logic.NpcService;
import de.dorrovio.logic.Protection;
import de.dorrovio.logic.TownFinance;
import de.dorrovio.logic.TownService;
import de.dorrovio.menu.Menu;
import de.dorrovio.menu.MenuManager;
import de.dorrovio.menu.Menus;
import de.dorrovio.network.MenuPayload;
import de.dorrovio.registry.ModBlocks;
import de.dorrovio.registry.ModItems;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;

/** Umfangreiche Laufzeit-Tests: speist scriptete Spielereingaben ein und prüft das Ergebnis in den Daten. */
public final class SelfTest {

    /**
     * Failure messages collected by the checks. Exceptions from the v0.7 and v0.9.1 sections are
     * added here directly.
     */
    private static final List<String> FAILURES = new ArrayList<>();
    private static final List<UUID> TEST_NPCS = new ArrayList<>();

    /**
     * Builds on data from earlier setup: the citizen must already own a private plot and a cinema
     * must exist. The plots and the rate and wage changes made here stay in data and town for v05.
     */
    private static void v04(MinecraftServer server, ServerLevel level, StadtData data, Town town,
            FakePlayer mayor, FakePlayer citizen) {
        long now = level.getGameTime();

        // --- Mehrfamilienhaus anlegen (nie als Ganzes vermietbar) --------------
        Area mfhArea = new Area(3238, 3214, 3245, 3221);
        int y = flatten(level, mfhArea);
        // Integer.MIN_VALUE goes where the side-by-side house below passes its shared wall x.
        buildHouse(level, mfhArea, y, Integer.MIN_VALUE);
        mayor.setPos(3241.5, y, 3217.5);
        Plot mfh = TownService.createPlot(mayor, data, mfhArea, Plot.Type.MEHRFAMILIENHAUS);
        check("0.4 Mehrfamilienhaus anlegen (nicht als Ganzes vermietet)",
                mfh != null && mfh.offer == Plot.Offer.KEINES && !data.isRentable(mfh));
        if (mfh != null) {
            // Unit heights are passed with the floor and ceiling layers included, and the stored
            // unit keeps only the interior. With y = 64, the request 63..67 must become 64..66.
            // The upper request 67..71 shares layer 67 and must become 68..70.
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
        int wallX = 3206;
        buildHouse(level, sideArea, y2, wallX);
        mayor.setPos(3203.5, y2, 3227.5);
        Plot mfh2 = TownService.createPlot(mayor, data, sideArea, Plot.Type.MEHRFAMILIENHAUS);
        if (mfh2 != null) {
            // Both areas claim the shared wall column 3206. The check expects it to belong to
            // neither unit, so left ends at 3205 and right starts at 3207.
            Plot left = TownService.createUnit(mayor, data, new Area(3202, 3224, wallX, 3231), y2 - 1, y2 + 3, Plot.Type.WOHNUNG);
            Plot right = TownService.createUnit(mayor, data, new Area(wallX, 3224, 3211, 3231), y2 - 1, y2 + 3, Plot.Type.WOHNUNG);
            check("0.4 Wohnungen nebeneinander mit gemeinsamer Wand",
                    left != null && right != null && left.area.maxX() == wallX - 1 && right.area.minX() == wallX + 1);
        } else {
            check("0.4 Zweites Mehrfamilienhaus", false);
        }

        // --- Stadteigentum: nur der Bürgermeister -------------------------------
        BlockPos townPos = new BlockPos(3241, y, 3217);
        // Only the mayor gets town land at this spot. The citizen standing at the same position
        // gets null.
        check("0.4 Bürgermeister auf Stadtgrund = Stadteigentum",
                Protection.townLand(data, mayor, townPos) == town
                        && Protection.townLand(data, citizen, townPos) == null);

        BlockPos workPos = new BlockPos(3244, y, 3220);
        level.setBlockAndUpdate(workPos, Blocks.BARREL.defaultBlockState());
        JobSite townJob = new JobSite(workPos, JobSite.WorkType.SAMMLER, town.name, mayor.getUUID());
        townJob.townOwned = true;
        townJob.open = true;
        // The site is entered directly into the data. The check expects it among the open
        // positions with applications going to the mayor.
        data.jobSites.put(workPos, townJob);
        check("0.4 Stadt-Stelle: Bürgermeister entscheidet, Bürger nicht",
                Protection.canManageSite(mayor, data, townJob)
                        && !Protection.canManageSite(citizen, data, townJob)
                        && JobMarket.openPositions(data, town).stream()
                                .anyMatch(pos -> pos.key().equals(JobMarket.siteKey(workPos))
                                        && pos.applyTo().equals(mayor.getUUID())));

        Plot workerHome = TownService.createPlot(mayor, data, new Area(3222, 3214, 3227, 3219), Plot.Type.WOHNUNG);
        if (workerHome != null) {
            NpcRecord worker = manualNpc(data, "Test Stadtarbeiter", NpcRecord.Wealth.ARM, town, workerHome, true, now);
            worker.money = 100L;
            JobMarket.hire(server, data, worker, JobMarket.siteKey(workPos));
            worker.workedToday = true;
            long mayorBalance = data.balance(mayor.getUUID());
            long workerMoney = worker.money;
            // The salary is set to zero so the daily NPC run cannot move money to the mayor and
            // spoil the balance comparison.
            town.mayorSalaryPercent = 0;
            NpcService.daily(server, data, now);
            // Only the mayor's balance must stay unchanged. The worker passes as long as they lose
            // less than 9 in the daily run, so no wage increase is required.
            check("0.4 Lohn der Stadt-Stelle kommt aus der Stadtkasse, nicht vom Bürgermeister",
                    data.balance(mayor.getUUID()) == mayorBalance
                            && worker.money > workerMoney - 4L - 5L);
        }

        // --- Stadt-Ladentheke zahlt die Stadtkasse ------------------------------
        BlockPos counter = surface(level, 3246, 3244);
        level.setBlockAndUpdate(counter, ModBlocks.LADENTHEKE.get().defaultBlockState());
        if (level.getBlockEntity(counter) instanceof LadenthekeBlockEntity townShop) {
            townShop.setOwner(mayor.getUUID(), "TestGast");
            townShop.setTownName(town.name);
            check("0.4 Stadt-Ladentheke: Einnahmen an die Stadtkasse",
                    townShop.payee() == null && townShop.canManage(mayor, data) && !townShop.canManage(citizen, data));
        }

        // --- Bürgermeistergehalt aus den Steuern --------------------------------
        town.mayorSalaryPercent = 5;
        town.taxToday = 1000L;
        town.treasury = Math.max(town.treasury, 2000L);
        long mayorBefore = data.balance(mayor.getUUID());
        long treasuryBefore = town.treasury;
        // Property tax is switched off so the salary is the only change to the treasury and the
        // mayor's balance.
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
        if (privateHouse != null) {
            // These three daily runs depend on each other in order. The first is paid from 1000,
            // the second finds a zero balance and creates arrears, and the third is paid from 1000
            // again and must clear them.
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
                    data.taxArrears.getOrDefault(citizen.getUUID(), 0L) > 0L);
            data.setBalance(citizen.getUUID(), 1000L);
            TownFinance.daily(server, data, town);
            check("0.4 Steuerschulden werden beglichen", !data.taxArrears.containsKey(citizen.getUUID()));
            // The rate is left at 2 per mille, not 0, for the steps that follow.
            town.propertyTaxPermille = 2;
        }
        // The apartment building has no owner, so its taxable value must be zero.
        check("0.4 Stadtgrundstücke zahlen keine Grundsteuer",
                mfh == null || TownFinance.taxableValue(data, mfh) == 0L);

        // --- Gewerbeamt: mangelhaft -> nicht ausgestellt ------------------------
        Plot bareShop = TownService.createPlot(mayor, data, new Area(3230, 3214, 3235, 3219), Plot.Type.LADEN);
        if (bareShop != null) {
            bareShop.owner = citizen.getUUID();
            bareShop.business = Business.SCHMIEDE;
            bareShop.businessOwner = citizen.getUUID();
            bareShop.quality = 0;                          // leere Halle
            BusinessOffice.apply(server, data, town, bareShop, citizen.getUUID(), false, "TestMayor", now);
            // One clerk is provided for this daily run. The check needs the application to be
            // neither licensed nor still pending, so it was decided rather than postponed.
            town.clerksToday = 1;
            BusinessOffice.daily(server, data, town, now);
            check("0.4 Sachbearbeiter lehnt mangelhaften Laden ab",
                    !BusinessOffice.isLicensed(data, bareShop)
                            && BusinessOffice.pending(town, bareShop.id) == null);
        }
        // Reset even when the shop plot could not be created.
        town.clerksToday = 0;
    }

    // =========================================================================
    // v0.5 – Büroarbeit, Briefpost, Jobwechsel, Stadt-Menüs, Vermieten
    // =========================================================================

    private static void v05(MinecraftServer server, ServerLevel level, StadtData data, Town town,
            FakePlayer mayor, FakePlayer citizen) {
        long now = level.getGameTime();

        // --- Etagenwohnung mit Innenwand und Fenster --------------------------
        Plot floor1 = data.plots.values().stream()
                .filter(pl -> pl.isUnit() && pl.name.startsWith("Wohnung") && pl.parentId > 0
                        && data.plots.get(pl.parentId) != null
                        && data.plots.get(pl.parentId).type == Plot.Type.MEHRFAMILIENHAUS)
                .findFirst().orElse(null);
        check("0.5 Etagenwohnung vorhanden", floor1 != null);
        // Every later step of this method, including v06, v07, v0.9.1 and the tour, is skipped
        // when no apartment unit from v04 exists. Only the failed check records this.
        if (floor1 == null) return;
        Plot mfh = data.plots.get(floor1.parentId);
        int y = floor1.minY;
        // Steine unter der Westwand, Tür in der Mitte, Fenster beidseits darüber
        var wallX = new BlockPos(floor1.area.minX() - 1, y, floor1.area.minZ() + 2);
        // Three blocks at y - 1, so the door and the blocks beside it have something beneath them.
        for (int dz = -1; dz <= 1; dz++) {
            level.setBlockAndUpdate(wallX.offset(0, -1, dz), Blocks.STONE.defaultBlockState());
        }
        level.setBlockAndUpdate(wallX, Blocks.OAK_DOOR.defaultBlockState());
        level.setBlockAndUpdate(wallX.north().above(), Blocks.GLASS.defaultBlockState());
        level.setBlockAndUpdate(wallX.south().above(), Blocks.GLASS.defaultBlockState());
        HomeQuality.evaluate(level, floor1);
        check("0.5 Tür und Fenster in der Wand zählen zur Wohnung",
                floor1.has(Plot.Feature.TUER) && floor1.has(Plot.Feature.FENSTER));

        // --- 20 m²-Laden: 2 Arbeitsplätze --------------------------------------
        Area smallArea = new Area(3260, 3202, 3263, 3206); // 4×5 = 20 m²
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
                // The NPCs' home is switched to the apartment after creation.
                w.plotId = floor1.id;
                if (JobMarket.hire(server, data, w, JobMarket.siteKey(desks.get(i).pos))) hired++;
            }
            // Exactly two of the three hires must succeed, and the third desk must not be left
            // open.
            check("0.5 Höchstens 2 Mitarbeiter auf 20 m² (eingestellt: " + hired + ")",
                    hired == 2 && !JobMarket.isOpen(data, JobMarket.siteKey(desks.get(2).pos)));

            // --- Jobwechsel nur ab +50 % ------------------------------------
            NpcRecord worker = data.npcs.get(desks.get(0).worker);
            JobSite better = new JobSite(new BlockPos(3241, y, 3215), JobSite.WorkType.SAMMLER,
                    town.name, mayor.getUUID());
            better.townOwned = true;
            better.open = true;
            // The current wage is 20. 22 is 10 percent more and must be refused. 30 is exactly 50
            // percent more and must be accepted, and the old desk must then be vacated.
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
        // If the cinema or the block entity is missing, all mail checks are skipped and one
        // failure is recorded instead.
        if (cinema != null && level.getBlockEntity(boxPos) instanceof BriefkastenBlockEntity box) {
            box.setPlotId(cinema.id);
            // der Bürgermeister stellt einen Brief an den Bürger zu und erhält das Porto
            var toCitizen = Letter.personal(mayor.getUUID(), "TestGast", citizen.getUUID(),
                    "TestMayor", "Hallo Nachbar!", 3L, now);
            ItemStack letter = Mail.letterItem(data, toCitizen);
            long before = data.balance(mayor.getUUID());
            // The mayor is only the carrier. On success the stack is used up and the carrier gains
            // the postage of 3.
            Mail.deliverToMailbox(mayor, data, box, letter);
            check("0.5 Brief im Briefkasten, Porto erhalten",
                    box.letterCount() == 1 && letter.isEmpty()
                            && data.balance(mayor.getUUID()) == before + 3L);
            // falscher Adressat wird abgewiesen
            ItemStack wrong = Mail.letterItem(data, Letter.personal(citizen.getUUID(), "TestMayor",
                    mayor.getUUID(), "TestGast", "x", 3L, now));
            // The letter is addressed to the mayor, so this box must refuse it. The stack keeps
            // its single item and the box still holds one letter.
            Mail.deliverToMailbox(citizen, data, box, wrong);
            check("0.5 Falsche Adresse wird abgelehnt", wrong.getCount() == 1 && box.letterCount() == 1);
            // nur Bewohner öffnen den Briefkasten
            check("0.5 Nur Bewohner öffnen den Briefkasten",
                    Mail.canOpen(citizen, data, box) && !Mail.canOpen(mayor, data, box));
            // der abgewiesene Brief geht per Postbriefkasten in die Post
            var publicBox = new BlockPos(3254, sy, 3206);
            int mailBefore = town.mail.size();
            // The refused stack from above is reused, so this also checks that posting empties it.
            // The check expects it as the newest entry in the town's mail list.
            Mail.post(citizen, data, publicBox, wrong);
            check("0.5 Postbriefkasten: Brief geht in die Post",
                    town.mail.size() == mailBefore + 1 && wrong.isEmpty()
                            && town.mail.get(town.mail.size() - 1).kind() == Letter.Kind.PERSOENLICH);
        } else {
            check("0.5 Briefkasten aufgestellt", false);
        }

        // --- Rathaus-Menü: Steuer per Knopf erhöhen -----------------------------
        MenuManager.open(mayor, () -> Menus.rathaus(mayor, data, town, Menus.RathausTab.ADMIN));
        Menu admin = MenuManager.current(mayor);
        int tax = town.taxPercent;
        Consumer<String> plus = button(admin, "+1");
        if (plus != null) plus.accept("");
        check("0.5 Rathaus-Menü: Steuer per Knopf erhöhen",
                admin != null && plus != null && town.taxPercent == tax + 1);
        // The tax rate is restored whether or not the button was found.
        town.taxPercent = tax;

        // --- Immobilien-Menü: Wohnung mieten -----------------------------------
        var prop = Menus.property(citizen, data, floor1);
        Consumer<String> rent = button(prop, "Mieten für");
        data.setBalance(citizen.getUUID(), 10000L);
        prop = Menus.property(citizen, data, floor1);
        rent = button(prop, "Mieten für");
        if (rent != null) rent.accept("");
        check("0.5 Immobilien-Menü: Wohnung per Knopf mieten",
                rent != null && citizen.getUUID().equals(floor1.renter));

        // --- Menü-Paket kodieren/dekodieren ------------------------------------
        MenuPayload payload = new MenuPayload(1, false, "Test", "Sub",
                "minecraft:paper", prop.rows(), "Hinweis", "", "a0", true);
        // Encoding and decoding share one buffer, so decode reads back exactly what encode wrote.
        // Equality relies on MenuPayload.equals comparing contents.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
        MenuPayload.CODEC.encode(buf, payload);
        check("0.5 Menü-Paket kodieren/dekodieren",
                MenuPayload.CODEC.decode(buf).equals(payload));

        // --- Alle Menüs lassen sich fehlerfrei bauen ----------------------------
        boolean allMenus = true;
        // One exception fails the whole check, and the menus after the failing call are not built.
        // TEST_NPCS must hold at least one NPC, or get(0) throws here.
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
        check("0.6 Handbuch ist das neue Handbuch-Item", book.is(ModItems.HANDBUCH.get()));
        boolean guideOk = true;
        // Chapters 0 to 9 must each open with at least five rows.
        for (int c = 0; c < 10; c++) {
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
        // Closed so later steps do not find the guide as the mayor's current menu.
        MenuManager.close(mayor);

        // --- Unternehmen zieht um und behält den Schein ------------------------
        if (cinema != null) {
            Area bigArea = new Area(3266, 3202, 3277, 3211); // 12×10 = 120 m²
            // The height from flatten is ignored, and the mayor is placed at the small shop's
            // height sy.
            flatten(level, bigArea);
            mayor.setPos(3270.5, sy, 3206.5);
            Plot big = TownService.createPlot(mayor, data, bigArea, Plot.Type.LADEN);
            if (big != null) {
                // der Laden gehört dem Bürger und wird nicht angeboten
                big.owner = citizen.getUUID();
                big.offer = Plot.Offer.KEINES;
                Menus.openCompanies(citizen);
                // Moving takes two buttons: the first lists targets, and the second picks this
                // plot by its name. The business must leave the cinema and keep its licence.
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
            // Throwable is caught so the failure is recorded and the next section and the tour
            // still run.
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
        // Returns null for a missing menu or when no label matches. Rows and buttons are searched
        // in order, and the first match wins.
        if (m == null) return null;
        for (var r : m.rows()) {
            for (var b : r.buttons()) {
                if (b.label().startsWith(prefix)) return m.actionFor(b.label());
            }
        }
        return null;
    }
}
