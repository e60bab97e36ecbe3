// Stand-in for Minecraft's Cow: a cow: eats wheat, drops beef and leather.
package net.minecraft.world.entity.animal;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * No milking with a bucket here, unlike Minecraft's cow.
 */
public class Cow extends Animal {
    public Cow(EntityType<? extends Cow> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean isFood(ItemStack stack) { return stack.is(Items.WHEAT); }

    @Override
    protected List<ItemStack> getDeathLoot() {
        List<ItemStack> out = new ArrayList<>();
        if (isBaby()) return out;
        add(out, Items.BEEF, 1, 3);
        add(out, Items.LEATHER, 0, 2);
        return out;
    }

    private void add(List<ItemStack> out, Item item, int min, int max) {
        int n = min + random.nextInt(max - min + 1);
        if (n > 0) out.add(new ItemStack(item, n));
    }
}
