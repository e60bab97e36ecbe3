/*
 * Validates and creates towns, town expansions, building plots, public plots, apartment units
 * inside buildings and districts in StadtData. Every failed check sends the player a message
 * through Msg, and the method then returns false or null. Each creation method runs its checks in
 * a fixed order (permission, name, size, containment, overlap) and changes data only after all of
 * them pass. Building and public plots share checkShape and homeOf. A unit is placed inside the
 * non-unit plot whose shape contains it, after its marked walls, floor and ceiling are trimmed off
 * by probing collision shapes. hasHall checks a town's registered hall position and clears it once
 * the block there is no longer a RathausBlock.
 */
package de.dorrovio.logic;

import de.dorrovio.block.RathausBlock;
import de.dorrovio.data.Area;
import de.dorrovio.data.District;
import de.dorrovio.data.Plot;
import de.dorrovio.data.Shape;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Town;
import de.dorrovio.data.Widmung;
import de.dorrovio.util.Msg;

import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Erstellen und Verwalten von Städten, Vierteln und Grundstücken.
 */
public final class TownService {

    // Stadtgröße: Seitenlänge je Rechteck und Gesamtfläche in Blöcken.
    public static final int TOWN_MIN_SIDE = 16;
    /**
     * Limits both a founding area and each expansion rectangle. A single rectangle is at most
     * 192x192 = 36,864 blocks, so TOWN_MAX_TOTAL only matters after several expansions, and only
     * expand checks it.
     */
    public static final int TOWN_MAX_SIDE = 192;
    public static final int TOWN_MAX_TOTAL = 200_000;

    // Seitenlänge eines Grundstücks bzw. seiner Teilrechtecke.
    public static final int PLOT_MIN_SIDE = 3;
    /**
     * Applies to each part of a shape and also to the bounding box of the whole shape. Two 40-wide
     * parts side by side give an 80-wide box, which checkShape rejects.
     */
    public static final int PLOT_MAX_SIDE = 64;

    /**
     * matches() needs the whole string to fit, so a name is 3 to 24 of these characters, spaces
     * included.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9ÄÖÜäöüß _\\-]{3,24}");

    // Höchstmaße einer Wohnungs-Einheit.
    public static final int UNIT_MAX_SIDE = 32;
    /**
     * Checked in createUnit against the interior that remains after trimming, not against the
     * marked box.
     */
    public static final int UNIT_MAX_HEIGHT = 16;

    private TownService() {
    }

    /**
     * The isBlank test is needed because a space is an allowed character, so "   " fits the
     * pattern on its own.
     */
    public static boolean isValidName(String name) {
        return NAME.matcher(name).matches() && !name.isBlank();
    }

    /**
     * The name is trimmed before validation, so leading and trailing spaces do not count toward
     * the 3-24 length.
     */
    public static boolean found(ServerPlayer p, StadtData data, String name, Area area) {
        name = name.trim();
        // A player may be a citizen of only one town, so founding requires leaving the current
        // town first.
        Town own = data.townOf(p.getUUID());
        if (own != null) {
            Msg.error(p, "Du bist bereits Bürger von " + own.name + ". Verlasse sie zuerst mit /stadt verlassen.");
            return false;
        }
        if (!isValidName(name)) {
            Msg.error(p, "Ungültiger Stadtname. Erlaubt sind 3-24 Buchstaben, Zahlen, Leerzeichen, - und _. " +
                    "Benenne die Urkunde am Amboss um.");
            return false;
        }
        if (data.town(name) != null) {
            Msg.error(p, "Es gibt bereits eine Stadt namens " + name + ".");
            return false;
        }
        if (!checkSize(p, area, TOWN_MIN_SIDE, TOWN_MAX_SIDE, "Stadtfläche")) {
            return false;
        }
        // With except set to null, the area is compared against every existing town.
        Town overlap = overlappingTown(data, area, null);
        if (overlap != null) {
            Msg.error(p, "Die Fläche überschneidet sich mit der Stadt " + overlap.name + ".");
            return false;
        }

        Town town = new Town(name);
        town.areas.add(area);
        town.mayor = p.getUUID();
        town.citizens.add(p.getUUID());
        // foundedAt and lastElectionEnd get the same game time, so the election interval is
        // counted from the founding.
        long now = p.serverLevel().getGameTime();
        town.foundedAt = now;
        town.lastElectionEnd = now;
        data.addTown(town);

        Msg.ok(p, "Die Stadt " + name + " wurde gegründet! Du bist Bürgermeister. Fläche: " + area);
        Msg.info(p, "Nächster Schritt: Stelle ein Rathaus in deine Stadt. Dort ziehen neue Einwohner ein.");
        // The false argument sends the announcement as a chat line to all players rather than as
        // an overlay.
        p.server.getPlayerList().broadcastSystemMessage(
                Msg.line(p.getGameProfile().getName() + " hat die Stadt " + name + " gegründet!",
                        ChatFormatting.YELLOW), false);
        return true;
    }

    /**
     * Allows rectangles down to 4x4, much smaller than the 16x16 minimum for founding. The
     * rectangle may partly overlap the town's own areas, because overlappingTown skips this town,
     * but it must not lie fully inside and must touch the town.
     */
    public static boolean expand(ServerPlayer p, StadtData data, Town town, Area area) {
        if (!town.isMayor(p.getUUID())) {
            Msg.error(p, "Nur der Bürgermeister kann die Stadtgrenzen erweitern.");
            return false;
        }
        if (!checkSize(p, area, 4, TOWN_MAX_SIDE, "Erweiterung")) {
            return false;
        }
        if (town.containsArea(area)) {
            Msg.error(p, "Diese Fläche gehört bereits vollständig zur Stadt.");
            return false;
        }
        if (!town.touches(area)) {
            Msg.error(p, "Die Erweiterung muss an die bestehende Stadtgrenze angrenzen.");
            return false;
        }
        Town overlap = overlappingTown(data, area, town);
        if (overlap != null) {
            Msg.error(p, "Die Fläche überschneidet sich mit der Stadt " + overlap.name + ".");
            return false;
        }
        // Adds the full size of the new rectangle, including any part that already lies inside the
        // town.
        if (town.totalSize() + area.size() > TOWN_MAX_TOTAL) {
            Msg.error(p, "Deine Stadt hat die maximale Größe erreicht.");
            return false;
        }
        town.areas.add(area);
        data.setDirty();
        Msg.ok(p, "Stadtgrenze von " + town.name + " erweitert um " + area + ".");
        return true;
    }

    /** Legt ein Bauland-Grundstück aus einem einzelnen Rechteck an. */
    @Nullable
    public static Plot createPlot(ServerPlayer p, StadtData data, Area area, Plot.Type type) {
        return createPlot(p, data, List.of(area), type);
    }

    /** Legt ein Bauland-Grundstück aus beliebig vielen Rechtecken (L-förmig, U-förmig ...) an. */
    @Nullable
    public static Plot createPlot(ServerPlayer p, StadtData data, List<Area> shape, Plot.Type type) {
        // The plot always goes to the caller's own town, and only its mayor may create it.
        Town town = data.townOf(p.getUUID());
        if (town == null || !town.isMayor(p.getUUID())) {
            Msg.error(p, "Nur der Bürgermeister einer Stadt kann Grundstücke anlegen.");
            return null;
        }
        if (!checkShape(p, data, town, shape, Requirements.minSize(type), type.display)) {
            return null;
        }

        // The plot keeps the bounding box as its area and the exact parts through setShape.
        Area area = Shape.bounds(shape);
        BlockPos home = p.blockPosition();
        // The player's position is used as home only if it lies inside one of the parts. Otherwise
        // a point near the centre of the largest part is used.
        if (!Shape.contains(shape, home.getX(), home.getZ())) {
            home = homeOf(p.serverLevel(), shape);
        }

        // The id is taken only after every check has passed, so a rejected attempt does not use up
        // an id.
        int id = data.nextPlotId++;
        String name = type.display + " " + id;
        Plot plot = new Plot(id, name, town.name, type, area, home);
        plot.setShape(shape);
        HomeQuality.evaluate(p.serverLevel(), plot);
        // Mehrfamilienhäuser gehen einheitenweise in Vermietung (siehe Einheit anlegen).
        plot.offer = type == Plot.Type.MEHRFAMILIENHAUS ? Plot.Offer.KEINES : Plot.Offer.MIETE;
        data.plots.put(id, plot);
        Streets.assign(data, plot);
        plot.suggestPrices(data.priceIndexOf(plot));
        data.setDirty();
        // An empty house number means Streets.assign gave no address, so none is shown.
        if (!plot.houseNumber.isEmpty()) {
            Msg.info(p, "Adresse: " + Streets.address(data, plot));
        }
        Msg.ok(p, type.display + " \"" + name + "\" angelegt (" + Shape.describe(shape) + "). " +
                "Ausstattung: " + HomeQuality.label(plot) + ".");
        if (type == Plot.Type.MEHRFAMILIENHAUS) {
            Msg.info(p, "Jetzt die Wohnungen anlegen: Einheitsstab nehmen, in jeder Wohnung Boden " +
                    "(Rechtsklick) und Decke (Schleichen + Rechtsklick) markieren und auf [Einheit anlegen] klicken.");
        } else {
            Msg.info(p, "Angebot: zu vermieten für " + Msg.money(plot.rentPrice) + " pro " + type.rentDays +
                    " Tag(e). Kaufpreis: " + Msg.money(plot.salePrice) + ".");
            Msg.info(p, "Ändern: Immobilienschild aufstellen (Shift-Rechtsklick wechselt das Angebot) " +
                    "oder /immobilie preis <betrag>.");
        }
        return plot;
    }

    /** Legt ein öffentliches Grundstück aus einem einzelnen Rechteck an – es gehört der Stadt. */
    @Nullable
    public static Plot createPublicPlot(ServerPlayer p, StadtData data, Area area, Widmung widmung) {
        return createPublicPlot(p, data, List.of(area), widmung);
    }

    /** Legt ein öffentliches Grundstück aus beliebig vielen Rechtecken an. */
    @Nullable
    public static Plot createPublicPlot(ServerPlayer p, StadtData data, List<Area> shape, Widmung widmung) {
        Town town = data.townOf(p.getUUID());
        if (town == null || !town.isMayor(p.getUUID())) {
            Msg.error(p, "Nur der Bürgermeister kann öffentliche Grundstücke anlegen.");
            return null;
        }
        if (!checkShape(p, data, town, shape, widmung.minSize, widmung.display)) {
            return null;
        }
        Area area = Shape.bounds(shape);
        BlockPos home = p.blockPosition();
        if (!Shape.contains(shape, home.getX(), home.getZ())) {
            home = homeOf(p.serverLevel(), shape);
        }

        // Mehrere Grundstücke der gleichen Widmung werden ab dem zweiten durchnummeriert.
        long same = data.plotsOf(town).stream().filter(pl -> pl.widmung == widmung).count();
        int id = data.nextPlotId++;
        String name = widmung.display + (same > 0 ? " " + (same + 1) : "");
        // A park is stored as type LAGER and every other dedication as HAUS. Prices are never
        // suggested, because public plots are never offered.
        Plot plot = new Plot(id, name, town.name,
                widmung == Widmung.PARK ? Plot.Type.LAGER : Plot.Type.HAUS, area, home);
        plot.setShape(shape);
        plot.widmung = widmung;
        plot.service = widmung.service;
        plot.offer = Plot.Offer.KEINES;
        HomeQuality.evaluate(p.serverLevel(), plot);
        data.plots.put(id, plot);
        Streets.assign(data, plot);
        data.setDirty();
        Msg.ok(p, widmung.display + " \"" + name + "\" angelegt (" + Shape.describe(shape) + "). " +
                "Das Grundstück gehört der Stadt und ist nie im Angebot.");
        if (!plot.houseNumber.isEmpty()) {
            Msg.info(p, "Adresse: " + Streets.address(data, plot));
        }
        // Facility.of returns null for dedications without facility requirements, and then no
        // missing-items hint is sent.
        Requirements.Facility f = Requirements.Facility.of(widmung);
        if (f != null) {
            List<String> missing = Requirements.missing(data, f, plot);
            if (!missing.isEmpty()) {
                Msg.info(p, "Noch zu erledigen für " + widmung.display + ": " + String.join(", ", missing) +
                        " (danach mit dem Gutachterstab neu prüfen).");
            }
        }
        if (widmung == Widmung.PARK) {
            Msg.info(p, "Ein Stadtpark macht Wohnungen in der Nähe (40 Blöcke) wertvoller und die Bewohner zufriedener.");
        }
        return plot;
    }

    /** Prüft eine Grundstücksform: Teilgrößen, Gesamtausdehnung, Mindestfläche, Enthaltensein und Überschneidungen. */
    private static boolean checkShape(ServerPlayer p, StadtData data, Town town, List<Area> shape,
                                      int minSize, String what) {
        // Each part must itself be 3..64 per side. The message calls it a partial rectangle only
        // when the shape has more than one part.
        for (Area part : shape) {
            if (!checkSize(p, part, PLOT_MIN_SIDE, PLOT_MAX_SIDE, shape.size() > 1 ? "Teilrechteck" : "Grundstück")) {
                return false;
            }
        }
        Area bounds = Shape.bounds(shape);
        if (bounds.width() > PLOT_MAX_SIDE || bounds.depth() > PLOT_MAX_SIDE) {
            Msg.error(p, "Grundstück zu groß: höchstens " + PLOT_MAX_SIDE + "x" + PLOT_MAX_SIDE + " Blöcke insgesamt.");
            return false;
        }
        // The size compared with minSize is the marked area of the shape, not the area of its
        // bounding box.
        int size = Shape.size(shape);
        if (size < minSize) {
            Msg.error(p, "Zu klein für " + what + ": mindestens " + minSize + " m² (markiert: " + size + " m²).");
            return false;
        }
        // Each part is checked separately against the town's areas.
        for (Area part : shape) {
            if (!town.containsArea(part)) {
                Msg.error(p, "Das Grundstück muss vollständig innerhalb von " + town.name + " liegen.");
                return false;
            }
        }
        // Compares against every plot of every town. Units are skipped because they deliberately
        // lie inside their buildings' shapes.
        for (Plot other : data.plots.values()) {
            if (other.isUnit()) {
                continue;
            }
            if (Shape.intersects(other.shape(), shape)) {
                Msg.error(p, "Die Fläche überschneidet sich mit dem Grundstück \"" + other.name + "\".");
                return false;
            }
        }
        return true;
    }

    /**
     * Requires a non-empty shape, since it starts from part 0. Because the comparison is strict,
     * the earlier part wins a tie in size.
     */
    private static BlockPos homeOf(ServerLevel level, List<Area> shape) {
        // Heimatpunkt liegt im größten Teilrechteck.
        Area biggest = shape.get(0);
        for (Area a : shape) {
            if (a.size() > biggest.size()) biggest = a;
        }
        return homeOf(level, biggest);
    }

    /** Heimatpunkt: begehbarer Boden nahe der Mitte, sonst der oberste Block (ohne Blätter). */
    private static BlockPos homeOf(ServerLevel level, Area area) {
        // When NpcSpots.floor finds no walkable floor it returns null, and the top of the
        // motion-blocking heightmap (ignoring leaves) at the centre is used instead.
        BlockPos floor = NpcSpots.floor(level, area.centerX(), area.centerZ());
        if (floor != null) {
            return floor;
        }
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, area.centerX(), area.centerZ());
        return new BlockPos(area.centerX(), y, area.centerZ());
    }

    /**
     * Legt eine Wohnungs-Einheit mit Grundfläche und Höhenbereich innerhalb eines Gebäudes an.
     * Erbt den Besitzer des umschließenden Gebäudes und wird zur Miete angeboten.
     */
    @Nullable
    public static Plot createUnit(ServerPlayer p, StadtData data, Area area, int minY, int maxY, Plot.Type type) {
        // Umschließendes Gebäude suchen
        Plot building = null;
        // The loop does not stop early. If several non-unit plots contain the area, the one
        // iterated last becomes the building.
        for (Plot candidate : data.plots.values()) {
            if (!candidate.isUnit() && Shape.containsArea(candidate.shape(), area)) {
                building = candidate;
            }
        }
        if (building == null) {
            Msg.error(p, "Die Einheit muss vollständig in einem Grundstück/Gebäude liegen. Lege das Gebäude zuerst mit der Grundstücksurkunde an.");
            return null;
        }
        Town town = data.town(building.town);
        if (town == null || !Protection.canManagePlot(p, town, building)) {
            Msg.error(p, "Nur der Besitzer von \"" + building.name + "\" (bei Stadtgrundstücken der Bürgermeister) kann Einheiten anlegen.");
            return null;
        }
        // A unit cannot be added while a renter holds the whole building.
        if (building.renter != null) {
            Msg.error(p, "\"" + building.name + "\" ist als Ganzes vermietet. Einheiten gehen erst, wenn der Mieter ausgezogen ist.");
            return null;
        }

        // Mitmarkierte feste Boden- und Deckenblöcke gehören nicht zum Innenraum.
        ServerLevel level = p.serverLevel();
        int cx = area.centerX(), cz = area.centerZ();
        // Each end moves inward by at most one block, and the guards keep minY <= maxY. For
        // example, floor 64 and ceiling 68, both solid at the centre, become 65..67, a height of
        // 3.
        if (solid(level, cx, minY, cz) && minY < maxY) minY++;
        if (solid(level, cx, maxY, cz) && maxY > minY) maxY--;

        // Waagrecht auf die Innenfläche zuschneiden: eine mitmarkierte Wand am Rand
        // (fest, innen daneben frei) gehört nicht dazu.
        int midY = Math.min(maxY, minY + 1);
        int x0 = area.minX(), x1 = area.maxX(), z0 = area.minZ(), z1 = area.maxZ();
        // A side is trimmed only if the span is at least 3 blocks and the block just inside is
        // free. This keeps a solid block standing inside the room from being taken for a wall, and
        // keeps at least a 2-block span.
        if (x1 - x0 >= 2 && solid(level, x0, midY, cz) && !solid(level, x0 + 1, midY, cz)) x0++;
        if (x1 - x0 >= 2 && solid(level, x1, midY, cz) && !solid(level, x1 - 1, midY, cz)) x1--;
        if (z1 - z0 >= 2 && solid(level, cx, midY, z0) && !solid(level, cx, midY, z0 + 1)) z0++;
        if (z1 - z0 >= 2 && solid(level, cx, midY, z1) && !solid(level, cx, midY, z1 - 1)) z1--;
        area = new Area(x0, z0, x1, z1);

        // Both ends are inclusive, so y=65..67 gives height 3.
        int height = maxY - minY + 1;
        if (area.width() < 2 || area.depth() < 2 || height < 2) {
            Msg.error(p, "Einheit zu klein: mindestens 2x2 Blöcke und 2 Blöcke hoch (markiert: " + area.width() + "x" + area.depth() + ", " + height + " hoch). Markiere Boden und Decke!");
            return null;
        }
        if (area.width() > UNIT_MAX_SIDE || area.depth() > UNIT_MAX_SIDE || height > UNIT_MAX_HEIGHT) {
            Msg.error(p, "Einheit zu groß: höchstens 32x32 und 16 hoch.");
            return null;
        }
        // Nutzfläche: Grundfläche, gewichtet mit der Raumhöhe (Faktor 0,75 bis 1,5).
        double unitSize = area.size() * Math.max(0.75, Math.min(1.5, height / 4.0));
        if (unitSize < Requirements.minSize(type)) {
            Msg.error(p, "Zu klein für " + type.display + ": mindestens " + Requirements.minSize(type)
                    + " m² Nutzfläche (Innenraum: " + Math.round(unitSize) + " m²).");
            return null;
        }
        // Überschneidungen mit Geschwister-Einheiten (3D)
        List<Plot> siblings = data.unitsOf(building);
        for (Plot other : siblings) {
            if (other.intersects(area, minY, maxY)) {
                Msg.error(p, "Überschneidet sich mit der Einheit \"" + other.name + "\".");
                return null;
            }
        }
        // Heimatpunkt: auf Bodenhöhe in der Raummitte
        BlockPos home = new BlockPos(area.centerX(), minY, area.centerZ());

        int id = data.nextPlotId++;
        // The name combines the building id with a running number. For building 12 that already
        // has two units, the new unit gets ".3".
        String name = type.display + " " + building.id + "." + (siblings.size() + 1);
        Plot unit = new Plot(id, name, town.name, type, area, home);
        unit.parentId = building.id;
        unit.minY = minY;
        unit.maxY = maxY;
        // The unit takes the building's owner. Its price comes from the index at its home
        // position, not from the index for the plot.
        unit.owner = building.owner;
        unit.ownerIsNpc = false;
        HomeQuality.evaluate(level, unit);
        unit.suggestPrices(data.priceIndexAt(town, home));
        unit.offer = Plot.Offer.MIETE;
        data.plots.put(id, unit);
        Streets.refreshNames(data, building);

        // Das Gebäude wird jetzt einheitenweise vermietet, nicht als Ganzes
        if (building.offer == Plot.Offer.MIETE) {
            building.offer = Plot.Offer.KEINES;
            Msg.info(p, "\"" + building.name + "\" wird jetzt nicht mehr als Ganzes vermietet, sondern in Einheiten.");
        }
        data.setDirty();
        Msg.ok(p, type.display + "-Einheit \"" + unit.name + "\" angelegt: " + area.width() + "x" + area.depth() +
                ", Etage y=" + minY + " bis " + maxY + ". Miete: " + Msg.money(unit.rentPrice) +
                " / " + type.rentDays + " Tag(e).");
        return unit;
    }

    /** Ein Block mit Kollisionsform (Wand, Boden, Decke). */
    private static boolean solid(ServerLevel level, int x, int y, int z) {
        // An empty collision shape means the block can be walked through, like air, and counts as
        // not solid.
        BlockPos pos = new BlockPos(x, y, z);
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    /**
     * Districts are single rectangles of at least 8x8 with no upper limit. They must lie inside
     * the town and must not intersect any other district of the same town.
     */
    @Nullable
    public static District createDistrict(ServerPlayer p, StadtData data, String name, Area area) {
        Town town = data.townOf(p.getUUID());
        if (town == null || !town.isMayor(p.getUUID())) {
            Msg.error(p, "Nur der Bürgermeister kann Viertel festlegen.");
            return null;
        }
        name = name.trim();
        if (!isValidName(name)) {
            Msg.error(p, "Ungültiger Name (3-24 Zeichen).");
            return null;
        }
        if (town.district(name) != null) {
            Msg.error(p, "Es gibt bereits ein Viertel namens " + name + ".");
            return null;
        }
        if (area.width() < 8 || area.depth() < 8) {
            Msg.error(p, "Ein Viertel muss mindestens 8x8 Blöcke groß sein.");
            return null;
        }
        if (!town.containsArea(area)) {
            Msg.error(p, "Das Viertel muss vollständig in " + town.name + " liegen.");
            return null;
        }
        for (District d : town.districts) {
            if (d.area.intersects(area)) {
                Msg.error(p, "Überschneidet sich mit dem Viertel " + d.name + ".");
                return null;
            }
        }
        District district = new District(name, area);
        town.districts.add(district);
        data.setDirty();
        Msg.ok(p, "Viertel \"" + name + "\" angelegt (" + area + "). Das Preisniveau entwickelt sich täglich mit seinen Bewohnern.");
        return district;
    }

    /**
     * Returns the first town in iteration order that intersects the area. except is compared by
     * reference.
     */
    @Nullable
    public static Town overlappingTown(StadtData data, Area area, @Nullable Town except) {
        for (Town t : data.towns.values()) {
            if (t != except && t.intersects(area)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Checks both sides against the same range, and reports a too-small side before a too-large
     * one.
     */
    private static boolean checkSize(ServerPlayer p, Area area, int min, int max, String what) {
        if (area.width() < min || area.depth() < min) {
            Msg.error(p, what + " zu klein: mindestens " + min + "x" + min + " Blöcke (markiert: " +
                    area.width() + "x" + area.depth() + ").");
            return false;
        }
        if (area.width() > max || area.depth() > max) {
            Msg.error(p, what + " zu groß: höchstens " + max + "x" + max + " Blöcke (markiert: " +
                    area.width() + "x" + area.depth() + ").");
            return false;
        }
        return true;
    }

    /** Prüft, ob das registrierte Rathaus steht und die Anforderungen erfüllt; ein entfernter Rathausblock wird ausgetragen. */
    public static boolean hasHall(ServerLevel level, StadtData data, Town town) {
        if (town.hallPos == null) return false;
        // Requirements are evaluated for the plot at the hall position before the block itself is
        // checked.
        boolean meets = Requirements.ok(data, Requirements.Facility.RATHAUS, data.plotAt(town.hallPos));
        // In an unloaded chunk the block is not read, and the requirement result is returned
        // unchanged.
        if (!level.isLoaded(town.hallPos)) return meets;     // Chunk nicht geladen -> nichts anfassen
        if (level.getBlockState(town.hallPos).getBlock() instanceof RathausBlock) return meets;
        // The hall block has gone, so its registration is cleared and false is returned even if
        // the requirements were met.
        town.hallPos = null;
        data.setDirty();
        return false;
    }
}
