// Stand-in for Minecraft's Animal: farm animals that stroll, fall in love when fed and breed a baby.
package net.minecraft.world.entity.animal;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Animal extends AgeableMob {
    private int inLove;

    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    @Override
    protected void registerGoals() {
        // Minecraft's Animal adds no goals; each animal registers its own, such as panic, tempt
        // and breed.
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 1.0));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    @Override
    protected AttributeSupplier defaultAttributes() {
        // Every animal gets 10 health and speed 0.2 here; in Minecraft each kind sets its own,
        // chickens 4 health.
        return createMobAttributes().add(Attributes.MAX_HEALTH, 10.0).add(Attributes.MOVEMENT_SPEED, 0.2).build();
    }

    public abstract boolean isFood(ItemStack stack);

    /**
     * The player is ignored; Minecraft records who fed the animal.
     */
    public void setInLove(@Nullable Player player) { this.inLove = 600; }

    public boolean isInLove() { return inLove > 0; }

    public void resetLove() { this.inLove = 0; }

    /** While in love, walks to a partner of the same kind that is in love too; close by they breed. */
    @Override
    public void aiStep() {
        // Breeding happens here, not in a breed goal as in Minecraft.
        super.aiStep();
        if (getAge() != 0) inLove = 0;
        if (inLove <= 0 || level().isClientSide()) return;
        inLove--;
        List<? extends Animal> partners = level().getEntitiesOfClass(getClass(), getBoundingBox().inflate(8.0),
                a -> a != this && a.isInLove());
        if (partners.isEmpty()) return;
        Animal partner = partners.get(0);
        if (distanceToSqr(partner) > 9.0) {
            getNavigation().moveTo(partner.getX(), partner.getY(), partner.getZ(), 1.0);
            return;
        }
        Animal baby = (Animal) getType().create(level());
        if (baby == null) return;
        baby.setAge(-24000);
        baby.moveTo(getX(), getY(), getZ(), 0f, 0f);
        level().addFreshEntity(baby);
        setAge(6000);
        partner.setAge(6000);
        resetLove();
        partner.resetLove();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("InLove", inLove);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inLove = tag.getInt("InLove");
    }
}
