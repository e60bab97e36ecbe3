/*
 * Picks and carries out field work for workers on a city's job sites: harvesting, sowing,
 * collecting loose items, shearing, breeding, slaughtering, fetching deliveries and bringing goods
 * to storage. next() reads the site's work type, the worker's carried SimpleContainer and the plot
 * around the site, and returns a Task record. valid() rechecks a task against the current world,
 * and perform() runs it through doPerform, counting successes in the static DONE array that all
 * sites and workers share. Goods move between the carried container and the site's storage
 * containers through storage(), take() and keep().
 */
package de.dorrovio.logic;

import de.dorrovio.data.JobSite;
import de.dorrovio.data.Plot;
import de.dorrovio.data.StadtData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Shearable;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Feldarbeit auf den Betrieben der Stadt: reifes Getreide ernten, leere
 * Beete einsäen, liegende Ware aufheben, Herden scheren, züchten und
 * schlachten, Anlieferungen abholen und Ware in die Kisten bringen.
 */
public final class FarmWork {
    /**
     * No instances; every member is static.
     */
    private FarmWork() {}

    /**
     * The ordinals index DONE, so adding or reordering kinds changes which counter each kind uses.
     */
    public enum Kind { HARVEST, PLANT, DEPOSIT, PICKUP, SHEAR, BREED, SLAUGHTER, FETCH }

    /** Das Saatgut, das ein Bauer in den Beeten einsetzt — in dieser Reihenfolge. */
    public static final List<Item> SEEDS = List.of(
            Items.WHEAT_SEEDS, Items.CARROT, Items.POTATO, Items.BEETROOT_SEEDS);

    /** Ab so vielen getragenen Items geht der Arbeiter zuerst abliefern. */
    public static final int CARRY_LIMIT = 32;

    /** Betriebe, deren Arbeiter zu Fuß auf dem Gelände arbeiten. */
    public static boolean walking(JobSite.WorkType t) {
        return t == JobSite.WorkType.BAUER || t == JobSite.WorkType.VIEHZUECHTER
                || t == JobSite.WorkType.LAGERIST;
    }

    /** Welches Futter die Art frisst; null für andere Arten. */
    @Nullable
    public static Item feedFor(@Nullable EntityType<?> t) {
        // A null type matches none of the comparisons and falls through to null, just like an
        // unlisted species.
        if (t == EntityType.COW || t == EntityType.SHEEP) return Items.WHEAT;
        if (t == EntityType.PIG || t == EntityType.RABBIT) return Items.CARROT;
        if (t == EntityType.CHICKEN) return Items.WHEAT_SEEDS;
        return null;
    }

    @Nullable
    private static Plot plotOf(StadtData data, JobSite site) {
        // Null when no plot lies at the site's position; the area helpers then fall back to a
        // fixed radius around the site.
        return data.plotAt(site.pos);
    }

    /** Auf dem Feld, nicht nur in der Nähe: mit Parzelle zählt deren Fläche,
     *  ohne Parzelle ein kleiner Umkreis um den Arbeitsplatz. */
    private static boolean inArea(@Nullable Plot plot, JobSite site, BlockPos p) {
        // With a plot, the height may differ from the site's by up to 6: for a site at y=64 a
        // block at y=71 is outside. Without a plot the area is a 17 by 17 square (±8) with only ±3
        // in height.
        if (plot != null) return plot.contains(p) && Math.abs(p.getY() - site.pos.getY()) <= 6;
        return Math.abs(p.getX() - site.pos.getX()) <= 8
                && Math.abs(p.getZ() - site.pos.getZ()) <= 8
                && Math.abs(p.getY() - site.pos.getY()) <= 3;
    }

    /**
     * Gives the search box for block scans and entity queries; it may be larger than the area, so
     * callers still filter with inArea. The +1 on the maxima and the top at y+7 make the exclusive
     * upper bounds include the last block row and y+6.
     */
    private static AABB box(@Nullable Plot plot, JobSite site) {
        if (plot != null) {
            return new AABB(plot.area.minX(), site.pos.getY() - 6, plot.area.minZ(),
                    plot.area.maxX() + 1, site.pos.getY() + 7, plot.area.maxZ() + 1);
        }
        // The unit box of the site block grown by 8/3/8 spans x-8 up to x+9 exclusive, matching
        // inArea's ±8.
        return new AABB(site.pos).inflate(8, 3, 8);
    }

    /** Lager des Betriebs, samt direkt angrenzendem Behälter. */
    public static List<Container> storage(ServerLevel level, StadtData data, JobSite site) {
        // Delegates to Recipes.storage and adds the container directly next to the site position.
        return Recipes.storage(level, data, site,
                WorkActions.findAdjacentContainer(level, site.pos, false));
    }

    /** Wie viele Items der Arbeiter schon bei sich trägt. */
    public static int carried(SimpleContainer carry) {
        // Sums item counts over all slots, not the number of stacks: 20 seeds plus 15 wheat give
        // 35, which is over CARRY_LIMIT.
        int n = 0;
        for (int i = 0; i < carry.getContainerSize(); i++) n += carry.getItem(i).getCount();
        return n;
    }

    /** Die nächste sinnvolle Feldarbeit, oder null, wenn auf diesem Betrieb gerade
     *  nichts zu tun ist. Mit vollen Taschen wird zuerst abgeliefert; gibt es sonst
     *  nichts zu tun, wird abgeliefert, was noch getragen wird. */
    @Nullable
    public static Task next(ServerLevel level, StadtData data, JobSite site, SimpleContainer carry,
                            BlockPos from) {
        Plot plot = plotOf(data, site);
        int load = carried(carry);
        // An item in the last slot also counts as full, because carry.addItem fills slots from the
        // front.
        boolean full = load >= CARRY_LIMIT || carry.getItem(carry.getContainerSize() - 1).getCount() > 0;
        if (full) return deposit(level, data, site, from);
        // Farmers and breeders scan the world; a LAGERIST only fetches while the plot has incoming
        // entries, and every other type gets no task here.
        Task t = switch (site.type) {
            case BAUER -> farmTask(level, data, site, plot, carry, from);
            case VIEHZUECHTER -> animalTask(level, data, site, plot, carry, from);
            case LAGERIST -> (plot != null && !plot.incoming.isEmpty())
                    ? new Task(Kind.FETCH, site.pos, null, null) : null;
            default -> null;
        };
        // Can still be null when the site has no storage block to deliver to.
        if (t == null && load > 0) t = deposit(level, data, site, from);
        return t;
    }

    @Nullable
    private static Task deposit(ServerLevel level, StadtData data, JobSite site, BlockPos from) {
        // Chooses the storage block nearest to from by squared distance; containers that are not
        // block entities have no position and are skipped.
        BlockPos best = null;
        for (Container c : storage(level, data, site)) {
            if (c instanceof BlockEntity be && (best == null
                    || be.getBlockPos().distSqr(from) < best.distSqr(from))) best = be.getBlockPos();
        }
        return best == null ? null : new Task(Kind.DEPOSIT, best, null, null);
    }

    @Nullable
    private static Task farmTask(ServerLevel level, StadtData data, JobSite site, @Nullable Plot plot,
                                 SimpleContainer carry, BlockPos from) {
        // Scans every block of the box; a mature crop always wins over planting, whatever the
        // distances, and only the nearest of each kind is kept.
        BlockPos crop = null, empty = null;
        AABB b = box(plot, site);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int x = (int) b.minX; x < b.maxX; x++)
            for (int z = (int) b.minZ; z < b.maxZ; z++)
                for (int y = (int) b.minY; y < b.maxY; y++) {
                    m.set(x, y, z);
                    if (!inArea(plot, site, m)) continue;
                    BlockState s = level.getBlockState(m);
                    if (s.getBlock() instanceof CropBlock c && c.isMaxAge(s)) {
                        // m is mutable and keeps changing in the loop, so the stored position must
                        // be an immutable copy.
                        if (crop == null || m.distSqr(from) < crop.distSqr(from)) crop = m.immutable();
                    } else if (s.is(Blocks.FARMLAND) && level.getBlockState(m.above()).isAir()
                            && (empty == null || m.distSqr(from) < empty.distSqr(from))) {
                        // The planting target is the air block above the farmland, which is what
                        // valid() and PLANT expect.
                        empty = m.above().immutable();
                    }
                }
        if (crop != null) return new Task(Kind.HARVEST, crop, null, null);
        // Empty farmland without any known seed gives no task at all, so the worker may go on to
        // deposit instead.
        if (empty != null) {
            Item seed = seedAvailable(level, data, site, carry);
            if (seed != null) return new Task(Kind.PLANT, empty, null, seed);
        }
        return null;
    }

    @Nullable
    private static Item seedAvailable(ServerLevel level, StadtData data, JobSite site, SimpleContainer carry) {
        // Carried seeds come first, in SEEDS order, then storage: carried potatoes win over wheat
        // seeds that are only in storage.
        for (Item seed : SEEDS) if (carry.countItem(seed) > 0) return seed;
        List<Container> storage = storage(level, data, site);
        for (Item seed : SEEDS) if (Recipes.count(storage, seed) > 0) return seed;
        return null;
    }

    @Nullable
    private static Task animalTask(ServerLevel level, StadtData data, JobSite site, @Nullable Plot plot,
                                   SimpleContainer carry, BlockPos from) {
        // Order of preference: loose items, then shearing, then slaughtering surplus animals, then
        // breeding.
        AABB b = box(plot, site);
        List<ItemEntity> items = level.getEntitiesOfClass(ItemEntity.class, b,
                e -> e.isAlive() && inArea(plot, site, e.blockPosition()));
        // The task's entity is the nearest item, while pos comes from the first one in the list;
        // where() follows the entity.
        if (!items.isEmpty()) return new Task(Kind.PICKUP, items.get(0).blockPosition(), nearest(items, from), null);
        List<Animal> animals = level.getEntitiesOfClass(Animal.class, b,
                a -> a.isAlive() && inArea(plot, site, a.blockPosition())
                        && Enterprises.livestock(a.getType()));
        if (animals.isEmpty()) return null;
        // The first ready animal in query order is sheared. Its wool then lies as items in the
        // world and is collected by a later PICKUP when it is inside the area.
        for (Animal a : animals) if (a instanceof Shearable s && s.readyForShearing())
            return new Task(Kind.SHEAR, a.blockPosition(), a, null);
        // A LinkedHashMap keeps species in first-seen order, so the checks below run in the same
        // order as the query result.
        Map<EntityType<?>, List<Animal>> bySpecies = new LinkedHashMap<>();
        for (Animal a : animals) bySpecies.computeIfAbsent(a.getType(), k -> new ArrayList<>()).add(a);
        // Überzählige Tiere zuerst schlachten; gezüchtet wird nur, solange die Art
        // unter der Obergrenze liegt.
        int cap = cap(plot);
        for (List<Animal> list : bySpecies.values()) {
            // Only species above the cap lose animals: with cap 6, seven cows lead to slaughtering
            // the first adult not in love. If every cow is a baby or in love, the next species is
            // checked.
            if (list.size() <= cap) continue;
            for (Animal a : list)
                if (!a.isBaby() && !a.isInLove())
                    return new Task(Kind.SLAUGHTER, a.blockPosition(), a, null);
        }
        List<Container> storage = storage(level, data, site);
        for (List<Animal> list : bySpecies.values()) {
            // Breeding needs the species strictly below the cap, so six cows at cap 6 are not
            // bred.
            if (list.size() >= cap) continue;
            List<Animal> ready = new ArrayList<>();
            // Age 0 is an adult with no breeding cooldown; babies have a negative age and bred
            // animals a positive one.
            for (Animal a : list) if (!a.isBaby() && a.getAge() == 0 && !a.isInLove()) ready.add(a);
            if (ready.size() < 2) continue;
            // Feed is checked only against the first ready animal; all animals in the list share
            // its type.
            Item feed = feedIn(storage, carry, ready.get(0));
            if (feed != null) return new Task(Kind.BREED, ready.get(0).blockPosition(), ready.get(0), feed);
        }
        return null;
    }

    /** Höchstzahl Tiere je Art, nach der Größe der Parzelle. */
    public static int cap(@Nullable Plot plot) {
        // Without a plot the cap is 6; otherwise the plot size divided by 12, held between 4 and
        // 16: 100 gives 8, 30 gives 4, 300 gives 16.
        return plot == null ? 6 : Math.max(4, Math.min(16, plot.shapeSize() / 12));
    }

    @Nullable
    private static Item feedIn(List<Container> storage, SimpleContainer carry, Animal a) {
        // A carried stack must hold at least 2, since breeding takes two items. In storage the
        // total across all containers counts, so two single items in different chests are enough.
        for (int i = 0; i < carry.getContainerSize(); i++)
            if (a.isFood(carry.getItem(i)) && carry.getItem(i).getCount() >= 2)
                return carry.getItem(i).getItem();
        for (var c : storage)
            for (int i = 0; i < c.getContainerSize(); i++)
                if (!c.getItem(i).isEmpty() && a.isFood(c.getItem(i))
                        && Recipes.count(storage, c.getItem(i).getItem()) >= 2)
                    return c.getItem(i).getItem();
        return null;
    }

    /**
     * Needs a non-empty list, as get(0) fails otherwise; the only caller checks this first. On
     * equal distance the earlier entity stays.
     */
    private static <T extends Entity> T nearest(List<T> list, BlockPos from) {
        T best = list.get(0);
        for (T e : list) if (e.blockPosition().distSqr(from) < best.blockPosition().distSqr(from)) best = e;
        return best;
    }

    /** Stimmt die Aufgabe noch? */
    public static boolean valid(ServerLevel level, Task t) {
        // A dead or removed entity invalidates any task. The block checks cover only the block
        // kinds; the others are checked inside doPerform.
        if (t.entity() != null && !t.entity().isAlive()) return false;
        BlockState s = level.getBlockState(t.pos());
        return switch (t.kind()) {
            case HARVEST -> s.getBlock() instanceof CropBlock c && c.isMaxAge(s);
            case PLANT -> s.isAir() && level.getBlockState(t.pos().below()).is(Blocks.FARMLAND);
            case DEPOSIT -> level.getBlockEntity(t.pos()) instanceof Container;
            default -> true;
        };
    }

    /** Zähler der erledigten Aufgaben je Art. */
    public static final int[] DONE = new int[Kind.values().length];

    /**
     * Counts only tasks that perform() finished, since the start, in memory only.
     */
    public static int done(Kind k) { return DONE[k.ordinal()]; }

    /** Führt die Aufgabe aus. True = erledigt. */
    public static boolean perform(ServerLevel level, StadtData data, JobSite site,
                                  LivingEntity worker, SimpleContainer carry, Task t) {
        // The && skips doPerform when the task no longer fits, so the world and the carried items
        // stay untouched.
        boolean done = valid(level, t) && doPerform(level, data, site, worker, carry, t);
        if (done) DONE[t.kind().ordinal()]++;
        return done;
    }

    private static boolean doPerform(ServerLevel level, StadtData data, JobSite site,
                                     LivingEntity worker, SimpleContainer carry, Task t) {
        // Each case returns false when its own preconditions fail, and true once it has changed
        // the world or the carried items.
        BlockPos p = t.pos();
        switch (t.kind()) {
            case HARVEST -> {
                BlockState s = level.getBlockState(p);
                CropBlock crop = (CropBlock) s.getBlock();
                // The drops are worked out from the mature state before the block is reset, with
                // no block entity and no tool.
                List<ItemStack> drops = Block.getDrops(s, level, p, null);
                // The crop's pick-block item serves as its seed; the break removes just one item
                // from the first matching stack.
                Item seed = crop.getCloneItemStack(level, p, s).getItem();
                // Einen Sämling aus den Drops abziehen — der wird nachgesät.
                for (ItemStack d : drops) {
                    if (d.is(seed)) { d.shrink(1); break; }
                }
                // The crop is reset to age 0 in place, which is the replanting that the withheld
                // seed pays for.
                level.setBlock(p, crop.getStateForAge(0), 18);
                // Drops go into the carried container, and whatever does not fit is dropped at the
                // crop.
                for (ItemStack d : drops) keep(level, carry, d, p);
                level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                        p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5, 4, 0.3, 0.2, 0.3, 0.0);
                return true;
            }
            case PLANT -> {
                Item seed = t.item();
                // Only block items can be placed, so any other item ends the task.
                if (!(seed instanceof BlockItem bi)) return false;
                BlockState plant = bi.getBlock().defaultBlockState();
                // Survival is checked before take(), so no seed is used up when the plant cannot
                // stay at p.
                if (!plant.canSurvive(level, p)) return false;
                if (!take(level, data, site, carry, seed, 1)) return false;
                level.setBlock(p, plant, 18);
                return true;
            }
            case DEPOSIT -> {
                // The target container goes first in the list given to Recipes.put, followed by
                // the site's other storage without duplicates.
                List<Container> storage = new ArrayList<>();
                if (level.getBlockEntity(p) instanceof Container c) storage.add(c);
                for (Container c : storage(level, data, site)) if (!storage.contains(c)) storage.add(c);
                boolean moved = false;
                for (int i = 0; i < carry.getContainerSize(); i++) {
                    ItemStack s = carry.getItem(i);
                    if (s.isEmpty()) continue;
                    ItemStack rest = Recipes.put(storage, s);
                    // Any change in count means something moved; a full storage moves nothing and
                    // the task fails.
                    if (rest.getCount() != s.getCount()) moved = true;
                    // Replaces the slot with what is left, which may be an empty stack.
                    carry.setItem(i, rest);
                }
                return moved;
            }
            case PICKUP -> {
                if (!(t.entity() instanceof ItemEntity item)) return false;
                // Adds a copy, so the item entity's own stack is only changed through setItem or
                // discard below.
                ItemStack rest = carry.addItem(item.getItem().copy());
                // Nothing fitted into the carried container, so the entity stays as it was.
                if (rest.getCount() == item.getItem().getCount()) return false;
                if (rest.isEmpty()) item.discard();
                else item.setItem(rest);
                return true;
            }
            case SHEAR -> {
                // Checked again here, because valid() accepts every SHEAR task with a living
                // entity.
                if (!(t.entity() instanceof Shearable s && s.readyForShearing())) return false;
                s.shear(SoundSource.NEUTRAL);
                return true;
            }
            case BREED -> {
                // The first animal must be an adult with no cooldown and not in love, and the task
                // must carry its feed.
                if (!(t.entity() instanceof Animal a) || a.isInLove() || a.getAge() != 0 || t.item() == null) return false;
                Animal partner = null;
                // The partner is the first match of the same type within 8 blocks that is also
                // ready to breed.
                for (Animal other : level.getEntitiesOfClass(Animal.class, a.getBoundingBox().inflate(8),
                        o -> o != a && o.getType() == a.getType() && !o.isBaby() && o.getAge() == 0 && !o.isInLove())) {
                    partner = other;
                    break;
                }
                // Two items of feed are taken, carried items first, one for each animal.
                if (partner == null || !take(level, data, site, carry, t.item(), 2)) return false;
                // Null means no player is credited for the breeding.
                a.setInLove(null);
                partner.setInLove(null);
                return true;
            }
            case SLAUGHTER -> {
                if (!(t.entity() instanceof Animal a)) return false;
                // 1000 damage attributed to the worker; whatever the animal drops lands in the
                // world and is collected by a later PICKUP.
                a.hurt(level.damageSources().mobAttack(worker), 1000);
                return true;
            }
            case FETCH -> {
                // Looked up again from the site, since the task position is the site itself.
                Plot plot = data.plotAt(site.pos);
                if (plot == null || plot.incoming.isEmpty()) return false;
                // Eine Ladung pro Gang — der Eintrag bleibt, bis er abgeholt ist.
                var it = plot.incoming.entrySet().iterator();
                var e = it.next();
                ItemStack proto = Needs.itemOf(e.getKey());
                // A key that gives no item is dropped so it cannot block the queue.
                if (proto.isEmpty()) { it.remove(); return false; }
                // Höchstens zwei Stapel, höchstens 64 Items je Gang.
                int n = Math.min(e.getValue(), Math.min(64, proto.getMaxStackSize() * 2));
                ItemStack rest = carry.addItem(proto.copyWithCount(n));
                // addItem may fit only part of the load, so only what actually went in is taken
                // off the entry.
                int taken = n - rest.getCount();
                if (taken <= 0) return false;
                if (e.getValue() - taken <= 0) it.remove();
                else e.setValue(e.getValue() - taken);
                // Marks the saved city data as changed after the entry was reduced or removed.
                data.setDirty();
                return true;
            }
        }
        // Reached only by a kind with no case above; such a task fails.
        return false;
    }

    private static void keep(ServerLevel level, SimpleContainer carry, ItemStack stack, BlockPos at) {
        // Empty stacks are skipped, such as a seed drop shrunk to zero by the harvest.
        if (stack.isEmpty()) return;
        ItemStack rest = carry.addItem(stack);
        // Whatever does not fit is dropped as an item at the given position.
        if (!rest.isEmpty()) Block.popResource(level, at, rest);
    }

    /**
     * Checks the whole amount first and removes nothing when carry and storage together fall
     * short. Otherwise carried items go first: for n=2 with one carried and five stored, one comes
     * from each.
     */
    private static boolean take(ServerLevel level, StadtData data, JobSite site, SimpleContainer carry, Item item, int n) {
        int inCarry = carry.countItem(item);
        List<Container> storage = storage(level, data, site);
        if (inCarry + Recipes.count(storage, item) < n) return false;
        int left = n;
        for (int i = 0; i < carry.getContainerSize() && left > 0; i++) {
            ItemStack s = carry.getItem(i);
            // getItem returns the slot's own stack, so shrinking it changes the carried container
            // directly.
            if (s.is(item)) { int t = Math.min(left, s.getCount()); s.shrink(t); left -= t; }
        }
        // The remainder comes out of the site's storage through Recipes.take.
        if (left > 0) Recipes.take(storage, item, left);
        return true;
    }

    /** Eine Aufgabe: wer/was, wo, mit welchem Gegenstand. */
    public record Task(Kind kind, BlockPos pos, @Nullable Entity entity, @Nullable Item item) {
        /** Wohin die KI muss: bei Tieraufgaben zur aktuellen Position des Tiers. */
        public BlockPos where() {
            // For PICKUP and animal tasks the entity may have moved since the task was made, so
            // its current position wins over pos.
            return entity != null ? entity.blockPosition() : pos;
        }

        /**
         * German status text for each kind; the switch covers every kind and has no default.
         */
        public String label() {
            return switch (kind) {
                case HARVEST -> "erntet";
                case PLANT -> "sät";
                case DEPOSIT -> "bringt Ware in die Kiste";
                case PICKUP -> "sammelt ein";
                case SHEAR -> "schert ein Schaf";
                case BREED -> "füttert Tiere";
                case SLAUGHTER -> "schlachtet";
                case FETCH -> "holt Ware aus der Anlieferung";
            };
        }
    }
}
