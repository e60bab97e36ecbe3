/*
 * Adds an open/closed flag to the house-number sign, stored in the block state next to its facing,
 * default south and open. On right-click by a server player it finds the store plot near the sign
 * and checks whether the player may operate that store. It then flips OPEN, plays a trapdoor sound
 * and copies the new closed flag and the game time into the plot. The plot only records a change
 * when one was found, but the block toggles either way.
 */
package de.dorrovio.block;

import com.mojang.serialization.MapCodec;

import de.dorrovio.data.Plot;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Town;
import de.dorrovio.logic.Protection;
import de.dorrovio.util.Msg;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Öffnungsschild: Der Ladenbetreiber öffnet und schließt es per Rechtsklick.
 * Offen steht der Laden, geschlossen wird hier nichts verkauft.
 */
public class OeffnungsschildBlock extends HausnummernschildBlock {
    public static final BooleanProperty OPEN = BooleanProperty.create("open");
    public static final MapCodec<OeffnungsschildBlock> CODEC = simpleCodec(OeffnungsschildBlock::new);

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    public OeffnungsschildBlock(BlockBehaviour.Properties p) {
        super(p);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH).setValue(OPEN, true));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        // FACING must be listed again because this override replaces the parent's definition; the
        // constructor sets both properties, and setting one missing from the definition throws.
        b.add(FACING, OPEN);
    }

    /**
     * Der Laden, zu dem dieses Schild gehört: zuerst der Block hinter dem Schild, dann der Schildblock selbst, dann der davor.
     */
    @Nullable
    public static Plot shopAt(StadtData data, BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FACING);
        // Probes behind, at, then in front of the sign, and the first plot found wins, so a sign
        // hung on a shop wall picks the shop behind it.
        for (BlockPos probe : new BlockPos[]{pos.relative(facing.getOpposite()), pos, pos.relative(facing)}) {
            Plot plot = data.plotAt(probe);
            if (plot != null) return plot;
        }
        return null;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Clients only report success; the server makes the decision and the change.
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.SUCCESS;
        StadtData data = StadtData.get(sp.server);
        Plot shop = shopAt(data, pos, state);
        Town town = shop == null ? null : data.town(shop.town);
        // Allowed: admins; the store's business owner; a player who may manage the plot in its
        // town, but only while the store has no operator; and a renter who is not an NPC.
        boolean ok = Protection.isAdmin(sp) || shop != null && (
                sp.getUUID().equals(shop.businessOwner) ||
                        town != null && Protection.canManagePlot(sp, town, shop) && data.operatorOf(shop) == null ||
                        sp.getUUID().equals(shop.renter) && !shop.renterIsNpc
        );
        // A refused player is told the operator's name when there is one, else a generic message.
        if (!ok) {
            //Hat der Laden einen Betreiber, wird er in der Meldung genannt
            Msg.bar(sp, shop != null && data.operatorOf(shop) != null
                    ? "Dieses Schild dreht " + data.operatorOf(shop).name + " selbst um."
                    : "Nur der Ladenbetreiber darf öffnen und schließen.");
            return InteractionResult.CONSUME;
        }
        // UPDATE_ALL both syncs clients and notifies neighbouring blocks of the new state.
        boolean open = !state.getValue(OPEN);
        level.setBlock(pos, state.setValue(OPEN, open), Block.UPDATE_ALL);
        level.playSound(null, pos, open ? SoundEvents.WOODEN_TRAPDOOR_OPEN : SoundEvents.WOODEN_TRAPDOOR_CLOSE,
                SoundSource.BLOCKS, 0.8f, 1.2f);
        // With no plot found, only the block state changes and nothing is recorded.
        if (shop != null) {
            shop.signClosed = !open;
            shop.signSeenAt = level.getGameTime();
        }
        Msg.bar(sp, open ? "Laden geöffnet." : "Laden geschlossen – hier wird jetzt nichts verkauft.");
        return InteractionResult.CONSUME;
    }
}
