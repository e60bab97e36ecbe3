package de.dorrovio.block;

import de.dorrovio.data.StadtData;
import de.dorrovio.menu.Menus;
import de.dorrovio.util.Cash;
import de.dorrovio.util.Msg;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Bankautomat: Rechtsklick öffnet das Bankmenü (abheben, Bargeld einzahlen).
 * /bank abheben funktioniert nur in seiner Nähe.
 */
public class BankautomatBlock extends Block {
    public BankautomatBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (player instanceof ServerPlayer sp) Menus.openBank(sp, pos);
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    /** Bucht den Betrag vom Konto ab und zahlt ihn als Bargeld aus. */
    public static void withdraw(ServerPlayer p, StadtData data, long amount) {
        // The bank menu passes typed input through unchecked, so zero and below are refused here.
        if (amount <= 0) {
            Msg.error(p, "Bitte einen Betrag über 0 eingeben.");
            return;
        }
        // The account is debited first; cash is only paid out when that succeeded.
        if (!data.withdraw(p.getUUID(), amount)) {
            Msg.error(p, "Nicht genug Geld auf dem Konto (" + Msg.money(data.balance(p.getUUID())) + ").");
            return;
        }
        Cash.give(p, amount);
        Msg.ok(p, Msg.money(amount) + " abgehoben.");
    }
}
