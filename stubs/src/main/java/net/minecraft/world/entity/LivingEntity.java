// Stand-in for Minecraft's LivingEntity: health, attributes, hands and equipment, sleeping, damage and death.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

public abstract class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    protected boolean dead;
    public boolean swinging;
    @Nullable
    private BlockPos sleepingPos;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
        if (supplier == null) {
            if (!"minecraft".equals(EntityType.getKey(type).getNamespace()))
                throw new IllegalStateException("Keine Attribute für " + EntityType.getKey(type) + " registriert");
            supplier = defaultAttributes();
        }
        supplier.values().forEach((a, v) -> attributes.put(a, new AttributeInstance(a, v)));
        this.health = getMaxHealth();
    }

    /** Attributes of the vanilla types that get none through the creation event. */
    protected AttributeSupplier defaultAttributes() { return createLivingAttributes().build(); }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.MOVEMENT_SPEED).add(Attributes.SCALE);
    }

    @Nullable
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.get(attribute); }

    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeInstance a = attributes.get(attribute);
        if (a == null) throw new IllegalArgumentException("Attribut fehlt an " + this);
        return a.getValue();
    }

    public float getSpeed() { return (float) getAttributeValue(Attributes.MOVEMENT_SPEED); }

    public float getHealth() { return health; }

    public void setHealth(float h) { this.health = Math.max(0, Math.min(getMaxHealth(), h)); }

    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }

    @Override
    public boolean isAlive() { return !isRemoved() && health > 0; }

    public boolean isBaby() { return false; }

    // --- hands and equipment ---

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }

    public ItemStack getOffhandItem() { return getItemInHand(InteractionHand.OFF_HAND); }

    /**
     * Only raises the flag, which nothing here clears; Minecraft also records the hand and swing
     * time and ends the swing after its duration.
     */
    public void swing(InteractionHand hand) { swinging = true; }

    // --- sleeping ---

    public boolean isSleeping() { return sleepingPos != null; }

    /** Lies down in the bed at pos and marks the bed occupied. */
    public void startSleeping(BlockPos pos) {
        BlockState s = level().getBlockState(pos);
        if (s.getBlock() instanceof BedBlock) level().setBlock(pos, s.setValue(BedBlock.OCCUPIED, true), 3);
        sleepingPos = pos.immutable();
        setPos(pos.getX() + 0.5, pos.getY() + 0.6875, pos.getZ() + 0.5);
    }

    public void stopSleeping() {
        if (sleepingPos != null) {
            BlockState s = level().getBlockState(sleepingPos);
            if (s.getBlock() instanceof BedBlock) level().setBlock(sleepingPos, s.setValue(BedBlock.OCCUPIED, false), 3);
            setPos(sleepingPos.getX() + 0.5, sleepingPos.getY() + 0.5625, sleepingPos.getZ() + 0.5);
        }
        sleepingPos = null;
    }

    // --- ticking, damage, death ---

    @Override
    public void tick() {
        super.tick();
        if (!isRemoved()) aiStep();
    }

    public void aiStep() {
        if (!level().isClientSide()) {
            serverAiStep();
            pushEntities();
        }
    }

    protected void serverAiStep() {
    }

    protected void pushEntities() {
    }

    @Override
    public boolean isPushable() { return isAlive(); }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Takes the raw amount straight off health, with no armour, invulnerability ticks or
        // damage events as in Minecraft, so two hits in one tick both count in full.
        if (level().isClientSide() || dead || !isAlive()) return false;
        setHealth(health - amount);
        if (health <= 0) die(source);
        return true;
    }

    /** Announces the death on the game bus, drops the loot and removes the entity. */
    public void die(DamageSource source) {
        if (dead || isRemoved()) return;
        // A cancelled death lifts health to 1 here, while Minecraft's die just returns; an
        // uncancelled one removes the entity at once, where Minecraft keeps the body about twenty
        // ticks first.
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            if (health <= 0) health = 1;
            return;
        }
        dead = true;
        health = 0;
        if (!level().isClientSide()) {
            for (ItemStack s : getDeathLoot()) spawnAtLocation(s);
            remove(RemovalReason.KILLED);
        }
    }

    /** What the entity leaves behind; the stand-in has no loot tables. */
    protected List<ItemStack> getDeathLoot() { return List.of(); }

    @Nullable
    public ItemEntity spawnAtLocation(ItemStack stack) {
        if (stack.isEmpty()) return null;
        ItemEntity e = new ItemEntity(level(), getX(), getY() + 0.5, getZ(), stack);
        level().addFreshEntity(e);
        return e;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
        CompoundTag eq = new CompoundTag();
        equipment.forEach((slot, stack) -> {
            if (!stack.isEmpty()) eq.put(slot.name(), stack.save(registryAccess()));
        });
        tag.put("Equipment", eq);
        CompoundTag attr = new CompoundTag();
        attributes.forEach((a, inst) -> attr.putDouble(a.value().getDescriptionId(), inst.getBaseValue()));
        tag.put("AttributeBases", attr);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        CompoundTag attr = tag.getCompound("AttributeBases");
        attributes.forEach((a, inst) -> {
            if (attr.contains(a.value().getDescriptionId())) inst.setBaseValue(attr.getDouble(a.value().getDescriptionId()));
        });
        if (tag.contains("Health")) health = tag.getFloat("Health");
        CompoundTag eq = tag.getCompound("Equipment");
        for (EquipmentSlot slot : EquipmentSlot.values())
            if (eq.contains(slot.name())) equipment.put(slot, ItemStack.parseOptional(registryAccess(), eq.getCompound(slot.name())));
    }
}
