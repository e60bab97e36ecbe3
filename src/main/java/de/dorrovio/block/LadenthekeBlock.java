package de.dorrovio.block;

import com.mojang.serialization.MapCodec;

import de.dorrovio.data.StadtData;
import de.dorrovio.data.Town;
import de.dorrovio.logic.Protection;
import de.dorrovio.menu.Menus;
import de.dorrovio.registry.ModBlockEntities;
import de.dorrovio.util.Msg;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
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
 * Ladentheke: Rechtsklick öffnet die Theke zum Kaufen bzw. Verwalten. Der Verwalter lagert
 * Ware ein, indem er mit ihr in der Hand auf die Theke rechtsklickt. Wer sie aufstellt, dem
 * gehört sie; auf Stadtgrund gehört sie der Stadt. Arbeitsplatz und Ladenliste trägt GameEvents ein.
 */
public class LadenthekeBlock extends BaseEntityBlock {
    public static final MapCodec<LadenthekeBlock> CODEC = simpleCodec(LadenthekeBlock::new);

    public LadenthekeBlock(BlockBehaviour.Properties props) {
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
        return new LadenthekeBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Staffing is checked on the server only.
        return level.isClientSide() ? null
                : createTickerHelper(type, ModBlockEntities.LADENTHEKE.get(), LadenthekeBlockEntity::serverTick);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        if (!(placer instanceof ServerPlayer p) || !(level.getBlockEntity(pos) instanceof LadenthekeBlockEntity be)) return;
        be.setOwner(p.getUUID(), p.getGameProfile().getName());
        // On town land (as the mayor) the counter belongs to the town, like the job site there.
        Town town = Protection.townLand(StadtData.get(p.server), p, pos);
        if (town != null) be.setTownName(town.name);
    }

    /** Mit Ware in der Hand lagert der Verwalter sie ein; alle anderen kommen ins Thekenmenü. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (stack.isEmpty()) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // The client cannot check the rights; it only acknowledges.
        if (!(player instanceof ServerPlayer p)) return ItemInteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof LadenthekeBlockEntity be)
                || !be.canManage(p, StadtData.get(p.server))) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        String name = stack.getHoverName().getString();
        // addStock takes what fits and reports the count; the rest stays in the hand.
        int added = be.addStock(stack);
        if (added > 0) {
            stack.shrink(added);
            Msg.bar(p, added + "× " + name + " eingelagert (Bestand: " + be.getStock() + ").");
        } else {
            Msg.bar(p, "Die Theke ist voll oder führt eine andere Ware.");
        }
        return ItemInteractionResult.CONSUME;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (player instanceof ServerPlayer p) Menus.openCounter(p, pos);
        return InteractionResult.sidedSuccess(level.isClientSide());
    }
}
