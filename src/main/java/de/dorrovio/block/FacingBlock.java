package de.dorrovio.block;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Möbel mit Blickrichtung: schaut beim Aufstellen zum Spieler und hat eine eigene Form
 * aus Teilquadern, die mit der Blickrichtung gedreht wird.
 */
public class FacingBlock extends Block {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    private final Map<Direction, VoxelShape> shapes;

    /**
     * @param shape Teilquader {x1, y1, z1, x2, y2, z2} in Pixeln (0–16), gezeichnet für
     *              Blickrichtung Süden.
     */
    public FacingBlock(BlockBehaviour.Properties props, double[][] shape) {
        super(props);
        this.shapes = shapes(shape);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The front faces the player who places it.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return shapes.get(state.getValue(FACING));
    }

    /** The boxes for each horizontal facing, drawn for SOUTH and turned about the block centre. */
    static Map<Direction, VoxelShape> shapes(double[][] boxes) {
        Map<Direction, VoxelShape> map = new EnumMap<>(Direction.class);
        for (Direction d : new Direction[]{Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST}) {
            VoxelShape[] parts = new VoxelShape[boxes.length - 1];
            for (int i = 1; i < boxes.length; i++) parts[i - 1] = turned(boxes[i], d);
            map.put(d, Shapes.or(turned(boxes[0], d), parts));
        }
        return map;
    }

    private static VoxelShape turned(double[] b, Direction d) {
        double x1 = b[0], y1 = b[1], z1 = b[2], x2 = b[3], y2 = b[4], z2 = b[5];
        return switch (d) {
            // half a turn: x → 16 − x, z → 16 − z
            case NORTH -> Block.box(16 - x2, y1, 16 - z2, 16 - x1, y2, 16 - z1);
            // a quarter turn from south to east: (x, z) → (z, 16 − x)
            case EAST -> Block.box(z1, y1, 16 - x2, z2, y2, 16 - x1);
            // a quarter turn from south to west: (x, z) → (16 − z, x)
            case WEST -> Block.box(16 - z2, y1, x1, 16 - z1, y2, x2);
            default -> Block.box(x1, y1, z1, x2, y2, z2);
        };
    }
}
