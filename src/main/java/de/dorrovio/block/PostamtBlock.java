/*
 * Block for the post office: on a server player's right-click it opens the workplace menu when
 * sneaking at a position registered as a job site, and the post office menu otherwise. The return
 * value is SUCCESS on the client and CONSUME on the server.
 */
package de.dorrovio.block;

import de.dorrovio.data.JobSite;
import de.dorrovio.data.StadtData;
import de.dorrovio.menu.Menus;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** Postamt: Rechtsklick öffnet das Postamt, Schleichen plus Rechtsklick den
 *  Arbeitsplatz, falls an diesem Block einer eingerichtet ist. */
public class PostamtBlock extends Block {
    public PostamtBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (player instanceof ServerPlayer sp) {
            JobSite site = StadtData.get(sp.server).jobSites.get(pos);
            // Sneaking at a block that has no job site still opens the post office.
            if (sp.isShiftKeyDown() && site != null) Menus.openWorkplace(sp, pos, site);
            else Menus.openPostOffice(sp, pos);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }
}
