/*
 * Handles right-clicks on the exchange machine block. useItemOn ignores items that aren't cash and
 * only acknowledges on the client. On the server, sneaking breaks one held piece into change, and
 * a normal click collects every cash stack in the inventory and hands back whatever Cash.toCash
 * returns for the summed value. Results go through give, which drops what the inventory can't
 * hold, and a click without an item only sends the usage hint.
 */
package de.dorrovio.block;

import de.dorrovio.item.CashItem;
import de.dorrovio.util.Cash;
import de.dorrovio.util.Msg;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Wechselautomat: Rechtsklick mit Bargeld → alles Bargeld im Inventar wird in
 * moeglichst große Scheine gewechselt.
 * Schleichen + Rechtsklick → 1 Schein klein machen.
 */
public class WechselautomatBlock extends Block {

    public WechselautomatBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                              BlockPos pos, Player player, InteractionHand hand,
                                              BlockHitResult hit) {
        // Items that aren't cash fall through to the default block interaction, which here ends in
        // useWithoutItem and its help message.
        if (!(stack.getItem() instanceof CashItem cash)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // The client changes nothing and only reports SUCCESS; all inventory changes happen in the
        // server branch below.
        if (!(player instanceof ServerPlayer sp)) {
            return ItemInteractionResult.SUCCESS; // Client: nur visuelles Ack
        }

        if (sp.isShiftKeyDown()) {
            // 1 Schein klein machen: verbraucht genau 1 gehaltenes Stueck
            if (cash.value <= 1) {
                // A piece worth 1 or less can't be split; CONSUME still ends the click so no other
                // handling runs.
                Msg.error(sp, "Kleiner geht es nicht.");
                return ItemInteractionResult.CONSUME;
            }
            // Exactly one piece leaves the held stack, whatever its count, before its value is
            // paid out as change.
            stack.shrink(1);
            give(sp, Cash.toCash(cash.value, cash.value));
            Msg.ok(sp, Msg.money(cash.value) + " in Kleingeld gewechselt.");
        } else {
            // alles Bargeld im Inventar einsammeln und in moeglichst große Scheine wechseln
            long total = 0;
            var inv = sp.getInventory();
            // Every inventory slot is scanned, and each cash stack is cleared right after its
            // worth is added, so none is counted twice; for example, stacks worth 50 and 20 leave
            // total at 70 before the payout.
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack s = inv.getItem(i);
                if (s.getItem() instanceof CashItem) {
                    total += CashItem.valueOf(s);
                    inv.setItem(i, ItemStack.EMPTY);
                }
            }
            give(sp, Cash.toCash(total));
            Msg.ok(sp, "Dein Bargeld (" + Msg.money(total) + ") wurde in möglichst große Scheine gewechselt.");
        }
        return ItemInteractionResult.CONSUME;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (player instanceof ServerPlayer sp) {
            Msg.info(sp, "Wechselautomat: Rechtsklick mit Bargeld = in große Scheine wechseln"
                    + " | Schleichen + Rechtsklick = einen Schein klein machen");
        }
        return InteractionResult.CONSUME;
    }

    /**
     * Each stack is first offered to the inventory; when add reports false, whatever is left in
     * that stack is dropped at the player instead of being lost.
     */
    private static void give(ServerPlayer p, List<ItemStack> stacks) {
        for (ItemStack s : stacks) {
            if (!p.getInventory().add(s)) {
                p.drop(s, false);
            }
        }
    }
}
