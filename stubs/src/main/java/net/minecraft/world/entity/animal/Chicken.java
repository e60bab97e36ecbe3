// Stand-in for Minecraft's Chicken: a chicken: eats seeds, drops chicken and feathers.
package net.minecraft.world.entity.animal;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * Lays no eggs here, unlike Minecraft's chicken.
 */
public class Chicken extends Animal {
    public Chicken(EntityType<? extends Chicken> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean isFood(ItemStack stack) { return stack.is(Items.WHEAT_SEEDS) || stack.is(Items.BEETROOT_SEEDS); }

    @Override
    protected List<ItemStack> getDeathLoot() {
        List<ItemStack> out = new ArrayList<>();
        if (isBaby()) return out;
        add(out, Items.CHICKEN, 1, 1);
        add(out, Items.FEATHER, 0, 2);
        return out;
    }

    private void add(List<ItemStack> out, Item item, int min, int max) {
        int n = min + random.nextInt(max - min + 1);
        if (n > 0) out.add(new ItemStack(item, n));
    }
}
