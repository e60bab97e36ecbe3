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
 * Hausnummernschild: ein Schild an der Hauswand, das Hausnummer und Straße des Grundstücks
 * dahinter zeigt. FACING zeigt von der Wand weg; die Zeilen berechnet
 * {@link TextschildBlockEntity}.
 */
public class HausnummernschildBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final MapCodec<HausnummernschildBlock> CODEC = simpleCodec(HausnummernschildBlock::new);

    /** A thin plate against the wall, drawn for FACING south (wall to the north). */
    private static final Map<Direction, VoxelShape> SHAPES = FacingBlock.shapes(new double[][]{
            {2, 4, 0, 14, 12, 1}
    });

    public HausnummernschildBlock(BlockBehaviour.Properties p) {
        super(p);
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

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        Direction face = ctx.getClickedFace();
        // Clicked on the side of a wall: the sign hangs there and faces away from it. Otherwise it
        // faces the player.
        Direction facing = face != Direction.UP && face != Direction.DOWN
                ? face : ctx.getHorizontalDirection().getOpposite();
        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPES.get(state.getValue(FACING));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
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
        // The lines are computed on the server only and synced to the clients.
        return level.isClientSide() ? null
                : createTickerHelper(type, ModBlockEntities.TEXTSCHILD.get(), TextschildBlockEntity::serverTick);
    }
}
