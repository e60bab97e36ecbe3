// Stand-in for Minecraft's Entity: position, rotation, identity, naming, removal and saving of anything in a level.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Entity implements SyncedDataHolder {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private final int id = NEXT_ID.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    public int tickCount;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    @Nullable
    private RemovalReason removalReason;
    @Nullable
    private Component customName;
    private boolean customNameVisible;
    private boolean shiftKeyDown;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public EntityType<?> getType() { return type; }

    public int getId() { return id; }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public RandomSource getRandom() { return random; }

    public RegistryAccess registryAccess() { return level.registryAccess(); }

    // --- position and movement ---

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public int getBlockX() { return (int) Math.floor(x); }

    public int getBlockY() { return (int) Math.floor(y); }

    public int getBlockZ() { return (int) Math.floor(z); }

    public Vec3 position() { return new Vec3(x, y, z); }

    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    public BlockPos getBlockPosBelowThatAffectsMyMovement() { return BlockPos.containing(x, y - 0.5, z); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public void moveTo(double x, double y, double z) { setPos(x, y, z); }

    public float getYRot() { return yRot; }

    public float getXRot() { return xRot; }

    public void setYRot(float yRot) { this.yRot = yRot; }

    /**
     * Clamps pitch to -90..90 on every set, so load and moveTo clamp as well; Minecraft's setXRot
     * stores the value as given and leaves clamping to callers such as turning.
     */
    public void setXRot(float xRot) { this.xRot = Math.max(-90f, Math.min(90f, xRot)); }

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 v) { this.deltaMovement = v; }

    public void setDeltaMovement(double dx, double dy, double dz) { this.deltaMovement = new Vec3(dx, dy, dz); }

    public float getBbWidth() { return type.getWidth(); }

    public float getBbHeight() { return type.getHeight(); }

    public AABB getBoundingBox() {
        double w = getBbWidth() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }

    public float getEyeHeight() { return getBbHeight() * 0.85f; }

    public double getEyeY() { return y + getEyeHeight(); }

    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }

    /** The unit vector the entity looks along. */
    public Vec3 getLookAngle() {
        double yr = Math.toRadians(yRot), xr = Math.toRadians(xRot);
        return new Vec3(-Math.sin(yr) * Math.cos(xr), -Math.sin(xr), Math.cos(yr) * Math.cos(xr));
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }

    public double distanceToSqr(Entity e) { return distanceToSqr(e.x, e.y, e.z); }

    /**
     * Any fluid at the feet block counts here, lava included, and fluid height is ignored;
     * Minecraft's isInWater reads a flag set each tick from contact with water only.
     */
    public boolean isInWater() { return !level.getFluidState(blockPosition()).isEmpty(); }

    /** Walks the block grid along the look ray and returns the first block that is not air. */
    public HitResult pick(double range, float partialTicks, boolean fluids) {
        Vec3 eye = getEyePosition();
        Vec3 dir = getLookAngle();
        BlockPos last = null;
        // Samples the ray every 0.05 blocks, ignores partialTicks and treats each non-air block as
        // a full cube, unlike Minecraft's clip, which tests exact shapes; a hit 0.4 east of and
        // 0.1 above the block centre reports EAST, the largest offset.
        for (double t = 0; t <= range; t += 0.05) {
            Vec3 p = eye.add(dir.x * t, dir.y * t, dir.z * t);
            BlockPos bp = BlockPos.containing(p.x, p.y, p.z);
            if (bp.equals(last)) continue;
            last = bp;
            var state = level.getBlockState(bp);
            if (!state.isAir() && (fluids || state.getFluidState().isEmpty())) {
                Direction face = Direction.UP;
                double fx = p.x - bp.getX() - 0.5, fy = p.y - bp.getY() - 0.5, fz = p.z - bp.getZ() - 0.5;
                double ax = Math.abs(fx), ay = Math.abs(fy), az = Math.abs(fz);
                if (ax >= ay && ax >= az) face = fx > 0 ? Direction.EAST : Direction.WEST;
                else if (az >= ay) face = fz > 0 ? Direction.SOUTH : Direction.NORTH;
                else face = fy > 0 ? Direction.UP : Direction.DOWN;
                return new BlockHitResult(p, face, bp, false);
            }
        }
        Vec3 end = eye.add(dir.x * range, dir.y * range, dir.z * range);
        return BlockHitResult.miss(end, Direction.UP, BlockPos.containing(end.x, end.y, end.z));
    }

    // --- life cycle ---

    public void tick() { tickCount++; }

    public boolean isAlive() { return removalReason == null; }

    public boolean isRemoved() { return removalReason != null; }

    public void remove(RemovalReason reason) { this.removalReason = reason; }

    public void discard() { remove(RemovalReason.DISCARDED); }

    public boolean hurt(DamageSource source, float amount) { return false; }

    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    public boolean isPushable() { return false; }

    public boolean isShiftKeyDown() { return shiftKeyDown; }

    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }

    public void sendSystemMessage(Component message) {
    }

    // --- names ---

    @Nullable
    public Component getCustomName() { return customName; }

    public void setCustomName(@Nullable Component name) { this.customName = name; }

    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }

    public Component getName() { return customName != null ? customName : type.getDescription(); }

    public Component getDisplayName() { return getName(); }

    // --- saving ---

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(x));
        pos.add(DoubleTag.valueOf(y));
        pos.add(DoubleTag.valueOf(z));
        tag.put("Pos", pos);
        ListTag rot = new ListTag();
        rot.add(FloatTag.valueOf(yRot));
        rot.add(FloatTag.valueOf(xRot));
        tag.put("Rotation", rot);
        tag.putUUID("UUID", uuid);
        // Only position, rotation, UUID and name are written, the name as plain text; Minecraft
        // writes many more keys and stores CustomName as component JSON, so load here rebuilds a
        // literal without styling.
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (customNameVisible) tag.putBoolean("CustomNameVisible", true);
        addAdditionalSaveData(tag);
        return tag;
    }

    /** Saves with the type id, as the world file needs; false for entities that are not saved. */
    public boolean save(CompoundTag tag) {
        // Every removed entity is refused here, while Minecraft still saves one removed with
        // UNLOADED_TO_CHUNK.
        if (isRemoved() || this instanceof Player) return false;
        tag.putString("id", EntityType.getKey(type).toString());
        saveWithoutId(tag);
        return true;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", 6);
        if (pos.size() == 3) setPos(((DoubleTag) pos.get(0)).getAsDouble(), ((DoubleTag) pos.get(1)).getAsDouble(),
                ((DoubleTag) pos.get(2)).getAsDouble());
        ListTag rot = tag.getList("Rotation", 5);
        if (rot.size() == 2) {
            setYRot(((FloatTag) rot.get(0)).getAsFloat());
            setXRot(((FloatTag) rot.get(1)).getAsFloat());
        }
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        if (tag.contains("CustomName")) customName = Component.literal(tag.getString("CustomName"));
        customNameVisible = tag.getBoolean("CustomNameVisible");
        readAdditionalSaveData(tag);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "', " + String.format("%.1f, %.1f, %.1f", x, y, z) + "]";
    }

    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, CHANGED_DIMENSION }
}
