/*
 * Builds a street one plan point at a time and works out the material still needed for the rest of
 * the plan. build checks the town, the loaded chunk and the allowed area, then hands the point to
 * road, lamp or tree according to its kind. Each of these reads the world, checks stock in the
 * depot container through RoadMaterials.count, and on a shortfall writes the missing material into
 * missing[0] and returns NEED_MATERIAL before it changes any block. Otherwise it clears the spot,
 * stores salvaged blocks through store, takes material and places blocks. demand uses the same
 * surface and slab choices as road to total the material for points whose bit in done is clear.
 */
package de.dorrovio.logic;

import de.dorrovio.block.AsphaltMarkierungBlock;
import de.dorrovio.block.PrachtlaterneBlock;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Street;
import de.dorrovio.data.Town;
import de.dorrovio.registry.ModBlocks;

import java.util.BitSet;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/** Baut Straßen Stück für Stück nach dem Plan: Belag, Laternen und Bäume. Jeder Schritt braucht
 *  sein Material im Depot; fehlt es, meldet der Schritt NEED_MATERIAL. Abgebrochene Blöcke
 *  wandern als Material ins Depot zurück. */
public final class StreetBuilder {

    private StreetBuilder() {}

    /**
     * DONE also covers points whose lamp, tree or surface is already there; NEED_MATERIAL is the
     * only result that writes missing[0]; UNLOADED means the plan column's chunk is not loaded.
     */
    public enum Result { DONE, SKIPPED, NEED_MATERIAL, UNLOADED }

    // === Was als Decke zählt ===

    public static boolean natural(BlockState s) {
        // Ground-like blocks: road may build over them, clearable removes them, and salvage turns
        // them back into items.
        return s.is(BlockTags.DIRT) || s.is(BlockTags.BASE_STONE_OVERWORLD) || s.is(BlockTags.SAND)
            || s.is(Blocks.GRAVEL) || s.is(Blocks.CLAY) || s.is(Blocks.SNOW_BLOCK)
            || s.is(Blocks.DIRT_PATH) || s.is(Blocks.SANDSTONE) || s.is(Blocks.RED_SANDSTONE)
            || s.is(Blocks.TERRACOTTA) || s.is(Blocks.CALCITE);
    }

    public static boolean road(BlockState s) {
        // Planks count as road so that plank decking built at tiers 1 and 2 is accepted as an
        // existing surface.
        return s.is(Blocks.DIRT_PATH) || s.is(Blocks.GRAVEL)
            || s.is(Blocks.COBBLESTONE) || s.is(Blocks.COBBLESTONE_SLAB)
            || s.is(Blocks.STONE_BRICKS) || s.is(Blocks.STONE_BRICK_SLAB)
            || s.is(Blocks.SMOOTH_STONE) || s.is(Blocks.SMOOTH_STONE_SLAB)
            || s.is(ModBlocks.ASPHALT.get()) || s.is(ModBlocks.ASPHALT_MARKIERUNG.get())
            || s.is(ModBlocks.ASPHALTSTUFE.get()) || s.is(BlockTags.PLANKS);
    }

    public static boolean paved(BlockState s) {
        // Road surface without plank decking.
        return road(s) && !s.is(BlockTags.PLANKS);
    }

    private static boolean clearable(BlockState s) {
        // Any state that holds fluid, waterlogged ones included, is rejected before the other
        // checks, so clearing never removes water or lava.
        if (s.isAir()) return true;
        if (!s.getFluidState().isEmpty()) return false;
        return s.canBeReplaced() || s.is(BlockTags.LEAVES) || natural(s) || road(s)
            || s.is(BlockTags.FLOWERS) || s.is(BlockTags.SAPLINGS);
    }

    /** Freier Platz für Laternen und Bäume — Blätter zählen nicht als frei. */
    private static boolean freeSpace(BlockState s) {
        // Stricter than clearable: leaves, natural ground and road blocks are not free here, while
        // flowers and replaceable blocks are.
        return s.isAir() || (s.getFluidState().isEmpty()
            && (s.canBeReplaced() || s.is(BlockTags.FLOWERS)));
    }

    // === Depot: was ein abgebrochenes Stück Decke ins Lager bringt ===

    private static ItemStack salvage(BlockState s) {
        // Grass, path, podzol, mycelium and rooted dirt all come back as plain dirt, stone as
        // cobblestone, deepslate as cobbled deepslate, and road marking as plain asphalt.
        if (s.is(Blocks.GRASS_BLOCK) || s.is(Blocks.DIRT_PATH) || s.is(Blocks.PODZOL)
                || s.is(Blocks.MYCELIUM) || s.is(Blocks.ROOTED_DIRT)) {
            return new ItemStack(Items.DIRT);
        }
        if (s.is(Blocks.STONE)) return new ItemStack(Items.COBBLESTONE);
        if (s.is(Blocks.DEEPSLATE)) return new ItemStack(Items.COBBLED_DEEPSLATE);
        if (s.is(ModBlocks.ASPHALT_MARKIERUNG.get())) return new ItemStack(ModBlocks.ASPHALT.get());
        // Any other natural or road block returns its own item; blocks with no item, and
        // everything else such as leaves or flowers, give nothing.
        if (natural(s) || road(s)) {
            Item item = s.getBlock().asItem();
            return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
        }
        return ItemStack.EMPTY;
    }

    /** Legt Items ins Depot; was nicht hineinpasst, wird über dropAt in die Welt geworfen. */
    private static void store(ServerLevel level, Container inv, BlockPos dropAt, ItemStack stack) {
        // The passed stack is used up in place (shrink, setCount), so callers must not reuse it
        // afterwards.
        if (stack.isEmpty()) return;
        // First pass tops up matching stacks. Example: 10 dirt with a slot holding 60 of 64 moves
        // 4 there, and the remaining 6 go to the first empty slot in the second pass.
        for (int i = 0; i < inv.getContainerSize() && !stack.isEmpty(); i++) {
            ItemStack slot = inv.getItem(i);
            if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, stack)
                    && slot.getCount() < slot.getMaxStackSize()) {
                int move = Math.min(stack.getCount(), slot.getMaxStackSize() - slot.getCount());
                slot.grow(move);
                stack.shrink(move);
            }
        }
        for (int i = 0; i < inv.getContainerSize() && !stack.isEmpty(); i++) {
            if (inv.getItem(i).isEmpty()) {
                // A copy goes into the slot and the original is zeroed, which also ends the loop.
                inv.setItem(i, stack.copy());
                stack.setCount(0);
            }
        }
        // Marked as changed even when nothing fitted.
        inv.setChanged();
        if (!stack.isEmpty()) {
            // Whatever does not fit is dropped just above the depot position, so salvage is never
            // silently lost.
            Block.popResource(level,
                dropAt.above(), stack);
        }
    }

    // === Beläge ===

    record Surface(BlockState state, RoadMaterials mat) {}

    /** Belag je Stufe: Erdpfad → Kies (ohne Unterbau jeweils Bretter) → Bruchstein mit Steinziegelrand
     *  → Asphalt mit Mittelmarkierung, bei breiten Straßen mit Rand aus glattem Stein. */
    static Surface surface(int tier, int width, StreetPlan.Item item, boolean unsupported) {
        // Tiers 1 and 2 switch to plank decking when nothing sturdy lies below. Tier 3 uses stone
        // bricks on the edge and cobblestone elsewhere. Any other tier falls through to the
        // asphalt branch.
        return switch (tier) {
            case 1 -> unsupported
                ? new Surface(Blocks.OAK_PLANKS.defaultBlockState(), RoadMaterials.BRETTER)
                : new Surface(Blocks.DIRT_PATH.defaultBlockState(), RoadMaterials.ERDE);
            case 2 -> unsupported
                ? new Surface(Blocks.OAK_PLANKS.defaultBlockState(), RoadMaterials.BRETTER)
                : new Surface(Blocks.GRAVEL.defaultBlockState(), RoadMaterials.KIES);
            case 3 -> item.edge()
                ? new Surface(Blocks.STONE_BRICKS.defaultBlockState(), RoadMaterials.STEINZIEGEL)
                : new Surface(Blocks.COBBLESTONE.defaultBlockState(), RoadMaterials.BRUCHSTEIN);
            default -> {
                // The edge test comes before the center test, so on streets at least 5 wide an
                // edge point gets smooth stone even if it is also marked as center. At width 4 the
                // edges stay asphalt.
                if (item.edge() && width >= 5) {
                    yield new Surface(Blocks.SMOOTH_STONE.defaultBlockState(), RoadMaterials.GLATTER_STEIN);
                }
                if (item.center()) {
                    // The marking's axis follows the street direction, so a point along X gets
                    // Axis.X.
                    yield new Surface(ModBlocks.ASPHALT_MARKIERUNG.get().defaultBlockState()
                        .setValue(AsphaltMarkierungBlock.AXIS,
                            item.alongX() ? Direction.Axis.X
                                          : Direction.Axis.Z),
                        RoadMaterials.ASPHALT);
                }
                yield new Surface(ModBlocks.ASPHALT.get().defaultBlockState(), RoadMaterials.ASPHALT);
            }
        };
    }

    /** Stufe für halbe Höhen ab Stufe 3: Steinziegel- bzw. Bruchsteinstufe, ab Stufe 4 Asphaltstufe,
     *  bei breiten Straßen am Rand Stufe aus glattem Stein. Unter Stufe 3 keine. */
    @Nullable
    static Surface slab(int tier, int width, StreetPlan.Item item) {
        // Below tier 3 road places no slabs, which matches half being false there; demand only
        // calls this for tier 3 and up, so it never receives null.
        if (tier < 3) return null;
        if (tier == 3) {
            return item.edge()
                ? new Surface(Blocks.STONE_BRICK_SLAB.defaultBlockState(), RoadMaterials.STEINZIEGEL)
                : new Surface(Blocks.COBBLESTONE_SLAB.defaultBlockState(), RoadMaterials.BRUCHSTEIN);
        }
        if (item.edge() && width >= 5) {
            return new Surface(Blocks.SMOOTH_STONE_SLAB.defaultBlockState(), RoadMaterials.GLATTER_STEIN);
        }
        return new Surface(ModBlocks.ASPHALTSTUFE.get().defaultBlockState(), RoadMaterials.ASPHALT);
    }

    private static boolean same(BlockState current, Surface want) {
        // Planks of any wood satisfy a plank surface, so an existing deck of another wood type is
        // left alone. Every other surface needs the exact state, so a marking with the other axis
        // is rebuilt.
        if (want.mat() == RoadMaterials.BRETTER) return current.is(BlockTags.PLANKS);
        return current == want.state();
    }

    /** Belag-Zustand für ein verbautes Item: Bretter → die Holzsorte der entnommenen Bretter. */
    private static BlockState placeState(Surface want, ItemStack used) {
        // The deck takes the wood type of the planks actually removed from the depot; if the taken
        // item is not a block item, the oak planks state from want is used.
        if (want.mat() == RoadMaterials.BRETTER && used.getItem() instanceof BlockItem bi) {
            return bi.getBlock().defaultBlockState();
        }
        return want.state();
    }

    /** Gebaut wird nur innerhalb des Stadtgebiets und nicht in einem Gebäude. */
    private static boolean allowed(StadtData data, Town town, int x, int z, int y) {
        // Only the x,z area is checked against the town, and buildings only at the plan column's
        // height.
        return town.contains(x, z)
            && data.buildingAt(new BlockPos(x, y, z)) == null;
    }

    // === Bauen ===

    public static Result build(ServerLevel level, StadtData data, Street street, int tier,
                               StreetPlan.Item item, Container inv, BlockPos depot,
                               RoadMaterials[] missing) {
        // A missing town gives SKIPPED before the load check, and an unloaded column gives
        // UNLOADED before the building lookup. missing must have at least one slot.
        Town town = data.town(street.town);
        if (town == null) return Result.SKIPPED;
        BlockPos column = new BlockPos(item.x(), (int) Math.floor(item.y()), item.z());
        if (!level.isLoaded(column)) return Result.UNLOADED;
        if (!allowed(data, town, item.x(), item.z(), column.getY())) return Result.SKIPPED;
        return switch (item.kind()) {
            case ROAD -> road(level, street, tier, item, inv, depot, missing);
            case LAMP -> lamp(level, tier, item, inv, depot, missing);
            case TREE -> tree(level, item, inv, missing);
        };
    }

    private static Result road(ServerLevel level, Street street, int tier, StreetPlan.Item item,
                               Container inv, BlockPos depot, RoadMaterials[] missing) {
        // A fractional height of at least 0.5 at tier 3 or higher puts a slab on top of the base
        // block. Example y = 64.5: at tier 3 the base is 64 and the slab sits at 65; at tier 2 the
        // height rounds to a full block at 65 with no slab.
        boolean half = tier >= 3 && item.y() - Math.floor(item.y()) >= 0.5;
        int by = tier >= 3 ? (int) Math.floor(item.y()) : (int) Math.round(item.y());
        BlockPos base = new BlockPos(item.x(), by, item.z());

        BlockState cur = level.getBlockState(base);
        // Blocks holding a block entity, such as chests, are never replaced, whether at the base
        // or in the headroom.
        if (level.getBlockEntity(base) != null) return Result.SKIPPED;
        if (!(cur.isAir() || cur.canBeReplaced() || natural(cur) || road(cur)
                || cur.is(BlockTags.LEAVES))) return Result.SKIPPED;
        // Keeps three blocks of headroom above the surface; with a slab, dy = 1 is the slab's own
        // spot, so four blocks are checked.
        int top = half ? 4 : 3;
        for (int dy = 1; dy <= top; dy++) {
            BlockPos p = base.above(dy);
            if (level.getBlockEntity(p) != null || !clearable(level.getBlockState(p))) {
                return Result.SKIPPED;
            }
        }
        BlockState below = level.getBlockState(base.below());
        // Support only matters at tiers 1 and 2, where it decides between ground surface and
        // planks.
        boolean unsupported = !below.isFaceSturdy(level, base.below(), Direction.UP);
        Surface want = surface(tier, street.width, item, unsupported);
        Surface wantSlab = half ? slab(tier, street.width, item) : null;

        boolean needSurface = !same(cur, want);
        boolean needSlab = wantSlab != null && !same(level.getBlockState(base.above()), wantSlab);
        // Teilen sich Belag und Stufe dasselbe Material, muss für beide genug im Depot sein.
        int needSame = (needSurface ? 1 : 0) + (needSlab && wantSlab.mat() == want.mat() ? 1 : 0);
        if (needSurface && want.mat().count(inv) < needSame) {
            missing[0] = want.mat();
            return Result.NEED_MATERIAL;
        }
        // A different slab material needs one item; a shared one needs needSame, which is 1 when
        // the surface is already right.
        if (needSlab && wantSlab.mat().count(inv) < (wantSlab.mat() == want.mat() ? needSame : 1)) {
            missing[0] = wantSlab.mat();
            return Result.NEED_MATERIAL;
        }

        // Freimachen.
        for (int dy = 1; dy <= top; dy++) {
            // Without a slab dy = 1 is cleared like the rest; a wrong block in the slab spot is
            // salvaged and removed.
            if (dy == 1 && wantSlab != null && !needSlab) continue;   // passende Stufe bleibt liegen
            BlockPos p = base.above(dy);
            BlockState st = level.getBlockState(p);
            if (!st.isAir()) {
                // Salvage goes to the depot and overflow drops at the depot, not at the street.
                store(level, inv, depot, salvage(st));
                level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
            }
        }
        if (needSurface) {
            // The old surface is stored before the new material is taken.
            store(level, inv, depot, salvage(cur));
            // The taken stack decides the wood type for plank decking in placeState.
            ItemStack used = want.mat().take(inv);
            level.setBlock(base, placeState(want, used), 3);
        }
        if (needSlab) {
            wantSlab.mat().take(inv);
            level.setBlock(base.above(), wantSlab.state(), 3);
        }
        return Result.DONE;
    }

    /** Oberster fester Block (Blätter ausgenommen) von drei über bis vier unter der Planhöhe. */
    @Nullable
    private static BlockPos ground(ServerLevel level, StreetPlan.Item item) {
        // Example: y = 64.4 rounds to 64, scanning from 67 down to 60. Leaves are passed over so a
        // canopy above the ground is not taken for it; null means nothing solid was found in that
        // range.
        int y0 = (int) Math.round(item.y());
        for (int y = y0 + 3; y >= y0 - 4; y--) {
            BlockPos p = new BlockPos(item.x(), y, item.z());
            BlockState st = level.getBlockState(p);
            if (!freeSpace(st) && !st.is(BlockTags.LEAVES)) return p;
        }
        return null;
    }

    /** Straßenlaterne, ab Stufe 4 die zwei Blöcke hohe Prachtlaterne; eine vorhandene
     *  Straßenlaterne wird dann ersetzt und ins Depot gelegt. */
    private static Result lamp(ServerLevel level, int tier, StreetPlan.Item item,
                               Container inv, BlockPos depot, RoadMaterials[] missing) {
        BlockPos g = ground(level, item);
        if (g == null) return Result.SKIPPED;
        BlockState st = level.getBlockState(g);
        boolean pracht = tier >= 4;
        // An existing grand lamp counts as done at any tier, and a plain street lamp counts as
        // done below tier 4.
        if (st.is(ModBlocks.PRACHTLATERNE.get())) return Result.DONE;
        boolean oldLamp = st.is(ModBlocks.STRASSENLATERNE.get());
        if (oldLamp && !pracht) return Result.DONE;
        // Eine neue Leuchte steht auf g, eine alte wird an ihrer Stelle ersetzt.
        BlockPos at = oldLamp ? g : g.above();
        // Only a new lamp needs a sturdy, fluid-free top face under it; an old lamp's spot is
        // already proven usable.
        if (!oldLamp && (!st.getFluidState().isEmpty()
                || !st.isFaceSturdy(level, g, Direction.UP))) {
            return Result.SKIPPED;
        }
        int height = pracht ? 2 : 1;
        // For a replaced lamp the spot itself is occupied by the old lamp, so only the second
        // block above needs to be free.
        for (int dy = oldLamp ? 1 : 0; dy < height; dy++) {
            if (!freeSpace(level.getBlockState(at.above(dy)))) return Result.SKIPPED;
        }
        RoadMaterials mat = pracht ? RoadMaterials.PRACHTLATERNE : RoadMaterials.LATERNE;
        if (mat.count(inv) < 1) {
            missing[0] = mat;
            return Result.NEED_MATERIAL;
        }
        if (oldLamp) {
            // Die alte Leuchte wandert ins Depot.
            store(level, inv, depot, new ItemStack(ModBlocks.STRASSENLATERNE.get()));
        }
        mat.take(inv);
        if (pracht) {
            BlockState lower = ModBlocks.PRACHTLATERNE.get().defaultBlockState();
            // Both halves are set explicitly with their HALF value so the two-block lamp stays
            // consistent.
            level.setBlock(at, lower.setValue(PrachtlaterneBlock.HALF,
                DoubleBlockHalf.LOWER), 3);
            level.setBlock(at.above(), lower.setValue(PrachtlaterneBlock.HALF,
                DoubleBlockHalf.UPPER), 3);
        } else {
            level.setBlock(at, ModBlocks.STRASSENLATERNE.get().defaultBlockState(), 3);
        }
        return Result.DONE;
    }

    private static Result tree(ServerLevel level, StreetPlan.Item item, Container inv,
                               RoadMaterials[] missing) {
        BlockPos g = ground(level, item);
        if (g == null) return Result.SKIPPED;
        BlockState st = level.getBlockState(g);
        // A log on top counts as an existing tree.
        if (st.is(BlockTags.LOGS)) return Result.DONE;
        // Dirt-tag blocks include grass, so grass and path qualify.
        if (!st.is(BlockTags.DIRT) || !st.isFaceSturdy(level, g, Direction.UP)) {
            return Result.SKIPPED;   // Baum nur auf festem Erdboden
        }
        // Needs five free blocks above the ground: four for the trunk and room for the canopy.
        for (int dy = 1; dy <= 5; dy++) {
            if (!freeSpace(level.getBlockState(g.above(dy)))) return Result.SKIPPED;
        }
        if (RoadMaterials.SETZLING.count(inv) < 1) {
            missing[0] = RoadMaterials.SETZLING;
            return Result.NEED_MATERIAL;
        }
        // Baumart nach dem entnommenen Setzling.
        ItemStack sapling = RoadMaterials.SETZLING.take(inv);
        BlockState[] wood = woodFor(sapling.getItem());
        BlockState log = wood[0];
        // Leaves are marked persistent so they do not decay away from a natural trunk.
        BlockState leaves = wood[1].setValue(LeavesBlock.PERSISTENT, true);
        // Unter dem Stamm werden Gras und Pfad zu Erde.
        if (st.is(Blocks.GRASS_BLOCK) || st.is(Blocks.DIRT_PATH)) {
            level.setBlock(g, Blocks.DIRT.defaultBlockState(), 3);
        }
        // The trunk is four logs, from g+1 to g+4.
        for (int dy = 1; dy <= 4; dy++) level.setBlock(g.above(dy), log, 3);
        for (int dy = 3; dy <= 6; dy++) {
            // Layers 3 and 4 have radius 2 without the four corners, layer 5 a full 3×3, and layer
            // 6 one block on top. Positions that are not free, including the trunk, are skipped,
            // so at most 20+20+9+1 = 50 leaves are placed and no existing block is overwritten.
            int r = dy <= 4 ? 2 : dy == 5 ? 1 : 0;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (r == 2 && Math.abs(dx) == 2 && Math.abs(dz) == 2) continue;
                    if (dy == 6 && (dx != 0 || dz != 0)) continue;
                    BlockPos p = g.offset(dx, dy, dz);
                    if (freeSpace(level.getBlockState(p))) level.setBlock(p, leaves, 3);
                }
            }
        }
        return Result.DONE;
    }

    /** Setzling → [Stamm, Blätter]; unbekannte Sorten ergeben eine Eiche. */
    private static BlockState[] woodFor(Item sapling) {
        // Azalea items give oak logs with azalea leaves; any sapling not listed here gives oak.
        if (sapling == Items.SPRUCE_SAPLING)
            return new BlockState[]{ Blocks.SPRUCE_LOG.defaultBlockState(), Blocks.SPRUCE_LEAVES.defaultBlockState() };
        if (sapling == Items.BIRCH_SAPLING)
            return new BlockState[]{ Blocks.BIRCH_LOG.defaultBlockState(), Blocks.BIRCH_LEAVES.defaultBlockState() };
        if (sapling == Items.JUNGLE_SAPLING)
            return new BlockState[]{ Blocks.JUNGLE_LOG.defaultBlockState(), Blocks.JUNGLE_LEAVES.defaultBlockState() };
        if (sapling == Items.ACACIA_SAPLING)
            return new BlockState[]{ Blocks.ACACIA_LOG.defaultBlockState(), Blocks.ACACIA_LEAVES.defaultBlockState() };
        if (sapling == Items.DARK_OAK_SAPLING)
            return new BlockState[]{ Blocks.DARK_OAK_LOG.defaultBlockState(), Blocks.DARK_OAK_LEAVES.defaultBlockState() };
        if (sapling == Items.CHERRY_SAPLING)
            return new BlockState[]{ Blocks.CHERRY_LOG.defaultBlockState(), Blocks.CHERRY_LEAVES.defaultBlockState() };
        if (sapling == Items.MANGROVE_PROPAGULE)
            return new BlockState[]{ Blocks.MANGROVE_LOG.defaultBlockState(), Blocks.MANGROVE_LEAVES.defaultBlockState() };
        if (sapling == Items.AZALEA)
            return new BlockState[]{ Blocks.OAK_LOG.defaultBlockState(), Blocks.AZALEA_LEAVES.defaultBlockState() };
        if (sapling == Items.FLOWERING_AZALEA)
            return new BlockState[]{ Blocks.OAK_LOG.defaultBlockState(), Blocks.FLOWERING_AZALEA_LEAVES.defaultBlockState() };
        return new BlockState[]{ Blocks.OAK_LOG.defaultBlockState(), Blocks.OAK_LEAVES.defaultBlockState() };
    }

    /** Materialbedarf der noch offenen Planpunkte. */
    public static Map<RoadMaterials, Integer> demand(List<StreetPlan.Item> plan,
                                                     BitSet done, int tier, int width) {
        // One material per point, plus a slab for half heights at tier 3 and up. The surface is
        // always counted as supported, so tiers 1 and 2 count dirt or gravel even where road would
        // later lay planks.
        Map<RoadMaterials, Integer> need = new EnumMap<>(RoadMaterials.class);
        for (int i = 0; i < plan.size(); i++) {
            if (done.get(i)) continue;
            StreetPlan.Item item = plan.get(i);
            switch (item.kind()) {
                case ROAD -> {
                    need.merge(surface(tier, width, item, false).mat(), 1, Integer::sum);
                    if (tier >= 3 && item.y() - Math.floor(item.y()) >= 0.5) {
                        need.merge(slab(tier, width, item).mat(), 1, Integer::sum);
                    }
                }
                case LAMP -> need.merge(tier >= 4 ? RoadMaterials.PRACHTLATERNE : RoadMaterials.LATERNE,
                    1, Integer::sum);
                case TREE -> need.merge(RoadMaterials.SETZLING, 1, Integer::sum);
            }
        }
        return need;
    }
}
