/*
 * Chest-like block whose block entity holds the items and the owner. Placing it as a server player
 * records that player as owner. A click without an item opens the container menu on the server for
 * the owner or for a player that Protection.isAdmin accepts, and shows anyone else a bar message
 * naming the owner. When the block is replaced by a different block, its contents drop before the
 * block entity is removed.
 */
package de.dorrovio.block;

import com.mojang.serialization.MapCodec;

import de.dorrovio.logic.Protection;
import de.dorrovio.util.Msg;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Safe: gehört dem, der ihn aufstellt. Nur der Besitzer oder ein Admin öffnet ihn; das Abbauen
 * durch andere verhindert GameEvents.
 */
public class SafeBlock extends BaseEntityBlock {
    /**
     * Rebuilds the block from its properties alone; BaseEntityBlock asks for it through codec().
     */
    public static final MapCodec<SafeBlock> CODEC = simpleCodec(SafeBlock::new);

    public SafeBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    /**
     * BaseEntityBlock draws nothing by default, so MODEL is needed for the block model to show.
     */
    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SafeBlockEntity(pos, state);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Only a ServerPlayer placer sets an owner. Any other placement leaves it unset, so
        // isOwner is false for every player and only admins can open the safe.
        if (placer instanceof ServerPlayer p && level.getBlockEntity(pos) instanceof SafeBlockEntity safe) {
            safe.setOwner(p.getUUID(), p.getGameProfile().getName());
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (player instanceof ServerPlayer p && level.getBlockEntity(pos) instanceof SafeBlockEntity safe) {
            if (safe.isOwner(p) || Protection.isAdmin(p)) p.openMenu(safe);
            else Msg.bar(p, "Dieser Safe gehört " + safe.getOwnerName() + ".");
        }
        // Returned on both sides whether or not the menu opened, so the click ends here and goes
        // no further.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    /** Abbauen (nur Besitzer oder Admin): der Inhalt fällt heraus. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Skipped when only the state of this same block changes. The drop has to come before
        // super.onRemove, which removes the block entity together with its items.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof SafeBlockEntity safe) {
            Containers.dropContents(level, pos, safe);
        }
        super.onRemove(state, level, pos, newState, moved);
    }
}
