// Stand-in for Minecraft's HopperBlockEntity: only its static helper that pushes a stack into a container.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class HopperBlockEntity {
    private HopperBlockEntity() {}

    /** Moves as much of stack as fits into destination (merging first, then empty slots); returns the rest. */
    public static ItemStack addItem(@Nullable Container source, Container destination, ItemStack stack, @Nullable Direction side) {
        int size = destination.getContainerSize();
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = 0; i < size && !stack.isEmpty(); i++) {
                if (!destination.canPlaceItem(i, stack)) continue;
                ItemStack in = destination.getItem(i);
                if (pass == 0 && !in.isEmpty() && ItemStack.isSameItemSameComponents(in, stack)) {
                    int room = Math.min(destination.getMaxStackSize(), in.getMaxStackSize()) - in.getCount();
                    int n = Math.min(room, stack.getCount());
                    if (n > 0) {
                        in.grow(n);
                        stack.shrink(n);
                        destination.setChanged();
                    }
                } else if (pass == 1 && in.isEmpty()) {
                    int n = Math.min(stack.getCount(), Math.min(destination.getMaxStackSize(), stack.getMaxStackSize()));
                    destination.setItem(i, stack.split(n));
                }
            }
        }
        return stack;
    }
}
