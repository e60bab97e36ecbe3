package de.dorrovio.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;

/**
 * A sellable/rentable property: an area, a height band and prices.
 */
public class Plot {

    public static final int NO_PARENT = -1;

    /**
     * Property types with the rental period in days and a price factor.
     */
    public enum Type {
        WOHNUNG("Wohnung", 3, 1.0),
        HAUS("Haus", 3, 1.3),
        MEHRFAMILIENHAUS("Mehrfamilienhaus", 3, 1.0),
        LADEN("Laden", 3, 1.5),
        LAGER("Lager", 7, 0.5),
        HOTEL("Hotel", 1, 1.5);

        public final String display;
        /** Rental period in in-game days. */
        public final int rentDays;
        /** Factor for the suggested prices. */
        public final double priceFactor;

        Type(String display, int rentDays, double priceFactor) {
            this.display = display;
            this.rentDays = rentDays;
            this.priceFactor = priceFactor;
        }

        public Type next() {
            // Wraps around, so HOTEL.next() is WOHNUNG. Reordering the constants changes this
            // cycle.
            return values()[(ordinal() + 1) % values().length];
        }

        @Nullable
        public static Type parse(String s) {
            try {
                // Case-insensitive. Unknown names give null, and Plot.load then falls back to
                // WOHNUNG.
                return valueOf(s.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    /** What the owner offers: out of market, for rent or for sale. */
    public enum Offer {
        KEINES("nicht im Angebot"),
        MIETE("zu vermieten"),
        VERKAUF("zu verkaufen");

        public final String display;

        Offer(String display) {
            this.display = display;
        }

        public Offer next() {
            // Cycles KEINES → MIETE → VERKAUF → KEINES.
            return values()[(ordinal() + 1) % values().length];
        }
    }

    public int id;
    public String name;
    public String town;
    public Type type;
    public Area area;
    /** Exact shape: if non-empty, the area is the bounds of the parts. */
    public final List<Area> parts = new ArrayList<>();

    /** Height band. MIN/MAX: plot covering everything. */
    public int minY = Integer.MIN_VALUE;
    public int maxY = Integer.MAX_VALUE;
    /** Top-level plot this is part of, or -1 for top-level plots. */
    public int parentId = NO_PARENT;

    /** Home position of the plot. */
    public BlockPos homePos;

    @Nullable public UUID owner, renter;
    public boolean ownerIsNpc, renterIsNpc;

    public Offer offer = Offer.KEINES;
    public long rentPrice, salePrice;
    /** Time up to which the rent is paid. */
    public long rentPaidUntil;

    @Nullable public Business business;
    /** Reserved for NPCs. */
    public boolean npcOnly;
    /** Consecutive vacant days. */
    public int vacantDays;

    /** Public service on this plot. */
    @Nullable public PublicService service;
    /** Owner of the business on this plot. */
    @Nullable public UUID businessOwner;
    /** Holder of the business license. */
    @Nullable public UUID licenseHolder;
    /** Time of the last application, -1 if none. */
    public long lastApplication = -1;
    /** Loaded with a business but without an application timestamp. */
    public transient boolean legacyBusiness;
    /** Designated use of the plot, if any. */
    @Nullable public Widmung widmung;
    /** Address that was applied for. */
    public String addressApplied = "";
    /** Address: street + house number. */
    public int streetId = -1;
    public String houseNumber = "";

    /** Corner lot. */
    public boolean cornerLot;
    /** Accept applicants automatically. */
    public boolean autoAccept;

    /** Plot acts as a supplier. */
    public boolean supplier;
    /** Buy supplies automatically. */
    public boolean autoBuy;

    /** Daily purchase tracking. */
    public transient long buyDay = -1;
    public transient long spentToday;
    public transient int lastSupplied;
    public final Map<String, Integer> virtualStock = new LinkedHashMap<>();
    public final Map<String, Integer> incoming = new LinkedHashMap<>();

    /** Farm plot: crops and animals by key. */
    public final Map<String, Integer> farmCrops = new LinkedHashMap<>();
    public final Map<String, Integer> farmAnimals = new LinkedHashMap<>();
    /** Number of chests on the plot. */
    public int chestCount;
    public static int total(Map<String, Integer> m) { int n = 0; for (int v : m.values()) n += v; return n; }
    private static CompoundTag saveMap(Map<String, Integer> m) {
        CompoundTag t = new CompoundTag();
        // Only positive counts are written, so zero entries vanish after a save/load round trip.
        for (var e : m.entrySet()) if (e.getValue() > 0) t.putInt(e.getKey(), e.getValue());
        return t;
    }
    private static void loadMap(CompoundTag t, Map<String, Integer> m) {
        for (String k : t.getAllKeys()) if (t.getInt(k) > 0) m.put(k, t.getInt(k));
    }

    /** Transient engine cache. */
    public transient List<BlockPos> bedHeads = new ArrayList<>();
    public transient List<BlockPos> furniture = new ArrayList<>();
    public transient boolean scanned;
    public transient boolean signClosed;
    public transient long signSeenAt = -100000L;

    /** Condition 0–100. -1 = not measured → neutral factor. */
    public int quality = -1;
    /** Plot features, stored as bits in features. */
    public enum Feature {
        TUER("Tür (Privatsphäre)"),
        BETT("Bett"),
        LICHT("Licht"),
        FENSTER("Fenster"),
        KUECHE("Küche (Ofen/Räucherofen/Lagerfeuer)"),
        STAURAUM("Stauraum (Truhe/Fass)"),
        BAD("Bad (Kessel)"),
        DEKO("Deko (Blumentopf/Teppich/Banner)"),
        THEKE("Ladentheke");
        public final String display;
        Feature(String display) { this.display = display; }
        /**
         * The bit comes from the ordinal, so saved features values depend on constant order.
         * Inserting or reordering constants changes the meaning of stored data. TUER is 1 and
         * THEKE is 256, and an int allows at most 32 features.
         */
        public int bit() { return 1 << ordinal(); }
    }
    public int features, beds;
    public boolean has(Feature f) { return (features & f.bit()) != 0; }
    /** Condition multiplier for the price, 0.5–1.5. */
    public double qualityFactor() { return quality < 0 ? 1.0 : 0.5 + quality / 100.0; }
    /** Effective lot size: units are scaled by their height. */
    public double effectiveSize() {
        double s = shapeSize();
        // Only units get height scaling, with 4 layers counting as 1.0. For example, minY 64 and
        // maxY 67 give 1.0. 2 layers would give 0.5 but are clamped to 0.75, and 8 layers give 2.0
        // clamped to 1.5.
        if (isUnit()) s *= Math.max(0.75, Math.min(1.5, (maxY - minY + 1) / 4.0));
        return s;
    }

    public Plot(int id, String name, String town, Type type, Area area, BlockPos homePos) {
        this.id = id;
        this.name = name;
        this.town = town;
        this.type = type;
        this.area = area;
        this.homePos = homePos;
        // This runs before parts, the height band and quality are set. Constructor prices
        // therefore use the bounding box and a neutral quality. load() overwrites both prices
        // afterwards.
        suggestPrices(1.0);
    }

    /** True for a floor/unit part of a multiunit plot. */
    public boolean isUnit() {
        return parentId != NO_PARENT;
    }

    /** True if pos is within this plot (columns + height band). Exact shape decides for split plots. */
    public boolean contains(BlockPos pos) {
        return inShape(pos.getX(), pos.getZ()) && pos.getY() >= minY && pos.getY() <= maxY;
    }

    /** Column within the exact shape? */
    public boolean inShape(int x, int z) {
        // The cheap bounding-box test runs first. The parts decide only for split plots.
        return area.contains(x, z) && (parts.isEmpty() || Shape.contains(parts, x, z));
    }

    /** The plot's effective shape (bounding box if not split). */
    public List<Area> shape() { return parts.isEmpty() ? List.of(area) : parts; }

    /** Real area size (not bounding box) — prices scale with this. */
    public int shapeSize() { return parts.isEmpty() ? area.size() : Shape.size(parts); }

    /** Sets an exact shape (recalculates area incl. bounding box + parts). */
    public void setShape(List<Area> shape) {
        // A single area leaves parts empty, so the plot is treated as its bounding box.
        parts.clear();
        area = Shape.bounds(shape);
        if (shape.size() > 1) parts.addAll(shape);
    }

    /** Same column + height band overlap. */
    public boolean intersects(Area other, int otherMinY, int otherMaxY) {
        // Both column overlap and inclusive height-band overlap are required.
        return Shape.intersects(shape(), List.of(other)) && otherMinY <= maxY && otherMaxY >= minY;
    }

    /** Default prices from size/type/quality and the current price index priceIndex (base index = 1.0). */
    public void suggestPrices(double priceIndex) {
        this.rentPrice = suggestedRent(priceIndex);
        this.salePrice = suggestedSale(priceIndex);
    }

    /** Rent per rental period, at least 2 per day. */
    public long suggestedRent(double priceIndex) {
        // Example: effective size 100, WOHNUNG, index 1.0 and neutral quality give 15 per day, so
        // 45 per 3-day period. Size 10 gives 1.5, which rounds to 2 and stays at the minimum of 2.
        long perDay = Math.max(2, Math.round(effectiveSize() * 0.15 * type.priceFactor * priceIndex * qualityFactor()));
        return perDay * type.rentDays;
    }

    /** Purchase price, at least 60. */
    public long suggestedSale(double priceIndex) {
        // Example: size 100 as HAUS gives 100 × 4 × 1.3 = 520. Size 10 as WOHNUNG gives 40, which
        // is raised to 60.
        return Math.max(60, Math.round(effectiveSize() * 4.0 * type.priceFactor * priceIndex * qualityFactor()));
    }

    public boolean isOccupied() {
        return renter != null;
    }

    /**
     * Ownership is ignored here. Only the offer and the absence of a renter count.
     */
    public boolean isAvailable() {
        return offer != Offer.KEINES && renter == null;
    }

    public long currentPrice() {
        // KEINES and MIETE both report the rent price.
        return offer == Offer.VERKAUF ? salePrice : rentPrice;
    }

    public String typeName() {
        // A service name wins over the designated use, and both hide the type and business.
        if (service != null) return service.display;
        if (widmung != null) return widmung.display;
        String t = isUnit() ? type.display + "-Einheit" : type.display;
        return business != null ? t + " · " + business.display : t;
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putInt("id", id);
        t.putString("name", name);
        t.putString("town", town);
        t.putString("type", type.name());
        t.putIntArray("area", area.toArray());
        // The parts key is written only for split plots. load() checks for it before reading.
        if (!parts.isEmpty()) {
            ListTag pl = new ListTag();
            for (Area a : parts) pl.add(new IntArrayTag(a.toArray()));
            t.put("parts", pl);
        }
        t.putInt("minY", minY);
        t.putInt("maxY", maxY);
        t.putInt("parent", parentId);
        t.put("home", NbtUtils.writeBlockPos(homePos));
        if (owner != null) t.putUUID("owner", owner);
        t.putBoolean("ownerNpc", ownerIsNpc);
        if (renter != null) t.putUUID("renter", renter);
        t.putBoolean("renterNpc", renterIsNpc);
        t.putString("offer", offer.name());
        t.putLong("rent", rentPrice);
        t.putLong("sale", salePrice);
        t.putLong("paidUntil", rentPaidUntil);
        if (business != null) t.putString("business", business.name());
        t.putBoolean("npcOnly", npcOnly);
        t.putInt("vacant", vacantDays);
        if (service != null) t.putString("service", service.name());
        if (businessOwner != null) t.putUUID("businessOwner", businessOwner);
        if (licenseHolder != null) t.putUUID("license", licenseHolder);
        t.putLong("lastApplication", lastApplication);
        if (widmung != null) t.putString("widmung", widmung.name());
        t.putInt("street", streetId);
        t.putString("houseNumber", houseNumber);
        t.putBoolean("corner", cornerLot);
        t.putString("addressApplied", addressApplied);
        t.putBoolean("autoAccept", autoAccept);
        t.putBoolean("supplier", supplier);
        t.putBoolean("autoBuy", autoBuy);
        t.put("vstock", saveMap(virtualStock));
        t.put("incoming", saveMap(incoming));
        t.put("farmCrops", saveMap(farmCrops));
        t.put("farmAnimals", saveMap(farmAnimals));
        t.putInt("chests", chestCount);
        t.putInt("quality", quality);
        t.putInt("features", features);
        t.putInt("beds", beds);
        return t;
    }

    public static Plot load(CompoundTag t) {
        Type type = Type.parse(t.getString("type"));
        Area area = Area.fromArray(t.getIntArray("area"));
        // Without a saved home, the area center at Y 64 is used.
        BlockPos home = NbtUtils.readBlockPos(t, "home").orElse(new BlockPos(area.centerX(), 64, area.centerZ()));
        Plot p = new Plot(t.getInt("id"), t.getString("name"), t.getString("town"),
                type == null ? Type.WOHNUNG : type, area, home);

        if (t.contains("parts")) {
            // 11 is the NBT type id for int-array tags, matching the IntArrayTag entries written
            // by save().
            ListTag pl = t.getList("parts", 11);
            for (int i = 0; i < pl.size(); i++) p.parts.add(Area.fromArray(pl.getIntArray(i)));
        }

        // The height band and parent are read together. Without minY, the plot keeps the full band
        // and NO_PARENT.
        if (t.contains("minY")) {
            p.minY = t.getInt("minY");
            p.maxY = t.getInt("maxY");
            p.parentId = t.getInt("parent");
        }

        if (t.hasUUID("owner")) p.owner = t.getUUID("owner");
        p.ownerIsNpc = t.getBoolean("ownerNpc");
        if (t.hasUUID("renter")) p.renter = t.getUUID("renter");
        p.renterIsNpc = t.getBoolean("renterNpc");
        try {
            p.offer = Offer.valueOf(t.getString("offer"));
        } catch (IllegalArgumentException e) {
            p.offer = Offer.KEINES;
        }
        // Saved prices replace the ones suggested by the constructor.
        p.rentPrice = t.getLong("rent");
        p.salePrice = t.getLong("sale");
        p.rentPaidUntil = t.getLong("paidUntil");
        p.business = t.contains("business") ? Business.parse(t.getString("business")) : null;
        p.npcOnly = t.getBoolean("npcOnly");
        p.vacantDays = t.getInt("vacant");
        p.service = t.contains("service") ? PublicService.parse(t.getString("service")) : null;
        if (t.hasUUID("businessOwner")) p.businessOwner = t.getUUID("businessOwner");
        if (t.hasUUID("license")) p.licenseHolder = t.getUUID("license");
        p.lastApplication = t.contains("lastApplication") ? t.getLong("lastApplication") : -1;
        // Marks plots saved with a business but without an application timestamp.
        p.legacyBusiness = !t.contains("lastApplication") && p.business != null;
        p.widmung = t.contains("widmung") ? Widmung.parse(t.getString("widmung")) : null;
        p.streetId = t.contains("street") ? t.getInt("street") : -1;
        p.houseNumber = t.getString("houseNumber");
        p.cornerLot = t.getBoolean("corner");
        p.addressApplied = t.getString("addressApplied");
        p.autoAccept = t.getBoolean("autoAccept");
        p.supplier = t.getBoolean("supplier");
        p.autoBuy = t.getBoolean("autoBuy");
        loadMap(t.getCompound("vstock"), p.virtualStock);
        loadMap(t.getCompound("incoming"), p.incoming);
        loadMap(t.getCompound("farmCrops"), p.farmCrops);
        loadMap(t.getCompound("farmAnimals"), p.farmAnimals);
        p.chestCount = t.getInt("chests");
        // A missing quality stays -1, so qualityFactor() stays neutral.
        p.quality = t.contains("quality") ? t.getInt("quality") : -1;
        p.features = t.getInt("features");
        p.beds = t.getInt("beds");
        return p;
    }
}
