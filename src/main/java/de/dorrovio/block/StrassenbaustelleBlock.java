/*
 * Implements the road construction site block. Placing it links its block entity to the nearest
 * street, but only if the placer is mayor of that street's town. A plain right-click opens the
 * site menu, shift-right-click opens the chest for managers, and right-clicking with road material
 * pushes it into the chest. nearestStreet and link are shared helpers: link records the site
 * position on the Street and resets the block entity's street and target tier. Breaking the block
 * drops the chest and frees the street only if the street still points here; building itself runs
 * in the block entity's server ticker.
 */
package de.dorrovio.block;

import com.mojang.serialization.MapCodec;

import de.dorrovio.data.StadtData;
import de.dorrovio.data.Street;
import de.dorrovio.data.Town;
import de.dorrovio.logic.RoadMaterials;
import de.dorrovio.menu.Menus;
import de.dorrovio.registry.ModBlockEntities;
import de.dorrovio.util.Msg;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A road construction site. On placement by the mayor of the nearest street's town it links itself to that street.
 * Right-click opens the site menu; road materials go into its chest — see {@link StrassenbaustelleBlockEntity}
 * for the crew.
 */
public class StrassenbaustelleBlock extends BaseEntityBlock {
    /**
     * Rebuilds the block from its properties alone; codec() returns it.
     */
    public static final MapCodec<StrassenbaustelleBlock> CODEC = simpleCodec(StrassenbaustelleBlock::new);

    /** A construction site claims only the street it stands next to (within this distance). */
    public static final int LINK_RANGE = 16;

    public StrassenbaustelleBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StrassenbaustelleBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Clients get no ticker. On the server, createTickerHelper returns the ticker only when
        // the requested type is the registered construction-site type.
        return level.isClientSide() ? null
                : createTickerHelper(type, ModBlockEntities.STRASSENBAUSTELLE.get(),
                        (lvl, pos, st, be) -> StrassenbaustelleBlockEntity.serverTick(lvl, pos, st, be));
    }

    /** The street a construction site at this position would serve: nearest street within {@link #LINK_RANGE}. */
    @Nullable
    public static Street nearestStreet(StadtData data, BlockPos pos) {
        // Projects the block centre (x+0.5, z+0.5) onto every street and keeps the closest one.
        // Streets with no projection, or farther than LINK_RANGE, are skipped. Example: distances
        // 20, 12 and 5 give the 5-block street. If every distance exceeds 16, the result is null.
        // On equal distances the first street in iteration order wins, because the comparison is
        // strict.
        Street best = null;
        double bestDist = Double.MAX_VALUE;
        for (Street s : data.streets.values()) {
            Street.Projection pr = s.project(pos.getX() + 0.5, pos.getZ() + 0.5);
            if (pr == null || pr.dist() > LINK_RANGE) continue;
            if (pr.dist() < bestDist) {
                bestDist = pr.dist();
                best = s;
            }
        }
        return best;
    }

    /** Make this site the construction yard of the given street (replaces any older one). */
    public static void link(StadtData data, StrassenbaustelleBlockEntity be, Street s) {
        // Overwrites any older site position. The older block entity then stops in serverTick,
        // because its position no longer equals s.site.
        s.site = be.getBlockPos().immutable();
        // setStreetId also stops the crew and drops the cached plan, so the new street's plan is
        // built fresh.
        be.setStreetId(s.id);
        // Targets one tier above the current one, clamped to 1..MAX_TIER. For example, tier 0
        // gives 1, tier 2 gives 3, and a street already at MAX_TIER stays at MAX_TIER.
        be.setTargetTier(Math.min(Street.MAX_TIER, Math.max(1, s.tier + 1)));
        data.setDirty();
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Only a server player placing the block with its block entity present triggers linking;
        // other placements leave the site unlinked.
        if (!(placer instanceof ServerPlayer p) || !(level.getBlockEntity(pos) instanceof StrassenbaustelleBlockEntity be)) return;
        StadtData data = StadtData.get(p.server);
        Street s = nearestStreet(data, pos);
        Town town = s == null ? null : data.town(s.town);
        // Fails when no street is in range, the street's town no longer exists, or the placer is
        // not its mayor. The block stays placed but unlinked.
        if (s == null || town == null || !town.isMayor(p.getUUID())) {
            Msg.info(p, "Keine eigene Straße in der Nähe (" + LINK_RANGE + " Blöcke). Lege zuerst mit dem Straßenstab eine Straße an.");
            return;
        }
        link(data, be, s);
        Msg.ok(p, "Baustelle für \"" + s.name + "\" eingerichtet. Rechtsklick: Ausbaustufe wählen und Material einlegen.");
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (player instanceof ServerPlayer p && level.getBlockEntity(pos) instanceof StrassenbaustelleBlockEntity be) {
            // Shift-right-click opens the chest for those allowed to manage the site.
            if (p.isShiftKeyDown() && Menus.canManageSite(p, be)) {
                p.openMenu(be);
            } else {
                Menus.openRoadSite(p, pos);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    /**
     * Right-click with road material inserts it into the chest. Stops as soon as the site is full.
     */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The held item counts as material if any RoadMaterials entry matches. Anything else falls
        // through to the default interaction, so the plain right-click path still runs.
        boolean material = false;
        for (RoadMaterials m : RoadMaterials.values()) {
            if (m.matches(stack)) material = true;
        }
        if (!material) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (player instanceof ServerPlayer p && level.getBlockEntity(pos) instanceof StrassenbaustelleBlockEntity be) {
            // The moved amount is read off how far insert shrank the held stack. Example: holding
            // 64 with room for 40 leaves 24, and the message says 40×.
            int before = stack.getCount();
            // The name is read before inserting, because insert may empty the stack.
            String name = stack.getHoverName().getString();
            insert(be, stack);
            int moved = before - stack.getCount();
            if (moved > 0) {
                Msg.bar(p, moved + "× " + name + " eingelegt. Rechtsklick ohne Material: Baustellen-Menü.");
            } else {
                Msg.bar(p, "Die Baustelle ist voll.");
            }
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide());
    }

    /** Merge into matching stacks first, then fill empty slots. */
    public static void insert(StrassenbaustelleBlockEntity be, ItemStack stack) {
        // First pass: top up slots that already hold the same item with the same components. Empty
        // and full slots are skipped, and the loop ends as soon as the stack is used up.
        for (int i = 0; i < be.getContainerSize() && !stack.isEmpty(); i++) {
            ItemStack slot = be.getItem(i);
            if (slot.isEmpty() || !ItemStack.isSameItemSameComponents(slot, stack)
                    || slot.getCount() >= slot.getMaxStackSize()) continue;
            int move = Math.min(stack.getCount(), slot.getMaxStackSize() - slot.getCount());
            slot.grow(move);
            stack.shrink(move);
        }
        // Second pass: the remainder is copied whole into the first empty slot and the held stack
        // is zeroed, which ends the loop. If no slot is empty, the remainder stays in the player's
        // hand.
        for (int i = 0; i < be.getContainerSize() && !stack.isEmpty(); i++) {
            if (be.getItem(i).isEmpty()) {
                be.setItem(i, stack.copy());
                stack.setCount(0);
            }
        }
        // Marks the container changed so the new contents are saved.
        be.setChanged();
    }

    /** Breaking the block spills the leftover materials and frees the street. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Runs only when the block is replaced by a different block, not when the same block
        // merely changes state.
        if (!state.is(newState.getBlock())) {
            if (level.getBlockEntity(pos) instanceof StrassenbaustelleBlockEntity be) {
                Containers.dropContents(level, pos, be);
                // Town data exists only on the server, so the street is touched only there.
                if (!level.isClientSide() && level.getServer() != null) {
                    StadtData data = StadtData.get(level.getServer());
                    Street s = data.streets.get(be.getStreetId());
                    // The street is cleared only if it still names this position. After link moved
                    // the street to another site, breaking this one leaves that link alone.
                    if (s != null && pos.equals(s.site)) {
                        s.site = null;
                        data.setDirty();
                    }
                }
            }
        }
        // Called last, because the block entity has to be read before the parent removes it.
        super.onRemove(state, level, pos, newState, moved);
    }
}
