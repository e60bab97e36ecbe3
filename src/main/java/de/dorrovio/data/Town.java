/*
 * Keeps one town's members, claimed area pieces, tax and wage settings, treasury, election and
 * progress counters, and turns all of it into an NBT compound and back. The area queries ask each
 * Area piece in list order and stop at the first match. collectTax and propertyTaxDue compute in
 * whole numbers and keep the leftover fraction in taxCarry and propertyCarry. Both carries are
 * saved, so the rounding remainder survives a reload. The two import maps are transient and are
 * never written by save.
 */
package de.dorrovio.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.Item;

/**
 * Eine Stadt: Mitglieder, Fläche(n), Steuern, Stadtkasse und Wahllage. Wird
 * als NBT gespeichert und geladen.
 */
public class Town {

    public static final int MAX_TAX = 30;
    public static final int MAX_BUILD_WAGE = 20;

    public String name;
    @Nullable public UUID mayor;
    /**
     * Insertion order is kept, so save writes citizens in join order, and adding the same UUID
     * twice has no effect.
     */
    public final Set<UUID> citizens = new LinkedHashSet<>();
    /** Die Flächenstücke des Stadtgebiets. */
    public final List<Area> areas = new ArrayList<>();
    /** Position des Rathauses, sobald es gesetzt wurde. */
    @Nullable public BlockPos hallPos;
    /**
     * Only collectTax adds to this in the code shown; load reads 0 when the key is missing.
     */
    public long treasury = 0;
    /** Umsatzsteuer in Prozent. */
    public int taxPercent = 5;
    /** Einkommensteuer der Bürger in Prozent. */
    public int incomeTaxPercent = 5;
    /** Baulohn. */
    public long buildWage = 1;
    public long foundedAt;

    // ── Wahl ──
    /** Ende der letzten Wahl. */
    public long lastElectionEnd;
    /** Laufende Wahl, null außerhalb einer Wahlphase. */
    @Nullable public Election election;

    // ── Fortschritt ──
    /** Namen erreichter Meilensteine. */
    public final Set<String> milestones = new LinkedHashSet<>();
    /** Offene Wohnungs-Tokens (nicht-goldene). */
    public int pendingTokens;
    /** Offene goldene Tokens. */
    public int pendingGoldTokens;
    /** Anzahl der Hotelbuchungen. */
    public int hotelBookings;

    /** Eingegangene Briefe. */
    public final List<Letter> mail = new ArrayList<>();
    /** Bürgermeister-Gehalt in Prozent. */
    public int mayorSalaryPercent = 5;
    /** Steuereinnahmen dieses Tages. */
    public long taxToday;
    /** Grundsteuer in Promille des Katasterwerts. */
    public int propertyTaxPermille = 2;
    /** Rest der letzten Grundsteuer-Berechnung (Tausendstel), der beim nächsten
     * Mal mitgezählt wird. */
    public long propertyCarry;
    /** Eingereichte Gewerbe-Anträge. */
    public final List<BusinessApplication> applications = new ArrayList<>();
    /**
     * load clamps this to at least 1, so a tag without the key starts numbering at 1.
     */
    public int nextApplicationId = 1;
    /**
     * load keeps this true when the key is absent and reads the stored value only when it exists.
     */
    public boolean confirmDeals = true;
    /** Heutige Einfuhren je Ware; wird nicht gespeichert. */
    public final transient Map<Item, Integer> imports = new HashMap<>();
    /**
     * Transient like imports, so save leaves it out and a loaded town starts with both maps empty.
     */
    public final transient Map<Item, Integer> importsYesterday = new HashMap<>();
    /** Arbeitskräfte heute. */
    public int clerksToday;
    /** Lohn für Dienstleistungen. */
    public long serviceWage = 15;
    /** Quartiere der Stadt. */
    public final List<District> districts = new ArrayList<>();
    /**
     * These three values are saved, and load reads 0 for each one that is missing.
     */
    public double security;
    public double healthCare;
    public int schoolSeats;
    /** Rest der letzten Steuerberechnung (Hundertstel) für die Ganzzahl-Berechnung. */
    public long taxCarry;

    /** Quartier an einer Position. */
    @Nullable
    public District districtAt(net.minecraft.core.BlockPos pos) {
        // Returns the first district in list order that contains the position, so where districts
        // overlap the earlier one wins.
        for (District d : districts) {
            if (d.contains(pos)) return d;
        }
        return null;
    }

    /** Quartier nach Name. */
    @Nullable
    public District district(String name) {
        // The name match ignores case, and the first match in list order is returned.
        for (District d : districts) {
            if (d.name.equalsIgnoreCase(name)) return d;
        }
        return null;
    }

    public Town(String name) {
        this.name = name;
    }

    // ── Flächenanspruch ──

    public boolean contains(BlockPos pos) {
        // Scans the pieces and returns true on the first piece that contains the position; with no
        // pieces it is always false.
        for (Area a : areas) if (a.contains(pos)) return true;
        return false;
    }

    public boolean contains(int x, int z) {
        for (Area a : areas) if (a.contains(x, z)) return true;
        return false;
    }

    /** Eine Fläche gilt als enthalten, wenn ein Stück sie ganz enthält oder jedes
     * ihrer Felder in irgendeinem Stück liegt. */
    public boolean containsArea(Area area) {
        // The fast path returns when a single piece covers the whole area.
        for (Area a : areas) if (a.containsArea(area)) return true;
        // Otherwise every column from min to max is checked, both ends inclusive, against all
        // pieces. A 4x1 strip split evenly across two adjacent pieces passes here even though
        // neither piece holds it alone. The cost grows with the area's size times the number of
        // pieces.
        for (int x = area.minX(); x <= area.maxX(); x++) {
            for (int z = area.minZ(); z <= area.maxZ(); z++) {
                if (!contains(x, z)) return false;
            }
        }
        return true;
    }

    /** Überschneidet die Fläche den bestehenden Anspruch (eigenes Stadtgebiet). */
    public boolean intersects(Area area) {
        for (Area a : areas) if (a.intersects(area)) return true;
        return false;
    }

    /** Berührt die Fläche eines der Stücke des Stadtgebiets. */
    public boolean touches(Area area) {
        for (Area a : areas) if (a.touches(area)) return true;
        return false;
    }

    /** Gesamtfläche in Feldern, über alle Stücke. */
    public int totalSize() {
        // Sums each piece's size as it is, so a field covered by two pieces counts twice.
        int total = 0;
        for (Area a : areas) total += a.size();
        return total;
    }

    // ── Wirtschaft ──

    /** Bucht Steuern aus einem Umsatz ab. Gibt den Steuerbetrag zurück. */
    public long collectTax(long amount, int percent) {
        // Zero or negative input returns 0 and leaves taxCarry, treasury and taxToday unchanged.
        if (amount <= 0 || percent <= 0) return 0;
        // Ganzzahl mit Rest-Übertrag in die nächste Berechnung.
        long scaled = amount * percent + taxCarry;
        long tax = scaled / 100;
        taxCarry = scaled % 100;
        treasury += tax;
        taxToday += tax;
        return tax;
    }

    /** Grundsteuer für ein Grundstück mit Katasterwert — nur berechnet, nicht
     * abgebucht. Ganzzahl-Modus mit Übertrag. */
    public long propertyTaxDue(long marketValue) {
        // Computes only and debits nothing, yet it still updates propertyCarry. Calling it twice
        // for the same plot gives different results. Example at 2 permille and value 300: the
        // first call returns 0 with carry 600, and the second returns 1 with carry 200.
        if (marketValue <= 0 || propertyTaxPermille <= 0) return 0;
        long scaled = marketValue * propertyTaxPermille + propertyCarry;
        propertyCarry = scaled % 1000;
        return scaled / 1000;
    }

    // ── Ämter ──

    public boolean isMayor(UUID player) {
        // Calling equals on the player means a town without a mayor gives false, and the argument
        // must not be null.
        return player.equals(mayor);
    }

    public boolean isCitizen(UUID player) {
        return citizens.contains(player);
    }

    /** Eine laufende Wahl: wer antritt, und wer für wen stimmt. */
    public static class Election {
        public long endTime;
        public final Set<UUID> candidates = new LinkedHashSet<>();
        /**
         * Keyed by voter, so each voter holds at most one vote, and voting again replaces the
         * earlier choice.
         */
        public final Map<UUID, UUID> votes = new HashMap<>();

        /**
         * Every candidate starts at 0 in candidate order. Votes for UUIDs that are no longer
         * candidates are skipped. With candidates A and B and votes for A, A and C, the result is
         * A=2, B=0.
         */
        public Map<UUID, Integer> tally() {
            Map<UUID, Integer> result = new LinkedHashMap<>();
            for (UUID c : candidates) result.put(c, 0);
            for (UUID c : votes.values()) {
                if (result.containsKey(c)) result.merge(c, 1, Integer::sum);
            }
            return result;
        }

        /** Zieht die Kandidatur und die eigene Stimme zurück, wenn jemand kein Bürger mehr ist. */
        public void withdraw(UUID citizen) {
            // Votes that others cast for this citizen stay in the map, but tally ignores them once
            // the citizen is no longer a candidate.
            candidates.remove(citizen);
            votes.remove(citizen);
        }
    }

    // ── Persistenz ──

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("name", name);
        // Written only when set, because load checks hasUUID before reading.
        if (mayor != null) tag.putUUID("mayor", mayor);
        tag.put("citizens", uuidList(citizens));
        ListTag areaList = new ListTag();
        // Each piece is stored as the int array from toArray, and load rebuilds it with
        // Area.fromArray.
        for (Area a : areas) areaList.add(new IntArrayTag(a.toArray()));
        tag.put("areas", areaList);
        if (hallPos != null) tag.put("hall", NbtUtils.writeBlockPos(hallPos));
        tag.putLong("treasury", treasury);
        tag.putInt("tax", taxPercent);
        tag.putInt("incomeTax", incomeTaxPercent);
        tag.putLong("taxCarry", taxCarry);
        tag.putLong("serviceWage", serviceWage);
        tag.putInt("mayorSalary", mayorSalaryPercent);
        tag.putLong("taxToday", taxToday);
        tag.putInt("propertyTax", propertyTaxPermille);
        tag.putLong("propertyCarry", propertyCarry);
        ListTag apps = new ListTag();
        for (BusinessApplication a : applications) apps.add(a.save());
        tag.put("applications", apps);
        tag.putInt("nextApplication", nextApplicationId);
        tag.putInt("clerks", clerksToday);
        tag.putBoolean("confirmDeals", confirmDeals);
        tag.putDouble("security", security);
        tag.putDouble("healthCare", healthCare);
        tag.putInt("schoolSeats", schoolSeats);
        tag.putLong("buildWage", buildWage);
        tag.putLong("foundedAt", foundedAt);
        tag.putLong("lastElectionEnd", lastElectionEnd);
        ListTag ms = new ListTag();
        for (String m : milestones) ms.add(StringTag.valueOf(m));
        tag.put("milestones", ms);
        tag.putInt("pendingTokens", pendingTokens);
        tag.putInt("pendingGoldTokens", pendingGoldTokens);
        tag.putInt("hotelBookings", hotelBookings);
        ListTag mailList = new ListTag();
        for (Letter l : mail) mailList.add(l.save());
        tag.put("mail", mailList);
        ListTag districtList = new ListTag();
        for (District d : districts) districtList.add(d.save());
        tag.put("districts", districtList);
        // Written only while an election runs, with the votes stored as a list of voter and
        // candidate pairs.
        if (election != null) {
            CompoundTag e = new CompoundTag();
            e.putLong("end", election.endTime);
            e.put("candidates", uuidList(election.candidates));
            ListTag votes = new ListTag();
            election.votes.forEach((voter, cand) -> {
                CompoundTag v = new CompoundTag();
                v.putUUID("voter", voter);
                v.putUUID("cand", cand);
                votes.add(v);
            });
            e.put("votes", votes);
            tag.put("election", e);
        }
        return tag;
    }

    public static Town load(CompoundTag tag) {
        Town t = new Town(tag.getString("name"));
        if (tag.hasUUID("mayor")) t.mayor = tag.getUUID("mayor");
        // NBT type 11 is the int array tag that NbtUtils.createUUID produces, so entries of any
        // other type are not read here.
        readUuids(tag.getList("citizens", 11), t.citizens);
        for (Tag a : tag.getList("areas", 11)) {
            t.areas.add(Area.fromArray(((IntArrayTag) a).getAsIntArray()));
        }
        // A missing or unreadable hall entry leaves hallPos null.
        t.hallPos = NbtUtils.readBlockPos(tag, "hall").orElse(null);
        t.treasury = tag.getLong("treasury");
        // There is no fallback here, so a missing key gives 0 rather than the field's initial 5.
        t.taxPercent = tag.getInt("tax");
        // Keys absent from the tag fall back to the same values as the field initializers: 5, 15,
        // 5 and 2.
        t.incomeTaxPercent = tag.contains("incomeTax") ? tag.getInt("incomeTax") : 5;
        t.taxCarry = tag.getLong("taxCarry");
        t.serviceWage = tag.contains("serviceWage") ? tag.getLong("serviceWage") : 15;
        t.mayorSalaryPercent = tag.contains("mayorSalary") ? tag.getInt("mayorSalary") : 5;
        t.taxToday = tag.getLong("taxToday");
        t.propertyTaxPermille = tag.contains("propertyTax") ? tag.getInt("propertyTax") : 2;
        t.propertyCarry = tag.getLong("propertyCarry");
        // Applications for which BusinessApplication.load returns null are dropped.
        for (Tag a : tag.getList("applications", 10)) {
            BusinessApplication app = BusinessApplication.load((CompoundTag) a);
            if (app != null) t.applications.add(app);
        }
        t.nextApplicationId = Math.max(1, tag.getInt("nextApplication"));
        t.clerksToday = tag.getInt("clerks");
        t.confirmDeals = !tag.contains("confirmDeals") || tag.getBoolean("confirmDeals");
        t.security = tag.getDouble("security");
        t.healthCare = tag.getDouble("healthCare");
        t.schoolSeats = tag.getInt("schoolSeats");
        // There is no fallback, so a missing key gives 0 rather than the initial 1.
        t.buildWage = tag.getLong("buildWage");
        t.foundedAt = tag.getLong("foundedAt");
        t.lastElectionEnd = tag.getLong("lastElectionEnd");
        for (Tag m : tag.getList("milestones", 8)) t.milestones.add(m.getAsString());
        t.pendingTokens = tag.getInt("pendingTokens");
        t.pendingGoldTokens = tag.getInt("pendingGoldTokens");
        t.hotelBookings = tag.getInt("hotelBookings");
        // Letters for which Letter.load returns null are dropped.
        for (Tag m : tag.getList("mail", 10)) {
            Letter l = Letter.load((CompoundTag) m);
            if (l != null) t.mail.add(l);
        }
        for (Tag d : tag.getList("districts", 10)) {
            // Unlike applications and mail, districts are added without a null check.
            t.districts.add(District.load((CompoundTag) d));
        }
        // Reads the election only when the key holds a compound tag, and otherwise leaves election
        // null.
        if (tag.contains("election", 10)) {
            CompoundTag e = tag.getCompound("election");
            Election el = new Election();
            el.endTime = e.getLong("end");
            readUuids(e.getList("candidates", 11), el.candidates);
            for (Tag v : e.getList("votes", 10)) {
                CompoundTag vt = (CompoundTag) v;
                // Vote entries that lack either UUID are skipped.
                if (vt.hasUUID("voter") && vt.hasUUID("cand")) {
                    el.votes.put(vt.getUUID("voter"), vt.getUUID("cand"));
                }
            }
            t.election = el;
        }
        return t;
    }

    /**
     * Writes each UUID as an int array tag, in the collection's iteration order.
     */
    static ListTag uuidList(Collection<UUID> ids) {
        ListTag list = new ListTag();
        for (UUID id : ids) list.add(NbtUtils.createUUID(id));
        return list;
    }

    /**
     * Entries that NbtUtils.loadUUID rejects with IllegalArgumentException are skipped and the
     * rest are still added. A Set target also collapses duplicates.
     */
    static void readUuids(ListTag list, Collection<UUID> out) {
        for (Tag t : list) {
            try {
                out.add(NbtUtils.loadUUID(t));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }
}
