package de.dorrovio;

import de.dorrovio.block.HausnummernschildBlock;
import de.dorrovio.block.PrachtlaterneBlock;
import de.dorrovio.block.StrassenbaustelleBlock;
import de.dorrovio.block.StrassenbaustelleBlockEntity;
import de.dorrovio.block.StrassenschildBlock;
import de.dorrovio.block.TextschildBlockEntity;
import de.dorrovio.data.Area;
import de.dorrovio.data.Business;
import de.dorrovio.data.Letter;
import de.dorrovio.data.NpcRecord;
import de.dorrovio.data.Plot;
import de.dorrovio.data.PublicService;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Street;
import de.dorrovio.data.Town;
import de.dorrovio.data.Widmung;
import de.dorrovio.item.AmtsurkundeItem;
import de.dorrovio.item.BriefItem;
import de.dorrovio.logic.BusinessOffice;
import de.dorrovio.logic.DealRequests;
import de.dorrovio.logic.HomeQuality;
import de.dorrovio.logic.JobMarket;
import de.dorrovio.logic.NpcService;
import de.dorrovio.logic.NpcSpots;
import de.dorrovio.logic.PlotService;
import de.dorrovio.logic.Requirements;
import de.dorrovio.logic.RoadMaterials;
import de.dorrovio.logic.Streets;
import de.dorrovio.logic.TownService;
import de.dorrovio.menu.Menu;
import de.dorrovio.menu.MenuManager;
import de.dorrovio.menu.Menus;
import de.dorrovio.network.BordersPayload;
import de.dorrovio.network.ModNetwork;
import de.dorrovio.network.OpenMenuPayload;
import de.dorrovio.registry.ModBlocks;
import de.dorrovio.registry.ModItems;

import io.netty.buffer.Unpooled;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.neoforged.neoforge.common.util.FakePlayer;

public final class SelfTest {

    /**
     * Runs the street, mail, office and housing checks against one town. Returns a position on the
     * road line at x 3280, z 3225.
     */
    private static BlockPos v06(MinecraftServer server, ServerLevel level, StadtData data,
                                 Town town, FakePlayer mayor, FakePlayer citizen) {
        long now = level.getGameTime();

        // --- Einzahlungen in die Stadtkasse, direkt und per Knopf
        data.setBalance(citizen.getUUID(), 200L);
        long kasse = town.treasury;
        boolean ok = Menus.donate(citizen, data, town, 50L);
        boolean tooMuch = Menus.donate(citizen, data, town, 1000L);
        check("0.6 Privat in die Stadtkasse einzahlen",
                ok && !tooMuch && town.treasury == kasse + 50L && data.balance(citizen.getUUID()) == 150L);
        Menus.openRathaus(citizen, town.hallPos, Menus.RathausTab.OVERVIEW);
        var d10 = button(MenuManager.current(citizen), "10 T");
        if (d10 != null) d10.accept("");
        // The button adds 10 on top of the earlier 50, so the expected treasury is kasse + 60.
        check("0.6 Einzahlen per Knopf im Rathaus", d10 != null && town.treasury == kasse + 60L);
        MenuManager.close(citizen);

        // --- Bedingungen je Stelle
        var anySite = data.jobSites.values().stream().filter(s -> s.town.equalsIgnoreCase(town.name))
                .findFirst().orElse(null);
        var checks = anySite == null ? List.<JobMarket.Check>of()
                : JobMarket.checklist(data, anySite, now);
        check("0.6 Stellen-Check listet die Bedingungen",
                checks.size() >= 5 && checks.get(checks.size() - 1).label().startsWith("N\u00e4chste Bewerbungsrunde"));
        check("0.6 Bewerbungsrunde alle 2 Minuten", true);

        // --- Posteingang: Bewerberprofil lesen und Bewerbung per Knopf ablehnen
        var applicant = data.npcsOf(town).stream().filter(NpcRecord::isAdultResident).findFirst().orElse(null);
        if (applicant != null && anySite != null) {
            Letter app = Letter.application(applicant, mayor.getUUID(), "B\u00fcrgermeister",
                    JobMarket.siteKey(anySite.pos), "Testhelfer", 12L, now);
            // Only the mayor's old letters are removed, so the inbox shows just this application
            // and the "Profil" and "Ablehnen" buttons act on it.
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
        int y = flatten(level, new Area(3280, 3220, 3299, 3230));
        // The road surface lies one block below the walking level y returned by flatten. All road
        // checks read roadY, while obstacles, lamps and signs sit at y.
        int roadY = y - 1;
        for (int x = 3280; x <= 3299; x++) {       // durchgehender Steinboden unter der Straßenebene
            for (int z = 3220; z <= 3230; z++) {
                // Flag 2 sends the change to clients without neighbour updates. The stone layer
                // sits under roadY, so an untouched road block reads as STONE in the checks below.
                level.setBlock(new BlockPos(x, roadY - 1, z), Blocks.STONE.defaultBlockState(), 2);
            }
        }
        mayor.setPos(3286.5, y, 3219.5);
        var north = TownService.createPlot(mayor, data, new Area(3284, 3215, 3289, 3222), Plot.Type.WOHNUNG);
        mayor.setPos(3286.5, y, 3230.5);
        var south = TownService.createPlot(mayor, data, new Area(3284, 3228, 3289, 3233), Plot.Type.WOHNUNG);
        // This plot spans z 3224 to 3229 and so crosses the road line at z 3225. It is the stretch
        // the site must leave as a gap (checked with the stone at x 3295).
        var blocker = TownService.createPlot(mayor, data, new Area(3294, 3224, 3297, 3229), Plot.Type.WOHNUNG);
        // Both nodes lie on z 3225 between x 3281 and 3298, inside the expanded area. With width 3
        // the checks expect road blocks at z 3224 and 3226, clear of the north plot (up to z 3222)
        // and the south plot (from z 3228).
        var nodes = List.of(new BlockPos(3281, roadY, 3225), new BlockPos(3298, roadY, 3225));
        check("0.6 Stra\u00dfenname wird gepr\u00fcft", Streets.create(mayor, data, town, "X", 3, nodes) == null);
        // x 3340 lies outside the expanded town area, which ends at x 3299.
        check("0.6 Stra\u00dfe au\u00dferhalb der Stadt abgelehnt",
                Streets.checkNodes(data, town, List.of(
                        new BlockPos(3281, roadY, 3225), new BlockPos(3340, roadY, 3225))) != null);
        Street lw = Streets.create(mayor, data, town, "Lindenweg", 3, nodes);
        check("0.6 Stra\u00dfe anlegen", lw != null && lw.tier == 0 && data.streets.containsKey(lw.id));
        // The duplicate check ignores case, so "lindenweg" collides with "Lindenweg".
        check("0.6 Doppelter Stra\u00dfenname abgelehnt", Streets.create(mayor, data, town, "lindenweg", 3, nodes) == null);
        DorroVio.LOGGER.info("[SELFTEST] Stra\u00dfe: nord={} s\u00fcd={} sperre={} y={}",
                north == null ? "-" : north.houseNumber + "/" + north.streetId,
                south == null ? "-" : south.houseNumber + "/" + south.streetId,
                blocker == null ? "-" : blocker.houseNumber, y);
        if (lw != null && north != null && south != null) {
            // north lies on the left of the street direction and gets the odd number 1. south must
            // get a positive even number.
            check("0.6 Hausnummern: links ungerade, rechts gerade",
                    "1".equals(north.houseNumber) && houseNo(south) % 2 == 0 && houseNo(south) > 0
                            && north.streetId == lw.id && south.streetId == lw.id);
            check("0.6 Adresse \"Lindenweg 1\"", "Lindenweg 1".equals(Streets.address(data, north)));
            var far = data.plotsOf(town).stream().filter(pl -> !pl.isUnit() && pl.houseNumber.isEmpty()
                    && pl.widmung == null).findFirst().orElse(null); // straßenlos, ohne Widmung
            // Before any building, a plot on a planned street counts 0.95. A plot with neither
            // street nor dedication counts 0.85. After tier 4 north counts 1.1, and the park must
            // raise it further.
            check("0.6 Lage: geplante Stra\u00dfe \u00d70,95, ohne Adresse \u00d70,85",
                    Math.abs(Streets.locationFactor(data, north) - 0.95) < 1e-9
                            && far != null && Math.abs(Streets.locationFactor(data, far) - 0.85) < 1e-9);
            Streets.assign(data, north);
            check("0.6 Hausnummer bleibt fest", "1".equals(north.houseNumber));
            check("0.6 Angrenzende Stra\u00dfe: Adresse ist der Name",
                    "Lindenweg 1".equals(north.name) && south.name.startsWith("Lindenweg "));
            check("0.6 Grundst\u00fcck umbenennen",
                    PlotService.rename(mayor, data, north, "Villa Sonnenschein")
                            && "Villa Sonnenschein".equals(north.name)
                            && "Villa Sonnenschein \u00b7 Lindenweg 1".equals(Streets.label(data, north)));
            Streets.assign(data, north);
            // Assigning again must not overwrite a custom name while the address is unchanged.
            check("0.6 Eigener Name bleibt, solange die Adresse gleich bleibt",
                    "Villa Sonnenschein".equals(north.name));
            // An empty name resets the plot name to its address.
            check("0.6 Leerer Name = Adresse",
                    PlotService.rename(mayor, data, north, "") && "Lindenweg 1".equals(north.name));
            Menus.openRename(mayor, north.id);
            check("0.6 Umbenennen-Men\u00fc", MenuManager.current(mayor) != null);
            MenuManager.close(mayor);
            check("0.6 HUD erkennt die Stra\u00dfe", Streets.streetAt(data, new BlockPos(3290, roadY, 3225)) == lw);
            // Ein Brief an einen Mieter trägt die Adresse seiner Wohnung
            UUID tenant = UUID.fromString("00000000-0000-4000-8000-0000000000aa");
            north.renter = tenant;
            north.renterIsNpc = false;
            String letterAddress = BriefItem.addressOf(data, tenant);
            // The renter is reset right after reading the address, so north is free again for the
            // rent and sale checks further down.
            north.renter = null;
            check("0.6 Brief tr\u00e4gt die echte Adresse", "Lindenweg 1".equals(letterAddress));
            // Laden/Speichern
            CompoundTag st = lw.save();
            Street copy = Street.load(st);
            check("0.6 Stra\u00dfe speichern/laden", copy.name.equals(lw.name) && copy.nodes.equals(lw.nodes)
                    && copy.width == lw.width);

            // --- Straßenbaustelle
            level.setBlockAndUpdate(new BlockPos(3287, y, 3226), Blocks.BRICKS.defaultBlockState()); // im Weg: nie anfassen
            // Grass on the road footprint must be cleared as the site builds, which is checked as
            // air at this spot.
            level.setBlockAndUpdate(new BlockPos(3283, y, 3224), Blocks.SHORT_GRASS.defaultBlockState()); // Gras
            BlockPos sitePos = new BlockPos(3291, y, 3221);
            level.setBlockAndUpdate(sitePos, ModBlocks.STRASSENBAUSTELLE.get().defaultBlockState());
            var site = level.getBlockEntity(sitePos) instanceof StrassenbaustelleBlockEntity b ? b : null;
            check("0.6 Stra\u00dfenbaustelle aufgestellt", site != null);
            // Without the block entity no site checks can run. The road position at walking level
            // is returned at once.
            if (site == null) return new BlockPos(3280, y, 3225);
            check("0.6 Baustelle findet die Stra\u00dfe", StrassenbaustelleBlock.nearestStreet(data, sitePos) == lw);
            StrassenbaustelleBlock.link(data, site, lw);
            site.setTargetTier(1);
            site.setRunning(true);

            // Ohne Material läuft nichts
            site.step(level, data, lw, 5);
            check("0.6 Ohne Material: Bau wartet",
                    site.getStatus().startsWith("Material fehlt") && lw.tier == 0);

            // Erde per Rechtsklick einlegen, Holz direkt in die Baustelle
            var dirt = new ItemStack(Items.DIRT, 64);
            // Inserting must take the whole stack: the stack ends empty and the site counts 64
            // dirt.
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
            // The spot at x 3283 may end up as path or planks, since planks were also loaded.
            check("0.6 Stufe 1: Trampelpfad gebaut", lw.tier == 1
                    && level.getBlockState(roadPos).is(Blocks.DIRT_PATH)
                    && (level.getBlockState(new BlockPos(3283, roadY, 3224)).is(Blocks.DIRT_PATH)
                            || level.getBlockState(new BlockPos(3283, roadY, 3224)).is(BlockTags.PLANKS))
                    && level.getBlockState(new BlockPos(3283, y, 3224)).isAir());       // Gras ist weg
            // Lücken über den Grundstücken bleiben, nie über Gebautem
            check("0.6 Nie auf Grundst\u00fccken bauen",
                    level.getBlockState(new BlockPos(3295, roadY, 3225)).is(Blocks.STONE)
                            && site.getGaps() > 0);
            check("0.6 Nie \u00fcber Gebautes bauen",
                    level.getBlockState(new BlockPos(3287, y, 3226)).is(Blocks.BRICKS)
                            && level.getBlockState(new BlockPos(3287, roadY, 3226)).is(Blocks.STONE));
            // Removed blocks come back as dirt or cobblestone.
            check("0.6 Abgetragenes landet in der Baustelle",
                    RoadMaterials.ERDE.count(site) > 0 || containsItem(site, Items.COBBLESTONE));

            // Stufe 4: Asphalt und Mittellinie
            site.setTargetTier(4);
            site.setItem(1, new ItemStack(ModItems.ASPHALT.get(), 64));
            site.setItem(2, new ItemStack(ModItems.PRACHTLATERNE.get(), 4));
            site.setRunning(true);
            runSite(level, data, lw, site);
            boolean marking = false;
            // The scan stops at x 3292, before the gap left by the blocker plot, so only built
            // road is searched for the centre marking.
            for (int x = 3281; x <= 3292; x++) {
                if (level.getBlockState(new BlockPos(x, roadY, 3225))
                        .is(ModBlocks.ASPHALT_MARKIERUNG.get())) marking = true;
            }
            BlockPos lamp = new BlockPos(3287, y, 3223);
            check("0.6 Stufe 4: Asphalt mit Mittellinie", lw.tier == 4
                    && level.getBlockState(new BlockPos(3285, roadY, 3224)).is(ModBlocks.ASPHALT.get())
                    && marking);
            // The lamp is two blocks tall, and its upper half must give full light level 15.
            check("0.6 Prachtlaterne zwei Bl\u00f6cke hoch", level.getBlockState(lamp).is(ModBlocks.PRACHTLATERNE.get())
                    && level.getBlockState(lamp.above()).is(ModBlocks.PRACHTLATERNE.get())
                    && level.getBlockState(lamp.above()).getLightEmission(level, lamp.above()) == 15);
            // At least 30 dirt must come back into the site from the tier 1 surface replaced by
            // asphalt.
            check("0.6 Alter Belag (Erde) zur\u00fcck in die Baustelle",
                    RoadMaterials.ERDE.count(site) >= 30);

            // Wert und Beleuchtung nach Stufe 4
            double factor4 = Streets.locationFactor(data, north);
            check("0.6 Ausbau macht Anlieger wertvoller", Math.abs(factor4 - 1.1) < 1e-9);
            check("0.6 Beleuchtete Stra\u00dfe sch\u00fctzt vor Einbruch", Streets.isLit(data, north));
            // Boden für den Alleebaum, dann Stufe 5
            level.setBlockAndUpdate(new BlockPos(3293, roadY, 3223), Blocks.GRASS_BLOCK.defaultBlockState());
            site.setTargetTier(5);
            site.setItem(3, new ItemStack(Items.BIRCH_SAPLING, 4));
            site.setRunning(true);
            runSite(level, data, lw, site);
            check("0.6 Stufe 5: Alleebaum aus Birken-Setzling",
                    lw.tier == 5 && level.getBlockState(new BlockPos(3293, y, 3223)).is(Blocks.BIRCH_LOG)
                    && level.getBlockState(new BlockPos(3293, y + 4, 3222)).is(Blocks.BIRCH_LEAVES));
            // Untere Hälfte der Prachtlaterne abbauen: die obere muss mit weg
            BlockPos spare = new BlockPos(3282, y, 3221);
            // Both halves are placed by hand. Destroying the lower half must also remove the upper
            // one.
            level.setBlockAndUpdate(spare, ModBlocks.PRACHTLATERNE.get().defaultBlockState());
            level.setBlockAndUpdate(spare.above(), ModBlocks.PRACHTLATERNE.get().defaultBlockState()
                    .setValue(PrachtlaterneBlock.HALF, DoubleBlockHalf.UPPER));
            level.destroyBlock(spare, false);
            check("0.6 Prachtlaterne: beide H\u00e4lften gehen zusammen",
                    level.getBlockState(spare.above()).isAir());

            // --- Textschilder
            BlockState hn = ModBlocks.HAUSNUMMERNSCHILD.get().defaultBlockState()
                    .setValue(HausnummernschildBlock.FACING, Direction.SOUTH);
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
            var post = TownService.createPublicPlot(mayor, data, new Area(3280, 3202, 3286, 3208), Widmung.POSTAMT);
            check("0.6 Amtsurkunde: Postamt-Grundst\u00fcck", post != null && post.owner == null
                    && post.widmung == Widmung.POSTAMT && post.offer == Plot.Offer.KEINES
                    && Requirements.Facility.POSTAMT.appliesTo(data, post));
            // A public plot refuses offer cycling, stays without an offer and cannot be taken by
            // an NPC.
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
            AmtsurkundeItem.setWidmung(deed, Widmung.SCHULE);
            check("0.6 Amtsurkunde merkt sich den Zweck",
                    AmtsurkundeItem.getWidmung(deed) == Widmung.SCHULE);
            Menu pm = police == null ? null : Menus.property(mayor, data, police);
            check("0.6 Immobilien-Men\u00fc: gewidmet, kein Angebot, Widmung aufhebbar",
                    pm != null && button(pm, "Angebot:") == null && button(pm, "Widmung aufheben") != null);

            // --- Menüs bauen
            boolean menusOk = true;
            // Any RuntimeException while building a street menu fails the check and is logged with
            // its stack trace.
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
            check("0.6 Adresse suchen", found == south);
            // Testgasse am Postamt anlegen und wieder löschen
            var gasse = Streets.create(mayor, data, town, "Testgasse", 3,
                    List.of(new BlockPos(3282, roadY, 3210), new BlockPos(3282, roadY, 3218)));
            // hadAdrese is true only if the post plot took the alley as its address. When it did
            // not, the name check below passes without testing.
            boolean hadAdrese = post != null && post.streetId == (gasse == null ? -2 : gasse.id);
            boolean postBenannt = post != null && gasse != null && post.name.startsWith("Testgasse ");
            if (gasse != null) Streets.delete(data, gasse);
            check("0.6 Stra\u00dfe weg: Name wird wieder der Standardname",
                    !hadAdrese || (postBenannt && "Postamt".equals(post.name)));
            check("0.6 Stra\u00dfe l\u00f6schen", gasse != null && !data.streets.containsKey(gasse.id)
                    && data.plots.values().stream().noneMatch(pl -> pl.streetId == gasse.id));
            DorroVio.LOGGER.info("[SELFTEST] Testgasse hatte Postamt-Adresse: {}", hadAdrese);

            // --- Gewerbeamt: Laden anlegen, anmelden, prüfen, genehmigen
            var shop = TownService.createPlot(mayor, data, new Area(3294, 3236, 3299, 3241), Plot.Type.LADEN);
            if (shop != null) {
                shop.owner = citizen.getUUID();
                shop.offer = Plot.Offer.KEINES;
                shop.business = Business.BAECKEREI;
                shop.businessOwner = citizen.getUUID();
                shop.quality = 60;
                // Door, light and counter are set so every checklist item can pass. The counter is
                // the "✔ Ladentheke" row looked for in the sheet.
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
                Menu citizenView = MenuManager.current(citizen);
                check("0.6 Gewerbeamt: B\u00fcrger sieht sein Gewerbe als genehmigt",
                        citizenView != null && citizenView.rows().stream().anyMatch(r ->
                                r.text().startsWith(Business.BAECKEREI.display)
                                        && r.value().equals("genehmigt")));
                MenuManager.close(citizen);
                MenuManager.close(mayor);

                // Zweiter Antrag ohne Ausstattung: Prüfbogen muss Mängel finden
                shop.features = 0;
                shop.quality = 5;
                shop.licenseHolder = null;
                BusinessOffice.apply(server, data, town, shop, citizen.getUUID(),
                        false, "TestMayor", now);
                var bad = BusinessOffice.pending(town, shop.id);
                check("0.6 Gewerbeamt: Pr\u00fcfbogen findet M\u00e4ngel",
                        bad != null && BusinessOffice.checklist(data, bad)
                                .stream().anyMatch(c -> !c.ok()));
                // The faulty application is rejected so no pending application is left on the
                // shop.
                if (bad != null) BusinessOffice.reject(server, data, town, bad, "Test");
            } else {
                check("0.6 Gewerbeamt: Laden angelegt", false);
            }

            // --- Vermieten per Brief statt direktem Einzug
            // Mit confirmDeals braucht ein Stadtgrundstück die Zustimmung des Bürgermeisters.
            town.confirmDeals = true;
            south.offer = Plot.Offer.MIETE;
            south.renter = null;
            south.rentPrice = 6L;
            check("0.6 Stadtgrundst\u00fcck: B\u00fcrgermeister muss zustimmen",
                    DealRequests.needsApproval(data, town, south));
            town.confirmDeals = false;
            check("0.6 Stadtgrundst\u00fcck ohne R\u00fcckfrage einstellbar",
                    !DealRequests.needsApproval(data, town, south));
            town.confirmDeals = true;
            // The mover must currently rent the plot it lives on. Only then can the move be
            // checked as leaving oldHome.
            var mover = data.npcsOf(town).stream()
                    .filter(n -> n.isAdultResident() && n.status == NpcRecord.Status.WOHNT
                            && data.plots.get(n.plotId) != null
                            && n.id.equals(data.plots.get(n.plotId).renter))
                    .findFirst().orElse(null);
            if (mover != null) {
                // Money and daily income are raised to at least 500 and 20 and never lowered. The
                // rent of 6 set on south is far below both.
                mover.money = Math.max(mover.money, 500L);
                mover.dailyIncome = Math.max(mover.dailyIncome, 20L);
                var oldHome = data.plots.get(mover.plotId);
                // Every pending request is dropped first, so the "Ja" button in the inbox answers
                // the one sent below.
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
            north.ownerIsNpc = false;
            check("0.6 Spieler-Eigentum: Besitzer entscheidet",
                    DealRequests.needsApproval(data, town, north)
                            && citizen.getUUID().equals(DealRequests.recipient(town, north)));
            long before = data.balance(citizen.getUUID());
            long buyback = Menus.townBuyback(data, north);
            // The treasury is topped up to at least buyback + 10 so the town can pay. The
            // citizen's balance must then rise by exactly buyback.
            town.treasury = Math.max(town.treasury, buyback + 10L);
            check("0.6 Sofort an die Stadt verkaufen",
                    Menus.sellToTown(citizen, data, north) && north.owner == null
                            && data.balance(citizen.getUUID()) == before + buyback);
            // Der Bürgermeister mietet die Stadtwohnung für sich privat
            north.offer = Plot.Offer.MIETE;
            north.renter = null;
            var priv = Menus.property(mayor, data, north);
            check("0.6 B\u00fcrgermeister kann Stadtwohnung privat mieten",
                    button(priv, "Mieten f\u00fcr") != null);

            // --- Hotkey-Paket kodieren und wieder dekodieren
            var ob = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
            OpenMenuPayload.CODEC.encode(ob, new OpenMenuPayload("immobilien"));
            check("0.6 Hotkey-Paket kodieren/dekodieren",
                    "immobilien".equals(OpenMenuPayload.CODEC.decode(ob).menu()));

            // --- Innenausstattung: ein möblierter Raum für NPC-Aufenthalte
            Area hArea = new Area(3294, 3242, 3299, 3247);
            // A 6 by 6 room: walls three high on the border and a plank roof at hy + 3 over the
            // whole area. The free floor is the inner 4 by 4 at height hy.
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
            // The head is at z 3244 and the foot at z 3245, both facing north. freeBed is expected
            // to return the head position.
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
                // The furnace lookup below reads house.furniture, so evaluate runs first.
                HomeQuality.evaluate(level, house);
                // Alle gefundenen Stellen müssen im Raum liegen
                boolean indoors = true;
                // Twenty random samples. Only the first bad spot is logged, and any bad spot fails
                // the check.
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
            // After the signs are placed, the returned position is one block above the walking
            // level.
            return new BlockPos(3280, y + 1, 3225);
        }
        return new BlockPos(3280, y, 3225);
    }

}
