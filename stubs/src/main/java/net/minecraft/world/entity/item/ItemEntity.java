// Stand-in for Minecraft's ItemEntity: a dropped stack that lies where it fell.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;
    private int age;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    /**
     * No random toss motion is given, unlike Minecraft's constructor.
     */
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setYRot(random.nextFloat() * 360f);
        this.item = stack;
    }

    public ItemStack getItem() { return item; }

    public void setItem(ItemStack stack) { this.item = stack; }

    public void setPickUpDelay(int ticks) { this.pickupDelay = ticks; }

    public int getAge() { return age; }

    @Override
    public boolean isAlive() { return super.isAlive() && !item.isEmpty(); }

    @Override
    public void tick() {
        // Never falls, merges or despawns here; in Minecraft an item vanishes after 6000 ticks.
        super.tick();
        if (pickupDelay > 0) pickupDelay--;
        age++;
        if (item.isEmpty()) discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.put("Item", item.save(registryAccess()));
        tag.putShort("Age", (short) Math.min(age, Short.MAX_VALUE));
        tag.putShort("PickupDelay", (short) pickupDelay);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        item = ItemStack.parseOptional(registryAccess(), tag.getCompound("Item"));
        age = tag.getShort("Age");
        pickupDelay = tag.getShort("PickupDelay");
    }
}
