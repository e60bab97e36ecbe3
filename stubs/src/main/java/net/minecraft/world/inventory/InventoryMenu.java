// Stand-in for Minecraft's InventoryMenu: the player's own inventory screen (no crafting grid).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

/**
 * Slot order: 0-3 armour (head, chest, legs, feet = inventory 39..36), 4-30 main inventory (9-35),
 * 31-39 hotbar (0-8), 40 offhand (40).
 */
public class InventoryMenu extends AbstractContainerMenu {
    /**
     * Minecraft numbers these 5, 9, 36 and 45, because its slots 0-4 are the crafting result and
     * grid.
     */
    public static final int ARMOR_SLOT_START = 0;
    public static final int INV_SLOT_START = 4;
    public static final int USE_ROW_SLOT_START = 31;
    public static final int SHIELD_SLOT = 40;

    public final boolean active;
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.active = active;
        this.owner = owner;
        ArmorItem.Type[] order = {ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS};
        for (int i = 0; i < 4; i++) {
            ArmorItem.Type type = order[i];
            addSlot(new Slot(inventory, Inventory.INVENTORY_SIZE + type.armorSlot(), 8, 8 + i * 18) {
                // Only an ArmorItem of this type fits here; Minecraft instead asks the owner which
                // equipment slot a stack belongs in, and it also stops curse-of-binding pieces
                // being taken out outside creative mode.
                @Override
                public boolean mayPlace(ItemStack stack) { return stack.getItem() instanceof ArmorItem a && a.getType() == type; }

                @Override
                public int getMaxStackSize() { return 1; }
            });
        }
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++) addSlot(new Slot(inventory, 9 + c + r * 9, 8 + c * 18, 84 + r * 18));
        for (int c = 0; c < 9; c++) addSlot(new Slot(inventory, c, 8 + c * 18, 142));
        addSlot(new Slot(inventory, Inventory.SLOT_OFFHAND, 77, 62));
    }

    public Player getOwner() { return owner; }

    /** Armour goes onto its empty armour slot; otherwise main and hotbar trade, armour and offhand go to either. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        int armorTarget = stack.getItem() instanceof ArmorItem a ? 3 - a.getType().armorSlot() : -1;
        boolean moved;
        if (index < INV_SLOT_START || index == SHIELD_SLOT) moved = moveItemStackTo(stack, INV_SLOT_START, SHIELD_SLOT, false);
        else if (armorTarget >= 0 && !slots.get(armorTarget).hasItem()) moved = moveItemStackTo(stack, armorTarget, armorTarget + 1, false);
        else if (index < USE_ROW_SLOT_START) moved = moveItemStackTo(stack, USE_ROW_SLOT_START, SHIELD_SLOT, false);
        else moved = moveItemStackTo(stack, INV_SLOT_START, USE_ROW_SLOT_START, false);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        return before;
    }

    @Override
    public boolean stillValid(Player player) { return true; }
}
