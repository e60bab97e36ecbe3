package de.dorrovio.logic;

import de.dorrovio.data.Area;
import de.dorrovio.data.Plot;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Street;
import de.dorrovio.data.Town;
import de.dorrovio.data.Widmung;
import de.dorrovio.util.Msg;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/**
 * Straßen: Validierung, Anlegen und Umlegen, Vergabe der Adressnummern an die
 * Grundstücke und Lagefaktoren. Keine einzige Blockplatzierung.
 */
public final class Streets {

    /** Wie weit vor der Straße noch Hausnummern vergeben werden. */
    public static final int ADDRESS_RANGE = 8;
    /** Abstand zwischen zwei Nummern entlang der Straße. */
    public static final int NUMBER_SPACING = 6;
    /** Radius, in dem ein Park als nah gilt. */
    public static final int PARK_RANGE = 40;

    private Streets() {}

    // ── Validierung & Anlegen ──

    /** Prüft einen Plan; Fehlertext oder {@code null}. */
    public static @Nullable String checkNodes(StadtData data, Town town, List<BlockPos> nodes) {
        // Rules: 2 to 32 points, every point inside the town, 1 to 96 blocks per section
        // horizontally, and at most 512 blocks in total.
        if (nodes.size() < 2) return "Setze mindestens zwei Punkte mit dem Straßenstab.";
        if (nodes.size() > Street.MAX_NODES) return "Höchstens 32 Punkte pro Straße.";
        double total = 0;
        for (int i = 0; i < nodes.size(); i++) {
            BlockPos n = nodes.get(i);
            if (!town.contains(n))
                return "Punkt " + (i + 1) + " liegt außerhalb von " + town.name + ".";
            if (i > 0) {
                BlockPos a = nodes.get(i - 1);
                double dx = n.getX() - a.getX(), dz = n.getZ() - a.getZ();
                double d = Math.sqrt(dx * dx + dz * dz);
                // Coordinates are whole blocks, so a distance under 1 means both points share the
                // same X/Z column.
                if (d < 1) return "Punkt " + (i + 1) + " liegt auf dem vorherigen Punkt.";
                if (d > Street.MAX_SEGMENT)
                    return "Abschnitt " + i + " ist zu lang (" + Math.round(d) + " Blöcke, höchstens 96).";
                // The rise may not exceed the horizontal length, which allows at most one block up
                // per block forward.
                if (Math.abs(n.getY() - a.getY()) > d)
                    return "Abschnitt " + i + " ist zu steil (mehr Höhe als Länge).";
                total += d;
            }
        }
        if (total > Street.MAX_LENGTH)
            return "Die Straße ist zu lang (" + Math.round(total) + " Blöcke, höchstens 512).";
        return null;
    }

    public static @Nullable Street create(ServerPlayer p, StadtData data, Town town, String name,
                                           int width, List<BlockPos> nodes) {
        if (!town.isMayor(p.getUUID())) { Msg.error(p, "Nur der Bürgermeister legt Straßen an."); return null; }
        name = name.trim();
        if (!TownService.isValidName(name)) {
            Msg.error(p, "Ungültiger Straßenname (3-24 Zeichen, Buchstaben, Zahlen, Leerzeichen, - und _).");
            return null;
        }
        if (byName(data, town, name) != null) {
            Msg.error(p, "In " + town.name + " gibt es schon eine Straße namens " + name + ".");
            return null;
        }
        String err = checkNodes(data, town, nodes);
        if (err != null) { Msg.error(p, err); return null; }

        // The counter is read and then incremented, so ids are never reused.
        Street s = new Street(data.nextStreetId++, name, town.name);
        s.nodes.addAll(nodes);
        // Any width other than 5 or 7 becomes 3.
        s.width = (width == 5 || width == 7) ? width : 3;
        data.streets.put(s.id, s);
        // The street is stored before renumbering so it can take part. Plots that already have a
        // number on a street that still serves them keep it; only plots without an address are
        // numbered here.
        assignAll(data, town);
        data.setDirty();

        long addresses = data.plotsOf(town).stream().filter(pl -> pl.streetId == s.id).count();
        Msg.ok(p, "Straße \"" + name + "\" angelegt (" + Math.round(s.length()) + " Blöcke, " + s.width
                + " breit). " + addresses + " Grundstück(e) haben jetzt eine Adresse.");
        Msg.info(p, "Gebaut wird sie mit einer Straßenbaustelle: daneben aufstellen, "
                + "Material einlegen, Ausbaustufe wählen.");
        return s;
    }

    /**
     * Stellt eine Straße auf einen neuen Verlauf. Hausnummern werden neu
     * vergeben: was sich an der Lage ändert, ändert sich auch an der Adresse.
     */
    public static boolean reroute(ServerPlayer p, StadtData data, Street s, List<BlockPos> nodes) {
        Town town = data.town(s.town);
        if (town == null || !town.isMayor(p.getUUID())) return false;
        String err = checkNodes(data, town, nodes);
        if (err != null) { Msg.error(p, err); return false; }
        // Bereits gebaute Stücke liegen auf dem alten Verlauf — es gilt jetzt der neue.
        s.nodes.clear();
        s.nodes.addAll(nodes);
        // The tier is capped at 0, so the old build no longer counts toward the location factor,
        // lamps or satisfaction.
        s.version++;
        s.tier = Math.min(s.tier, 0);
        // Addresses on this street are cleared first. Otherwise assignNumber would keep every
        // number whose plot is still served by the new route.
        for (Plot pl : data.plotsOf(town))
            if (pl.streetId == s.id) clearAddress(pl);
        assignAll(data, town);
        data.setDirty();
        Msg.ok(p, "Neuer Verlauf für \"" + s.name + "\" gespeichert. Die Baustelle baut die Straße neu.");
        return true;
    }

    public static boolean rename(ServerPlayer p, StadtData data, Street s, String name) {
        Town town = data.town(s.town);
        if (town == null || !town.isMayor(p.getUUID())) return false;
        name = name.trim();
        if (!TownService.isValidName(name)) {
            Msg.error(p, "Ungültiger Straßenname (3-24 Zeichen).");
            return false;
        }
        Street other = byName(data, town, name);
        if (other != null && other != s) {
            Msg.error(p, "Den Namen gibt es schon.");
            return false;
        }
        // This message runs before the assignment, so it still shows the old name.
        Msg.ok(p, "\"" + s.name + "\" heißt jetzt \"" + name + "\".");
        s.name = name;
        assignAll(data, town); // die Anschriften tragen den Straßennamen
        data.setDirty();
        return true;
    }

    public static void delete(StadtData data, Street s) {
        data.streets.remove(s.id);
        Town town = data.town(s.town);
        // All plots are scanned and cleared directly, because assignAll is skipped when the town
        // no longer exists.
        for (Plot pl : data.plots.values())
            if (pl.streetId == s.id) clearAddress(pl);
        if (town != null) assignAll(data, town);
        data.setDirty();
    }

    public static @Nullable Street byName(StadtData data, Town town, String name) {
        for (Street s : data.streetsOf(town))
            if (s.name.equalsIgnoreCase(name.trim())) return s;
        return null;
    }

    private static void clearAddress(Plot pl) {
        pl.streetId = -1;
        pl.houseNumber = "";
        pl.cornerLot = false;
    }

    // ── Lage ──

    /** Ergebnis des Vergleichs Fläche ↔ Straße. */
    public record Access(Street street, double dist, double along, int side) {}

    /**
     * Wie die Fläche an der Straße liegt, oder {@code null} wenn sie keine
     * bedient. Die Seite kommt aus dem Zentrum der Fläche relativ zur Linie.
     */
    public static @Nullable Access access(Street s, Area area) {
        if (s.nodes.size() < 2) return null;
        // Block coordinates become block edges: blocks 10 to 12 cover 10.0 up to 13.0.
        double rx0 = area.minX(), rz0 = area.minZ(),
               rx1 = area.maxX() + 1, rz1 = area.maxZ() + 1;
        double centerX = (rx0 + rx1) / 2, centerZ = (rz0 + rz1) / 2;
        double best = Double.MAX_VALUE, bestAlong = 0, start = 0;
        int bestSide = +1;
        // Die Mittellinie wird in halben Blöcken abgetastet.
        final double step = 0.5;
        for (int i = 1; i < s.nodes.size(); i++) {
            BlockPos a = s.nodes.get(i - 1), b = s.nodes.get(i);
            // Nodes are measured from block centres.
            double ax = a.getX() + 0.5, az = a.getZ() + 0.5;
            double dx = b.getX() + 0.5 - ax, dz = b.getZ() + 0.5 - az;
            double len = Math.sqrt(dx * dx + dz * dz);
            // A section of zero length adds no samples and no length.
            if (len < 1e-6) continue;
            double ux = dx / len, uz = dz / len;
            // Samples are taken every half block, endpoints included. A section 10 blocks long
            // gives 21 samples.
            for (double t = 0; t <= len + 1e-6; t += step) {
                double cx = ax + ux * t, cz = az + uz * t;
                // Clamping the sample into the rectangle gives the rectangle's nearest point. The
                // distance is 0 where the line crosses the area.
                double qx = Math.max(rx0, Math.min(rx1, cx));
                double qz = Math.max(rz0, Math.min(rz1, cz));
                double d = Math.sqrt((qx - cx) * (qx - cx) + (qz - cz) * (qz - cz));
                // Only a strictly closer sample replaces the best, so on a tie the earliest point
                // along the street wins.
                if (d < best - 1e-9) {
                    best = d; bestAlong = start + t;
                    // The sign of the cross product tells on which side of the current section the
                    // area centre lies.
                    double cross = ux * (centerZ - az) - uz * (centerX - ax);
                    bestSide = cross <= 0 ? +1 : -1;
                }
            }
            start += len;
        }
        // Abstand vom Fahrbahnrand statt von der Mittellinie.
        double fromEdge = best - s.halfWidth();
        if (fromEdge > ADDRESS_RANGE) return null;
        return new Access(s, fromEdge, bestAlong, bestSide);
    }

    // ── Nummern ──

    /** Vergibt einem Grundstück (keiner Einheit) die Adresse und frischt die Namen auf. */
    public static void assign(StadtData data, Plot plot) {
        if (plot.isUnit()) return;
        assignNumber(data, plot);
        refreshNames(data, plot);
    }

    /**
     * Vergibt die Nummer vom nächsten Anschluss in der Stadt. Eine vorhandene
     * bleibt, solange ihre Straße das Grundstück noch bedient.
     */
    private static void assignNumber(StadtData data, Plot plot) {
        Town town = data.town(plot.town);
        if (town == null) { clearAddress(plot); return; }
        List<Access> all = new ArrayList<>();
        for (Street s : data.streetsOf(town)) {
            Access a = null;
            for (Area part : plot.shape()) {   // das nächstgelegene Stück der Fläche
                Access pa = access(s, part);
                if (pa != null && (a == null || pa.dist() < a.dist())) a = pa;
            }
            if (a != null) all.add(a);
        }
        // Two or more serving streets make a corner lot, even when the address itself is kept.
        plot.cornerLot = all.size() >= 2;

        Street current = data.streets.get(plot.streetId);
        if (current != null && !plot.houseNumber.isEmpty()
                && all.stream().anyMatch(a -> a.street() == current)) return; // Adresse bleibt

        clearAddress(plot);
        // clearAddress resets the corner flag, so it is set again here.
        plot.cornerLot = all.size() >= 2;
        // The nearest street provides the number. On a tie, the first one found wins.
        Access best = all.stream().min(Comparator.comparingDouble(Access::dist)).orElse(null);
        if (best == null) return;

        // Nummer: Position entlang der Straße in Sprüngen, Seite als gerade/ungerade.
        int k = (int) Math.round(best.along() / NUMBER_SPACING);
        int number = best.side() > 0 ? 2 * k + 1 : 2 * k + 2;
        // Schon vergebene Nummern an dieser Straße; bei Doppelung einen Buchstaben anhängen.
        Set<String> taken = new HashSet<>();
        // Only numbers of other plots on the same street count, compared in lower case.
        for (Plot other : data.plots.values())
            if (other != plot && other.streetId == best.street().id)
                taken.add(other.houseNumber.toLowerCase(java.util.Locale.ROOT));
        String candidate = String.valueOf(number);
        char variant = 'a';
        // Letters are tried from a to z: if 7 is taken, then 7a, then 7b.
        while (taken.contains(candidate) && variant <= 'z')
            candidate = number + String.valueOf(variant++);
        plot.streetId = best.street().id;
        plot.houseNumber = candidate;
        data.setDirty();
    }

    /** Trägt die Anschrift als Anzeigenamen ins Gebäude und in seine Einheiten ein. */
    public static void refreshNames(StadtData data, Plot building) {
        applyName(data, building);
        for (Plot unit : data.unitsOf(building)) applyName(data, unit);
    }

    private static void applyName(StadtData data, Plot plot) {
        String a = address(data, plot);
        if (!a.isEmpty()) {
            // The name is only overwritten when the address text changes. A name set by hand while
            // the address stays the same is kept.
            if (!a.equals(plot.addressApplied)) {
                plot.name = a;
                plot.addressApplied = a;
                data.setDirty();
            }
            return;
        }
        // No address was ever applied, so there is nothing to undo.
        if (plot.addressApplied.isEmpty()) return;
        // Anschrift weggefallen: der Anzeigename folgt nur, wenn er noch aus
        // der Anschrift stammt — ein eigener Name bleibt.
        if (plot.name.equals(plot.addressApplied)) plot.name = defaultName(data, plot);
        plot.addressApplied = "";
        data.setDirty();
    }

    /**
     * Der Anzeigename ohne Adresse: bei Einheiten Nutzungsart und Nummer im
     * Gebäude, sonst die Widmung oder Nutzungsart und Flächennummer.
     */
    public static String defaultName(StadtData data, Plot plot) {
        if (plot.isUnit()) {
            Plot b = data.plots.get(plot.parentId);
            // A unit without a building is numbered 1.
            return plot.type.display + " " + plot.parentId + "." + (b == null ? 1 : unitIndex(data, b, plot));
        }
        if (plot.widmung != null) return plot.widmung.display;
        return plot.type.display + " " + plot.id;
    }

    /** Vergibt die Nummern aller Grundstücke einer Stadt neu. */
    public static void assignAll(StadtData data, Town town) {
        // Units are skipped; they carry no number of their own and get their names through their
        // building.
        for (Plot p : data.plotsOf(town)) if (!p.isUnit()) assign(data, p);
    }

    // ── Abfragen ──

    /** Das Gebäude einer Einheit oder das Grundstück selbst. */
    public static Plot base(StadtData data, Plot plot) {
        if (!plot.isUnit()) return plot;
        Plot parent = data.plots.get(plot.parentId);
        // A unit whose building is missing stands for itself.
        return parent == null ? plot : parent;
    }

    /**
     * Die Anschrift: "Straße Nummer", und bei einer Einheit
     * "Straße Nummer, Whg. 2". Ohne Adresse leer.
     */
    public static String address(StadtData data, Plot plot) {
        Plot b = base(data, plot);
        Street s = data.streets.get(b.streetId);
        // Both a known street and a non-empty number are needed; otherwise there is no address.
        if (s == null || b.houseNumber.isEmpty()) return "";
        String a = s.name + " " + b.houseNumber;
        // A unit uses its building's street and number, plus its own kind and index.
        if (b != plot) a += ", " + unitWord(plot) + " " + unitIndex(data, b, plot);
        return a;
    }

    /** Die Einheitenart für die Anschrift. */
    private static String unitWord(Plot unit) {
        return switch (unit.type) {
            case WOHNUNG -> "Whg.";
            case LADEN -> "Laden";
            case HOTEL -> "Zimmer";
            case LAGER -> "Lager";
            default -> "Einheit";
        };
    }

    /** Der Anzeigename einer Fläche, um die Anschrift ergänzt, wenn sie abweicht. */
    public static String label(StadtData data, Plot plot) {
        String a = address(data, plot);
        return a.isEmpty() || a.equals(plot.name) ? plot.name : plot.name + " · " + a;
    }

    /** Laufende Nummer der Einheit im Gebäude, nach id sortiert, ab 1. */
    private static int unitIndex(StadtData data, Plot building, Plot unit) {
        List<Plot> units = data.unitsOf(building);
        // The index follows the id order. Removing a unit shifts the indices of all later ones. A
        // unit not in the list gets 0.
        units.sort(java.util.Comparator.comparingInt(u -> u.id));
        return units.indexOf(unit) + 1;
    }

    /** "Straße Nr." → Plot. Groß-/Kleinschreibung egal; {@code town} schränkt ein. */
    public static @Nullable Plot findAddress(StadtData data, @Nullable Town town, String query) {
        // The query is trimmed, lowercased and runs of whitespace are collapsed to one space.
        // Units and plots without a number never match.
        String q = query.trim().toLowerCase(java.util.Locale.ROOT).replaceAll("\\s+", " ");
        for (Plot p : data.plots.values()) {
            if (p.isUnit() || p.houseNumber.isEmpty()) continue;
            if (town != null && !p.town.equalsIgnoreCase(town.name)) continue;
            Street s = data.streets.get(p.streetId);
            if (s != null && (s.name + " " + p.houseNumber).toLowerCase(java.util.Locale.ROOT).equals(q))
                return p;
        }
        return null;
    }

    /** Die Straße, auf deren Fahrbahn die Position liegt, oder null. */
    public static @Nullable Street streetAt(StadtData data, net.minecraft.core.BlockPos pos) {
        for (Street s : data.streets.values()) {
            Street.Projection pr = s.project(pos.getX() + 0.5, pos.getZ() + 0.5);
            // The position must lie within the road width, with a tolerance of 0.01, and within 4
            // blocks of the road's height.
            if (pr != null && pr.dist() <= s.halfWidth() + 0.01 && Math.abs(pos.getY() - pr.y()) <= 4)
                return s;
        }
        return null;
    }

    private static boolean townHasStreets(StadtData data, String town) {
        for (Street s : data.streets.values())
            if (s.town.equalsIgnoreCase(town)) return true;
        return false;
    }

    /** Die Straße der Adresse (von der Einheit aus die des Hauses), oder null. */
    public static @Nullable Street streetOf(StadtData data, Plot plot) {
        Plot b = base(data, plot);
        return b.houseNumber.isEmpty() ? null : data.streets.get(b.streetId);
    }

    /** Liegt ein Park derselben Stadt in Reichweite? */
    public static boolean nearPark(StadtData data, Plot plot) {
        Plot b = base(data, plot);
        if (b.widmung == Widmung.PARK) return false; // der Park zählt nicht für sich selbst
        for (Plot park : data.plots.values()) {
            if (park.widmung != Widmung.PARK || !park.town.equalsIgnoreCase(b.town)) continue;
            double dx = park.area.centerX() - b.area.centerX();
            double dz = park.area.centerZ() - b.area.centerZ();
            // Squared distances are compared: 40 blocks becomes 1600.
            if (dx * dx + dz * dz <= (double) PARK_RANGE * PARK_RANGE) return true;
        }
        return false;
    }

    /**
     * Lagefaktor eines Grundstücks: Ausbaustufe der Straße, Eckgrundstück und
     * Abschlag ohne Adresse nur, wo die Stadt überhaupt Straßen hat; dazu ein
     * Aufschlag für einen Park in Reichweite.
     */
    public static double locationFactor(StadtData data, Plot plot) {
        Plot b = base(data, plot);
        double f = 1.0;
        // Towns without any street get neither a bonus nor a penalty from streets.
        if (townHasStreets(data, b.town)) {
            Street s = streetOf(data, b);
            if (s == null) {
                f *= 0.85;
            } else {
                // The tier is clamped to 0 to 5 before indexing. A corner lot then adds 5 %, and a
                // park adds another 5 % below.
                f *= Street.TIER_FACTORS[Math.max(0, Math.min(Street.MAX_TIER, s.tier))];
                if (b.cornerLot) f *= 1.05;
            }
        }
        if (nearPark(data, b)) f *= 1.05;
        return f;
    }

    /** Zufriedenheitsbonus aus der Lage der Wohnung: Park und Straße. */
    public static int satisfactionBonus(StadtData data, Plot home) {
        int s = 0;
        if (nearPark(data, home)) s += 5;
        Street street = streetOf(data, home);
        // Tier 5 and up gives +5, tier 3 to 4 gives +3, lower tiers 0. No address in a town that
        // has streets gives -5.
        if (street != null) s += street.tier >= 5 ? 5 : street.tier >= 3 ? 3 : 0;
        else if (townHasStreets(data, base(data, home).town)) s -= 5;
        return s;
    }

    /** Liegt die Adresse an einer Straße mit Laternen (ab Stufe 3)? */
    public static boolean isLit(StadtData data, Plot home) {
        Street s = streetOf(data, home);
        return s != null && s.tier >= 3;
    }
}
