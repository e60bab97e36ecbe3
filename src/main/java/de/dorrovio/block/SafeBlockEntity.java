/*
 * Block entity for SafeBlock that stores 27 item slots plus the owner's UUID and display name. The
 * slots are shown through a three-row chest menu, so SIZE has to stay at 27 to match it. Items and
 * owner are written to NBT and read back on load, and setOwner marks the entity changed so a new
 * owner gets saved.
 */
package de.dorrovio.block;

import de.dorrovio.registry.ModBlockEntities;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Safe: eine Kiste mit 27 Plätzen, die nur ihr Besitzer (oder ein Admin) öffnet und abbaut.
 * Der Besitzer wird beim Aufstellen gesetzt.
 */
public class SafeBlockEntity extends BaseContainerBlockEntity {
    public static final int SIZE = 27;

    /**
     * Replaced as a whole by setItems and loadAdditional, so callers must not keep a reference to
     * the old list.
     */
    private NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
    @Nullable private UUID owner;
    private String ownerName = "";

    public SafeBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SAFE.get(), pos, state);
    }

    /**
     * With no owner set, equals(null) is false, so no player counts as owner.
     */
    public boolean isOwner(Player p) { return p.getUUID().equals(owner); }
    public String getOwnerName() { return ownerName; }
    public void setOwner(UUID owner, String name) { this.owner = owner; this.ownerName = name; setChanged(); }

    // --- BaseContainerBlockEntity --------------------------------------------------------------

    @Override
    protected Component getDefaultName() {
        return Component.translatable("block.dorrovio.safe");
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> items) {
        this.items = items;
    }

    @Override
    protected AbstractContainerMenu createMenu(int id, Inventory inv) {
        // threeRows shows 3 × 9 = 27 slots, which matches SIZE.
        return ChestMenu.threeRows(id, inv, this);
    }

    @Override
    public int getContainerSize() {
        return SIZE;
    }

    @Override
    public boolean canTakeItem(Container target, int slot, ItemStack stack) {
        // Returning false for every slot makes the safe refuse extraction by another container,
        // such as a hopper.
        return false;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, items, registries);
        // No key is written while owner is unset, and loadAdditional then reads the owner back as
        // null.
        if (owner != null) tag.putUUID("owner", owner);
        tag.putString("ownerName", ownerName);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Starts from a fresh empty list because loadAllItems only fills the slots present in the
        // tag. Without it, slots emptied since the last load would keep old stacks.
        items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
        owner = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
        ownerName = tag.getString("ownerName");
    }
}
