package de.dorrovio.block;

import com.mojang.serialization.MapCodec;

import de.dorrovio.data.Plot;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Town;
import de.dorrovio.logic.PlotService;
import de.dorrovio.logic.Protection;
import de.dorrovio.menu.Menus;
import de.dorrovio.registry.ModBlockEntities;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Immobilienschild: zeigt Angebot, Preis, Größe und Sterne des zugewiesenen Grundstücks
 * (siehe {@link ImmobilienschildBlockEntity}). Hängt an der Wand (WALL) oder steht frei.
 * Rechtsklick öffnet das Immobilien-Menü bzw. die Zuweisung; Schleichen + Rechtsklick wechselt das
 * Angebot (wer das Grundstück verwaltet) oder mietet bzw. kauft es. Das Verknüpfen beim Aufstellen
 * erledigt GameEvents.
 */
public class ImmobilienschildBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /** true: an der Wand, false: freistehend. */
    public static final BooleanProperty WALL = BooleanProperty.create("wall");
    public static final MapCodec<ImmobilienschildBlock> CODEC = simpleCodec(ImmobilienschildBlock::new);

    /** Drawn for FACING south: a board at the back of the block, or a board on a post. */
    private static final Map<Direction, VoxelShape> WALL_SHAPES = FacingBlock.shapes(new double[][]{
            {1, 4, 0, 15, 14, 2}
    });
    private static final Map<Direction, VoxelShape> STANDING_SHAPES = FacingBlock.shapes(new double[][]{
            {7, 0, 7, 9, 7, 9},
            {1, 7, 7, 15, 15, 9}
    });

    public ImmobilienschildBlock(BlockBehaviour.Properties p) {
        super(p);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH).setValue(WALL, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING, WALL);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        Direction face = ctx.getClickedFace();
        // Placed against the side of a block it hangs on that wall, facing away from it. Placed
        // on the ground it stands free and faces the player.
        boolean wall = face != Direction.UP && face != Direction.DOWN;
        return defaultBlockState()
                .setValue(FACING, wall ? face : ctx.getHorizontalDirection().getOpposite())
                .setValue(WALL, wall);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return (state.getValue(WALL) ? WALL_SHAPES : STANDING_SHAPES).get(state.getValue(FACING));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ImmobilienschildBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide() ? null
                : createTickerHelper(type, ModBlockEntities.IMMOBILIENSCHILD.get(), ImmobilienschildBlockEntity::serverTick);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The menu opens on the server; it shows the property or, without a plot, the assignment.
        if (player instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof ImmobilienschildBlockEntity sign) {
            StadtData data = StadtData.get(sp.server);
            Plot plot = data.plots.get(sign.getPlotId());
            Town town = plot == null ? null : data.town(plot.town);
            // Sneaking: who manages the plot cycles the offer, anyone else takes it.
            if (!sp.isShiftKeyDown() || town == null) Menus.openSign(sp, pos, sign);
            else if (Protection.canManagePlot(sp, town, plot)) PlotService.cycleOffer(sp, data, plot);
            else PlotService.take(sp, data, plot);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }
}
