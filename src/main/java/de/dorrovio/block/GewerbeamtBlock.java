/*
 * Right-clicking this block opens the business-office menu for the town whose area contains the
 * block, or sends the player an error if the block stands in no town.
 */
package de.dorrovio.block;

import de.dorrovio.data.StadtData;
import de.dorrovio.data.Town;
import de.dorrovio.menu.Menus;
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
 * Gewerbeamt: Rechtsklick öffnet das Gewerbeamt der Stadt, in der der Block steht –
 * Anträge mit Prüfbogen für den Bürgermeister, eigene Gewerbe und das Register für alle.
 */
public class GewerbeamtBlock extends Block {
    public GewerbeamtBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only the server side looks up the town and opens menus; on the client nothing happens
        // beyond the returned result.
        if (player instanceof ServerPlayer sp) {
            // A null town means the position lies in no town, so the menu is not opened.
            Town town = StadtData.get(sp.server).townAt(pos);
            if (town == null) Msg.error(sp, "Dieses Gewerbeamt steht in keiner Stadt.");
            else Menus.openOffice(sp, pos, town.name);
        }
        // This returns SUCCESS on the client and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }
}
