// Stand-in for Minecraft's Blocks: the vanilla blocks Dorrovio names (plus the terrain, ores, saplings and
// glass the launcher's flat world and the tags need), each of the block class the mod tests for.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class Blocks {
    private Blocks() {}

    /**
     * Air is a plain Block with air properties here, not Minecraft's AirBlock class.
     */
    public static final Block AIR = register("air", new Block(Properties.of().air()));
    public static final Block STONE = solid("stone", 1.5f);
    public static final Block DEEPSLATE = solid("deepslate", 3f);
    public static final Block CALCITE = solid("calcite", 0.75f);
    public static final Block BEDROCK = solid("bedrock", -1f);
    public static final Block GRASS_BLOCK = solid("grass_block", 0.6f);
    public static final Block DIRT = solid("dirt", 0.5f);
    public static final Block COARSE_DIRT = solid("coarse_dirt", 0.5f);
    public static final Block PODZOL = solid("podzol", 0.5f);
    public static final Block ROOTED_DIRT = solid("rooted_dirt", 0.5f);
    public static final Block MYCELIUM = solid("mycelium", 0.6f);
    public static final Block CLAY = solid("clay", 0.6f);
    public static final Block GRAVEL = solid("gravel", 0.6f);
    public static final Block SAND = solid("sand", 0.5f);
    public static final Block SANDSTONE = solid("sandstone", 0.8f);
    public static final Block RED_SANDSTONE = solid("red_sandstone", 0.8f);
    public static final Block SNOW_BLOCK = solid("snow_block", 0.2f);
    public static final Block TERRACOTTA = solid("terracotta", 1.25f);
    public static final Block COBBLESTONE = solid("cobblestone", 2f);
    public static final Block COBBLED_DEEPSLATE = solid("cobbled_deepslate", 3.5f);
    public static final Block SMOOTH_STONE = solid("smooth_stone", 2f);
    public static final Block STONE_BRICKS = solid("stone_bricks", 1.5f);
    public static final Block BRICKS = solid("bricks", 2f);
    public static final Block WHITE_CONCRETE = solid("white_concrete", 1.8f);
    public static final Block WHITE_WOOL = solid("white_wool", 0.8f);
    public static final Block PUMPKIN = solid("pumpkin", 1f);
    public static final Block BOOKSHELF = solid("bookshelf", 1.5f);
    public static final Block HAY_BLOCK = solid("hay_block", 0.5f);
    public static final Block OAK_PLANKS = solid("oak_planks", 2f);
    public static final Block SPRUCE_PLANKS = solid("spruce_planks", 2f);
    public static final Block OAK_LOG = solid("oak_log", 2f);
    public static final Block SPRUCE_LOG = solid("spruce_log", 2f);
    public static final Block BIRCH_LOG = solid("birch_log", 2f);
    public static final Block JUNGLE_LOG = solid("jungle_log", 2f);
    public static final Block ACACIA_LOG = solid("acacia_log", 2f);
    public static final Block DARK_OAK_LOG = solid("dark_oak_log", 2f);
    public static final Block MANGROVE_LOG = solid("mangrove_log", 2f);
    public static final Block CHERRY_LOG = solid("cherry_log", 2f);
    public static final Block OAK_LEAVES = leaves("oak_leaves");
    public static final Block SPRUCE_LEAVES = leaves("spruce_leaves");
    public static final Block BIRCH_LEAVES = leaves("birch_leaves");
    public static final Block JUNGLE_LEAVES = leaves("jungle_leaves");
    public static final Block ACACIA_LEAVES = leaves("acacia_leaves");
    public static final Block DARK_OAK_LEAVES = leaves("dark_oak_leaves");
    public static final Block MANGROVE_LEAVES = leaves("mangrove_leaves");
    public static final Block CHERRY_LEAVES = leaves("cherry_leaves");
    public static final Block AZALEA_LEAVES = leaves("azalea_leaves");
    public static final Block FLOWERING_AZALEA_LEAVES = leaves("flowering_azalea_leaves");
    public static final Block OAK_SAPLING = plant("oak_sapling");
    public static final Block SPRUCE_SAPLING = plant("spruce_sapling");
    public static final Block BIRCH_SAPLING = plant("birch_sapling");
    public static final Block JUNGLE_SAPLING = plant("jungle_sapling");
    public static final Block ACACIA_SAPLING = plant("acacia_sapling");
    public static final Block DARK_OAK_SAPLING = plant("dark_oak_sapling");
    public static final Block CHERRY_SAPLING = plant("cherry_sapling");
    public static final Block MANGROVE_PROPAGULE = plant("mangrove_propagule");
    public static final Block AZALEA = plant("azalea");
    public static final Block FLOWERING_AZALEA = plant("flowering_azalea");
    /**
     * Same shape as Minecraft's short grass, but a plain Block rather than its own grass class.
     */
    public static final Block SHORT_GRASS = register("short_grass", new Block(Properties.of().noCollission().replaceable()) {
        @Override
        protected VoxelShape getShape(net.minecraft.world.level.block.state.BlockState s, net.minecraft.world.level.BlockGetter l,
                                      net.minecraft.core.BlockPos p, CollisionContext c) {
            return box(2, 0, 2, 14, 13, 14);
        }
    });
    public static final Block SUGAR_CANE = plant("sugar_cane");
    public static final Block WATER = register("water", new LiquidBlock(Properties.of().noCollission().replaceable()));
    public static final Block GLASS = register("glass", new Block(Properties.of().strength(0.3f).noOcclusion()));
    /**
     * A WallBlock here, where Minecraft's pane is an IronBarsBlock, so class tests on it differ.
     */
    public static final Block GLASS_PANE = register("glass_pane", new WallBlock(Properties.of().strength(0.3f).noOcclusion()));
    public static final Block GLOWSTONE = register("glowstone", new Block(Properties.of().strength(0.3f).lightLevel(s -> 15)));
    public static final Block TORCH = register("torch", new Block(Properties.of().noCollission().lightLevel(s -> 14)) {
        @Override
        protected VoxelShape getShape(net.minecraft.world.level.block.state.BlockState s, net.minecraft.world.level.BlockGetter l,
                                      net.minecraft.core.BlockPos p, CollisionContext c) {
            return box(6, 0, 6, 10, 10, 10);
        }
    });
    public static final Block LANTERN = register("lantern", new Block(Properties.of().strength(3.5f).noOcclusion().lightLevel(s -> 15)));
    public static final Block DIRT_PATH = register("dirt_path", new Block(Properties.of().strength(0.65f)) {
        @Override
        protected VoxelShape getShape(net.minecraft.world.level.block.state.BlockState s, net.minecraft.world.level.BlockGetter l,
                                      net.minecraft.core.BlockPos p, CollisionContext c) {
            return box(0, 0, 0, 16, 15, 16);
        }
    });
    public static final Block FARMLAND = register("farmland", new FarmBlock(Properties.of().strength(0.6f)));
    public static final Block COBBLESTONE_SLAB = register("cobblestone_slab", new SlabBlock(Properties.of().strength(2f)));
    public static final Block SMOOTH_STONE_SLAB = register("smooth_stone_slab", new SlabBlock(Properties.of().strength(2f)));
    public static final Block STONE_BRICK_SLAB = register("stone_brick_slab", new SlabBlock(Properties.of().strength(2f)));
    public static final Block COBBLESTONE_WALL = register("cobblestone_wall", new WallBlock(Properties.of().strength(2f)));
    /**
     * A WallBlock here, unlike Minecraft's FenceBlock.
     */
    public static final Block OAK_FENCE = register("oak_fence", new WallBlock(Properties.of().strength(2f)));
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(Properties.of().strength(3f).noOcclusion(), true));
    public static final Block RED_BED = register("red_bed", new BedBlock(Properties.of().strength(0.2f).noOcclusion()));
    public static final Block BLUE_BED = register("blue_bed", new BedBlock(Properties.of().strength(0.2f).noOcclusion()));
    public static final Block GREEN_BED = register("green_bed", new BedBlock(Properties.of().strength(0.2f).noOcclusion()));
    public static final Block WHITE_BED = register("white_bed", new BedBlock(Properties.of().strength(0.2f).noOcclusion()));
    public static final Block CHEST = register("chest", new ChestBlock(Properties.of().strength(2.5f).noOcclusion()));
    public static final Block BARREL = register("barrel", new BarrelBlock(Properties.of().strength(2.5f)));
    public static final Block CRAFTING_TABLE = register("crafting_table", new CraftingTableBlock(Properties.of().strength(2.5f)));
    public static final Block FURNACE = register("furnace", new FurnaceBlock(Properties.of().strength(3.5f)));
    /**
     * The smoker is a FurnaceBlock here rather than Minecraft's SmokerBlock.
     */
    public static final Block SMOKER = register("smoker", new FurnaceBlock(Properties.of().strength(3.5f)));
    public static final Block CAULDRON = register("cauldron", new CauldronBlock(Properties.of().strength(2f).noOcclusion()));
    /**
     * A plain Block here, unlike Minecraft's ComposterBlock.
     */
    public static final Block COMPOSTER = register("composter", new Block(Properties.of().strength(0.6f).noOcclusion()));
    public static final Block LECTERN = register("lectern", new LecternBlock(Properties.of().strength(2.5f).noOcclusion()));
    public static final Block FLOWER_POT = register("flower_pot", new FlowerPotBlock(Properties.of().noOcclusion()));
    public static final Block JUKEBOX = register("jukebox", new JukeboxBlock(Properties.of().strength(2f)));
    public static final Block WHEAT = register("wheat", new CropBlock(Properties.of().noCollission(), () -> Items.WHEAT_SEEDS, () -> Items.WHEAT, 1, 1));
    /**
     * Carrots and potatoes are plain CropBlocks here, not Minecraft's CarrotBlock and PotatoBlock
     * subclasses.
     */
    public static final Block CARROTS = register("carrots", new CropBlock(Properties.of().noCollission(), () -> Items.CARROT, () -> Items.CARROT, 2, 5));
    public static final Block POTATOES = register("potatoes", new CropBlock(Properties.of().noCollission(), () -> Items.POTATO, () -> Items.POTATO, 2, 5));
    public static final Block BEETROOTS = register("beetroots", new BeetrootBlock(Properties.of().noCollission(), () -> Items.BEETROOT_SEEDS, () -> Items.BEETROOT));
    /**
     * Ores are plain Blocks that drop whatever item maps to the block; Minecraft's ores drop coal,
     * raw metal or gems and give experience.
     */
    public static final Block COAL_ORE = solid("coal_ore", 3f);
    public static final Block IRON_ORE = solid("iron_ore", 3f);
    public static final Block GOLD_ORE = solid("gold_ore", 3f);
    public static final Block DIAMOND_ORE = solid("diamond_ore", 3f);
    public static final Block EMERALD_ORE = solid("emerald_ore", 3f);
    public static final Block LAPIS_ORE = solid("lapis_ore", 3f);
    public static final Block REDSTONE_ORE = solid("redstone_ore", 3f);

    /**
     * Each is a plain Block whose drop is its own item, so stone does not give cobblestone nor the
     * grass block dirt as in Minecraft.
     */
    private static Block solid(String id, float strength) { return register(id, new Block(Properties.of().strength(strength))); }

    private static Block leaves(String id) { return register(id, new LeavesBlock(Properties.of().strength(0.2f).noOcclusion())); }

    /**
     * Saplings, azaleas and sugar cane are plain non-colliding Blocks here, with none of
     * Minecraft's growth behaviour.
     */
    private static Block plant(String id) { return register(id, new Block(Properties.of().noCollission())); }

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }
}
