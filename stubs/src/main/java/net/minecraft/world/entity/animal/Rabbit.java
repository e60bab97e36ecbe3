// Stand-in for Minecraft's Rabbit: a rabbit: eats carrots, drops rabbit and hide.
package net.minecraft.world.entity.animal;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Rabbit extends Animal {
    public Rabbit(EntityType<? extends Rabbit> type, Level level) {
        super(type, level);
    }

    /**
     * Minecraft's rabbits also take golden carrots and dandelions.
     */
    @Override
    public boolean isFood(ItemStack stack) { return stack.is(Items.CARROT); }

    @Override
    protected List<ItemStack> getDeathLoot() {
        List<ItemStack> out = new ArrayList<>();
        if (isBaby()) return out;
        // No rare rabbit's foot, which Minecraft's rabbit can drop.
        add(out, Items.RABBIT, 0, 1);
        add(out, Items.RABBIT_HIDE, 0, 1);
        return out;
    }

    private void add(List<ItemStack> out, Item item, int min, int max) {
        int n = min + random.nextInt(max - min + 1);
        if (n > 0) out.add(new ItemStack(item, n));
    }
}
