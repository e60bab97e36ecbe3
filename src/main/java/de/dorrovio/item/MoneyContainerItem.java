/*
 * Handles a cash container item whose contents live in the stack's CONTAINER component. Using it
 * opens a chest-style menu over an ItemBackedContainer, which loads that component and writes it
 * back whenever it changes. MoneyMenu blocks moving the open container, swapping it out, or
 * putting a container inside another. After each click or shift-move it throws non-cash items back
 * out. totalValue sums the stored cash for the tooltip.
 */
package de.dorrovio.item;

import de.dorrovio.util.Msg;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;

/**
 * Geldbehälter: ein kleiner Container im Inventar, in den nur Bargeld passt.
 * Der gespeicherte Betrag wird im Tooltip angezeigt.
 */
public class MoneyContainerItem extends Item {
    /**
     * Number of 9-slot rows; it sets both the slot count and the menu layout.
     */
    private final int rows;

    public MoneyContainerItem(int rows, Properties props) {
        super(props);
        this.rows = rows;
    }

    /** Summe aller Münzen im Behälter. */
    public static long totalValue(ItemStack stack) {
        long sum = 0;
        // Each non-empty stored stack adds CashItem.valueOf; an empty container gives 0.
        for (ItemStack s : stack.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).nonEmptyItems()) {
            sum += CashItem.valueOf(s);
        }
        return sum;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer sp) {
            // Remembers the inventory index holding the open container: the selected hotbar slot
            // for the main hand, SLOT_OFFHAND for the off hand.
            int lockedSlot = hand == InteractionHand.MAIN_HAND ? sp.getInventory().selected : Inventory.SLOT_OFFHAND;
            // The container wraps this exact stack, so its changes land in the held item's
            // component.
            ItemBackedContainer container = new ItemBackedContainer(stack, rows * 9);
            sp.openMenu(new SimpleMenuProvider(
                    (id, inv, pl) -> new MoneyMenu(id, inv, container, rows, stack, lockedSlot),
                    stack.getHoverName()));
        }
        // Returns success on both sides so the client and the server treat the use the same way.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.literal("Inhalt: " + Msg.money(totalValue(stack))).withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.literal("Rechtsklick: öffnen (" + rows * 9 + " Plätze, nur Bargeld)").withStyle(ChatFormatting.GRAY));
    }

    /** Container, der seinen Inhalt in der Item-Komponente des Behälters speichert. */
    static class ItemBackedContainer extends SimpleContainer {
        private final ItemStack owner;

        ItemBackedContainer(ItemStack owner, int size) {
            super(size);
            // owner must be set before the loop, because SimpleContainer.setItem calls setChanged,
            // which writes to owner.
            this.owner = owner;
            NonNullList<ItemStack> items = NonNullList.withSize(size, ItemStack.EMPTY);
            // Copies the stored items into a list of full size, so slots without stored items stay
            // EMPTY.
            owner.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).copyInto(items);
            for (int i = 0; i < size; i++) setItem(i, items.get(i));
        }

        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            // Nur Bargeld.
            return stack.getItem() instanceof CashItem;
        }

        @Override
        public void setChanged() {
            super.setChanged();
            // Every change writes the full slot list back into the owner stack's CONTAINER
            // component.
            owner.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(getItems()));
        }
    }

    /** Menü mit Sperre des Behälter-Platzes und "nur Bargeld"-Garantie. */
    static class MoneyMenu extends ChestMenu {
        private final ItemBackedContainer money;
        private final ItemStack holder;
        private final int lockedSlot;
        private final int containerSlots;

        MoneyMenu(int id, Inventory inv, ItemBackedContainer container, int rows, ItemStack holder, int lockedSlot) {
            // One row uses the 9x1 layout; every other row count uses 9x3.
            super(rows == 1 ? MenuType.GENERIC_9x1 : MenuType.GENERIC_9x3, id, inv, container, rows);
            this.money = container;
            this.holder = holder;
            this.lockedSlot = lockedSlot;
            this.containerSlots = rows * 9;
        }

        @Override
        public void clicked(int slotId, int button, ClickType type, Player player) {
            // Der geöffnete Behälter selbst darf nicht bewegt/verräumt werden.
            if (slotId >= 0 && slotId < slots.size()) {
                Slot slot = slots.get(slotId);
                // Clicks on the player-inventory slot that holds the open container are ignored.
                if (slot.container == player.getInventory() && slot.getContainerSlot() == lockedSlot) return;
                // Identity check by reference: any slot showing this very stack is also locked.
                if (slot.getItem() == holder) return; // der Behälter selbst
            }
            // A number-key or off-hand swap with the locked slot would move the container out of
            // place, so it is refused.
            if (type == ClickType.SWAP && (button == lockedSlot || button == Inventory.SLOT_OFFHAND)) return;
            // Behälter in den Behälter verhindern.
            if (getCarried().getItem() instanceof MoneyContainerItem && slotId >= 0 && slotId < containerSlots) {
                return;
            }
            super.clicked(slotId, button, type, player);
            // Runs after the vanilla handling, so any non-cash stack that ended up in the
            // container is moved out again.
            ejectNonCash(player);
        }

        @Override
        public ItemStack quickMoveStack(Player player, int index) {
            // Indices from containerSlots upward are player-inventory slots; only cash may be
            // shift-moved from there, while moving out of the container is never restricted.
            if (index >= containerSlots) {
                // Nur Bargeld vom Spielerinventar in den Behälter.
                if (!(slots.get(index).getItem().getItem() instanceof CashItem)) return ItemStack.EMPTY;
            }
            ItemStack result = super.quickMoveStack(player, index);
            ejectNonCash(player);
            return result;
        }

        /** Wirft Nicht-Bargeld aus dem Behälter wieder raus (ins Inventar, sonst auf den Boden). */
        private void ejectNonCash(Player player) {
            boolean changed = false;
            for (int i = 0; i < money.getContainerSize(); i++) {
                ItemStack s = money.getItem(i);
                if (!s.isEmpty() && !(s.getItem() instanceof CashItem)) {
                    money.setItem(i, ItemStack.EMPTY);
                    // If the inventory cannot take the stack, it is dropped at the player.
                    if (!player.getInventory().add(s)) player.drop(s, false);
                    changed = true;
                }
            }
            // The component is written only once per pass, and only if something was removed.
            if (changed) money.setChanged();
        }

        @Override
        public boolean stillValid(Player player) {
            ItemStack inSlot = lockedSlot == Inventory.SLOT_OFFHAND
                    ? player.getOffhandItem()
                    : player.getInventory().getItem(lockedSlot);
            // Compares by reference: if the container leaves its remembered slot or the player
            // dies, the menu is no longer valid and closes.
            return inSlot == holder && player.isAlive();
        }

        @Override
        public void removed(Player player) {
            super.removed(player);
            // A final write on close makes sure the stored contents match the last state of the
            // menu.
            money.setChanged();
        }
    }
}
