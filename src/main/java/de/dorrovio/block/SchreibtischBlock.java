/*
 * Defines a desk block that passes six boxes to FacingBlock and, when a player right-clicks it on
 * the server, looks up the job site stored at its position and opens the workplace menu for it.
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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A desk. Right-click opens the workplace menu for the job site at this position.
 */
public class SchreibtischBlock extends FacingBlock {
    /**
     * Box corners as min x, y, z then max x, y, z on a 0–16 grid: a three-unit top slab over four
     * 2×2 legs, plus one more box hanging under the top.
     */
    private static final double[][] SHAPE = {
            {0, 13, 0, 16, 16, 16}, // top
            {1, 0, 1, 3, 13, 3}, {13, 0, 1, 15, 13, 3}, // legs
            {1, 0, 13, 3, 13, 15}, {13, 0, 13, 15, 13, 15}, // legs
            {9, 6, 1, 15, 13, 9}
    };

    public SchreibtischBlock(BlockBehaviour.Properties props) {
        super(props, SHAPE);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only on the server, where the player is a ServerPlayer, is the town data read and the
        // menu opened; the client side just reports success.
        if (player instanceof ServerPlayer p) {
            // The lookup result is handed to the menu unchanged, whatever the map holds for this
            // position.
            JobSite site = StadtData.get(p.server).jobSites.get(pos);
            Menus.openWorkplace(p, pos, site);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }
}
