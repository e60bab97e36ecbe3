package de.dorrovio;
import de.dorrovio.data.Area;
import de.dorrovio.data.Business;
import de.dorrovio.data.District;
import de.dorrovio.data.NpcRecord;
import de.dorrovio.data.Plot;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Town;
import de.dorrovio.logic.Commerce;
import de.dorrovio.logic.HomeQuality;
import de.dorrovio.logic.Needs;
import de.dorrovio.logic.NpcService;
import de.dorrovio.logic.TownService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;

public final class SelfTest {

    private static final List<UUID> TEST_NPCS = new ArrayList<>();

    /**
     * Runs the checks in order on shared world state, so each step relies on the earlier ones.
     * Returns null only if the building could not be created, otherwise wg1.
     */
    private static Plot v02(MinecraftServer server, ServerLevel level, StadtData data, Town town,
                          FakePlayer p, FakePlayer b, Plot unit) {
        long now = level.getGameTime();
        // --- 0.2: Gebaeude & Einheiten ---
        int fy = flatten(level, new Area(3224, 3230, 3235, 3241));
        p.setPos(3230.5, fy, 3236.5);
        Plot gebaeude = TownService.createPlot(p, data, new Area(3224, 3230, 3235, 3241), Plot.Type.WOHNUNG);
        check("0.2 Geb\u00e4ude anlegen", gebaeude != null);
        if (gebaeude == null) return null;
        // Both units share one footprint and split the height: floors fy..fy+3 and fy+4..fy+7
        // touch but share no layer.
        Plot wg1 = TownService.createUnit(p, data, new Area(3225, 3231, 3229, 3235), fy, fy + 3, Plot.Type.WOHNUNG);
        Plot wg2 = TownService.createUnit(p, data, new Area(3225, 3231, 3229, 3235), fy + 4, fy + 7, Plot.Type.WOHNUNG);
        check("0.2 Einheit Erdgeschoss", wg1 != null && wg1.isUnit() && wg1.parentId == gebaeude.id);
        check("0.2 Einheit 1. Stock dar\u00fcber", wg2 != null && wg2.minY == fy + 4);
        check("0.2 Geb\u00e4ude wird nicht mehr als Ganzes vermietet",
                gebaeude.offer == Plot.Offer.KEINES && !data.isRentable(gebaeude));

        // The Y range fy+2..fy+5 reaches into both stacked units.
        check("0.2 \u00dcberlappende Einheit abgelehnt",
                TownService.createUnit(p, data, new Area(3226, 3232, 3228, 3234), fy + 2, fy + 5, Plot.Type.WOHNUNG) == null);
        // X from 3240 lies beyond the building's maximum of 3235.
        check("0.2 Einheit au\u00dferhalb des Geb\u00e4udes abgelehnt",
                TownService.createUnit(p, data, new Area(3240, 3240, 3243, 3243), fy, fy + 3, Plot.Type.WOHNUNG) == null);
        // A unit whose minimum and maximum Y are equal is too low.
        check("0.2 Zu niedrige Einheit abgelehnt",
                TownService.createUnit(p, data, new Area(3231, 3237, 3234, 3240), fy, fy, Plot.Type.WOHNUNG) == null);
        check("0.2 Nicht-Besitzer darf keine Einheit anlegen",
                TownService.createUnit(b, data, new Area(3231, 3237, 3234, 3240), fy, fy + 3, Plot.Type.WOHNUNG) == null);
        // The later checks need both units; wg1 is returned even if it is null.
        if (wg1 == null || wg2 == null) return wg1;
        // Ort gehoert der Einheit, nicht pauschal dem ganzen Gebaeude
        check("0.2 Ort: Einheit hat Vorrang",
                data.plotAt(new BlockPos(3227, fy + 1, 3233)) == wg1 && data.plotAt(new BlockPos(3227, fy + 5, 3233)) == wg2);
        check("0.2 Ort: au\u00dferhalb der Einheiten = Geb\u00e4ude",
                data.plotAt(new BlockPos(3233, fy + 1, 3239)) == gebaeude);

        // The shop uses the same floors as wg1 but starts at X 3231, clear of wg1's X range up to
        // 3229.
        Plot eg = TownService.createUnit(p, data, new Area(3231, 3231, 3234, 3234), fy, fy + 3, Plot.Type.LADEN);
        check("0.2 Laden-Einheit", eg != null);
        Plot laden = eg;
        if (laden == null) return wg1;
        laden.business = Business.BAECKEREI;
        laden.npcOnly = true;
        // The player gets enough money so that the refusal can only come from npcOnly.
        data.setBalance(b.getUUID(), 10000);
        check("0.2 Spieler darf NPC-Gesch\u00e4ft nicht mieten", !de.dorrovio.logic.PlotService.take(b, data, laden) && laden.renter == null);

        // --- 0.2: NPC eroeffnet das Gewerbe ---
        NpcRecord baecker = NpcService.spawnAtHall(level, data, town, NpcRecord.Wealth.MITTEL);
        // Money is raised to at least 2000 so that funds do not block the opening; the id goes
        // into TEST_NPCS for the investor step.
        if (baecker != null) { TEST_NPCS.add(baecker.id); baecker.money = Math.max(baecker.money, 2000); Commerce.tryOpenBusiness(server, data, town, baecker, now); }
        check("0.2 NPC er\u00f6ffnet die B\u00e4ckerei (wohnt woanders)", baecker != null && baecker.shopPlot == laden.id
                && baecker.id.equals(laden.renter) && baecker.plotId != laden.id && baecker.status == NpcRecord.Status.WOHNT);
        if (baecker == null) return wg1;

        // --- 0.3: der SPIELER beliefert den NPC ---
        net.minecraft.world.item.ItemStack lief = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.BREAD, 20);
        long balBefore = data.balance(b.getUUID());
        boolean geliefert = Needs.deliver(b, data, baecker, lief);
        check("0.3 Spieler liefert Brot an NPC-B\u00e4ckerei", geliefert && lief.isEmpty()
                && baecker.stock.getOrDefault("minecraft:bread", 0) == 20 && data.balance(b.getUUID()) > balBefore);
        net.minecraft.world.item.ItemStack erde = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.DIRT, 5);
        Needs.deliver(b, data, baecker, erde);
        check("0.3 B\u00e4ckerei lehnt Erde ab", erde.getCount() == 5);

        // Gewerbeantrag wurde beim Einzug automatisch gestellt
        de.dorrovio.data.BusinessApplication antrag = de.dorrovio.logic.BusinessOffice.pending(town, laden.id);
        check("0.4 NPC stellt Gewerbeantrag beim Einzug", antrag != null && antrag.npc() && antrag.applicant().equals(baecker.id));
        // Kontrolle: ohne Erlaubnis kein Handel, auch nicht mit 20 ECHTEN Broten im Lager
        Needs.daily(level, data, town, now / 24000);
        check("0.4 Ohne Gewerbeschein verkauft die B\u00e4ckerei nichts", baecker.stock.getOrDefault("minecraft:bread", 0) == 20);
        // der Spieler erteilt den Schein
        if (antrag != null) de.dorrovio.logic.BusinessOffice.approve(server, data, town, antrag, " (Test)");
        check("0.4 Gewerbeschein erteilt", de.dorrovio.logic.BusinessOffice.isLicensed(data, laden) && town.applications.isEmpty());

        // --- 0.7: ohne Personal verkauft das Geschaeft nichts ---
        baecker.workedToday = false;
        Needs.daily(level, data, town, now / 24000);
        check("0.7 Ohne Personal im Laden wird nichts verkauft", baecker.stock.getOrDefault("minecraft:bread", 0) == 20);
        // Verkauf → Umsatz + Steuer in die Stadtkasse
        long treasuryBefore = town.treasury * 100L + town.taxCarry;
        baecker.workedToday = true;
        Needs.daily(level, data, town, now / 24000);
        int restBrot = baecker.stock.getOrDefault("minecraft:bread", 0);
        check("0.3 Bewohner kaufen echtes Brot (Lager " + restBrot + "/20, Umsatz " + baecker.lastRevenue + ")",
                restBrot < 20 && baecker.lastRevenue > 0 && town.treasury * 100L + town.taxCarry > treasuryBefore);

        NpcService.daily(server, data, now);
        check("0.2 Zufriedenheit wird berechnet", baecker.satisfaction >= 0 && baecker.satisfaction <= 100);

        // --- 0.2: Viertel & Marktpreis ---
        District vier = TownService.createDistrict(p, data, "Altstadt", new Area(3220, 3226, 3247, 3247));
        check("0.2 Viertel anlegen", vier != null);
        check("0.2 \u00dcberlappendes Viertel abgelehnt",
                TownService.createDistrict(p, data, "Neustadt", new Area(3240, 3240, 3260, 3247)) == null);
        if (vier != null) {
            // Preisindex ueber mehrere Runden fortschreiben
            for (int i = 0; i < 5; i++) NpcService.updateDistricts(data, town);
            check("0.2 Preisindex entwickelt sich", vier.priceIndex != 1.0 && vier.priceIndex >= 0.6 && vier.priceIndex <= 2.0);
            double idx = data.priceIndexOf(gebaeude);
            // Expected price is size × 4 × type factor × index × quality, rounded, with a floor of
            // 100; size 144, factor 1.0, index 1.1 and quality 1.0 give round(633.6) = 634.
            long erwartet = Math.round(gebaeude.area.size() * 4 * gebaeude.type.priceFactor * idx * gebaeude.qualityFactor());
            check("0.2 Marktpreis folgt dem Viertel (Index " + String.format("%.2f", idx) + ")",
                    idx == vier.priceIndex && gebaeude.suggestedSale(idx) == Math.max(100, erwartet)
                            && (Math.abs(idx - 1.0) < 0.01 || gebaeude.suggestedSale(idx) != gebaeude.suggestedSale(1.0)));
        }

        // --- 0.2: NPC als Kapitalanlage (unabhaengig von seiner Adresse) ---
        // Alle anderen Test-NPCs werden knapp gehalten, damit nur einer kaufen kann
        NpcRecord investor = baecker;
        investor.money = 20000;
        // Every other test NPC is cut to 60 so that only the investor can afford wg2.
        for (UUID id : TEST_NPCS) { NpcRecord n2 = data.npcs.get(id); if (n2 != null && n2 != investor) n2.money = 60; }
        // Wohnt der Investor zur Miete, geht seine Wohnung in sein Eigentum ueber
        de.dorrovio.data.Plot investorHome = data.plots.get(investor.plotId);
        if (investorHome != null && investor.id.equals(investorHome.renter)) {
            investorHome.renter = null; de.dorrovio.logic.PlotService.transferOwnership(data, investorHome, investor.id, true);
        }
        wg2.offer = Plot.Offer.VERKAUF;
        wg2.salePrice = wg2.suggestedSale(data.priceIndexOf(wg2));
        // wg1 is withheld so that wg2 is the only unit on sale; it is offered again below.
        wg1.offer = Plot.Offer.KEINES; // vorerst nicht angeboten
        NpcService.daily(server, data, now);
        // The purchase counts only if the NPC owns wg2, wg2 is now offered for rent and the
        // investor does not live in it.
        boolean investiert = investor.id.equals(wg2.owner) && wg2.ownerIsNpc
                && wg2.offer == Plot.Offer.MIETE && investor.plotId != wg2.id;
        check("0.2 NPC kauft Kapitalanlage und vermietet", investiert);

        // --- 0.2: Leerstand senkt die Miete ---
        if (investiert && wg2.renter == null) {
            long altMiete = wg2.rentPrice;
            NpcService.daily(server, data, now);
            NpcService.daily(server, data, now);
            // Two more days pass with no tenant; the check passes if the unit got rented or the
            // rent dropped.
            check("0.2 Leerstand senkt die Miete", wg2.renter != null || wg2.rentPrice < altMiete);
        }
        wg1.offer = Plot.Offer.MIETE; // wieder anbieten

        // --- 0.2: HUD & Grenzen (die Daten, die der Client rendert) ---
        p.setPos(3227.5, fy + 1, 3233.5);
        de.dorrovio.network.HudPayload hud = de.dorrovio.network.ModNetwork.buildHud(p, data);
        check("0.2 HUD: Stadt, B\u00fcrgermeister, Ort",
                hud.inTown() && hud.town().equals("Testhausen") && hud.mayor().equals("TestGast")
                        && hud.location().startsWith(wg1.name) && hud.residents() >= 2);
        check("0.2 HUD: Viertel", hud.district().startsWith("Altstadt"));
        // Netzwerk-Nutzlast uebersteht Kodieren/Dekodieren
        net.minecraft.network.RegistryFriendlyByteBuf nb = new net.minecraft.network.RegistryFriendlyByteBuf(
                io.netty.buffer.Unpooled.buffer(), level.registryAccess());
        de.dorrovio.network.HudPayload.CODEC.encode(nb, hud);
        // The decode reads back the bytes just written to the same buffer; the payloads must
        // compare equal.
        check("0.2 HUD-Paket kodieren/dekodieren", de.dorrovio.network.HudPayload.CODEC.decode(nb).equals(hud));

        java.util.List<de.dorrovio.network.BordersPayload.Box> grenzen =
                de.dorrovio.network.ModNetwork.buildBorders(p, data);
        check("0.2 Grenzen enthalten Stadt, Geb\u00e4ude, Einheiten, Viertel",
                grenzen.stream().anyMatch(x -> x.kind() == de.dorrovio.network.BordersPayload.Kind.TOWN)
                && grenzen.stream().anyMatch(x -> x.kind() == de.dorrovio.network.BordersPayload.Kind.BUILDING)
                && grenzen.stream().filter(x -> x.kind() == de.dorrovio.network.BordersPayload.Kind.UNIT).count() >= 3
                && grenzen.stream().anyMatch(x -> x.kind() == de.dorrovio.network.BordersPayload.Kind.DISTRICT));
        net.minecraft.network.RegistryFriendlyByteBuf gb = new net.minecraft.network.RegistryFriendlyByteBuf(
                io.netty.buffer.Unpooled.buffer(), level.registryAccess());
        var bp = new de.dorrovio.network.BordersPayload(new java.util.ArrayList<>(grenzen));
        de.dorrovio.network.BordersPayload.CODEC.encode(gb, bp);
        check("0.2 Grenz-Paket kodieren/dekodieren", de.dorrovio.network.BordersPayload.CODEC.decode(gb).boxes().equals(grenzen));

        return wg1;
    }

    private static int flatten(net.minecraft.server.level.ServerLevel lv, Area z) {
        // The surface at the centre of the area sets the floor height for the whole area.
        int y = surface(lv, z.centerX(), z.centerZ()).getY();
        for (int x = z.minX(); x <= z.maxX(); x++)
            for (int zz = z.minZ(); zz <= z.maxZ(); zz++) {
                // Flag 2 sends the change to clients without neighbour updates.
                lv.setBlock(new BlockPos(x, y - 1, zz), Blocks.STONE.defaultBlockState(), 2);
                // Twelve layers are cleared, which covers the stacked units up to fy+7.
                for (int h = 0; h < 12; h++) lv.setBlock(new BlockPos(x, y + h, zz), Blocks.AIR.defaultBlockState(), 2);
            }
        return y;
    }

    /** Stellt Moebel in eine Testwohnung; mit {@code gut} kommt weitere Ausstattung dazu. */
    private static void furnish(net.minecraft.server.level.ServerLevel lv, int x, int y, int z, boolean gut) {
        // Grundausstattung: Tuer, Bett, Licht
        BlockPos b = new BlockPos(x, y, z);
        lv.setBlockAndUpdate(b, Blocks.OAK_DOOR.defaultBlockState());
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

    private static String missing(Plot z) {
        StringBuilder s = new StringBuilder();
        for (Plot.Feature f : HomeQuality.weights(z.type).keySet())
            if (!z.has(f)) s.append(f.name()).append(' ');
        // Lists the features that carry a weight for the plot type but are absent, separated by
        // spaces; "nichts" if none are missing.
        return s.isEmpty() ? "nichts" : s.toString().trim();
    }

    /** Legt einen NPC von Hand an, auf Wunsch als Mieter der Wohnung. */
    private static NpcRecord manualNpc(StadtData data, String name, NpcRecord.Wealth w, Town town, Plot home, boolean wohnt, long now) {
        NpcRecord r = new NpcRecord(UUID.randomUUID(), name, w, town.name);
        // Status and home are set even when the NPC is not entered as a tenant.
        r.money = 2000; r.dailyIncome = 30; r.status = NpcRecord.Status.WOHNT;
        r.plotId = home.id; r.satisfaction = 70;
        // The rent is prepaid for 72000 ticks, which is three days.
        if (wohnt) { home.renter = r.id; home.renterIsNpc = true; home.rentPaidUntil = now + 72000; home.offer = Plot.Offer.MIETE; }
        data.npcs.put(r.id, r); MANUAL_NPCS.add(r.id);
        return r;
    }

}
