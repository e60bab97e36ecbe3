package de.dorrovio.block;

import de.dorrovio.registry.ModBlockEntities;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Briefkasten: neun Fächer für Briefe, einem Grundstück zugewiesen. Wer ihn öffnen darf,
 * entscheidet Mail.canOpen; ein noch nicht zugewiesener Kasten gehört dem, der ihn aufgestellt hat.
 */
public class BriefkastenBlockEntity extends BaseContainerBlockEntity {
    public static final int SIZE = 9;

    private NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
    /** -1 = keinem Grundstück zugewiesen. */
    private int plotId = -1;
    @Nullable private UUID placer;

    public BriefkastenBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.BRIEFKASTEN.get(), pos, state);
    }

    public int getPlotId() { return plotId; }
    public void setPlotId(int id) { plotId = id; setChanged(); }

    @Nullable public UUID getPlacer() { return placer; }
    public void setPlacer(@Nullable UUID id) { placer = id; setChanged(); }

    /** Anzahl der belegten Fächer. */
    public int letterCount() {
        int n = 0;
        for (int i = 0; i < SIZE; i++) if (!getItem(i).isEmpty()) n++;
        return n;
    }

    /**
     * Legt eine Kopie eines Briefes in das erste freie Fach. Der Stapel selbst bleibt unverändert;
     * der Aufrufer verkleinert ihn nur bei Erfolg. false, wenn der Kasten voll ist.
     */
    public boolean insert(ItemStack stack) {
        for (int i = 0; i < SIZE; i++) {
            if (getItem(i).isEmpty()) {
                // setItem also marks the box as changed.
                setItem(i, stack.copyWithCount(1));
                return true;
            }
        }
        return false;
    }

    // --- BaseContainerBlockEntity --------------------------------------------------------------

    @Override
    protected Component getDefaultName() {
        return Component.translatable("block.dorrovio.briefkasten");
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
        return new ChestMenu(MenuType.GENERIC_9x1, id, inv, this, 1);
    }

    @Override
    public int getContainerSize() {
        return SIZE;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, items, registries);
        tag.putInt("plot", plotId);
        if (placer != null) tag.putUUID("placer", placer);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
        plotId = tag.contains("plot") ? tag.getInt("plot") : -1;
        placer = tag.hasUUID("placer") ? tag.getUUID("placer") : null;
    }
}
