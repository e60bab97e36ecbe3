// Stand-in for NeoForge's common Tags: the ore and glass block tags Dorrovio tests, members listed in code.
package net.neoforged.neoforge.common;

import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public final class Tags {
    private Tags() {}

    public static final class Blocks {
        private Blocks() {}

        /**
         * Members are fixed in code here, only the stone ore of each kind; NeoForge fills these c:
         * tags from data, so its ores/iron also holds deepslate iron ore.
         */
        public static final TagKey<Block> ORES_COAL = tag("ores/coal", () -> List.of(net.minecraft.world.level.block.Blocks.COAL_ORE));
        public static final TagKey<Block> ORES_IRON = tag("ores/iron", () -> List.of(net.minecraft.world.level.block.Blocks.IRON_ORE));
        public static final TagKey<Block> ORES_GOLD = tag("ores/gold", () -> List.of(net.minecraft.world.level.block.Blocks.GOLD_ORE));
        public static final TagKey<Block> ORES_DIAMOND = tag("ores/diamond", () -> List.of(net.minecraft.world.level.block.Blocks.DIAMOND_ORE));
        public static final TagKey<Block> ORES_EMERALD = tag("ores/emerald", () -> List.of(net.minecraft.world.level.block.Blocks.EMERALD_ORE));
        public static final TagKey<Block> ORES_LAPIS = tag("ores/lapis", () -> List.of(net.minecraft.world.level.block.Blocks.LAPIS_ORE));
        public static final TagKey<Block> ORES_REDSTONE = tag("ores/redstone", () -> List.of(net.minecraft.world.level.block.Blocks.REDSTONE_ORE));
        public static final TagKey<Block> ORES = tag("ores", () -> {
            net.minecraft.world.level.block.Block[] b = {net.minecraft.world.level.block.Blocks.COAL_ORE,
                net.minecraft.world.level.block.Blocks.IRON_ORE, net.minecraft.world.level.block.Blocks.GOLD_ORE,
                net.minecraft.world.level.block.Blocks.DIAMOND_ORE, net.minecraft.world.level.block.Blocks.EMERALD_ORE,
                net.minecraft.world.level.block.Blocks.LAPIS_ORE, net.minecraft.world.level.block.Blocks.REDSTONE_ORE};
            return List.of(b);
        });
        /**
         * Only plain glass and the plain pane here; the NeoForge glass tags also hold the stained
         * kinds.
         */
        public static final TagKey<Block> GLASS_BLOCKS = tag("glass_blocks", () -> List.of(net.minecraft.world.level.block.Blocks.GLASS));
        public static final TagKey<Block> GLASS_PANES = tag("glass_panes", () -> List.of(net.minecraft.world.level.block.Blocks.GLASS_PANE));

        private static TagKey<Block> tag(String name, Supplier<Iterable<? extends Block>> members) {
            return TagKey.of(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("c", name), members);
        }
    }
}
