// Stand-in for Minecraft's Item: an item type with its default components and the use hooks Dorrovio overrides.
package net.minecraft.world.item;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    /** Block to the item that places it; filled when a BlockItem is made. */
    static final Map<Block, Item> BY_BLOCK = new ConcurrentHashMap<>();

    private final DataComponentMap components;

    public Item(Properties properties) {
        this.components = properties.components.build();
    }

    /** The item that places this block, or AIR. */
    public static Item byBlock(Block block) {
        Item air = Items.AIR; // makes sure the vanilla block items exist before looking
        Item item = BY_BLOCK.get(block);
        return item != null ? item : air;
    }

    /** The components every stack of this item starts with. */
    public DataComponentMap components() { return components; }

    @Override
    public Item asItem() { return this; }

    public ResourceLocation getId() { return BuiltInRegistries.ITEM.getKey(this); }

    public String getDescriptionId() {
        ResourceLocation id = getId();
        return "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId()); }

    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    /** Right-click in the air; by default nothing happens. */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    /** Right-click on a block; by default nothing happens. */
    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }

    /** NeoForge's hook: whether a sneaking right-click with this item still uses the block first; by default not. */
    public boolean doesSneakBypassUse(ItemStack stack, LevelReader level, BlockPos pos, Player player) { return false; }

    /** Adds this item's extra tooltip lines below the name. */
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
    }

    /** Whether the stack glints; the stand-in has no enchantments, so only items that say so. */
    public boolean isFoil(ItemStack stack) { return false; }

    @Override
    public String toString() { return String.valueOf(getId()); }

    /** What tooltips may look up. */
    public interface TooltipContext {
        TooltipContext EMPTY = () -> null;

        @Nullable
        HolderLookup.Provider registries();

        static TooltipContext of(@Nullable Level level) {
            return level == null ? EMPTY : level::registryAccess;
        }
    }

    /** Settings an item is built from: they become its default components. */
    public static class Properties {
        private final DataComponentMap.Builder components = DataComponentMap.builder()
                .set(DataComponents.MAX_STACK_SIZE, 64).set(DataComponents.RARITY, Rarity.COMMON);

        public Properties stacksTo(int max) {
            if (max < 1 || max > 99) throw new IllegalArgumentException("Stack size must be 1..99: " + max);
            return component(DataComponents.MAX_STACK_SIZE, max);
        }

        public Properties rarity(Rarity rarity) { return component(DataComponents.RARITY, rarity); }

        public Properties food(FoodProperties food) { return component(DataComponents.FOOD, food); }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.set(type, value);
            return this;
        }
    }
}
