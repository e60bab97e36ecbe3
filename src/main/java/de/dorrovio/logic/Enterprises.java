package de.dorrovio.logic;

import de.dorrovio.data.Business;
import de.dorrovio.data.JobSite;
import de.dorrovio.data.NpcRecord;
import de.dorrovio.data.Plot;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Town;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Farms and wholesale yards: opening them on suitable Lager plots, surveying their
 * plots (crops, animals, containers — only while the chunks are resident), and their
 * daily cycle of real or {@link Plot#virtualStock background} production and
 * purchasing.
 */
public final class Enterprises {

    private Enterprises() {}

    /** Minimum crops on the fields before a Bauernhof can open. */
    public static final int MIN_CROPS = 16;
    /** Minimum pasture animals before a Viehhof can open. */
    public static final int MIN_ANIMALS = 4;
    /** Minimum containers before a Grosshandel can open. */
    public static final int MIN_CHESTS = 2;
    public static final double WHOLESALE_SELL = 1.15;
    /** Stock a wholesaler leaves with a supplier (and never buys below). */
    public static final int SURPLUS = 64;
    /** Cap of background-produced goods per item. */
    public static final int VIRTUAL_CAP = 256;

    /** The work type of the sites belonging to an enterprise business. */
    @Nullable
    public static JobSite.WorkType siteType(@Nullable Business b) {
        if (b == null) return null;
        return switch (b) {
            case BAUERNHOF -> JobSite.WorkType.BAUER;
            case VIEHHOF -> JobSite.WorkType.VIEHZUECHTER;
            case GROSSHANDEL -> JobSite.WorkType.LAGERIST;
            default -> null;
        };
    }

    /** The plot's matching job sites, sorted by position for a stable order. */
    public static List<JobSite> sites(StadtData data, Plot plot) {
        var t = siteType(plot.business);
        List<JobSite> list = new ArrayList<>();
        if (t == null) return list;
        for (JobSite s : data.jobSites.values())
            if (s.type == t && plot.contains(s.pos)) list.add(s);
        // Sorting by packed position keeps the order stable, so ownSite always picks the same free
        // site first.
        list.sort(Comparator.comparingLong(s -> s.pos.asLong()));
        return list;
    }

    /** The operator's own (still free) site — operators work their own post. */
    @Nullable
    public static JobSite ownSite(StadtData data, NpcRecord boss) {
        Plot plot = Needs.shopOf(data, boss);
        if (plot == null || plot.business == null || !plot.business.isEnterprise()) return null;
        // An operator that already holds a job elsewhere gets no own site.
        if (boss.hasJob()) return null;
        for (JobSite s : sites(data, plot)) if (s.worker == null) return s;
        return null;
    }

    /** Workforce size: manned sites plus the operator if it works a free site. */
    public static int workforce(StadtData data, Plot plot, @Nullable NpcRecord op) {
        int n = 0;
        for (JobSite s : sites(data, plot)) if (s.worker != null) n++;
        // The operator counts only while a free site of its own exists.
        if (op != null && ownSite(data, op) != null) n++;
        return n;
    }

    /** Whether every chunk under the plot is resident (surveys and real work need it). */
    public static boolean loaded(ServerLevel level, Plot plot) {
        return level.hasChunksAt(plot.area.minX(), plot.area.minZ(),
                plot.area.maxX(), plot.area.maxZ());
    }

    /** The item a planted crop block yields. */
    public static Item cropProduct(BlockState state) {
        if (state.is(Blocks.WHEAT)) return Items.WHEAT;
        if (state.is(Blocks.CARROTS)) return Items.CARROT;
        if (state.is(Blocks.POTATOES)) return Items.POTATO;
        if (state.is(Blocks.BEETROOTS)) return Items.BEETROOT;
        // Other crop blocks fall back to their own item form.
        return state.getBlock().asItem();
    }

    /** Vertical working band: the unit's own bounds for drawn plots, ±6 around home otherwise. */
    public static int minY(Plot plot) { return plot.isUnit() ? plot.minY : plot.homePos.getY() - 6; }
    public static int maxY(Plot plot) { return plot.isUnit() ? plot.maxY : plot.homePos.getY() + 6; }

    /** Livestock currently on the plot (chunks must be resident). */
    public static List<Animal> animals(ServerLevel level, Plot plot) {
        // The area bounds are inclusive block coordinates, hence the +1 on the upper corner. The
        // box is coarse; plot.contains then filters by shape.
        AABB box = new AABB(plot.area.minX(), minY(plot), plot.area.minZ(),
                plot.area.maxX() + 1, maxY(plot) + 1, plot.area.maxZ() + 1);
        return level.getEntitiesOfClass(Animal.class, box, a -> a.isAlive()
                && plot.contains(a.blockPosition()) && livestock(a.getType()));
    }

    public static boolean livestock(EntityType<?> t) {
        return t == EntityType.COW || t == EntityType.SHEEP || t == EntityType.PIG
                || t == EntityType.CHICKEN || t == EntityType.RABBIT;
    }

    /** Registry key of a livestock type. */
    public static String key(EntityType<?> t) {
        // The namespaced key string is what EntityType.byString reads back in simulate and
        // buySupplies.
        return BuiltInRegistries.ENTITY_TYPE.getKey(t).toString();
    }

    /** Scans the plot for crops, livestock and containers when it is resident. Returns
     *  whether the scan happened. */
    public static boolean survey(ServerLevel level, Plot plot) {
        if (!loaded(level, plot)) return false;
        // Both maps are cleared so the survey replaces the old counts rather than adding to them.
        // The loaded check comes first, so an off-screen plot keeps its last counts.
        plot.farmCrops.clear();
        plot.farmAnimals.clear();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = plot.area.minX(); x <= plot.area.maxX(); x++)
            for (int z = plot.area.minZ(); z <= plot.area.maxZ(); z++) {
                // Only columns inside the plot's shape are scanned, not the whole bounding
                // rectangle.
                if (!plot.inShape(x, z)) continue;
                for (int y = minY(plot); y <= maxY(plot); y++) {
                    BlockState s = level.getBlockState(pos.set(x, y, z));
                    if (s.getBlock() instanceof CropBlock)
                        plot.farmCrops.merge(Needs.idOf(new ItemStack(cropProduct(s))), 1, Integer::sum);
                }
            }
        for (Animal a : animals(level, plot)) plot.farmAnimals.merge(key(a.getType()), 1, Integer::sum);
        plot.chestCount = Commerce.containers(level, plot).size();
        return true;
    }

    /** Whether the town already has a wholesale yard with an operator. */
    public static boolean hasWholesaler(StadtData data, Town town) {
        for (Plot p : data.plotsOf(town))
            if (p.business == Business.GROSSHANDEL && data.operatorOf(p) != null) return true;
        return false;
    }

    /** Total of yesterday's imports into the town. */
    public static int imports(Town town) {
        int n = 0;
        for (int v : town.importsYesterday.values()) n += v;
        return n;
    }

    /** Which enterprise business a Lager plot suits: fields first, then cattle, then
     *  a wholesale yard if the town imports enough and has none yet. */
    @Nullable
    public static Business suits(StadtData data, Town town, Plot plot) {
        // A plot with a business set keeps it if it is an enterprise, whatever its counts; a
        // non-enterprise business never suits.
        if (plot.business != null) return plot.business.isEnterprise() ? plot.business : null;
        if (Plot.total(plot.farmCrops) >= MIN_CROPS) return Business.BAUERNHOF;
        if (Plot.total(plot.farmAnimals) >= MIN_ANIMALS) return Business.VIEHHOF;
        // A wholesale yard needs at least 32 imported items from yesterday, and no other yard with
        // an operator in the town.
        if (plot.chestCount >= MIN_CHESTS
                && imports(town) >= 32
                && !hasWholesaler(data, town)) return Business.GROSSHANDEL;
        return null;
    }

    /** Whether a new operator could take the post. */
    public static boolean available(StadtData data, Plot plot) {
        return plot.type == Plot.Type.LAGER && !plot.isUnit() && plot.service == null
                && plot.widmung == null && data.isRentable(plot) && data.operatorOf(plot) == null;
    }

    /** The requirement list of taking the post, for the job board. */
    public static List<JobMarket.Check> checks(StadtData data, Plot plot, Business b) {
        List<JobMarket.Check> list = new ArrayList<>();
        list.add(new JobMarket.Check("Ist ein Lager-Grundst\u00fcck", plot.type == Plot.Type.LAGER,
                plot.typeName()));
        int crops = Plot.total(plot.farmCrops), animals = Plot.total(plot.farmAnimals);
        switch (b) {
            case BAUERNHOF -> list.add(new JobMarket.Check("Felder (mind. 16 Pflanzen)",
                    crops >= MIN_CROPS, crops + " gez\u00e4hlt"));
            case VIEHHOF -> list.add(new JobMarket.Check("Tiere (mind. 4)",
                    animals >= MIN_ANIMALS, animals + " gez\u00e4hlt"));
            case GROSSHANDEL -> list.add(new JobMarket.Check("Kisten/F\u00e4sser (mind. 2)",
                    plot.chestCount >= MIN_CHESTS, plot.chestCount + " gez\u00e4hlt"));
            default -> {}
        }
        var t = siteType(b);
        // Any site of the right type counts, whether or not it is manned.
        boolean site = t != null && data.jobSites.values().stream()
                .anyMatch(s -> s.type == t && plot.contains(s.pos));
        list.add(new JobMarket.Check("Arbeitsplatz " + (t == null ? "" : t.display), site,
                site ? "vorhanden" : "fehlt (" + blockName(t) + ")"));
        return list;
    }

    /** The block a worker of this type looks for. */
    public static String blockName(@Nullable JobSite.WorkType t) {
        if (t == null) return "-";
        // There is no default branch, so a new WorkType constant must be added here before the
        // code compiles.
        return switch (t) {
            case BAUER -> "Komposter";
            case VIEHZUECHTER -> "Heuballen";
            case LAGERIST -> "Lesepult";
            case KOCH -> "R\u00e4ucherofen";
            case SAMMLER -> "Fass";
            case VERKAEUFER -> "Ladentheke";
            case POSTBOTE -> "Postamt";
            case SCHREIBTISCH -> "Schreibtisch";
        };
    }

    /** Whether every check of {@link #checks} passes. */
    public static boolean meetsRequirements(StadtData data, Plot plot, Business b) {
        for (var c : checks(data, plot, b)) if (!c.ok()) return false;
        return true;
    }

    /** A free adult resident adopts one qualifying, affordable plot — preferring plots
     *  that already have a business, then size. Returns whether something was founded
     *  or requested. */
    public static boolean tryOpen(MinecraftServer server, StadtData data,
                                  Town town, NpcRecord npc, long now) {
        // Residents who already run a shop, or who have a plot request pending, are not
        // considered.
        if (!npc.isAdultResident() || npc.shopPlot >= 0 || Needs.shopOf(data, npc) != null) return false;
        if (npc.requestPlot >= 0) return false;
        Plot best = null;
        Business bestType = null;
        for (Plot p : data.plotsOf(town)) {
            if (!available(data, p)) continue;
            Business b = suits(data, town, p);
            if (b == null || !meetsRequirements(data, p, b)) continue;
            // Renting needs three rents plus 100 in hand, so a rent of 50 needs 250. Buying needs
            // canBuy and 300 left after the price, so a price of 1000 needs 1300. The 3L keeps the
            // product in long.
            boolean affordable = p.offer == Plot.Offer.MIETE
                    ? npc.money >= p.rentPrice * 3L + 100L
                    : npc.wealth.canBuy() && npc.money - 300L >= p.salePrice;
            if (!affordable) continue;
            boolean bestHasBusiness = best != null && best.business != null;
            boolean pHasBusiness = p.business != null; // Grundstueck mit bereits gesetztem Betrieb gewinnt
            // A plot that already has a business replaces a best without one; between plots that
            // both have or both lack a business, the larger effective size wins.
            // The first qualifying plot is taken unconditionally.
            if (best == null || (pHasBusiness && !bestHasBusiness) || (pHasBusiness == bestHasBusiness
                    && p.effectiveSize() > best.effectiveSize())) {
                best = p;
                bestType = b;
            }
        }
        if (best == null) return false;
        // A plot that needs approval only gets a request here, and the call still reports success.
        if (DealRequests.needsApproval(data, town, best)) {
            DealRequests.request(server, data, town, npc, best, "GESCHAEFT-" + bestType.name(), now);
            return true;
        }
        Commerce.openShop(server, data, town, npc, best, bestType, now);
        return true;
    }

    /** The daily cycle of a town's enterprises: rolls the import log, surveys vacant
     *  Lager plots, and lets each operated enterprise produce and purchase. */
    public static void daily(ServerLevel level, StadtData data, Town town) {
        // Yesterday's import log becomes the suggestion basis; today starts fresh.
        town.importsYesterday.clear();
        town.importsYesterday.putAll(town.imports);
        town.imports.clear();
        for (Plot plot : data.plotsOf(town)) {
            // Survey vacant Lager plots whose chunks are resident, so suggestions can see cattle/fields.
            if (plot.type == Plot.Type.LAGER && plot.business == null && loaded(level, plot))
                survey(level, plot);
            if (plot.business == null) continue;
            if (!plot.business.isEnterprise()) continue;
            NpcRecord op = data.operatorOf(plot);
            if (op == null) continue;
            // Today's earnings become last revenue before production and purchasing start the new
            // day.
            op.lastRevenue = op.earnedToday;
            op.earnedToday = 0;
            plot.supplier = BusinessOffice.isLicensed(data, plot);
            // A resident plot is surveyed and its background goods flushed into real containers;
            // an off-screen plot is simulated instead, using the counts from its last survey.
            boolean real = survey(level, plot);
            if (real) flushVirtual(level, plot);
            else simulate(data, plot, op);
            if (plot.business == Business.GROSSHANDEL)
                order(level, data, town, plot, op);
            else
                buySupplies(level, data, town, plot, op, real);
        }
        data.setDirty();
    }

    /** Moves background-produced goods into the plot's containers. */
    public static void flushVirtual(ServerLevel level, Plot plot) {
        // Without containers nothing moves, and the goods stay virtual.
        if (plot.virtualStock.isEmpty()) return;
        List<Container> storage = Commerce.containers(level, plot);
        if (storage.isEmpty()) return;
        Iterator<Map.Entry<String, Integer>> it = plot.virtualStock.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            ItemStack proto = Needs.itemOf(e.getKey());
            if (proto.isEmpty()) {
                // Ids that no longer resolve to an item are dropped. Removal goes through the
                // iterator so the map can change during the walk.
                it.remove();
                continue;
            }
            int left = e.getValue();
            while (left > 0) {
                int n = Math.min(left, proto.getMaxStackSize());
                ItemStack rest = Recipes.put(storage, proto.copyWithCount(n));
                // Only what actually went in is subtracted. With 100 left and a stack size of 64,
                // putting 64 with 10 returned leaves 100 - 54 = 46, and the loop stops.
                left -= n - rest.getCount();
                if (!rest.isEmpty()) break; // containers full — keep the rest virtual
            }
            if (left <= 0) it.remove();
            else e.setValue(left);
        }
    }

    /** Background production of one worked day for an off-screen plot: fields yield
     *  about half their crops, animals their usual products, the yard its deliveries.
     *  Field capacity scales with the workforce. */
    public static void simulate(StadtData data, Plot plot, NpcRecord op) {
        // workforce is checked before anyone is marked as having worked, so an idle plot marks
        // nobody.
        if (workforce(data, plot, op) <= 0) return; // nobody works — plot idles
        for (JobSite s : sites(data, plot)) {
            NpcRecord w = s.worker == null ? null : data.npcs.get(s.worker);
            if (w != null) w.workedToday = true;
        }
        op.workedToday = true;
        switch (plot.business) {
            case BAUERNHOF -> {
                // Each worker adds 96 to the daily field capacity. With 2 workers, 192; a crop
                // counted at 300 yields min(192, 150) = 150, leaving 42 for the next crop in map
                // order.
                int capacity = 96 * workforce(data, plot, op);
                for (var e : plot.farmCrops.entrySet()) {
                    int n = Math.min(capacity, e.getValue() / 2); // ~50 % of the field ripens per day
                    capacity -= n;
                    addVirtual(plot, e.getKey(), n);
                }
            }
            case VIEHHOF -> {
                for (var e : plot.farmAnimals.entrySet()) {
                    // Integer division means small herds yield nothing of some products. 10 cows
                    // give 3 beef and 3 leather, while 2 cows give none.
                    int n = e.getValue();
                    EntityType<?> t = EntityType.byString(e.getKey()).orElse(null);
                    if (t == EntityType.CHICKEN) {
                        addVirtual(plot, Items.EGG, n);
                        addVirtual(plot, Items.FEATHER, n / 4);
                        addVirtual(plot, Items.CHICKEN, n / 4);
                    } else if (t == EntityType.COW) {
                        addVirtual(plot, Items.BEEF, n / 3);
                        addVirtual(plot, Items.LEATHER, n / 3);
                    } else if (t == EntityType.SHEEP) {
                        addVirtual(plot, Items.WHITE_WOOL, n / 2);
                        addVirtual(plot, Items.MUTTON, n / 4);
                    } else if (t == EntityType.PIG) {
                        addVirtual(plot, Items.PORKCHOP, n / 2);
                    } else if (t == EntityType.RABBIT) {
                        addVirtual(plot, Items.RABBIT, n / 3);
                        addVirtual(plot, Items.RABBIT_HIDE, n / 4);
                    }
                }
            }
            case GROSSHANDEL -> {
                // The yard stocks what was logged in during the worked day.
                for (var e : plot.incoming.entrySet()) addVirtual(plot, e.getKey(), e.getValue());
                plot.incoming.clear();
            }
            default -> {}
        }
    }

    private static void addVirtual(Plot plot, Item item, int n) {
        addVirtual(plot, Needs.idOf(new ItemStack(item)), n);
    }

    private static void addVirtual(Plot plot, String id, int n) {
        if (n <= 0) return;
        int have = plot.virtualStock.getOrDefault(id, 0);
        // Per-item stock never exceeds VIRTUAL_CAP; any surplus production is discarded.
        plot.virtualStock.put(id, Math.min(VIRTUAL_CAP, have + n));
    }

    /** Stock on the plot plus goods logged as incoming. */
    public static int stockOf(ServerLevel level, Plot plot, Item item) {
        String id = Needs.idOf(new ItemStack(item));
        return Commerce.stockAt(level, plot, item) + plot.incoming.getOrDefault(id, 0);
    }

    /** Farm inputs the operator buys when the plot is resident: seeds for a Bauernhof
     *  without any, feed for a Viehhof's herd when it runs low. */
    private static void buySupplies(ServerLevel level, StadtData data, Town town, Plot plot,
                                    NpcRecord op, boolean real) {
        List<Item> needed = new ArrayList<>();
        if (plot.business == Business.BAUERNHOF && real) {
            boolean seeds = false;
            for (Item s : FarmWork.SEEDS)
                if (Commerce.stockAt(level, plot, s) > 0) seeds = true;
            if (!seeds) needed.add(Items.WHEAT_SEEDS);
        } else if (plot.business == Business.VIEHHOF && real) {
            for (var e : plot.farmAnimals.entrySet()) {
                Item feed = FarmWork.feedFor(EntityType.byString(e.getKey()).orElse(null));
                // Feed is bought per feed item, not per species, once stock falls below 4; each
                // purchase aims for 16.
                if (feed != null && !needed.contains(feed) && Commerce.stockAt(level, plot, feed) < 4)
                    needed.add(feed);
            }
        }
        if (needed.isEmpty()) return;
        var wallet = Commerce.npcWallet(op);
        List<Container> storage = Commerce.containers(level, plot);
        if (storage.isEmpty()) return;
        for (Item item : needed) {
            // Lokal zuerst, Fremdversorgung nur fuer den Rest
            int got = Commerce.buyLocal(level, data, town, wallet,
                    p -> p == plot, item, 16, 100L);
            // The local purchase comes first, and only the shortfall is bought remotely and logged
            // as an import.
            if (got < 16) {
                int remote = Commerce.buyRemote(wallet, item, 16 - got, 100L, 1.0);
                if (remote > 0) town.imports.merge(item, remote, Integer::sum);
                got += remote;
            }
            if (got > 0) {
                ItemStack rest = Recipes.put(storage, new ItemStack(item, got));
                // What does not fit stays virtual and moves into the containers later.
                if (!rest.isEmpty()) addVirtual(plot, item, rest.getCount());
            }
        }
    }

    /** Zielsortiment des Grosshandels: was gestern importiert wurde, wird heute in
     *  doppelter Menge vorgehalten (16 bis 128 Stueck). */
    public static Map<Item, Integer> assortment(StadtData data, Town town) {
        Map<Item, Integer> target = new LinkedHashMap<>();
        for (var e : town.importsYesterday.entrySet())
            target.put(e.getKey(), Math.max(16, Math.min(128, e.getValue() * 2)));
        return target;
    }

    /** Tops a wholesale yard up to its assortment: first from the surplus of the
     *  town's suppliers, then from outside when the town has none in stock. */
    public static void order(ServerLevel level, StadtData data, Town town, Plot yard, NpcRecord op) {
        long reserve = 150L; // money the operator keeps back from purchases
        var wallet = Commerce.npcWallet(op);
        for (var e : assortment(data, town).entrySet()) {
            Item item = e.getKey();
            // stockOf includes goods already logged as incoming, so they are not ordered a second
            // time.
            int missing = e.getValue() - stockOf(level, yard, item);
            // The item is skipped once the operator's money is at or below the reserve.
            if (missing <= 0 || op.money <= reserve) continue;
            int got = 0;
            for (Plot farm : Commerce.suppliers(data, town)) {
                // Neither the yard itself nor any other wholesale yard counts as a supplier
                // source.
                if (farm == yard || farm.business == Business.GROSSHANDEL || got >= missing) continue;
                // A supplier only sells what it holds above SURPLUS; holding 100 offers 36.
                int surplus = Commerce.stockAt(level, farm, item) - SURPLUS;
                if (surplus <= 0) continue;
                got += Commerce.buyLocal(level, data, town, wallet, p -> p != farm,
                        item, Math.min(surplus, missing - got), reserve);
            }
            // Erst wenn sonst in der Stadt nichts vorraetig ist, wird fremd eingekauft
            if (got < missing && Commerce.localStock(level, data, town, item)
                    - Commerce.stockAt(level, yard, item) <= 0)
                got += Commerce.buyRemote(wallet, item, missing - got, reserve, 0.8);
            if (got > 0) yard.incoming.merge(Needs.idOf(new ItemStack(item)), got, Integer::sum);
        }
    }

    /** Status line for the business info. */
    public static String describe(StadtData data, Plot plot) {
        StringBuilder sb = new StringBuilder();
        if (plot.business == Business.BAUERNHOF)
            sb.append(Plot.total(plot.farmCrops)).append(" Pflanzen");
        else if (plot.business == Business.VIEHHOF)
            sb.append(Plot.total(plot.farmAnimals)).append(" Tiere");
        else if (plot.business == Business.GROSSHANDEL)
            sb.append(Plot.total(plot.incoming)).append(" St\u00fcck in der Anlieferung");
        if (!plot.virtualStock.isEmpty())
            sb.append(", ").append(Plot.total(plot.virtualStock)).append(" St\u00fcck im Hintergrund erzeugt");
        return sb.toString();
    }
}
