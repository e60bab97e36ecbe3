// Stand-in for Minecraft's Level: the flat world's blocks (a map of changes over fixed terrain), block entities,
// entities, time and randomness. ServerLevel adds the server side; the client level reads the same world.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(
            ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("dimension")), ResourceLocation.withDefaultNamespace("overworld"));

    /** Height of the flat terrain: bedrock at -64, stone to 59, dirt to 62, grass at 63. */
    public static final int SURFACE_Y = 63;

    public final RandomSource random = RandomSource.create();
    private final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final DamageSources damageSources = new DamageSources();

    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, Integer> columnTop = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    /** Positions whose block ticks at random (growing crops); the server ticks them. */
    protected final Set<BlockPos> randomTicking = new HashSet<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    /** While set, setBlock remembers the first old state of each changed position (placement events undo with it). */
    public boolean captureBlockSnapshots;
    public final Map<BlockPos, BlockState> capturedBlockSnapshots = new LinkedHashMap<>();
    protected long gameTime;
    protected long dayTime;

    protected Level(boolean isClientSide, ResourceKey<Level> dimension) {
        this.isClientSide = isClientSide;
        this.dimension = dimension;
    }

    @Override
    public boolean isClientSide() { return isClientSide; }

    public ResourceKey<Level> dimension() { return dimension; }

    @Nullable
    public MinecraftServer getServer() { return null; }

    /**
     * Always empty here; Minecraft's levels hand out the server's registries.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }

    public DamageSources damageSources() { return damageSources; }

    public long getGameTime() { return gameTime; }

    public long getDayTime() { return dayTime; }

    // --- blocks ---

    public static BlockState terrainAt(int y) {
        if (y < -64 || y > SURFACE_Y) return Blocks.AIR.defaultBlockState();
        if (y == -64) return Blocks.BEDROCK.defaultBlockState();
        if (y < 60) return Blocks.STONE.defaultBlockState();
        if (y < SURFACE_Y) return Blocks.DIRT.defaultBlockState();
        return Blocks.GRASS_BLOCK.defaultBlockState();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        BlockState s = blocks.get(pos.asLong());
        return s != null ? s : terrainAt(pos.getY());
    }

    /**
     * Any position inside the build height counts as loaded here; Minecraft also needs the
     * position's chunk to be loaded.
     */
    public boolean isLoaded(BlockPos pos) { return !isOutsideBuildHeight(pos); }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }

    /**
     * Stores the state; the old block hears onRemove, a block entity that no longer fits is dropped,
     * an entity block gets its block entity and the new block hears onPlace.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // flags is never read, so no neighbour updates or client sync follow; in Minecraft these
        // flag bits (such as those in Block.UPDATE_ALL) control both.
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        if (captureBlockSnapshots) capturedBlockSnapshots.putIfAbsent(pos, old);
        long key = pos.asLong();
        if (state == terrainAt(pos.getY())) blocks.remove(key);
        else blocks.put(key, state);
        if (!state.isAir()) columnTop.merge(ChunkPos.asLong(pos.getX(), pos.getZ()), pos.getY(), Math::max);
        if (state.isRandomlyTicking()) randomTicking.add(pos);
        else randomTicking.remove(pos);
        if (!isClientSide) old.onRemove(this, pos, state, false);
        BlockEntity be = blockEntities.get(pos);
        if (be != null && (!state.hasBlockEntity() || !old.is(state.getBlock()))) {
            removeBlockEntity(pos);
            be = null;
        }
        if (getBlockState(pos) != state) return true;
        if (state.getBlock() instanceof EntityBlock eb) {
            if (be == null) {
                be = eb.newBlockEntity(pos, state);
                if (be != null) setBlockEntity(be);
            } else {
                be.setBlockState(state);
            }
        }
        if (!isClientSide) state.onPlace(this, pos, old, false);
        return true;
    }

    /** Breaks the block, dropping what it yields when asked to. */
    public boolean destroyBlock(BlockPos pos, boolean drop) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (drop) Block.dropResources(state, this, pos, getBlockEntity(pos));
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** The changed blocks over the terrain, for saving. */
    public Map<BlockPos, BlockState> changedBlocks() {
        Map<BlockPos, BlockState> out = new LinkedHashMap<>();
        blocks.forEach((k, v) -> out.put(BlockPos.of(k), v));
        return out;
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        int top = Math.max(SURFACE_Y, columnTop.getOrDefault(ChunkPos.asLong(x, z), SURFACE_Y));
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = Math.min(top, getMaxBuildHeight() - 1); y >= getMinBuildHeight(); y--)
            if (type.isOpaque().test(getBlockState(p.set(x, y, z)))) return y + 1;
        return getMinBuildHeight();
    }

    /**
     * Computed from the column at 0,0 here; Minecraft reads the spawn position stored in the level
     * data.
     */
    public BlockPos getSharedSpawnPos() { return new BlockPos(0, getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0); }

    /**
     * Empty here; Minecraft's levels use this to send the changed block to clients or re-render
     * it.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /**
     * Does nothing in this stub; Minecraft's server level sends the sound to nearby players.
     */
    public void playSound(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        addParticle(particle, false, x, y, z, dx, dy, dz);
    }

    // --- block entities ---

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    public void setBlockEntity(BlockEntity be) {
        be.setLevel(this);
        be.clearRemoved();
        BlockEntity old = blockEntities.put(be.getBlockPos(), be);
        if (old != null && old != be) old.setRemoved();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.setRemoved();
    }

    public Map<BlockPos, BlockEntity> blockEntitiesInChunk(int chunkX, int chunkZ) {
        Map<BlockPos, BlockEntity> out = new LinkedHashMap<>();
        blockEntities.forEach((p, be) -> {
            if (p.getX() >> 4 == chunkX && p.getZ() >> 4 == chunkZ) out.put(p, be);
        });
        return out;
    }

    public Map<BlockPos, BlockEntity> allBlockEntities() { return Collections.unmodifiableMap(blockEntities); }

    /**
     * A new LevelChunk on each call; Minecraft returns the chunk the level holds, the same object
     * on repeated calls.
     */
    public LevelChunk getChunk(int chunkX, int chunkZ) { return new LevelChunk(this, new ChunkPos(chunkX, chunkZ)); }

    // --- entities ---

    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entitiesByUuid.containsKey(entity.getUUID())) return false;
        entity.setLevel(this);
        entities.add(entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        return true;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
        entitiesByUuid.remove(entity.getUUID(), entity);
    }

    @Nullable
    public Entity getEntity(UUID uuid) {
        Entity e = entitiesByUuid.get(uuid);
        return e != null && !e.isRemoved() ? e : null;
    }

    public List<Entity> getAllEntities() { return Collections.unmodifiableList(entities); }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities)
            if (!e.isRemoved() && clazz.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(clazz.cast(e)))
                out.add(clazz.cast(e));
        return out;
    }

    // --- ticking ---

    /** One tick of the world: time, block entity tickers and every entity but the players. */
    public void tickWorld() {
        gameTime++;
        dayTime++;
        for (BlockEntity be : new ArrayList<>(blockEntities.values())) {
            if (be.isRemoved() || !(be.getBlockState().getBlock() instanceof EntityBlock eb)) continue;
            tickBlockEntity(be, eb);
        }
        for (Entity e : new ArrayList<>(entities)) {
            if (!e.isRemoved() && !(e instanceof Player)) e.tick();
            if (e.isRemoved()) removeEntity(e);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(T be, EntityBlock eb) {
        BlockEntityTicker<T> ticker = eb.getTicker(this, be.getBlockState(), (net.minecraft.world.level.block.entity.BlockEntityType<T>) be.getType());
        if (ticker != null) ticker.tick(this, be.getBlockPos(), be.getBlockState(), be);
    }
}
