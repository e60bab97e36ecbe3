// Stand-in for Minecraft's AbstractContainerMenu: the slots of an open container and what clicks on them do.
package net.minecraft.world.inventory;

import javax.annotation.Nullable;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    /** Slot id of a click outside the window. */
    public static final int SLOT_CLICKED_OUTSIDE = -999;
    /** Guards QUICK_MOVE against a quickMoveStack that never stops. */
    private static final int MAX_QUICK_MOVES = 128;

    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    @Nullable
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    /** Copies of what every slot holds. */
    public NonNullList<ItemStack> getItems() {
        NonNullList<ItemStack> out = NonNullList.create();
        for (Slot s : slots) out.add(s.getItem().copy());
        return out;
    }

    /** The stack on the mouse cursor. */
    public ItemStack getCarried() { return carried; }

    public void setCarried(ItemStack stack) { carried = stack.isEmpty() ? ItemStack.EMPTY : stack; }

    public abstract boolean stillValid(Player player);

    /** Shift-click: moves the slot's stack elsewhere; returns a copy of what was there, or EMPTY if nothing moved. */
    public abstract ItemStack quickMoveStack(Player player, int index);

    /** The menu closes: the carried stack goes back into the inventory (or is dropped). */
    public void removed(Player player) {
        if (carried.isEmpty()) return;
        ItemStack s = carried;
        carried = ItemStack.EMPTY;
        if (player.isAlive()) player.getInventory().placeItemBackInInventory(s);
        else player.drop(s, false);
    }

    /** A click on slot slotId (or SLOT_CLICKED_OUTSIDE) with a mouse button or hotbar key. */
    public void clicked(int slotId, int button, ClickType type, Player player) {
        switch (type) {
            case PICKUP -> pickup(slotId, button, player);
            case QUICK_MOVE -> quickMove(slotId, player);
            case SWAP -> swap(slotId, button, player);
            case CLONE -> cloneStack(slotId, player);
            case THROW -> throwStack(slotId, button, player);
            case PICKUP_ALL -> pickupAll(slotId, button, player);
            case QUICK_CRAFT -> { } // mouse dragging is not simulated
        }
    }

    private boolean validSlot(int slotId) { return slotId >= 0 && slotId < slots.size(); }

    /** Left click (0) takes, puts, merges or swaps whole stacks; right click (1) takes half or puts one. */
    private void pickup(int slotId, int button, Player player) {
        if (button != 0 && button != 1) return;
        if (slotId == SLOT_CLICKED_OUTSIDE) {
            if (carried.isEmpty()) return;
            if (button == 0) {
                player.drop(carried, true);
                setCarried(ItemStack.EMPTY);
            } else {
                player.drop(carried.split(1), true);
                setCarried(carried);
            }
            return;
        }
        if (!validSlot(slotId)) return;
        Slot slot = slots.get(slotId);
        ItemStack inSlot = slot.getItem();
        if (inSlot.isEmpty()) {
            if (!carried.isEmpty()) setCarried(slot.safeInsert(carried, button == 0 ? carried.getCount() : 1));
        } else if (slot.mayPickup(player)) {
            if (carried.isEmpty()) {
                ItemStack taken = slot.remove(button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2);
                setCarried(taken);
                slot.onTake(player, taken);
            } else if (slot.mayPlace(carried)) {
                if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                    setCarried(slot.safeInsert(carried, button == 0 ? carried.getCount() : 1));
                } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                    slot.set(carried);
                    setCarried(inSlot);
                    slot.onTake(player, inSlot);
                }
            } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                int n = Math.min(inSlot.getCount(), carried.getMaxStackSize() - carried.getCount());
                if (n > 0) {
                    ItemStack taken = slot.remove(n);
                    carried.grow(taken.getCount());
                    slot.onTake(player, taken);
                }
            }
        }
        slot.setChanged();
    }

    /** Shift-click, repeated while it keeps moving the same kind of item. */
    private void quickMove(int slotId, Player player) {
        if (!validSlot(slotId)) return;
        Slot slot = slots.get(slotId);
        if (!slot.mayPickup(player)) return;
        ItemStack moved = quickMoveStack(player, slotId);
        for (int i = 0; i < MAX_QUICK_MOVES && !moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved); i++)
            moved = quickMoveStack(player, slotId);
    }

    /** Number key: exchanges the slot with hotbar slot button (0-8) or the offhand (40). */
    private void swap(int slotId, int button, Player player) {
        if (!validSlot(slotId) || !(button >= 0 && button < Inventory.SELECTION_SIZE || button == Inventory.SLOT_OFFHAND)) return;
        Inventory inv = player.getInventory();
        Slot slot = slots.get(slotId);
        ItemStack fromInv = inv.getItem(button);
        ItemStack inSlot = slot.getItem();
        if (fromInv.isEmpty() && inSlot.isEmpty()) return;
        if (fromInv.isEmpty()) {
            if (!slot.mayPickup(player)) return;
            inv.setItem(button, inSlot);
            slot.set(ItemStack.EMPTY);
            slot.onTake(player, inSlot);
        } else if (inSlot.isEmpty()) {
            if (!slot.mayPlace(fromInv)) return;
            int max = slot.getMaxStackSize(fromInv);
            if (fromInv.getCount() > max) {
                slot.set(fromInv.split(max));
            } else {
                inv.setItem(button, ItemStack.EMPTY);
                slot.set(fromInv);
            }
        } else if (slot.mayPickup(player) && slot.mayPlace(fromInv)) {
            int max = slot.getMaxStackSize(fromInv);
            if (fromInv.getCount() > max) {
                slot.set(fromInv.split(max));
                slot.onTake(player, inSlot);
                if (!inv.add(inSlot)) player.drop(inSlot, true);
            } else {
                inv.setItem(button, inSlot);
                slot.set(fromInv);
                slot.onTake(player, inSlot);
            }
        }
    }

    /** Middle click in creative: a full stack of the slot's item onto the cursor. */
    private void cloneStack(int slotId, Player player) {
        if (!player.getAbilities().instabuild || !carried.isEmpty() || !validSlot(slotId)) return;
        ItemStack s = slots.get(slotId).getItem();
        if (!s.isEmpty()) setCarried(s.copyWithCount(s.getMaxStackSize()));
    }

    /** Q on a slot: button 0 drops one item, 1 the whole stack. */
    private void throwStack(int slotId, int button, Player player) {
        if (!carried.isEmpty() || !validSlot(slotId)) return;
        Slot slot = slots.get(slotId);
        if (!slot.hasItem() || !slot.mayPickup(player)) return;
        ItemStack s = slot.remove(button == 0 ? 1 : slot.getItem().getCount());
        slot.onTake(player, s);
        player.drop(s, true);
    }

    /** Double click: gathers equal items onto the cursor, partial stacks before full ones. */
    private void pickupAll(int slotId, int button, Player player) {
        if (carried.isEmpty() || !validSlot(slotId)) return;
        Slot clicked = slots.get(slotId);
        if (clicked.hasItem() && clicked.mayPickup(player)) return;
        int n = slots.size();
        for (int pass = 0; pass < 2; pass++) {
            for (int k = 0; k < n && carried.getCount() < carried.getMaxStackSize(); k++) {
                Slot s = slots.get(button == 0 ? k : n - 1 - k);
                ItemStack in = s.getItem();
                if (in.isEmpty() || !ItemStack.isSameItemSameComponents(in, carried) || !s.mayPickup(player)) continue;
                if (pass == 0 && in.getCount() >= in.getMaxStackSize()) continue;
                ItemStack taken = s.remove(Math.min(in.getCount(), carried.getMaxStackSize() - carried.getCount()));
                carried.grow(taken.getCount());
                s.onTake(player, taken);
            }
        }
    }

    /**
     * Moves stack into the slots start..end-1 (backwards if reverse): onto equal stacks first, then into empty slots
     * that accept it. The stack shrinks by what moved; true if anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                Slot slot = slots.get(reverse ? end - 1 - k : start + k);
                ItemStack in = slot.getItem();
                if (in.isEmpty() || !ItemStack.isSameItemSameComponents(stack, in)) continue;
                int n = Math.min(stack.getCount(), slot.getMaxStackSize(in) - in.getCount());
                if (n > 0) {
                    in.grow(n);
                    stack.shrink(n);
                    slot.setChanged();
                    moved = true;
                }
            }
        }
        for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
            Slot slot = slots.get(reverse ? end - 1 - k : start + k);
            if (slot.hasItem() || !slot.mayPlace(stack)) continue;
            slot.set(stack.split(slot.getMaxStackSize(stack)));
            moved = true;
        }
        return moved;
    }
}
