package de.dorrovio;
import de.dorrovio.block.SchreibtischBlock;
import de.dorrovio.data.Area;
import de.dorrovio.data.Business;
import de.dorrovio.data.BusinessApplication;
import de.dorrovio.data.GoodCategory;
import de.dorrovio.data.JobSite;
import de.dorrovio.data.Letter;
import de.dorrovio.data.NpcRecord;
import de.dorrovio.data.Plot;
import de.dorrovio.data.PublicService;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Town;
import de.dorrovio.entity.BuergerEntity;
import de.dorrovio.item.AmtsstabItem;
import de.dorrovio.item.BewerbungItem;
import de.dorrovio.logic.BusinessOffice;
import de.dorrovio.logic.Families;
import de.dorrovio.logic.HomeQuality;
import de.dorrovio.logic.JobMarket;
import de.dorrovio.logic.Needs;
import de.dorrovio.logic.NpcService;
import de.dorrovio.logic.PublicServices;
import de.dorrovio.logic.Requirements;
import de.dorrovio.logic.TownService;
import de.dorrovio.menu.MenuManager;
import de.dorrovio.registry.ModBlocks;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;

/**
 * Scenario checks for town simulation features, run against a live server level with fake players
 * standing in for mayor and citizen.
 */
public final class SelfTest {

    /**
     * Ids of citizens created during the test; the child from birth is added explicitly because it
     * is not created through manualNpc.
     */
    private static final List<UUID> MANUAL_NPCS = new ArrayList<>();

    /** v0.3: Güter, Qualität, Ehe, Wohnen, Arbeitsrecht, Krankheit, Kriminalität, Polizei. */
    private static void v03(MinecraftServer server, ServerLevel level, StadtData data, Town town,
                            FakePlayer bm, FakePlayer p) {
        // One game time is used for every step, so everything in this scenario counts as happening
        // on the same day.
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
        // Area for the apartment; its floor height is not needed, and it is left without furniture
        // so the apartment is rated as having no privacy.
        flatten(level, new Area(3260, 3242, 3265, 3247));
        furnish(level, 3261, fy2, 3231, true);
        bm.setPos(3263.5, fy2, 3233.5);
        Plot haus = TownService.createPlot(bm, data, new Area(3260, 3230, 3269, 3239), Plot.Type.HAUS);
        check("0.3 Haus: volle Ausstattung = Qualität 100, 3 Betten (gefunden: Qualität "
                + (haus == null ? -1 : haus.quality) + ", Betten " + (haus == null ? -1 : haus.beds)
                + ", fehlt " + (haus == null ? "?" : missing(haus)) + ")",
                haus != null && haus.quality == 100 && haus.beds == 3);
        // Later steps dereference the house, so the scenario stops here if the plot could not be
        // created.
        if (haus == null) return;

        // Leere Wohnung: keine Privatsphäre, niedrige Qualität
        Plot wohnung = TownService.createPlot(bm, data, new Area(3260, 3242, 3265, 3247), Plot.Type.WOHNUNG);
        check("0.3 Leere Wohnung: keine Privatsphäre, billig",
                wohnung != null && !wohnung.has(Plot.Feature.TUER)
                && wohnung.qualityFactor() < 1.0
                && HomeQuality.label(wohnung).contains("keine Privatsphäre"));
        if (wohnung == null) return;
        check("0.3 Größe und Qualität bestimmen den Preis",
                haus.suggestedSale(1.0) > wohnung.suggestedSale(1.0) * 2);

        // Ehe: die Frau zieht aus der Wohnung ins Haus
        NpcRecord mann = manualNpc(data, "Test Vater", NpcRecord.Wealth.MITTEL, town, haus, true, now);
        NpcRecord frau = manualNpc(data, "Test Mutter", NpcRecord.Wealth.MITTEL, town, wohnung, true, now);
        Families.marry(server, data, mann, frau);
        check("0.3 Heirat: Paar zieht ins Haus",
                mann.id.equals(frau.partner) && frau.id.equals(mann.partner)
                && frau.plotId == haus.id
                && wohnung.renter == null
                && data.livesIn(frau, haus));

        // Kindersegen bei genug Betten
        check("0.3 Genug Betten für ein Kind", Families.canHaveChild(data, mann, frau, haus));
        NpcRecord kind = Families.birth(level, data, mann, frau, haus);
        // Recorded even if later checks fail, so the child is tracked like the other test
        // citizens.
        if (kind != null) MANUAL_NPCS.add(kind.id);
        check("0.3 Kind geboren und erscheint im Haus",
                kind != null && kind.child && !kind.pendingSpawn
                && level.getEntity(kind.id) instanceof BuergerEntity
                && data.household(haus).size() == 3);
        check("0.3 Kind lebt bei den Eltern",
                kind != null && data.livesIn(kind, haus));

        // Erwachsenwerden: mit Bildung 5 zieht das Kind in die Mittelschicht
        if (kind != null) {
            kind.education = 5;
            Families.growUp(server, data, kind, now);
            check("0.3 Erwachsen mit Bildung -> Mittelschicht, sucht eigene Wohnung",
                    !kind.child && kind.wealth != NpcRecord.Wealth.ARM && kind.plotId != haus.id);
        }

        // Für einen gut verdienenden Partner muss die Ehefrau nicht arbeiten
        mann.servicePlot = -1;
        BlockPos e7JobPos = surface(level, 3270, 3220);
        JobSite e7Job = new JobSite(e7JobPos, JobSite.WorkType.SAMMLER, town.name, p.getUUID());
        e7Job.wage = 80;
        // The job site, the worker and the employer are linked in both directions before JobMarket
        // reads the household income.
        data.jobSites.put(e7JobPos, e7Job);
        e7Job.worker = mann.id;
        mann.workplace = e7JobPos;
        mann.employer = p.getUUID();
        mann.wage = 80;
        check("0.3 Gut verdienender Partner: Ehefrau muss nicht arbeiten",
                JobMarket.providedFor(data, frau) && !JobMarket.needsJob(data, frau));
        // Household income is dropped temporarily to show that the partner must work again.
        mann.wage = 1;
        check("0.3 Zu wenig Haushaltseinkommen: Partner muss arbeiten",
                JobMarket.needsJob(data, frau));
        // The wage is restored because later steps use the father as a well-paid resident.
        mann.wage = 80;

        // Arbeitsrecht: Polizeiwache festlegen, ausrüsten, einstellen
        Area polArea = new Area(3270, 3230, 3277, 3237);
        int fy3 = flatten(level, polArea);
        // Tür und Licht
        level.setBlockAndUpdate(new BlockPos(3270, fy3, 3233), net.minecraft.world.level.block.Blocks.OAK_DOOR.defaultBlockState());
        level.setBlockAndUpdate(new BlockPos(3271, fy3, 3231), net.minecraft.world.level.block.Blocks.TORCH.defaultBlockState());
        BlockPos desk = new BlockPos(3274, fy3, 3234);
        // The desk position becomes the key of the town-owned police job created below.
        level.setBlockAndUpdate(desk, ((SchreibtischBlock) ModBlocks.SCHREIBTISCH.get()).defaultBlockState());
        bm.setPos(3273.5, fy3, 3233.5);
        Plot wache = TownService.createPlot(bm, data, polArea, Plot.Type.WOHNUNG);
        check("0.3 Polizeiwache festlegen", wache != null);
        if (wache == null) return;
        AmtsstabItem.setService(bm, data, wache, PublicService.POLIZEI);
        check("0.5 Polizeiwache erfüllt die Mindestanforderungen",
                Requirements.ok(data, Requirements.Facility.POLIZEI, wache));

        // Stellenangebot am Schreibtisch und Bewerbung
        JobSite polPos = new JobSite(desk, JobSite.WorkType.SCHREIBTISCH, town.name, bm.getUUID());
        polPos.townOwned = true;
        polPos.open = true;
        data.jobSites.put(desk, polPos);
        // The treasury is raised to at least 1000 so the town can pay the police wage in the daily
        // step.
        town.treasury = Math.max(town.treasury, 1000);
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
        // If the application went to some other job, it is replaced by one for this desk so that
        // the hire fills the police post.
        if (bewB != null && !bewB.jobKey().equals(JobMarket.siteKey(desk))) {
            bewB = Letter.application(cop, bm.getUUID(), "TestGast",
                    JobMarket.siteKey(desk), "Polizist", town.serviceWage, now);
        }
        // Der Bürgermeister stellt über die Bewerbung ein
        if (bewB != null) {
            // The cop's letters are removed from the town mail so that the application exists only
            // in the item built from bewB.
            town.mail.removeIf(l -> l.isApplication() && l.from().equals(cop.id));
            ItemStack bew = BewerbungItem.create(data, bewB);
            bm.setItemInHand(InteractionHand.MAIN_HAND, bew);
            bew.getItem().use(level, bm, InteractionHand.MAIN_HAND);
            // Using the item opens a menu; if it has no "Einstellen" button, no one is hired and
            // the next check fails.
            Consumer<String> eip = button(MenuManager.current(bm), "Einstellen");
            if (eip != null) eip.accept("");
            // The hand is emptied so the application item does not stay with the mayor for later
            // steps.
            bm.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
        check("0.3 Polizist eingestellt", cop.servicePlot == wache.id);

        // Polizei sorgt für Sicherheit – Lohn wird gezahlt
        cop.workedToday = true;
        long kasse = town.treasury;
        PublicServices.daily(server, data, town);
        // Income tax on the wage flows back into the treasury. For example, a wage of 15 at 10 %
        // gives 1, because integer division drops the 0.5. The check therefore allows a difference
        // of 1.
        long eingang = town.serviceWage * town.incomeTaxPercent / 100;
        check("0.3 Polizei sorgt für Sicherheit (" + PublicServices.percent(town.security)
                + "), Lohn aus der Stadtkasse",
                town.security > 0
                && Math.abs(town.treasury - (kasse - town.serviceWage + eingang)) <= 1);

        // Zufallsereignisse dürfen die Bürger nicht in ungültige Zustände bringen
        for (int i = 0; i < 30; i++) {
            // 30 rounds give the random events many chances to occur.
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
            NpcRecord arm = manualNpc(data, "Test Arbeitslos", NpcRecord.Wealth.ARM, town, wohng, true, now);
            boolean weggezogen = false;
            // The loop stops as soon as the citizen leaves. The check requires exactly 8
            // unemployed days, so leaving earlier also fails.
            for (int i = 0; i < 8 && !weggezogen; i++)
                weggezogen = JobMarket.daily(server, data, town).contains(arm);
            check("0.3 Ohne Arbeit zieht man nach 8 Tagen weg",
                    weggezogen && arm.unemployedDays == 8);
        }

        // 0.4: Gewerbeantrag, Sachbearbeiter genehmigt, einnehmender Laden
        int cy4 = flatten(level, new Area(3272, 3240, 3279, 3247));
        furnish(level, 3273, cy4, 3241, true);
        bm.setPos(3274.5, cy4, 3243.5);
        Plot kino = TownService.createPlot(bm, data, new Area(3272, 3240, 3279, 3247), Plot.Type.LADEN);
        if (kino != null) {
            kino.owner = p.getUUID();
            kino.business = Business.KINO;
            kino.businessOwner = p.getUUID();
            HomeQuality.evaluate(level, kino);
            // The balance is raised to at least 500 so the application fee of 50 can be paid.
            data.setBalance(p.getUUID(), Math.max(data.balance(p.getUUID()), 500));
            BusinessOffice.apply(server, data, town, kino, p.getUUID(), false, "TestMayor", now);
            BusinessApplication bewA = BusinessOffice.pending(town, kino.id);
            check("0.4 Spieler stellt Gewerbeantrag (Gebühr 50)", bewA != null);
            // Ein (einzelner) Sachbearbeiter bearbeitet die Bewerbung noch am selben Tag.
            town.clerksToday = 1;
            BusinessOffice.daily(server, data, town, now);
            check("0.4 Sachbearbeiter genehmigt gut ausgestattetes Kino", BusinessOffice.isLicensed(data, kino));
            Needs.Market mk = Needs.market(level, data, town);
            long vorher = data.balance(p.getUUID());
            // The visit uses the level's random source, and the check requires the player's
            // balance to rise.
            boolean war = Needs.visit(data, town, mk, mann, Business.KINO, level.random);
            check("0.3 Spieler-Kino verdient an Besuchern (Qualität " + kino.quality + ")",
                    war && data.balance(p.getUUID()) > vorher);
        }

        // Erbe: der Vater wird entfernt, die Partnerin erbt
        NpcService.remove(data, mann);
        check("0.3 Erbe: Partnerin übernimmt Haus und Vermögen",
                frau.id.equals(haus.renter) && frau.partner == null && frau.money > 2000);

        // Bewerbung als Brief speicherbar/ladbar
        Letter rt = Letter.load(Letter.application(frau, bm.getUUID(), "TestGast",
                "service:5", "Lehrer", 15, now).save());
        check("0.3 Bewerbung speichern/laden",
                rt != null && rt.isApplication() && rt.jobKey().equals("service:5"));

        // Random family events stay switched on after the scenario ends.
        Families.randomEvents = true;
    }

    /** Setzt Steindecken auf Höhe +3 und +7 und eine Steinwand entlang wallX. */
    private static void buildHouse(ServerLevel level, Area a, int fy, int wallX) {
        // Ceilings at +3 and +7 form two storeys. The wall at wallX fills heights 0 to 2, up to
        // the first ceiling. Flag 2 sends changes to clients without neighbour updates.
        for (int x = a.minX(); x <= a.maxX(); x++)
            for (int z = a.minZ(); z <= a.maxZ(); z++) {
                level.setBlock(new BlockPos(x, fy + 3, z), Blocks.STONE.defaultBlockState(), 2);
                level.setBlock(new BlockPos(x, fy + 7, z), Blocks.STONE.defaultBlockState(), 2);
                if (x == wallX) for (int dy = 0; dy < 3; dy++)
                    level.setBlock(new BlockPos(x, fy + dy, z), Blocks.STONE.defaultBlockState(), 2);
            }
    }

}
