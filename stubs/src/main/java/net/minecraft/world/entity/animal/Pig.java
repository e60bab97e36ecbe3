// Stand-in for Minecraft's Pig: a pig: eats carrots, potatoes and beetroots, drops porkchops.
package net.minecraft.world.entity.animal;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * No saddle or riding here, unlike Minecraft's pig.
 */
public class Pig extends Animal {
    public Pig(EntityType<? extends Pig> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean isFood(ItemStack stack) { return stack.is(Items.CARROT) || stack.is(Items.POTATO) || stack.is(Items.BEETROOT); }

    @Override
    protected List<ItemStack> getDeathLoot() {
        List<ItemStack> out = new ArrayList<>();
        if (isBaby()) return out;
        add(out, Items.PORKCHOP, 1, 3);
        return out;
    }

    private void add(List<ItemStack> out, Item item, int min, int max) {
        int n = min + random.nextInt(max - min + 1);
        if (n > 0) out.add(new ItemStack(item, n));
    }
}
