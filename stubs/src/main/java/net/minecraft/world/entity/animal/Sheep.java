// Stand-in for Minecraft's Sheep: eats wheat, can be shorn for wool and drops mutton.
package net.minecraft.world.entity.animal;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Shearable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Sheep extends Animal implements Shearable {
    private boolean sheared;

    public Sheep(EntityType<? extends Sheep> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean isFood(ItemStack stack) { return stack.is(Items.WHEAT); }

    @Override
    public boolean readyForShearing() { return isAlive() && !sheared && !isBaby(); }

    /** Drops one to three wool; the wool grows back after a while. */
    @Override
    public void shear(SoundSource source) {
        // Always white wool and the sound source is ignored; Minecraft drops wool of the sheep's
        // colour.
        sheared = true;
        spawnAtLocation(new ItemStack(Items.WHITE_WOOL, 1 + random.nextInt(3)));
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Regrows by a 1-in-1000 chance per tick; in Minecraft wool returns when the sheep eats
        // grass.
        if (sheared && !level().isClientSide() && random.nextInt(1000) == 0) sheared = false;
    }

    @Override
    protected List<ItemStack> getDeathLoot() {
        List<ItemStack> out = new ArrayList<>();
        if (isBaby()) return out;
        out.add(new ItemStack(Items.MUTTON, 1 + random.nextInt(2)));
        if (!sheared) out.add(new ItemStack(Items.WHITE_WOOL));
        return out;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Sheared", sheared);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        sheared = tag.getBoolean("Sheared");
    }
}
