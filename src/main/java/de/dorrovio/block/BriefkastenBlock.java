package de.dorrovio.block;

import de.dorrovio.data.StadtData;
import de.dorrovio.logic.Mail;
import de.dorrovio.menu.Menus;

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
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Briefkasten an der Wohnung: Rechtsklick mit einem Brief stellt ihn zu (Porto für den
 * Zusteller), sonst öffnet er den Kasten bzw. zeigt, wem er gehört. Beim Aufstellen merkt er
 * sich den Aufsteller und meldet sich bei der Post an.
 */
public class BriefkastenBlock extends FacingBlock implements EntityBlock {
    /** Kasten an der Wand, für Blickrichtung Süden (Wand im Norden). */
    private static final double[][] SHAPE = {
            {3, 3, 0, 13, 13, 6}
    };

    public BriefkastenBlock(BlockBehaviour.Properties props) {
        super(props, SHAPE);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BriefkastenBlockEntity(pos, state);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        if (level.isClientSide() || level.getServer() == null) return;
        // Until the box is assigned to a plot, it belongs to whoever put it up.
        if (placer != null && level.getBlockEntity(pos) instanceof BriefkastenBlockEntity box) {
            box.setPlacer(placer.getUUID());
        }
        // The postman and mail routing only look at registered boxes.
        StadtData data = StadtData.get(level.getServer());
        data.mailboxes.add(pos.immutable());
        data.setDirty();
    }

    /** Mit einem Brief in der Hand: zustellen. Alles andere öffnet den Kasten. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!Mail.isLetter(stack)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (player instanceof ServerPlayer p && level.getBlockEntity(pos) instanceof BriefkastenBlockEntity box) {
            Mail.deliverToMailbox(p, StadtData.get(p.server), box, stack);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // openMailbox decides: container, reassignment (sneaking) or an info screen.
        if (player instanceof ServerPlayer p && level.getBlockEntity(pos) instanceof BriefkastenBlockEntity box) {
            Menus.openMailbox(p, pos, box);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    /** Abbauen: Briefe fallen heraus, der Kasten wird bei der Post abgemeldet. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        if (!state.is(newState.getBlock())) {
            if (level.getBlockEntity(pos) instanceof BriefkastenBlockEntity box) Containers.dropContents(level, pos, box);
            if (!level.isClientSide() && level.getServer() != null) {
                StadtData data = StadtData.get(level.getServer());
                if (data.mailboxes.remove(pos)) data.setDirty();
            }
        }
        super.onRemove(state, level, pos, newState, moved);
    }
}
