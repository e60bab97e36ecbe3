/*
 * Directional sign block whose state holds only a horizontal FACING, set at placement so the front
 * faces the player. Its outline comes from a per-direction shape table built once from boxes given
 * for south. Each block gets a TextschildBlockEntity, and its serverTick runs every tick on the
 * server only; the client gets no ticker.
 */
package de.dorrovio.block;

import com.mojang.serialization.MapCodec;

import de.dorrovio.registry.ModBlockEntities;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Straßenschild für die Ecke: ein Pfosten mit Schild, vorne die nächste Straße, hinten die
 * zweitnächste (berechnet von {@link TextschildBlockEntity}). Bewusst keine Unterklasse des
 * Hausnummernschilds, das sonst dessen Zeilen bekäme.
 */
public class StrassenschildBlock extends BaseEntityBlock {
    /**
     * Shared with HorizontalDirectionalBlock, so it takes only the four horizontal directions.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final MapCodec<StrassenschildBlock> CODEC = simpleCodec(StrassenschildBlock::new);

    /** Pole plus plate at the top, drawn for FACING south. */
    private static final Map<Direction, VoxelShape> SHAPES = FacingBlock.shapes(new double[][]{
            {7, 0, 7, 9, 16, 9},
            {1, 10, 7, 15, 15, 9}
    });

    public StrassenschildBlock(BlockBehaviour.Properties p) {
        super(p);
        // South is the default because the shape boxes are given for south.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING);
    }

    /**
     * Example: a player looking north gets FACING south, so the front turns back toward them.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The front (first line) faces the player who places it.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // The lookup needs the table to hold an entry for each of the four horizontal directions.
        return SHAPES.get(state.getValue(FACING));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Overrides BaseEntityBlock's invisible default so the block model is drawn.
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TextschildBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client side gets no ticker. On the server, createTickerHelper returns a ticker only
        // when the requested type is TEXTSCHILD; any other type gets null.
        return level.isClientSide() ? null
                : createTickerHelper(type, ModBlockEntities.TEXTSCHILD.get(), TextschildBlockEntity::serverTick);
    }
}
