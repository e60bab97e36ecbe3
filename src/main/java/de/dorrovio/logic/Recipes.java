/*
 * Crafts cooked food inside a job site's kitchen storage and restocks its ingredients. The storage
 * list built by storage() is the shared working set: count, has, take and put walk it in list
 * order, and craftOne uses them to consume one recipe's inputs and store its output. buyInputs
 * keeps a per-plot spending account on the Plot itself (buyDay, spentToday), picks profitable
 * recipes whose inputs other supplier plots stock, and tops each input up to four batches. It buys
 * locally first, then remotely, through a wallet capped at the rest of the daily budget. KITCHEN
 * is filled once by the static initializer, and its order is the preference order.
 */
package de.dorrovio.logic;

import de.dorrovio.data.JobSite;
import de.dorrovio.data.Plot;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Town;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.HopperBlockEntity;

/**
 * Kitchen recipes for job sites: crafting finished food from ingredients in
 * the site's storage and buying missing ingredients within a daily budget.
 */
public final class Recipes {
    private Recipes() {}

    /**
     * Values are in price tenths from Prices.producerTenths: input is unit price times quantity
     * summed over all ingredients, output is unit price times batch count; buyInputs only keeps
     * recipes whose output value exceeds input value.
     */
    public record Recipe(String name, Map<Item, Integer> inputs, Item output, int count) {
        public int inputTenths() {
            int t = 0;
            for (var e : inputs.entrySet()) t += Prices.producerTenths(e.getKey()) * e.getValue();
            return t;
        }
        public int outputTenths() { return Prices.producerTenths(output) * count; }
    }

    /** Kitchen recipes, in order of preference. */
    public static final List<Recipe> KITCHEN = new ArrayList<>();
    /** Maximum spent on ingredients per plot and in-game day. */
    public static final long DAILY_BUDGET = 60L;

    /**
     * Reads the varargs as item, quantity pairs; an odd trailing argument is skipped by the i + 1
     * bound, and a wrong order fails the casts with ClassCastException. LinkedHashMap keeps the
     * written ingredient order, which is the order buyInputs buys in.
     */
    private static void add(String name, Item output, int count, Object... in) {
        Map<Item, Integer> inputs = new LinkedHashMap<>();
        for (int i = 0; i + 1 < in.length; i += 2)
            inputs.put((Item) in[i], (Integer) in[i + 1]);
        KITCHEN.add(new Recipe(name, inputs, output, count));
    }

    static {
        // staple food from raw materials
        add("Brot",               Items.BREAD,           1, Items.WHEAT, 3);
        add("Rindersteak",        Items.COOKED_BEEF,     1, Items.BEEF, 1);
        add("Schweinebraten",     Items.COOKED_PORKCHOP, 1, Items.PORKCHOP, 1);
        add("Brathähnchen",       Items.COOKED_CHICKEN,  1, Items.CHICKEN, 1);
        add("Hammelbraten",       Items.COOKED_MUTTON,   1, Items.MUTTON, 1);
        add("Kaninchenbraten",    Items.COOKED_RABBIT,   1, Items.RABBIT, 1);
        add("Gebratener Kabeljau",Items.COOKED_COD,      1, Items.COD, 1);
        add("Gebratener Lachs",   Items.COOKED_SALMON,   1, Items.SALMON, 1);
        add("Ofenkartoffel",      Items.BAKED_POTATO,    1, Items.POTATO, 1);
        add("Getrockneter Seetang",Items.DRIED_KELP,     1, Items.KELP, 1);
        // dishes with several ingredients
        add("Kürbiskuchen",       Items.PUMPKIN_PIE,     1, Items.PUMPKIN, 1, Items.SUGAR, 1, Items.EGG, 1);
        // One batch yields 8 cookies, so craftOne needs room for all 8 before it consumes any
        // wheat or cocoa.
        add("Kekse",              Items.COOKIE,          8, Items.WHEAT, 2, Items.COCOA_BEANS, 1);
        add("Pilzsuppe",          Items.MUSHROOM_STEW,   1, Items.BROWN_MUSHROOM, 1, Items.RED_MUSHROOM, 1, Items.BOWL, 1);
        add("Rote-Bete-Suppe",    Items.BEETROOT_SOUP,   1, Items.BEETROOT, 6, Items.BOWL, 1);
    }

    /** Kitchen storage = the adjacent container plus the containers on the site's plot. */
    public static List<Container> storage(ServerLevel level, StadtData data, JobSite site, @Nullable Container adjacent) {
        // The adjacent container goes first, so take and put drain and fill it before the plot's
        // containers; the contains check stops a container that is both adjacent and on the plot
        // from being counted twice.
        List<Container> list = new ArrayList<>();
        if (adjacent != null) list.add(adjacent);
        // With no plot at the site position, the storage is only the adjacent container, or empty
        // if there is none.
        Plot plot = data.plotAt(site.pos);
        if (plot != null) for (Container c : Commerce.containers(level, plot)) if (!list.contains(c)) list.add(c);
        return list;
    }

    public static int count(List<Container> storage, Item item) {
        int n = 0;
        for (Container c : storage)
            for (int i = 0; i < c.getContainerSize(); i++)
                if (c.getItem(i).is(item)) n += c.getItem(i).getCount();
        return n;
    }

    public static boolean has(List<Container> storage, Recipe r) {
        for (var e : r.inputs().entrySet())
            if (count(storage, e.getKey()) < e.getValue()) return false;
        return true;
    }

    /**
     * Removes across containers in list order until n is used up; if less is stored, it removes
     * what exists without reporting the shortfall, so callers check has() first.
     */
    public static void take(List<Container> storage, Item item, int n) {
        for (Container c : storage) {
            for (int i = 0; i < c.getContainerSize() && n > 0; i++) {
                ItemStack s = c.getItem(i);
                if (s.is(item)) {
                    int t = Math.min(n, s.getCount());
                    s.shrink(t);
                    n -= t;
                    c.setChanged();
                }
            }
        }
    }

    /**
     * Works on a copy, so the caller's stack is unchanged; whatever no container accepts is
     * returned, and an empty stack means everything fit.
     */
    public static ItemStack put(List<Container> storage, ItemStack stack) {
        ItemStack rest = stack.copy();
        for (Container c : storage) {
            if (rest.isEmpty()) break;
            rest = HopperBlockEntity.addItem(null, c, rest, null);
            c.setChanged();
        }
        return rest;
    }

    /**
     * Estimates free space: an empty slot counts as a full max stack and a matching stack counts
     * its gap. Example: 8 cookies and one slot of 60 of 64 cookies leaves 4, so another slot must
     * give space.
     */
    private static boolean room(List<Container> storage, ItemStack stack) {
        int left = stack.getCount();
        for (Container c : storage) {
            for (int i = 0; i < c.getContainerSize() && left > 0; i++) {
                ItemStack s = c.getItem(i);
                if (s.isEmpty()) left -= stack.getMaxStackSize();
                else if (ItemStack.isSameItemSameComponents(s, stack))
                    left -= s.getMaxStackSize() - s.getCount();
            }
        }
        return left <= 0;
    }

    /** Produces one batch according to the first applicable recipe that has room for its output. */
    @Nullable
    public static Recipe craftOne(List<Container> storage) {
        // The search runs over stored items first and recipes second, so the recipe chosen follows
        // slot order: if the first non-empty slot holds beef, the steak is cooked even when wheat
        // for bread is present. Returns null when no recipe has both inputs and room.
        for (Container c : storage) {
            for (int i = 0; i < c.getContainerSize(); i++) {
                ItemStack s = c.getItem(i);
                if (s.isEmpty()) continue;
                for (Recipe r : KITCHEN) {
                    if (!r.inputs().containsKey(s.getItem()) || !has(storage, r)) continue;
                    ItemStack out = new ItemStack(r.output(), r.count());
                    // Checked before taking inputs, so ingredients are never used up for output
                    // that could not be stored.
                    if (!room(storage, out)) continue;
                    for (var e : r.inputs().entrySet()) take(storage, e.getKey(), e.getValue());
                    put(storage, out);
                    return r;
                }
            }
        }
        return null;
    }

    /**
     * Refills the kitchen with ingredients for profitable recipes whose inputs
     * are all available locally; buys locally first, the rest remotely,
     * paid by the employer within the daily budget.
     */
    public static boolean buyInputs(ServerLevel level, StadtData data, Town town, JobSite site, List<Container> storage) {
        Plot plot = data.plotAt(site.pos);
        // Nothing is bought when the site lies on no plot, the plot has auto-buy off, or there is
        // no storage.
        if (plot == null || !plot.autoBuy || storage.isEmpty()) return false;
        // a fresh in-game day resets the spending account
        long day = level.getGameTime() / NpcService.DAY;
        // The day number is game time divided by NpcService.DAY; a new number resets spentToday to
        // 0.
        if (plot.buyDay != day) { plot.buyDay = day; plot.spentToday = 0; }
        // The paying wallet comes from the NPC employer, from the town when the site is
        // town-owned, and otherwise from the employer as a non-NPC owner.
        Commerce.Wallet employer = site.employerIsNpc ? Commerce.ownerWallet(data, site.employer, true, town)
            : site.townOwned ? Commerce.ownerWallet(data, null, false, town)
            : Commerce.ownerWallet(data, site.employer, false, town);
        List<Recipe> order = new ArrayList<>();
        for (Recipe r : KITCHEN) {
            if (r.outputTenths() > r.inputTenths() && allLocal(level, data, town, r, plot)) order.add(r);
        }
        // If no recipe is both profitable and fully supplied locally, bread (the first KITCHEN
        // entry) is stocked anyway, without the profit check.
        if (order.isEmpty()) order.add(KITCHEN.get(0)); // fallback: the first recipe (bread)
        for (Recipe r : order) {
            boolean bought = false;
            for (var e : r.inputs().entrySet()) {
                // The target is four batches of each input. Example: bread needs 3 wheat, so the
                // target is 12; with 5 in storage, 7 are missing.
                int missing = e.getValue() * 4 - count(storage, e.getKey());
                if (missing <= 0) continue;
                // daily spending cap per plot
                long budget = DAILY_BUDGET - plot.spentToday;
                // Once the cap is used up the call ends; it reports, and marks dirty, only if
                // something was already bought for this recipe.
                if (budget <= 0) { if (bought) data.setDirty(); return bought; }
                long before = employer.money();
                // the wallet withdraws at most the remaining budget
                var limited = limitedWallet(employer, budget);
                int got = Commerce.buyLocal(level, data, town, limited, p -> p == plot, e.getKey(), missing, 0);
                if (got < missing) {
                    int remote = Commerce.buyRemote(limited, e.getKey(), missing - got, 0, 1);
                    if (remote > 0) town.imports.merge(e.getKey(), remote, Integer::sum);
                    got += remote;
                }
                // The charge is measured as the drop in the employer's balance, so both local and
                // remote purchases count against the cap.
                plot.spentToday += before - employer.money();
                if (got > 0) {
                    ItemStack rest = put(storage, new ItemStack(e.getKey(), got));
                    // Goods that no longer fit into storage are dropped as items above the job
                    // site.
                    if (!rest.isEmpty()) Block.popResource(level, site.pos.above(), rest);
                    bought = true;
                }
            }
            if (bought) {
                data.setDirty();
                // stop after buying for one recipe
                return true;
            }
        }
        return false;
    }

    /**
     * Each input must be in stock on some supplier plot other than the site's own; a recipe
     * without inputs would pass.
     */
    private static boolean allLocal(ServerLevel level, StadtData data, Town town, Recipe r, Plot own) {
        for (Item item : r.inputs().keySet()) {
            boolean found = false;
            for (Plot p : Commerce.suppliers(data, town))
                if (p != own && Commerce.stockAt(level, p, item) > 0) { found = true; break; }
            if (!found) return false;
        }
        return true;
    }

    /**
     * The cap acts through money(): it reports the smaller of the real balance and the unspent
     * budget. Example: budget 60 and 45 spent gives at most 15; spend() forwards every amount and
     * adds it to spent.
     */
    private static Commerce.Wallet limitedWallet(Commerce.Wallet w, long budget) {
        return new Commerce.Wallet() {
            long spent;
            @Override public long money() { return Math.min(w.money(), budget - spent); }
            @Override public void spend(long amount) { spent += amount; w.spend(amount); }
        };
    }
}
