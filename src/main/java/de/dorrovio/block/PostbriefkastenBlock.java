package de.dorrovio.block;

import de.dorrovio.data.StadtData;
import de.dorrovio.logic.Mail;
import de.dorrovio.menu.Menus;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Postbriefkasten an der Straße: Rechtsklick mit einem geschriebenen Brief wirft ihn ein, die
 * Post der Stadt stellt ihn zu. Ohne Brief erklärt er sich.
 */
public class PostbriefkastenBlock extends FacingBlock {
    //Teilformen in Pixeln (x1, y1, z1, x2, y2, z2)
    private static final double[][] SHAPE = {
            {5, 0, 5, 11, 8, 11},   //Pfosten
            {3, 8, 3, 13, 16, 13}   //Kasten
    };

    public PostbriefkastenBlock(BlockBehaviour.Properties props) {
        super(props, SHAPE);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!Mail.isLetter(stack)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // Mail.post checks the town, the addressee and refuses applications.
        if (player instanceof ServerPlayer p) Mail.post(p, StadtData.get(p.server), pos, stack);
        return ItemInteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (player instanceof ServerPlayer p) Menus.openPublicMailbox(p, pos);
        return InteractionResult.sidedSuccess(level.isClientSide());
    }
}
