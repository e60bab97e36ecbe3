/*
 * Holds the mutable state of one NPC (money, housing status, job, health, family, goods, shop and
 * open requests) and converts it to and from an NBT CompoundTag. random() creates a fresh record
 * by rolling a name, starting money and daily income from the ranges of its Wealth class. save()
 * writes every non-transient field under fixed keys, and load() reads them back, substituting
 * defaults for missing or unknown values. The transient fields earnedToday and boughtToday are
 * never written, so a loaded record starts with them at zero and empty. The nested Names class
 * supplies the random names.
 */
package de.dorrovio.data;

import de.dorrovio.logic.Commerce;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.util.RandomSource;

/**
 * Persisted data record for an NPC.
 */
public class NpcRecord {

    /**
     * Each constant carries a display label, inclusive money and daily-income ranges that random()
     * draws from, and the plot types it wants. TOURIST's income range of 0..0 means a rolled
     * tourist always earns 0 per day.
     */
    public enum Wealth {
        ARM("Arm", 80, 250, 10, 16, List.of(Plot.Type.WOHNUNG)),
        MITTEL("Mittelschicht", 400, 1500, 20, 40, List.of(Plot.Type.WOHNUNG, Plot.Type.HAUS)),
        REICH("Reich", 3000, 9000, 60, 120, List.of(Plot.Type.WOHNUNG, Plot.Type.HAUS)),
        TOURIST("Tourist", 150, 700, 0, 0, List.of(Plot.Type.HOTEL));

        public final String display;
        public final int minMoney, maxMoney, minIncome, maxIncome;
        public final List<Plot.Type> wants;

        Wealth(String display, int minMoney, int maxMoney, int minIncome, int maxIncome, List<Plot.Type> wants) {
            this.display = display;
            this.minMoney = minMoney;
            this.maxMoney = maxMoney;
            this.minIncome = minIncome;
            this.maxIncome = maxIncome;
            this.wants = wants;
        }

        /** Nur Mittelschicht/Reiche dürfen kaufen. */
        public boolean canBuy() { return this == MITTEL || this == REICH; }
    }

    /** Housing status of the NPC. */
    public enum Status {
        SUCHEND("sucht eine Unterkunft"),
        WOHNT("wohnt hier"),
        ABREISEND("reist ab");

        public final String display;
        Status(String display) { this.display = display; }
    }

    public final UUID id;
    public String name;
    public Wealth wealth;
    public long money;
    public long dailyIncome;
    public String town;
    /** Default status: a fresh NPC starts out searching for lodging. */
    public Status status = Status.SUCHEND;
    /**
     * Starts at -1. load reads this key without a contains check, so a tag that lacks it yields 0.
     */
    public int plotId = -1;
    public long statusSince;
    @Nullable public UUID employer;
    public long wage;
    @Nullable public BlockPos workplace;
    public boolean workedToday;
    /**
     * Both this value and health below are restored to these same defaults by load when their keys
     * are missing.
     */
    public int satisfaction = 60;
    public int unhappyDays;
    public int health = 100;
    public int hungerDays;
    public int unmetNeeds;
    public int crimeDays;

    /** Family + demography. */
    @Nullable public UUID partner;
    @Nullable public UUID parentA, parentB;
    public boolean child;
    public int ageDays;
    public int education;
    public boolean pendingSpawn;

    /** Plot of the public service this NPC works at, or -1. */
    public int servicePlot = -1;

    /** Goods this NPC holds, by key. */
    public final Map<String, Integer> stock = new LinkedHashMap<>();

    /** Last day's shop revenue. */
    public long lastRevenue;

    /** Pending job application, since when, and days without a job. */
    public String appliedKey = "";
    public long appliedSince;
    public int unemployedDays;

    /** Own shop plot (-1 = none) and its price markup. */
    public int shopPlot = -1;
    public double markup = 1.3;

    /** Open request: plot, kind and since when. */
    public int requestPlot = -1;
    public String requestKind = "";
    public long requestSince;

    /**
     * Not written by save, so these per-day values start fresh on every load.
     */
    public transient long earnedToday;
    public final transient EnumSet<GoodCategory> boughtToday = EnumSet.noneOf(GoodCategory.class);

    public NpcRecord(UUID id, String name, Wealth wealth, String town) {
        this.id = id;
        this.name = name;
        this.wealth = wealth;
        this.town = town;
    }

    public static NpcRecord random(UUID id, String town, Wealth wealth, RandomSource rnd) {
        NpcRecord r = new NpcRecord(id, Names.random(rnd), wealth, town);
        // Bounds are inclusive: for ARM this is 80 + nextInt(171), giving 80..250. For TOURIST
        // income, nextInt(1) always returns 0. Each range needs max >= min, or nextInt receives a
        // non-positive bound.
        r.money = wealth.minMoney + rnd.nextInt(wealth.maxMoney - wealth.minMoney + 1);
        r.dailyIncome = wealth.minIncome + rnd.nextInt(wealth.maxIncome - wealth.minIncome + 1);
        return r;
    }

    /**
     * True only for someone who currently lives here, is not a child and is not a tourist,
     * whatever their job or money.
     */
    public boolean isAdultResident() {
        return status == Status.WOHNT && !child && wealth != Wealth.TOURIST;
    }

    /**
     * Counts as employed through either a workplace position or a public-service plot index. The
     * employer UUID plays no part in this check.
     */
    public boolean hasJob() { return workplace != null || servicePlot >= 0; }

    /** Total number of goods in stock. */
    public int stockCount() {
        // Sums the counts of all keys, so 3 of one good and 2 of another give 5.
        int n = 0;
        for (int c : stock.values()) n += c;
        return n;
    }

    /** Default wage by wealth class. */
    public long defaultWage() {
        // The switch covers every Wealth constant and has no default, so adding a constant makes
        // this fail to compile until a wage is given for it.
        return switch (wealth) {
            case ARM -> 10;
            case MITTEL -> 18;
            case REICH -> 30;
            case TOURIST -> 0;
        };
    }

    /**
     * Optional UUIDs and the workplace are written only when non-null. load checks for those keys
     * with hasUUID and readBlockPos before reading them.
     */
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putUUID("id", id);
        t.putString("name", name);
        t.putString("wealth", wealth.name());
        t.putLong("money", money);
        t.putLong("income", dailyIncome);
        t.putString("town", town);
        t.putString("status", status.name());
        t.putInt("plot", plotId);
        t.putLong("since", statusSince);
        if (employer != null) t.putUUID("employer", employer);
        t.putLong("wage", wage);
        if (workplace != null) t.put("work", NbtUtils.writeBlockPos(workplace));
        t.putBoolean("worked", workedToday);
        t.putInt("satisfaction", satisfaction);
        t.putInt("unhappy", unhappyDays);
        t.putInt("health", health);
        t.putInt("hunger", hungerDays);
        t.putInt("unmet", unmetNeeds);
        t.putInt("crime", crimeDays);
        if (partner != null) t.putUUID("partner", partner);
        if (parentA != null) t.putUUID("parentA", parentA);
        if (parentB != null) t.putUUID("parentB", parentB);
        t.putBoolean("child", child);
        t.putInt("age", ageDays);
        t.putInt("education", education);
        t.putBoolean("pendingSpawn", pendingSpawn);
        t.putInt("service", servicePlot);
        CompoundTag st = new CompoundTag();
        // Writes every entry as it stands, including zero or negative counts. load keeps only
        // counts above 0.
        stock.forEach(st::putInt);
        t.put("stock", st);
        t.putLong("lastRevenue", lastRevenue);
        t.putString("applied", appliedKey);
        t.putLong("appliedSince", appliedSince);
        t.putInt("unemployed", unemployedDays);
        t.putInt("shop", shopPlot);
        t.putDouble("markup", markup);
        t.putInt("requestPlot", requestPlot);
        t.putString("requestKind", requestKind);
        t.putLong("requestSince", requestSince);
        return t;
    }

    @Nullable
    public static NpcRecord load(CompoundTag t) {
        // A tag with no id gives null, and the caller has to handle that case.
        if (!t.hasUUID("id")) return null;
        Wealth w;
        // An unknown or empty wealth name falls back to ARM. An unknown status below falls back to
        // ABREISEND.
        try { w = Wealth.valueOf(t.getString("wealth")); } catch (IllegalArgumentException e) { w = Wealth.ARM; }
        NpcRecord r = new NpcRecord(t.getUUID("id"), t.getString("name"), w, t.getString("town"));
        r.money = t.getLong("money");
        r.dailyIncome = t.getLong("income");
        try { r.status = Status.valueOf(t.getString("status")); } catch (IllegalArgumentException e) { r.status = Status.ABREISEND; }
        r.plotId = t.getInt("plot");
        r.statusSince = t.getLong("since");
        if (t.hasUUID("employer")) r.employer = t.getUUID("employer");
        r.wage = t.getLong("wage");
        // An absent or unreadable position becomes null, which makes hasJob depend only on
        // servicePlot.
        r.workplace = NbtUtils.readBlockPos(t, "work").orElse(null);
        r.workedToday = t.getBoolean("worked");
        r.satisfaction = t.contains("satisfaction") ? t.getInt("satisfaction") : 60;
        r.unhappyDays = t.getInt("unhappy");
        r.health = t.contains("health") ? t.getInt("health") : 100;
        r.hungerDays = t.getInt("hunger");
        r.unmetNeeds = t.getInt("unmet");
        r.crimeDays = t.getInt("crime");
        if (t.hasUUID("partner")) r.partner = t.getUUID("partner");
        if (t.hasUUID("parentA")) r.parentA = t.getUUID("parentA");
        if (t.hasUUID("parentB")) r.parentB = t.getUUID("parentB");
        r.child = t.getBoolean("child");
        r.ageDays = t.getInt("age");
        r.education = t.getInt("education");
        r.pendingSpawn = t.getBoolean("pendingSpawn");
        // These fields default to -1 when their key is missing, because getInt would otherwise
        // return 0, and 0 would pass the >= 0 checks as a plot index.
        r.servicePlot = t.contains("service") ? t.getInt("service") : -1;
        CompoundTag st = t.getCompound("stock");
        for (String key : st.getAllKeys()) {
            int n = st.getInt(key);
            if (n > 0) r.stock.put(key, n);
        }
        r.lastRevenue = t.getLong("lastRevenue");
        r.appliedKey = t.getString("applied");
        r.appliedSince = t.getLong("appliedSince");
        r.unemployedDays = t.getInt("unemployed");
        r.shopPlot = t.contains("shop") ? t.getInt("shop") : -1;
        // A stored markup is clamped into the range from Commerce.MIN_MARKUP to
        // Commerce.MAX_MARKUP. A missing key gives 1.3, the same as the field's default.
        r.markup = t.contains("markup") ? Math.max(Commerce.MIN_MARKUP, Math.min(Commerce.MAX_MARKUP, t.getDouble("markup"))) : 1.3;
        r.requestPlot = t.contains("requestPlot") ? t.getInt("requestPlot") : -1;
        r.requestKind = t.getString("requestKind");
        r.requestSince = t.getLong("requestSince");
        return r;
    }

    /** Random names — compact, self-contained, no bundled data files needed. */
    public static final class Names {

        private static final String[] FIRST = {
                "Hans", "Greta", "Lukas", "Anna", "Felix", "Marie", "Jonas", "Lea",
                "Paul", "Emma", "Karl", "Sophie", "Max", "Clara", "Otto", "Ida",
                "Emil", "Frieda", "Theo", "Lina", "Mia", "Ben", "Leni", "Finn", "Hanna", "Noah", "Ella", "Luis"
        };
        private static final String[] LAST = {
                "Müller", "Schmidt", "Schneider", "Fischer", "Weber", "Meyer",
                "Wagner", "Becker", "Hoffmann", "Koch", "Richter", "Klein",
                "Wolf", "Neumann", "Braun", "Krüger"
        };

        private Names() {}

        public static String random(RandomSource rnd) {
            // First and last names are drawn independently from 28 and 16 entries, which gives 448
            // combinations. Repeated names are possible.
            return FIRST[rnd.nextInt(FIRST.length)] + " " + LAST[rnd.nextInt(LAST.length)];
        }

        public static String firstName(RandomSource rnd) {
            return FIRST[rnd.nextInt(FIRST.length)];
        }

        /** Family name of "Vorname Nachname". */
        public static String lastName(String fullName) {
            // Splits at the last space, so "Anna Weber" gives "Weber". A name without a space is
            // returned whole, and a trailing space gives an empty string.
            int i = fullName.lastIndexOf(' ');
            return i < 0 ? fullName : fullName.substring(i + 1);
        }
    }
}
