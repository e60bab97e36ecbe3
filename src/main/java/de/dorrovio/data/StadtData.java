/*
 * Holds the persistent state of the town system in the overworld's saved data: player accounts,
 * names, jobs and experience, towns, plots, NPC records, shop and mailbox positions, job sites,
 * streets, tax arrears and main homes, plus id counters and the last processed day. get loads the
 * single instance from the data storage, or creates it, under one file name. Each mutating method
 * here calls setDirty after changing state so that the storage writes it back. Lookups scan the
 * maps linearly, and plots, NPCs and streets are matched to a town by name, ignoring case. save
 * flattens everything into list tags; load rebuilds the maps, migrates business plots flagged as
 * legacy and raises the id counters above every loaded id.
 */
package de.dorrovio.data;

import de.dorrovio.logic.Needs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Einwohnerregister + alle Stadtdaten, dauerhaft im Welt-Speicher. */
public class StadtData extends SavedData {
    /**
     * Key under which the data storage keeps this data. Changing it makes existing worlds open
     * with a fresh, empty instance.
     */
    private static final String FILE = "dorrovio";

    /** Startvermögen aller Einwohner in Silber. */
    public static final long START_MONEY = 200;

    /** Spieler-Konten (UUID → Silber). */
    public final Map<UUID, Long> balances = new HashMap<>();
    /**
     * Display names used by name and playerByName. load only restores non-empty names.
     */
    public final Map<UUID, String> names = new HashMap<>();
    /**
     * Filled on load. save writes the union of this set and every player holding a balance.
     */
    public final Set<UUID> knownPlayers = new HashSet<>();
    /** Gewählter Beruf pro Einwohner + Berufserfahrung. */
    public final Map<UUID, Job> jobs = new HashMap<>();
    public final Map<UUID, Long> jobXp = new HashMap<>();

    /** Städte, nach Namen (lowercase) indiziert. */
    public final Map<String, Town> towns = new LinkedHashMap<>();
    /**
     * Keyed by plot id. Insertion order decides which plot plotAt and buildingAt return when plots
     * overlap.
     */
    public final Map<Integer, Plot> plots = new LinkedHashMap<>();
    /**
     * Keyed by NPC UUID. name looks here before it looks at player names.
     */
    public final Map<UUID, NpcRecord> npcs = new LinkedHashMap<>();
    public final Set<BlockPos> shops = new LinkedHashSet<>();
    public final Set<BlockPos> mailboxes = new LinkedHashSet<>();
    /** Arbeitsplätze nach Position. */
    public final Map<BlockPos, JobSite> jobSites = new LinkedHashMap<>();
    /** Offene Steuerschulden pro Spieler und Stadt (Name). */
    public final Map<UUID, Map<String, Long>> taxArrears = new HashMap<>();
    public final Map<Integer, Street> streets = new LinkedHashMap<>();
    /** Hauptwohnung (Parzellen-ID) pro Spieler. */
    public final Map<UUID, Integer> mainHome = new HashMap<>();
    /**
     * load raises both counters above every stored id, so new ids do not collide with loaded ones.
     */
    public int nextPlotId = 1;
    public int nextStreetId = 1;
    /**
     * -1 means no day has been processed. load restores -1 when the key is absent.
     */
    public long lastProcessedDay = -1;

    /**
     * The Factory uses the constructor for a world without saved data and load for an existing
     * one; no data-fix type is passed.
     */
    public static StadtData get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(new Factory<>(StadtData::new, StadtData::load, null), FILE);
    }

    // ------------------------------------------------------------------------
    // Konten der Spieler
    // ------------------------------------------------------------------------
    public long balance(UUID player) {
        // Players without an entry read as 0.
        return balances.getOrDefault(player, 0L);
    }

    /** Steuerschulden eines Spielers über alle Städte. */
    public long arrearsOf(UUID player) {
        // Sums the player's debts across all towns; a player with no arrears gets 0.
        return taxArrears.getOrDefault(player, Map.of()).values().stream().mapToLong(Long::longValue).sum();
    }

    public void deposit(UUID player, long amount) {
        // Non-positive amounts are ignored, so deposit can never reduce a balance.
        if (amount <= 0) return;
        balances.merge(player, amount, Long::sum);
        setDirty();
    }

    public boolean withdraw(UUID player, long amount) {
        // Negative amounts are rejected rather than treated as deposits. An amount of 0 succeeds
        // and rewrites the unchanged balance. A failed withdrawal changes nothing and does not
        // mark the data dirty.
        if (amount < 0) return false;
        long bal = balance(player);
        if (bal < amount) return false;
        balances.put(player, bal - amount);
        setDirty();
        return true;
    }

    public void setBalance(UUID player, long amount) {
        // Negative targets are clamped to 0.
        balances.put(player, Math.max(0, amount));
        setDirty();
    }

    /**
     * Zahlt den Betrag an den Besitzer aus, abzüglich der Steuer der Stadt.
     * Ohne Besitzer (null) geht alles in die Stadtkasse.
     * Gibt die einbehaltene Steuer zurück.
     */
    public long payTo(@Nullable UUID owner, boolean ownerIsNpc,
                      @Nullable Town town, long amount) {
        // Non-positive amounts move no money and report no tax.
        if (amount <= 0) return 0;
        if (owner == null) {
            // Without an owner, the whole amount goes into the treasury untaxed, and 0 is returned
            // because nothing was withheld. If town is also null, no balance changes.
            if (town != null) town.treasury += amount;
            setDirty();
            return 0;
        }
        // The owner receives the amount minus whatever town.collectTax returns for the town's
        // taxPercent; without a town nothing is withheld. Example: 100 silver with 10 withheld
        // credits 90.
        long tax = town == null ? 0 : town.collectTax(amount, town.taxPercent);
        long net = amount - tax;
        if (ownerIsNpc) {
            NpcRecord npc = npcs.get(owner);
            // If the NPC id has no record, the net amount is credited to no one, but the tax is
            // still returned.
            if (npc != null) npc.money += net;
        } else {
            balances.merge(owner, net, Long::sum);
        }
        setDirty();
        return tax;
    }

    // ------------------------------------------------------------------------
    // Namen & Suche
    // ------------------------------------------------------------------------
    public String name(@Nullable UUID id) {
        // A null id gets a fixed label. NPC names take precedence over player names, and unknown
        // ids get a second fixed label.
        if (id == null) return "Stadt";
        NpcRecord npc = npcs.get(id);
        if (npc != null) return npc.name;
        return names.getOrDefault(id, "Unbekannt");
    }

    /** Spieler anhand Namen — nur bekannte Spieler. */
    public @Nullable UUID playerByName(String name) {
        // Case-insensitive linear scan. If two players share a name, the one returned depends on
        // HashMap iteration order.
        for (var e : names.entrySet()) {
            if (e.getValue().equalsIgnoreCase(name)) return e.getKey();
        }
        return null;
    }

    public @Nullable Town town(String name) {
        // Keys are lower-cased with Locale.ROOT, which makes lookups case-insensitive and
        // independent of the server locale.
        return towns.get(name.toLowerCase(java.util.Locale.ROOT));
    }

    public @Nullable Town townAt(BlockPos pos) {
        for (Town t : towns.values()) {
            if (t.contains(pos)) return t;
        }
        return null;
    }

    /** Die Stadt, in der der Spieler Bürger ist. */
    public @Nullable Town townOf(UUID player) {
        for (Town t : towns.values()) {
            if (t.isCitizen(player)) return t;
        }
        return null;
    }

    /** Die erste Einheit an der Position — sonst das Gebäude, sonst null. */
    public @Nullable Plot plotAt(BlockPos pos) {
        // Units take precedence over buildings. The first containing unit is returned at once,
        // while a containing building is only remembered as the fallback; if several buildings
        // contain the point, the last one seen wins.
        Plot building = null;
        for (Plot p : plots.values()) {
            if (!p.contains(pos)) continue;
            if (p.isUnit()) return p;
            building = p;
        }
        return building;
    }

    /** Nur das Gebäude an der Position (Einheiten ignorieren). */
    public @Nullable Plot buildingAt(BlockPos pos) {
        for (Plot p : plots.values()) {
            if (!p.isUnit() && p.contains(pos)) return p;
        }
        return null;
    }

    /** Alle Einheiten eines Gebäudes. */
    public List<Plot> unitsOf(Plot building) {
        List<Plot> list = new ArrayList<>();
        for (Plot p : plots.values()) {
            // Units are linked to their building only by parentId, so each call scans all plots.
            if (p.parentId == building.id) list.add(p);
        }
        return list;
    }

    /** Hat das Gebäude überhaupt Einheiten? */
    public boolean hasUnits(Plot building) {
        for (Plot p : plots.values()) {
            if (p.parentId == building.id) return true;
        }
        return false;
    }

    /** Frei und anbietbar: zum Verkauf, eine Einheit oder ein Gebäude ohne Einheiten. */
    public boolean isRentable(Plot plot) {
        // An available sale offer is always offerable. For other offers, a building that has been
        // split into units is excluded, so only its units are offered.
        if (!plot.isAvailable()) return false;
        if (plot.offer == Plot.Offer.VERKAUF) return true;
        return plot.isUnit() || !hasUnits(plot);
    }

    /** Ist der NPC Mieter oder NPC-Eigentümer der Wohnung? */
    public static boolean isHead(NpcRecord npc, Plot home) {
        // The head is the NPC renter, or the owner when the owner is flagged as an NPC.
        return npc.id.equals(home.renter)
                || (home.ownerIsNpc && npc.id.equals(home.owner));
    }

    /** Wohnt der NPC in dieser Wohnung — selbst als Hauptperson oder als
     *  Partner/Kind einer Hauptperson, die hier wohnt. */
    public boolean livesIn(NpcRecord npc, Plot home) {
        if (isHead(npc, home)) return true;
        // A partner or parent counts only if that relative's plotId is this plot and the relative
        // is its head. Relations further away are not followed.
        for (UUID rel : new UUID[]{npc.partner, npc.parentA, npc.parentB}) {
            if (rel == null) continue;
            NpcRecord r = npcs.get(rel);
            if (r != null && r.plotId == home.id && isHead(r, home)) return true;
        }
        return false;
    }

    public List<NpcRecord> household(Plot home) {
        List<NpcRecord> list = new ArrayList<>();
        for (NpcRecord n : npcs.values()) {
            // Only status WOHNT counts. An NPC whose plotId points here but who has another status
            // is excluded.
            if (n.plotId == home.id && n.status == NpcRecord.Status.WOHNT) list.add(n);
        }
        return list;
    }

    /** Ladeninhaber einer Gewerbefläche. */
    public @Nullable NpcRecord operatorOf(Plot shop) {
        for (NpcRecord n : npcs.values()) {
            // Compares the Plot returned by Needs.shopOf by identity. The first matching NPC in
            // insertion order wins.
            if (Needs.shopOf(this, n) == shop) return n;
        }
        return null;
    }

    /** Feste Hauptwohnung eines Spielers (gültige Wohnzeile) — oder null. */
    public @Nullable Plot mainHomeOf(UUID player) {
        // The stored id counts only while the player still rents or owns that plot as a player,
        // not as an NPC. Stale ids resolve to null here but stay in mainHome.
        Integer id = mainHome.get(player);
        Plot p = id == null ? null : plots.get(id);
        if (p == null) return null;
        boolean lives = (player.equals(p.renter) && !p.renterIsNpc)
                || (player.equals(p.owner) && !p.ownerIsNpc);
        return lives ? p : null;
    }

    /** Die Hauptperson des Haushalts — oder null. */
    public @Nullable NpcRecord headOf(Plot home) {
        for (NpcRecord n : household(home)) {
            if (isHead(n, home)) return n;
        }
        return null;
    }

    /** Alle Zeilen dieser Stadt, die einen Dienst anbieten. */
    public List<Plot> servicePlots(Town town, PublicService service) {
        List<Plot> list = new ArrayList<>();
        for (Plot p : plotsOf(town)) if (p.service == service) list.add(p);
        return list;
    }

    /** Preisindex des Bezirks an der Position (1.0 ohne Stadt oder Bezirk). */
    public double priceIndexAt(@Nullable Town town, BlockPos pos) {
        if (town == null) return 1.0;
        de.dorrovio.data.District d = town.districtAt(pos);
        // Example: no town or no district gives 1.0; a district with index 1.2 gives 1.2.
        return d == null ? 1.0 : d.priceIndex;
    }

    /** Lagefaktor einer Zeile — Bezirk mal Straßenlage. */
    public double priceIndexOf(Plot plot) {
        // Example: district index 1.2 times a location factor of 1.05 gives 1.26.
        return priceIndexAt(town(plot.town), plot.homePos)
                * de.dorrovio.logic.Streets.locationFactor(this, plot);
    }

    // ------------------------------------------------------------------------
    // Listen pro Stadt
    // ------------------------------------------------------------------------
    public List<Plot> plotsOf(Town town) {
        List<Plot> list = new ArrayList<>();
        for (Plot p : plots.values()) if (p.town.equalsIgnoreCase(town.name)) list.add(p);
        return list;
    }

    public List<NpcRecord> npcsOf(Town town) {
        List<NpcRecord> list = new ArrayList<>();
        for (NpcRecord n : npcs.values()) if (n.town.equalsIgnoreCase(town.name)) list.add(n);
        return list;
    }

    public List<Street> streetsOf(Town town) {
        List<Street> list = new ArrayList<>();
        for (Street s : streets.values()) if (s.town.equalsIgnoreCase(town.name)) list.add(s);
        return list;
    }

    public void addTown(Town town) {
        // Replaces any town whose name matches ignoring case.
        towns.put(town.name.toLowerCase(java.util.Locale.ROOT), town);
        setDirty();
    }

    /**
     * Plots, job sites, streets and tax arrears of the town are deleted. Its NPCs stay but are set
     * to leaving and lose their home. Main homes pointing at deleted plots then resolve to null in
     * mainHomeOf.
     */
    public void removeTown(Town town) {
        towns.remove(town.name.toLowerCase(java.util.Locale.ROOT));
        plots.values().removeIf(p -> p.town.equalsIgnoreCase(town.name));
        jobSites.values().removeIf(s -> s.town.equalsIgnoreCase(town.name));
        streets.values().removeIf(s -> s.town.equalsIgnoreCase(town.name));
        // Each player's entry for this town is removed, and a player's map is dropped once it is
        // empty. The lookup uses town.name exactly, so only debts stored under that spelling are
        // removed.
        taxArrears.values().removeIf(a -> { a.remove(town.name); return a.isEmpty(); });
        for (NpcRecord n : npcs.values()) {
            if (n.town.equalsIgnoreCase(town.name)) {
                n.status = NpcRecord.Status.ABREISEND;
                n.plotId = -1;
            }
        }
        setDirty();
    }

    // ------------------------------------------------------------------------
    // NBT
    // ------------------------------------------------------------------------
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag players = new ListTag();
        // Guthaben auch von Spielern, die noch nicht im Register stehen.
        Set<UUID> all = new HashSet<>(knownPlayers);
        // Each player appears once even if present in both sets.
        all.addAll(balances.keySet());
        for (UUID id : all) {
            CompoundTag p = new CompoundTag();
            p.putUUID("id", id);
            p.putLong("balance", balance(id));
            // An empty name means unknown; load skips it.
            p.putString("name", names.getOrDefault(id, ""));
            Job job = jobs.get(id);
            if (job != null) p.putString("job", job.name());
            p.putLong("xp", jobXp.getOrDefault(id, 0L));
            CompoundTag arrears = new CompoundTag();
            taxArrears.getOrDefault(id, Map.of()).forEach(arrears::putLong);
            p.put("arrears", arrears);
            // -1 marks no main home; load only restores non-negative ids.
            p.putInt("home", mainHome.getOrDefault(id, -1));
            players.add(p);
        }
        tag.put("players", players);

        ListTag townList = new ListTag();
        for (Town t : towns.values()) townList.add(t.save());
        tag.put("towns", townList);

        ListTag plotList = new ListTag();
        for (Plot p : plots.values()) plotList.add(p.save());
        tag.put("plots", plotList);

        ListTag npcList = new ListTag();
        for (NpcRecord n : npcs.values()) npcList.add(n.save());
        tag.put("npcs", npcList);

        ListTag shopList = new ListTag();
        for (BlockPos pos : shops) shopList.add(NbtUtils.writeBlockPos(pos));
        tag.put("shops", shopList);

        ListTag boxList = new ListTag();
        for (BlockPos pos : mailboxes) boxList.add(NbtUtils.writeBlockPos(pos));
        tag.put("mailboxes", boxList);

        ListTag siteList = new ListTag();
        for (JobSite s : jobSites.values()) siteList.add(s.save());
        tag.put("jobSites", siteList);

        ListTag streetList = new ListTag();
        for (Street s : streets.values()) streetList.add(s.save());
        tag.put("streets", streetList);
        tag.putInt("nextStreetId", nextStreetId);

        tag.putInt("nextPlotId", nextPlotId);
        tag.putLong("lastDay", lastProcessedDay);
        return tag;
    }

    public static StadtData load(CompoundTag tag, HolderLookup.Provider registries) {
        StadtData d = new StadtData();
        for (Tag t : tag.getList("players", Tag.TAG_COMPOUND)) {
            CompoundTag p = (CompoundTag) t;
            // Entries without an id are skipped entirely.
            if (!p.hasUUID("id")) continue;
            UUID id = p.getUUID("id");
            d.knownPlayers.add(id);
            d.balances.put(id, p.getLong("balance"));
            if (!p.getString("name").isEmpty()) d.names.put(id, p.getString("name"));
            // If the job tag is absent or Job.parse returns null, the player gets no job entry.
            Job job = p.contains("job") ? Job.parse(p.getString("job")) : null;
            if (job != null) d.jobs.put(id, job);
            d.jobXp.put(id, p.getLong("xp"));
            CompoundTag arrears = p.getCompound("arrears");
            // Only positive debts are restored; zero or negative entries disappear.
            for (String town : arrears.getAllKeys())
                if (arrears.getLong(town) > 0)
                    d.taxArrears.computeIfAbsent(id, k -> new HashMap<>()).put(town, arrears.getLong(town));
            if (p.contains("home") && p.getInt("home") >= 0) d.mainHome.put(id, p.getInt("home"));
        }
        for (Tag t : tag.getList("towns", Tag.TAG_COMPOUND)) {
            Town town = Town.load((CompoundTag) t);
            // Towns with an empty name are skipped. Keys are lower-cased the same way as in
            // addTown.
            if (!town.name.isEmpty()) d.towns.put(town.name.toLowerCase(java.util.Locale.ROOT), town);
        }
        for (Tag t : tag.getList("plots", Tag.TAG_COMPOUND)) {
            Plot p = Plot.load((CompoundTag) t);
            // A later plot with a duplicate id overwrites the earlier one.
            d.plots.put(p.id, p);
        }
        for (Tag t : tag.getList("npcs", Tag.TAG_COMPOUND)) {
            NpcRecord n = NpcRecord.load((CompoundTag) t);
            if (n != null) d.npcs.put(n.id, n);
        }
        // Positions come back as int arrays, matching NbtUtils.writeBlockPos in save. Arrays that
        // do not hold exactly three values are skipped.
        for (Tag t : tag.getList("shops", Tag.TAG_INT_ARRAY)) {
            int[] a = ((IntArrayTag) t).getAsIntArray();
            if (a.length == 3) d.shops.add(new BlockPos(a[0], a[1], a[2]));
        }
        for (Tag t : tag.getList("mailboxes", Tag.TAG_INT_ARRAY)) {
            int[] a = ((IntArrayTag) t).getAsIntArray();
            if (a.length == 3) d.mailboxes.add(new BlockPos(a[0], a[1], a[2]));
        }
        for (Tag t : tag.getList("jobSites", Tag.TAG_COMPOUND)) {
            JobSite s = JobSite.load((CompoundTag) t);
            if (s != null) d.jobSites.put(s.pos, s);
        }
        // Migration alter Geschäftszeilen: Lizenz an den businessOwner,
        // sonst an die Hauptperson des Haushalts.
        for (Plot p : d.plots.values()) {
            // Runs only after plots and NPCs are loaded, because headOf needs the NPC records.
            // Clearing the flag ensures each plot is migrated once per load. If there is neither a
            // businessOwner nor a head, licenseHolder is left unchanged.
            if (!p.legacyBusiness) continue;
            p.legacyBusiness = false;
            if (p.businessOwner != null) {
                p.licenseHolder = p.businessOwner;
            } else {
                NpcRecord head = d.headOf(p);
                if (head != null) p.licenseHolder = head.id;
            }
        }
        for (Tag t : tag.getList("streets", Tag.TAG_COMPOUND)) {
            Street s = Street.load((CompoundTag) t);
            // Streets with fewer than two nodes are discarded, since project needs at least one
            // segment.
            if (s.nodes.size() >= 2) d.streets.put(s.id, s);
        }
        // Each counter becomes the largest of the stored value, 1, and one past the highest loaded
        // id. Example: a stored value of 4 with a loaded street id of 7 gives 8.
        d.nextStreetId = Math.max(1, tag.getInt("nextStreetId"));
        for (int id : d.streets.keySet()) d.nextStreetId = Math.max(d.nextStreetId, id + 1);
        d.nextPlotId = Math.max(1, tag.getInt("nextPlotId"));
        for (int id : d.plots.keySet()) d.nextPlotId = Math.max(d.nextPlotId, id + 1);
        // A missing key falls back to -1, meaning no day has been processed.
        d.lastProcessedDay = tag.contains("lastDay") ? tag.getLong("lastDay") : -1;
        return d;
    }
}
