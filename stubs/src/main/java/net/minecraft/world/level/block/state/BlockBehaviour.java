// Stand-in for Minecraft's BlockBehaviour: a block's overridable behaviour and the state methods that call it.
package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
    }

    public Properties properties() { return properties; }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hit) {
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    /** Called after the block at pos was replaced; the level drops a stale block entity itself. */
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
    }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return Shapes.block();
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return hasCollision ? getShape(state, level, pos, ctx) : Shapes.empty();
    }

    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }

    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    protected FluidState getFluidState(BlockState state) { return FluidState.EMPTY; }

    /**
     * Always false unless a subclass overrides it; Minecraft returns the flag set by the
     * properties' randomTicks(), which this stub's Properties lacks.
     */
    protected boolean isRandomlyTicking(BlockState state) { return false; }

    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    /** Settings a block is built from. */
    public static class Properties {
        boolean hasCollision = true;
        boolean replaceable;
        boolean air;
        boolean occlusion = true;
        float destroyTime;
        float explosionResistance;
        ToIntFunction<BlockState> lightEmission = s -> 0;

        public static Properties of() { return new Properties(); }

        public Properties strength(float destroyTime, float resistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = resistance;
            return this;
        }

        public Properties strength(float strength) { return strength(strength, strength); }

        public Properties lightLevel(ToIntFunction<BlockState> light) {
            this.lightEmission = light;
            return this;
        }

        public Properties noCollission() {
            this.hasCollision = false;
            this.occlusion = false;
            return this;
        }

        public Properties noOcclusion() {
            this.occlusion = false;
            return this;
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        /**
         * Minecraft's air() only marks the block as air; this stub also turns off collision and
         * makes it replaceable.
         */
        public Properties air() {
            this.air = true;
            this.hasCollision = false;
            this.replaceable = true;
            return this;
        }

    }

    /** The per-state view of a block that the world stores. */
    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) {
            super(owner, values);
        }

        protected abstract BlockState asState();

        public Block getBlock() { return owner; }

        public boolean is(Block block) { return owner == block; }

        public boolean is(TagKey<Block> tag) { return tag.contains(owner); }

        public boolean isAir() { return owner.properties().air; }

        public boolean canBeReplaced() { return owner.properties().replaceable; }

        public boolean hasBlockEntity() { return owner instanceof net.minecraft.world.level.block.EntityBlock; }

        public FluidState getFluidState() { return owner.getFluidState(asState()); }

        public int getLightEmission(BlockGetter level, BlockPos pos) { return owner.properties().lightEmission.applyAsInt(asState()); }

        public int getLightEmission() { return owner.properties().lightEmission.applyAsInt(asState()); }

        public VoxelShape getShape(BlockGetter level, BlockPos pos) { return owner.getShape(asState(), level, pos, CollisionContext.empty()); }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
            return owner.getCollisionShape(asState(), level, pos, CollisionContext.empty());
        }

        public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(asState(), level, pos); }

        /** Full, occluding cubes hide what lies behind them. */
        public boolean isSolidRender(BlockGetter level, BlockPos pos) {
            return owner.properties().occlusion && getShape(level, pos).isFullBlock();
        }

        /** A face is sturdy when the block's shape covers the whole face. */
        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
            return getCollisionShape(level, pos).coversFace(face);
        }

        public boolean blocksMotion() { return !isAir() && owner.properties().hasCollision; }

        public boolean isRandomlyTicking() { return owner.isRandomlyTicking(asState()); }

        public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) { owner.randomTick(asState(), level, pos, random); }

        public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
            return owner.useWithoutItem(asState(), level, hit.getBlockPos(), player, hit);
        }

        public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
            return owner.useItemOn(stack, asState(), level, hit.getBlockPos(), player, hand, hit);
        }

        public void onRemove(Level level, BlockPos pos, BlockState newState, boolean moved) {
            owner.onRemove(asState(), level, pos, newState, moved);
        }

        public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean moved) {
            owner.onPlace(asState(), level, pos, oldState, moved);
        }

        public RenderShape getRenderShape() { return owner.getRenderShape(asState()); }
    }
}
