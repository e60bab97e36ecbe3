// Stand-in for Minecraft's CreativeModeTab: a titled tab whose items a generator lists on demand.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;
    private final List<ResourceKey<CreativeModeTab>> tabsBefore;
    private ItemStack icon;
    private List<ItemStack> displayItems;

    private CreativeModeTab(Builder b) {
        this.displayName = b.displayName;
        this.iconGenerator = b.iconGenerator;
        this.displayItemsGenerator = b.displayItemsGenerator;
        this.tabsBefore = List.copyOf(b.tabsBefore);
    }

    public static Builder builder() { return new Builder(); }

    public Component getDisplayName() { return displayName; }

    /** Runs the generator and keeps what it lists. */
    public void buildContents(ItemDisplayParameters parameters) {
        List<ItemStack> out = new ArrayList<>();
        // Every stack is kept as given, while Minecraft's output throws on a stack whose count is
        // not one and on a stack already listed.
        displayItemsGenerator.accept(parameters, out::add);
        displayItems = Collections.unmodifiableList(out);
    }

    /** The listed stacks; built with default parameters if nobody built them yet. */
    public Collection<ItemStack> getDisplayItems() {
        // Minecraft returns the contents last built, which stay empty until a rebuild, while this
        // stub builds them here without permissions and with empty registry access.
        if (displayItems == null) buildContents(new ItemDisplayParameters(false, RegistryAccess.EMPTY));
        return displayItems;
    }

    public boolean contains(ItemStack stack) {
        for (ItemStack s : getDisplayItems()) if (ItemStack.isSameItemSameComponents(s, stack)) return true;
        return false;
    }

    public static class Builder {
        private Component displayName = Component.empty();
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator displayItemsGenerator = (p, o) -> {};
        private final List<ResourceKey<CreativeModeTab>> tabsBefore = new ArrayList<>();

        public Builder title(Component title) {
            this.displayName = title;
            return this;
        }

        public Builder icon(Supplier<ItemStack> icon) {
            this.iconGenerator = icon;
            return this;
        }

        public Builder displayItems(DisplayItemsGenerator generator) {
            this.displayItemsGenerator = generator;
            return this;
        }

        @SafeVarargs
        public final Builder withTabsBefore(ResourceKey<CreativeModeTab>... tabs) {
            tabsBefore.addAll(List.of(tabs));
            return this;
        }

        public CreativeModeTab build() { return new CreativeModeTab(this); }
    }

    /** Lists a tab's items into an output. */
    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    /** What a generator may look at. */
    public record ItemDisplayParameters(boolean hasPermissions, HolderLookup.Provider holders) {}

    /** Where a generator puts the tab's items. */
    @FunctionalInterface
    public interface Output {
        void accept(ItemStack stack);

        default void accept(ItemLike item) { accept(new ItemStack(item)); }
    }
}
