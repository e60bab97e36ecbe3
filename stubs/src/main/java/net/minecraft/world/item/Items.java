// Stand-in for Minecraft's Items: the vanilla items Dorrovio names, block items for the stand-in's blocks,
// with vanilla classes, stack sizes and food values. Registered in declaration order, AIR first.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    private Items() {}

    public static final Item AIR = register("air", new Item(new Item.Properties()));

    // Block items
    public static final Item STONE = block(Blocks.STONE);
    public static final Item DEEPSLATE = block(Blocks.DEEPSLATE);
    public static final Item CALCITE = block(Blocks.CALCITE);
    public static final Item BEDROCK = block(Blocks.BEDROCK);
    public static final Item GRASS_BLOCK = block(Blocks.GRASS_BLOCK);
    public static final Item DIRT = block(Blocks.DIRT);
    public static final Item COARSE_DIRT = block(Blocks.COARSE_DIRT);
    public static final Item PODZOL = block(Blocks.PODZOL);
    public static final Item ROOTED_DIRT = block(Blocks.ROOTED_DIRT);
    public static final Item MYCELIUM = block(Blocks.MYCELIUM);
    public static final Item CLAY = block(Blocks.CLAY);
    public static final Item GRAVEL = block(Blocks.GRAVEL);
    public static final Item SAND = block(Blocks.SAND);
    public static final Item SANDSTONE = block(Blocks.SANDSTONE);
    public static final Item RED_SANDSTONE = block(Blocks.RED_SANDSTONE);
    public static final Item SNOW_BLOCK = block(Blocks.SNOW_BLOCK);
    public static final Item TERRACOTTA = block(Blocks.TERRACOTTA);
    public static final Item COBBLESTONE = block(Blocks.COBBLESTONE);
    public static final Item COBBLED_DEEPSLATE = block(Blocks.COBBLED_DEEPSLATE);
    public static final Item SMOOTH_STONE = block(Blocks.SMOOTH_STONE);
    public static final Item STONE_BRICKS = block(Blocks.STONE_BRICKS);
    public static final Item BRICKS = block(Blocks.BRICKS);
    public static final Item WHITE_CONCRETE = block(Blocks.WHITE_CONCRETE);
    public static final Item WHITE_WOOL = block(Blocks.WHITE_WOOL);
    public static final Item PUMPKIN = block(Blocks.PUMPKIN);
    public static final Item BOOKSHELF = block(Blocks.BOOKSHELF);
    public static final Item HAY_BLOCK = block(Blocks.HAY_BLOCK);
    public static final Item OAK_PLANKS = block(Blocks.OAK_PLANKS);
    public static final Item SPRUCE_PLANKS = block(Blocks.SPRUCE_PLANKS);
    public static final Item OAK_LOG = block(Blocks.OAK_LOG);
    public static final Item SPRUCE_LOG = block(Blocks.SPRUCE_LOG);
    public static final Item BIRCH_LOG = block(Blocks.BIRCH_LOG);
    public static final Item JUNGLE_LOG = block(Blocks.JUNGLE_LOG);
    public static final Item ACACIA_LOG = block(Blocks.ACACIA_LOG);
    public static final Item DARK_OAK_LOG = block(Blocks.DARK_OAK_LOG);
    public static final Item MANGROVE_LOG = block(Blocks.MANGROVE_LOG);
    public static final Item CHERRY_LOG = block(Blocks.CHERRY_LOG);
    public static final Item OAK_LEAVES = block(Blocks.OAK_LEAVES);
    public static final Item SPRUCE_LEAVES = block(Blocks.SPRUCE_LEAVES);
    public static final Item BIRCH_LEAVES = block(Blocks.BIRCH_LEAVES);
    public static final Item JUNGLE_LEAVES = block(Blocks.JUNGLE_LEAVES);
    public static final Item ACACIA_LEAVES = block(Blocks.ACACIA_LEAVES);
    public static final Item DARK_OAK_LEAVES = block(Blocks.DARK_OAK_LEAVES);
    public static final Item MANGROVE_LEAVES = block(Blocks.MANGROVE_LEAVES);
    public static final Item CHERRY_LEAVES = block(Blocks.CHERRY_LEAVES);
    public static final Item AZALEA_LEAVES = block(Blocks.AZALEA_LEAVES);
    public static final Item FLOWERING_AZALEA_LEAVES = block(Blocks.FLOWERING_AZALEA_LEAVES);
    public static final Item OAK_SAPLING = block(Blocks.OAK_SAPLING);
    public static final Item SPRUCE_SAPLING = block(Blocks.SPRUCE_SAPLING);
    public static final Item BIRCH_SAPLING = block(Blocks.BIRCH_SAPLING);
    public static final Item JUNGLE_SAPLING = block(Blocks.JUNGLE_SAPLING);
    public static final Item ACACIA_SAPLING = block(Blocks.ACACIA_SAPLING);
    public static final Item DARK_OAK_SAPLING = block(Blocks.DARK_OAK_SAPLING);
    public static final Item CHERRY_SAPLING = block(Blocks.CHERRY_SAPLING);
    public static final Item MANGROVE_PROPAGULE = block(Blocks.MANGROVE_PROPAGULE);
    public static final Item AZALEA = block(Blocks.AZALEA);
    public static final Item FLOWERING_AZALEA = block(Blocks.FLOWERING_AZALEA);
    public static final Item SHORT_GRASS = block(Blocks.SHORT_GRASS);
    public static final Item SUGAR_CANE = block(Blocks.SUGAR_CANE);
    public static final Item GLASS = block(Blocks.GLASS);
    public static final Item GLASS_PANE = block(Blocks.GLASS_PANE);
    public static final Item GLOWSTONE = block(Blocks.GLOWSTONE);
    /**
     * This is a plain BlockItem, so only the standing torch is placed, while Minecraft's torch
     * item also places the wall torch when a side is clicked.
     */
    public static final Item TORCH = block(Blocks.TORCH);
    public static final Item LANTERN = block(Blocks.LANTERN);
    public static final Item DIRT_PATH = block(Blocks.DIRT_PATH);
    public static final Item COBBLESTONE_SLAB = block(Blocks.COBBLESTONE_SLAB);
    public static final Item SMOOTH_STONE_SLAB = block(Blocks.SMOOTH_STONE_SLAB);
    public static final Item STONE_BRICK_SLAB = block(Blocks.STONE_BRICK_SLAB);
    public static final Item COBBLESTONE_WALL = block(Blocks.COBBLESTONE_WALL);
    public static final Item OAK_FENCE = block(Blocks.OAK_FENCE);
    /**
     * Minecraft registers doors with DoubleHighBlockItem, while here a plain BlockItem places
     * them.
     */
    public static final Item OAK_DOOR = block(Blocks.OAK_DOOR);
    public static final Item CHEST = block(Blocks.CHEST);
    public static final Item BARREL = block(Blocks.BARREL);
    public static final Item CRAFTING_TABLE = block(Blocks.CRAFTING_TABLE);
    public static final Item FURNACE = block(Blocks.FURNACE);
    public static final Item SMOKER = block(Blocks.SMOKER);
    public static final Item CAULDRON = block(Blocks.CAULDRON);
    public static final Item COMPOSTER = block(Blocks.COMPOSTER);
    public static final Item LECTERN = block(Blocks.LECTERN);
    public static final Item FLOWER_POT = block(Blocks.FLOWER_POT);
    public static final Item JUKEBOX = block(Blocks.JUKEBOX);
    public static final Item COAL_ORE = block(Blocks.COAL_ORE);
    public static final Item IRON_ORE = block(Blocks.IRON_ORE);
    public static final Item GOLD_ORE = block(Blocks.GOLD_ORE);
    public static final Item DIAMOND_ORE = block(Blocks.DIAMOND_ORE);
    public static final Item EMERALD_ORE = block(Blocks.EMERALD_ORE);
    public static final Item LAPIS_ORE = block(Blocks.LAPIS_ORE);
    public static final Item REDSTONE_ORE = block(Blocks.REDSTONE_ORE);
    public static final Item RED_BED = block(Blocks.RED_BED, one());
    public static final Item BLUE_BED = block(Blocks.BLUE_BED, one());
    public static final Item GREEN_BED = block(Blocks.GREEN_BED, one());
    public static final Item WHITE_BED = block(Blocks.WHITE_BED, one());

    // Crops are planted from their seed or produce
    public static final Item WHEAT_SEEDS = register("wheat_seeds", new BlockItem(Blocks.WHEAT, new Item.Properties()));
    public static final Item BEETROOT_SEEDS = register("beetroot_seeds", new BlockItem(Blocks.BEETROOTS, new Item.Properties()));
    public static final Item CARROT = register("carrot", new BlockItem(Blocks.CARROTS, food(3, 3.6f)));
    public static final Item POTATO = register("potato", new BlockItem(Blocks.POTATOES, food(1, 0.6f)));

    // Food
    public static final Item APPLE = register("apple", new Item(food(4, 2.4f)));
    public static final Item BAKED_POTATO = register("baked_potato", new Item(food(5, 6.0f)));
    public static final Item BEEF = register("beef", new Item(food(3, 1.8f)));
    public static final Item BEETROOT = register("beetroot", new Item(food(1, 1.2f)));
    public static final Item BREAD = register("bread", new Item(food(5, 6.0f)));
    public static final Item CHICKEN = register("chicken", new Item(food(2, 1.2f)));
    public static final Item COD = register("cod", new Item(food(2, 0.4f)));
    public static final Item COOKED_BEEF = register("cooked_beef", new Item(food(8, 12.8f)));
    public static final Item COOKED_CHICKEN = register("cooked_chicken", new Item(food(6, 7.2f)));
    public static final Item COOKED_COD = register("cooked_cod", new Item(food(5, 6.0f)));
    public static final Item COOKED_MUTTON = register("cooked_mutton", new Item(food(6, 9.6f)));
    public static final Item COOKED_PORKCHOP = register("cooked_porkchop", new Item(food(8, 12.8f)));
    public static final Item COOKED_RABBIT = register("cooked_rabbit", new Item(food(5, 6.0f)));
    public static final Item COOKED_SALMON = register("cooked_salmon", new Item(food(6, 9.6f)));
    public static final Item COOKIE = register("cookie", new Item(food(2, 0.4f)));
    public static final Item DRIED_KELP = register("dried_kelp", new Item(food(1, 0.6f)));
    public static final Item GOLDEN_CARROT = register("golden_carrot", new Item(food(6, 14.4f)));
    public static final Item MELON_SLICE = register("melon_slice", new Item(food(2, 1.2f)));
    public static final Item MUTTON = register("mutton", new Item(food(2, 1.2f)));
    public static final Item PORKCHOP = register("porkchop", new Item(food(3, 1.8f)));
    public static final Item PUMPKIN_PIE = register("pumpkin_pie", new Item(food(8, 4.8f)));
    public static final Item RABBIT = register("rabbit", new Item(food(3, 1.8f)));
    public static final Item SALMON = register("salmon", new Item(food(2, 0.4f)));
    public static final Item SWEET_BERRIES = register("sweet_berries", new Item(food(2, 0.4f)));
    public static final Item BEETROOT_SOUP = register("beetroot_soup", new Item(food(6, 7.2f).stacksTo(1)));
    public static final Item MUSHROOM_STEW = register("mushroom_stew", new Item(food(6, 7.2f).stacksTo(1)));
    public static final Item SUSPICIOUS_STEW = register("suspicious_stew", new Item(food(new FoodProperties(6, 7.2f, true)).stacksTo(1)));
    public static final Item HONEY_BOTTLE = register("honey_bottle", new Item(food(6, 1.2f).stacksTo(16)));
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item(food(new FoodProperties(4, 9.6f, true)).rarity(Rarity.RARE)));
    public static final Item ENCHANTED_GOLDEN_APPLE = register("enchanted_golden_apple", new Item(food(new FoodProperties(4, 9.6f, true)).rarity(Rarity.EPIC)) {
        @Override
        public boolean isFoil(ItemStack stack) { return true; }
    });

    // Materials and other items that stack to 64
    public static final Item AMETHYST_SHARD = item("amethyst_shard");
    public static final Item BOOK = item("book");
    public static final Item BOWL = item("bowl");
    public static final Item BROWN_MUSHROOM = item("brown_mushroom");
    public static final Item CANDLE = item("candle");
    public static final Item CHARCOAL = item("charcoal");
    public static final Item CLOCK = item("clock");
    public static final Item COAL = item("coal");
    public static final Item COCOA_BEANS = item("cocoa_beans");
    public static final Item COMPASS = item("compass");
    public static final Item COPPER_INGOT = item("copper_ingot");
    public static final Item DIAMOND = item("diamond");
    public static final Item EMERALD = item("emerald");
    public static final Item FEATHER = item("feather");
    public static final Item GLISTERING_MELON_SLICE = item("glistering_melon_slice");
    public static final Item GLOW_ITEM_FRAME = item("glow_item_frame");
    public static final Item GOLD_INGOT = item("gold_ingot");
    public static final Item HONEYCOMB = item("honeycomb");
    public static final Item INK_SAC = item("ink_sac");
    public static final Item IRON_INGOT = item("iron_ingot");
    public static final Item ITEM_FRAME = item("item_frame");
    public static final Item KELP = item("kelp");
    public static final Item LAPIS_LAZULI = item("lapis_lazuli");
    public static final Item LEATHER = item("leather");
    public static final Item MAP = item("map");
    /**
     * Minecraft also makes netherite scrap resist fire and lava, while here it has only the
     * default components.
     */
    public static final Item NETHERITE_SCRAP = item("netherite_scrap");
    public static final Item PAINTING = item("painting");
    public static final Item PAPER = item("paper");
    public static final Item RABBIT_HIDE = item("rabbit_hide");
    public static final Item REDSTONE = item("redstone");
    public static final Item RED_MUSHROOM = item("red_mushroom");
    public static final Item STICK = item("stick");
    public static final Item STRING = item("string");
    public static final Item SUGAR = item("sugar");
    public static final Item WHEAT = item("wheat");
    /**
     * Minecraft's player head places a head block, while here it is a plain Item that places
     * nothing.
     */
    public static final Item PLAYER_HEAD = register("player_head", new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final Item EGG = register("egg", new Item(new Item.Properties().stacksTo(16)));
    public static final Item BUCKET = register("bucket", new Item(new Item.Properties().stacksTo(16)));

    // Items that do not stack
    public static final Item BOW = register("bow", new Item(one()));
    public static final Item BUNDLE = register("bundle", new Item(one()));
    public static final Item CAKE = register("cake", new Item(one()));
    public static final Item CROSSBOW = register("crossbow", new Item(one()));
    public static final Item FISHING_ROD = register("fishing_rod", new Item(one()));
    public static final Item MILK_BUCKET = register("milk_bucket", new Item(one()));
    public static final Item SHEARS = register("shears", new Item(one()));
    public static final Item SHIELD = register("shield", new Item(one()));
    public static final Item WRITABLE_BOOK = register("writable_book", new Item(one()));
    public static final Item ENCHANTED_BOOK = register("enchanted_book", new Item(one().rarity(Rarity.UNCOMMON)) {
        @Override
        public boolean isFoil(ItemStack stack) { return true; }
    });
    public static final Item MUSIC_DISC_CAT = register("music_disc_cat", new Item(one().rarity(Rarity.RARE)));
    public static final Item POTION = register("potion", new PotionItem(one()));

    // Tools, weapons and armour
    public static final Item IRON_SHOVEL = register("iron_shovel", new DiggerItem(one()));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new DiggerItem(one()));
    public static final Item IRON_AXE = register("iron_axe", new DiggerItem(one()));
    public static final Item IRON_HOE = register("iron_hoe", new HoeItem(one()));
    public static final Item IRON_SWORD = register("iron_sword", new SwordItem(one()));
    public static final Item DIAMOND_SHOVEL = register("diamond_shovel", new DiggerItem(one()));
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new DiggerItem(one()));
    public static final Item DIAMOND_AXE = register("diamond_axe", new DiggerItem(one()));
    public static final Item DIAMOND_HOE = register("diamond_hoe", new HoeItem(one()));
    public static final Item DIAMOND_SWORD = register("diamond_sword", new SwordItem(one()));
    public static final Item LEATHER_HELMET = armor("leather_helmet", ArmorMaterials.LEATHER, ArmorItem.Type.HELMET);
    public static final Item LEATHER_CHESTPLATE = armor("leather_chestplate", ArmorMaterials.LEATHER, ArmorItem.Type.CHESTPLATE);
    public static final Item LEATHER_LEGGINGS = armor("leather_leggings", ArmorMaterials.LEATHER, ArmorItem.Type.LEGGINGS);
    public static final Item LEATHER_BOOTS = armor("leather_boots", ArmorMaterials.LEATHER, ArmorItem.Type.BOOTS);
    public static final Item IRON_HELMET = armor("iron_helmet", ArmorMaterials.IRON, ArmorItem.Type.HELMET);
    public static final Item IRON_CHESTPLATE = armor("iron_chestplate", ArmorMaterials.IRON, ArmorItem.Type.CHESTPLATE);
    public static final Item IRON_LEGGINGS = armor("iron_leggings", ArmorMaterials.IRON, ArmorItem.Type.LEGGINGS);
    public static final Item IRON_BOOTS = armor("iron_boots", ArmorMaterials.IRON, ArmorItem.Type.BOOTS);
    public static final Item DIAMOND_HELMET = armor("diamond_helmet", ArmorMaterials.DIAMOND, ArmorItem.Type.HELMET);
    public static final Item DIAMOND_CHESTPLATE = armor("diamond_chestplate", ArmorMaterials.DIAMOND, ArmorItem.Type.CHESTPLATE);
    public static final Item DIAMOND_LEGGINGS = armor("diamond_leggings", ArmorMaterials.DIAMOND, ArmorItem.Type.LEGGINGS);
    public static final Item DIAMOND_BOOTS = armor("diamond_boots", ArmorMaterials.DIAMOND, ArmorItem.Type.BOOTS);

    // Spawn eggs
    public static final Item ZOMBIE_SPAWN_EGG = register("zombie_spawn_egg",
            new SpawnEggItem(EntityType.ZOMBIE, 0x00AFAF, 0x799C65, new Item.Properties()));

    private static Item.Properties one() { return new Item.Properties().stacksTo(1); }

    private static Item.Properties food(int nutrition, float saturation) { return food(new FoodProperties(nutrition, saturation, false)); }

    private static Item.Properties food(FoodProperties food) { return new Item.Properties().food(food); }

    private static Item item(String id) { return register(id, new Item(new Item.Properties())); }

    private static Item block(Block block) { return block(block, new Item.Properties()); }

    /** A block item under its block's id. */
    private static Item block(Block block, Item.Properties properties) {
        return register(BuiltInRegistries.BLOCK.getKey(block).getPath(), new BlockItem(block, properties));
    }

    private static Item armor(String id, Holder<ArmorMaterial> material, ArmorItem.Type type) {
        return register(id, new ArmorItem(material, type, one()));
    }

    private static Item register(String id, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), item);
    }
}
