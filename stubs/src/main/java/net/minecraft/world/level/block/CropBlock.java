// Stand-in for Minecraft's CropBlock: a crop on farmland that ages by random ticks and drops its harvest.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class CropBlock extends Block {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;
    private final Supplier<Item> seed;
    private final Supplier<Item> produce;
    private final int produceMin;
    private final int produceMax;

    /** seed: what is planted and cloned; produce: the harvest, min..max of it when ripe. */
    public CropBlock(Properties properties, Supplier<Item> seed, Supplier<Item> produce, int produceMin, int produceMax) {
        super(properties);
        this.seed = seed;
        this.produce = produce;
        this.produceMin = produceMin;
        this.produceMax = produceMax;
        registerDefaultState(stateDefinition.any().setValue(getAgeProperty(), 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(getAgeProperty());
    }

    protected IntegerProperty getAgeProperty() { return AGE; }

    public int getMaxAge() { return 7; }

    public int getAge(BlockState state) { return state.getValue(getAgeProperty()); }

    public BlockState getStateForAge(int age) { return defaultBlockState().setValue(getAgeProperty(), age); }

    public boolean isMaxAge(BlockState state) { return getAge(state) >= getMaxAge(); }

    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) { return new ItemStack(seed.get()); }

    /**
     * Needs only farmland below here; Minecraft also needs enough light or open sky.
     */
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return level.getBlockState(pos.below()).is(Blocks.FARMLAND);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return box(0, 0, 0, 16, 2 + 2 * Math.min(7, getAge(state)), 16);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return Shapes.empty();
    }

    @Override
    protected boolean isRandomlyTicking(BlockState state) { return !isMaxAge(state); }

    /** Grows one stage now and then, as long as it stands on farmland. */
    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // A flat one-in-three chance per tick here; Minecraft needs light level nine and scales
        // growth by nearby farmland moisture.
        if (!isMaxAge(state) && canSurvive(state, level, pos) && random.nextInt(3) == 0)
            level.setBlock(pos, getStateForAge(getAge(state) + 1), UPDATE_CLIENTS);
    }

    @Override
    public List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos) {
        List<ItemStack> out = new ArrayList<>();
        if (!isMaxAge(state)) {
            out.add(new ItemStack(seed.get()));
            return out;
        }
        // Counts are uniform draws here, e.g. carrots 2 + nextInt(4) gives 2 to 5; Minecraft's
        // loot tables use binomial bonuses and fortune.
        int n = produceMin + level.random.nextInt(produceMax - produceMin + 1);
        out.add(new ItemStack(produce.get(), n));
        if (seed.get() != produce.get()) out.add(new ItemStack(seed.get(), 1 + level.random.nextInt(3)));
        return out;
    }
}
