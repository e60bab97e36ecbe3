/*
 * Holds a construction site's state: a 27-slot chest, the linked street id, a target tier, a
 * running flag, and a checklist of built plan indexes. plan() builds the item list from StreetPlan
 * for the street and target tier and caches it; the checklist is cleared when the street's version
 * or the tier changes. While running, serverTick calls step every TICK_INTERVAL ticks. step hands
 * unchecked items to StreetBuilder and records each result until material runs out, enough items
 * are built, or the attempt budget is spent. When no item is left, finish raises the street's tier
 * and stops the crew; every field but the cached plan is saved to NBT.
 */
package de.dorrovio.block;

import de.dorrovio.data.StadtData;
import de.dorrovio.data.Street;
import de.dorrovio.data.Town;
import de.dorrovio.logic.RoadMaterials;
import de.dorrovio.logic.StreetBuilder;
import de.dorrovio.logic.StreetPlan;
import de.dorrovio.registry.ModBlockEntities;
import de.dorrovio.util.Msg;

import java.util.BitSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Construction yard + crew for one street. A 27-slot chest takes the road materials. A target road tier is chosen,
 * the chest filled and construction started; the site then builds the street step by step from its plan and
 * stops when it runs out of material or is finished.
 */
public class StrassenbaustelleBlockEntity extends BaseContainerBlockEntity {
    /**
     * Matches the three-row chest menu opened by createMenu.
     */
    public static final int SIZE = 27;

    private static final int TICK_INTERVAL = 5;  // ticks between build steps
    private static final int STEPS_PER_TICK = 2; // built plan items per step
    /**
     * Caps StreetBuilder calls per step, counting skipped and unloaded items too, so one step's
     * work stays bounded even when few items build.
     */
    private static final int MAX_ATTEMPTS = 24;  // candidates tried per step

    private NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
    private int streetId = -1;
    private int targetTier = 1;
    private boolean running;
    private final BitSet done = new BitSet(); // plan-sequence indexes already built
    /**
     * The street version and tier that the done marks belong to. -1 means no plan has been
     * computed yet.
     */
    private int planVersion = -1;
    private int planTier = -1;
    /**
     * Plan index where the next search for an unbuilt item starts.
     */
    private int cursor;
    /**
     * Number of plan items StreetBuilder reported as SKIPPED; finish reports it.
     */
    private int gaps;
    private String status = "bereit";

    @Nullable
    private transient List<StreetPlan.Item> plan; // recomputed lazily from street + target tier

    public StrassenbaustelleBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.STRASSENBAUSTELLE.get(), pos, state);
    }

    public int getStreetId() {
        return streetId;
    }

    public void setStreetId(int id) {
        this.streetId = id;
        running = false;
        // Nulling plan forces a rebuild on the next plan() call for whichever street is now
        // linked.
        planVersion = -1; // recompute from the (new or vanished) street
        plan = null;
        status = "bereit";
        setChanged();
    }

    public int getTargetTier() {
        return targetTier;
    }

    public void setTargetTier(int tier) {
        // Clamps the tier to 1..MAX_TIER; for example, 0 becomes 1.
        this.targetTier = Math.max(1, Math.min(Street.MAX_TIER, tier));
        setChanged();
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean run) {
        this.running = run;
        if (run) {
            status = "baut";
        } else if (!status.startsWith("fertig")) {
            status = "pausiert";
        }
        setChanged();
    }

    /** Start over with a clean checklist. */
    public void restart() {
        // The cached plan is kept; only the marks, the cursor and the gap count start over, so
        // every item is offered to StreetBuilder again.
        done.clear();
        cursor = 0;
        gaps = 0;
        setChanged();
    }

    public String getStatus() {
        return status;
    }

    public int getGaps() {
        return gaps;
    }

    /** Done + total block count for the menu progress bar. */
    public int[] progress(Street s) {
        List<StreetPlan.Item> p = plan(s);
        // The min keeps the done count at or below the total, so the bar never passes the full
        // length.
        return new int[]{Math.min(done.cardinality(), p.size()), p.size()};
    }

    /** The build checklist, recomputed whenever the street or the target tier changed. */
    public List<StreetPlan.Item> plan(Street s) {
        // The outer test also fires when plan is merely null, after loading or setStreetId.
        if (plan == null || planVersion != s.version || planTier != targetTier) {
            // The checklist is cleared only on a real version or tier change. A reload with the
            // same version and tier keeps its marks.
            if (planVersion != s.version || planTier != targetTier) {
                done.clear(); // geometry or target changed: previous marks no longer match
                cursor = 0;
                gaps = 0;
            }
            plan = StreetPlan.of(s, targetTier);
            planVersion = s.version;
            planTier = targetTier;
            setChanged();
        }
        return plan;
    }

    public BitSet done() {
        return done;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, StrassenbaustelleBlockEntity be) {
        // Acts only on the server, only while running, and only on every fifth game tick.
        if (!(level instanceof ServerLevel sl) || !be.running || level.getGameTime() % TICK_INTERVAL != 0) return;
        StadtData data = StadtData.get(sl.getServer());
        Street s = data.streets.get(be.streetId);
        if (s == null || !pos.equals(s.site)) { // street gone or served by another site
            be.running = false;
            be.status = "nicht mit einer Straße verbunden";
            be.setChanged();
            return;
        }
        be.step(sl, data, s, STEPS_PER_TICK);
    }

    /** Build up to `steps` planned blocks; round-robin so a temporarily unloaded stretch doesn't block the rest. */
    public void step(ServerLevel level, StadtData data, Street s, int steps) {
        List<StreetPlan.Item> p = plan(s);
        int attempts = 0;
        int unloaded = 0;
        RoadMaterials[] missing = new RoadMaterials[1];
        // Loops until STEPS built items are reached or MAX_ATTEMPTS calls have been made.
        while (steps > 0 && attempts < MAX_ATTEMPTS) {
            // Finds the first unbuilt index at or after cursor. Example: plan size 10, everything
            // marked except 3, cursor 7: nextClearBit(7) returns 10, and the wrap below yields 3.
            int idx = done.nextClearBit(cursor);
            if (idx >= p.size()) { // wrap around once to catch chunks that loaded in meanwhile
                idx = done.nextClearBit(0);
                // No clear bit below the plan size means every item was built or skipped, so the
                // street is finished.
                if (idx >= p.size()) {
                    finish(level, data, s);
                    return;
                }
            }
            cursor = idx;
            attempts++;
            // missing is a one-slot out-parameter. It gives StreetBuilder a place to report which
            // material is lacking.
            var r = StreetBuilder.build(level, data, s, targetTier, p.get(idx), this, worldPosition, missing);
            switch (r) {
                // DONE uses up one step. SKIPPED marks the item and counts a gap without using a
                // step. NEED_MATERIAL returns at once with cursor still on idx, so the same item
                // is retried next tick. UNLOADED leaves the item unmarked and advances the cursor,
                // wrapping to 0 past the end.
                case DONE -> { done.set(idx); cursor = idx + 1; steps--; status = "baut"; }
                case SKIPPED -> { done.set(idx); gaps++; cursor = idx + 1; }
                case NEED_MATERIAL -> {
                    status = "Material fehlt: " + missing[0].display;
                    setChanged();
                    return;
                }
                case UNLOADED -> { unloaded++; cursor = idx + 1; if (cursor >= p.size()) cursor = 0; }
            }
        }
        // The waiting status is set only when every attempt in this step hit an unloaded stretch.
        if (unloaded > 0 && unloaded == attempts) {
            status = "wartet: Straßenabschnitt nicht geladen (näher hingehen)";
        }
        setChanged();
    }

    private void finish(ServerLevel level, StadtData data, Street s) {
        running = false;
        // The street's tier is raised only here, once the whole plan has been worked through.
        s.tier = targetTier;
        status = "fertig: " + Street.tierName(targetTier) + (gaps > 0 ? " (" + gaps + " Stellen ausgelassen)" : "");
        data.setDirty();
        setChanged();
        Town town = data.town(s.town);
        if (town != null) {
            Msg.toTown(level.getServer(), town,
                    "Die " + s.name + " ist fertig ausgebaut: " + Street.tierName(targetTier) + "!", ChatFormatting.GREEN);
        }
    }

    // --- BaseContainerBlockEntity --------------------------------------------------------------

    @Override
    protected Component getDefaultName() {
        return Component.translatable("block.dorrovio.strassenbaustelle");
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> items) {
        this.items = items;
    }

    @Override
    protected AbstractContainerMenu createMenu(int id, Inventory inv) {
        return ChestMenu.threeRows(id, inv, this);
    }

    @Override
    public int getContainerSize() {
        return SIZE;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, items, registries);
        tag.putInt("street", streetId);
        tag.putInt("target", targetTier);
        tag.putBoolean("running", running);
        // The checklist is stored as the BitSet's long words and restored with BitSet.valueOf.
        tag.putLongArray("done", done.toLongArray());
        tag.putInt("planVersion", planVersion);
        tag.putInt("planTier", planTier);
        tag.putInt("cursor", cursor);
        tag.putInt("gaps", gaps);
        tag.putString("status", status);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
        streetId = tag.contains("street") ? tag.getInt("street") : -1;
        // Clamped like setTargetTier; a missing key reads as 0 and becomes 1.
        targetTier = Math.max(1, Math.min(Street.MAX_TIER, tag.getInt("target")));
        running = tag.getBoolean("running");
        // done is final, so it is cleared and OR-ed with the loaded bits instead of being
        // replaced.
        done.clear();
        done.or(BitSet.valueOf(tag.getLongArray("done")));
        planVersion = tag.contains("planVersion") ? tag.getInt("planVersion") : -1;
        planTier = tag.contains("planTier") ? tag.getInt("planTier") : -1;
        // A missing cursor or gaps key reads as 0.
        cursor = tag.getInt("cursor");
        gaps = tag.getInt("gaps");
        status = tag.contains("status") ? tag.getString("status") : "bereit";
        plan = null; // rebuild lazily, same version/tier keeps the marks valid
    }
}
