// Stand-in for Minecraft's ChestMenu: rows of nine container slots above the player's inventory and hotbar.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int containerRows;

    /** Slots 0..rows*9-1 are the container's, then 27 main inventory slots (9-35), then the hotbar (0-8). */
    public ChestMenu(MenuType<?> type, int containerId, Inventory playerInventory, Container container, int rows) {
        // Minecraft's ChestMenu also calls the container's startOpen for the player after this
        // size check; this stub does not.
        super(type, containerId);
        if (container.getContainerSize() < rows * 9)
            throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than " + rows * 9);
        this.container = container;
        this.containerRows = rows;
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < 9; c++) addSlot(new Slot(container, c + r * 9, 8 + c * 18, 18 + r * 18));
        int top = 31 + rows * 18;
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++) addSlot(new Slot(playerInventory, 9 + c + r * 9, 8 + c * 18, top + r * 18));
        for (int c = 0; c < 9; c++) addSlot(new Slot(playerInventory, c, 8 + c * 18, top + 58));
    }

    public static ChestMenu oneRow(int id, Inventory inv) { return oneRow(id, inv, new SimpleContainer(9)); }

    public static ChestMenu oneRow(int id, Inventory inv, Container container) { return new ChestMenu(MenuType.GENERIC_9x1, id, inv, container, 1); }

    public static ChestMenu twoRows(int id, Inventory inv) { return new ChestMenu(MenuType.GENERIC_9x2, id, inv, new SimpleContainer(18), 2); }

    public static ChestMenu threeRows(int id, Inventory inv) { return threeRows(id, inv, new SimpleContainer(27)); }

    public static ChestMenu threeRows(int id, Inventory inv, Container container) {
        return new ChestMenu(MenuType.GENERIC_9x3, id, inv, container, 3);
    }

    public static ChestMenu fourRows(int id, Inventory inv) { return new ChestMenu(MenuType.GENERIC_9x4, id, inv, new SimpleContainer(36), 4); }

    public static ChestMenu fiveRows(int id, Inventory inv) { return new ChestMenu(MenuType.GENERIC_9x5, id, inv, new SimpleContainer(45), 5); }

    public static ChestMenu sixRows(int id, Inventory inv) { return sixRows(id, inv, new SimpleContainer(54)); }

    public static ChestMenu sixRows(int id, Inventory inv, Container container) {
        return new ChestMenu(MenuType.GENERIC_9x6, id, inv, container, 6);
    }

    /** Container slots go to the player's part (hotbar end first), the player's slots into the container. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        int split = containerRows * 9;
        boolean moved = index < split ? moveItemStackTo(stack, split, slots.size(), true) : moveItemStackTo(stack, 0, split, false);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        return before;
    }

    @Override
    public boolean stillValid(Player player) { return container.stillValid(player); }

    /**
     * Minecraft's ChestMenu also calls the container's stopOpen here; this stub only calls the
     * superclass.
     */
    @Override
    public void removed(Player player) { super.removed(player); }
}
