/*
 * Stores the two text lines of a sign block and refreshes them on the server about once every 40
 * ticks, staggered by position. For opening signs, the tick first updates the OPEN state from
 * whether any loaded counter in the shop plot is staffed, but only when the shop has an operator.
 * It then records the sign state on the Plot. compute chooses the lines by block type: opening
 * sign, house number sign, or otherwise street sign. Changed lines are marked dirty and pushed to
 * clients through the update tag and packet, which carry the saved lines.
 */
package de.dorrovio.block;

import de.dorrovio.data.Plot;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Street;
import de.dorrovio.logic.Commerce;
import de.dorrovio.logic.Streets;
import de.dorrovio.registry.ModBlockEntities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Display memory for the text signs (opening, address, street): the two lines are computed
 * server-side as they can depend on live data, cached here and synced to watching clients — no per-frame
 * lookups in the renderer.
 */
public class TextschildBlockEntity extends BlockEntity {
    private String line1 = "";
    private String line2 = "";

    public TextschildBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TEXTSCHILD.get(), pos, state);
    }

    public String line1() {
        return line1;
    }

    public String line2() {
        return line2;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, TextschildBlockEntity be) {
        // floorMod of the position hash gives a phase of 0..39, so signs update on different
        // ticks. Example: hash -3 gives phase 37.
        if (!(level instanceof ServerLevel sl) || level.getGameTime() % 40 != Math.floorMod(pos.hashCode(), 40)) return;
        if (state.getBlock() instanceof OeffnungsschildBlock) {
            StadtData data = StadtData.get(sl.getServer());
            Plot shop = OeffnungsschildBlock.shopAt(data, pos, state);
            if (shop != null) {
                // A shop with an operator is open while any of its loaded counters is staffed.
                if (data.operatorOf(shop) != null) {
                    boolean staffed = false;
                    // Checks every known counter inside the plot that is loaded; staffed becomes
                    // true if any counter has staff, and the loop does not stop early.
                    for (BlockPos c : data.shops) {
                        if (shop.contains(c) && level.isLoaded(c)
                                && level.getBlockEntity(c) instanceof LadenthekeBlockEntity counter
                                && Commerce.staffAt(sl, c, counter) != null) {
                            staffed = true;
                        }
                    }
                    // setBlock runs only on a real change; UPDATE_ALL notifies neighbours and clients.
                    if (staffed != state.getValue(OeffnungsschildBlock.OPEN)) {
                        state = state.setValue(OeffnungsschildBlock.OPEN, staffed);
                        level.setBlock(pos, state, Block.UPDATE_ALL);
                    }
                }
                // Record the sign state on the shop.
                shop.signClosed = !state.getValue(OeffnungsschildBlock.OPEN);
                shop.signSeenAt = level.getGameTime();
            }
        }
        // state already holds the new OPEN value here, so compute shows the updated text.
        String[] next = compute(StadtData.get(sl.getServer()), pos, state);
        if (!next[0].equals(be.line1) || !next[1].equals(be.line2)) {
            be.line1 = next[0];
            be.line2 = next[1];
            be.setChanged();
            // UPDATE_CLIENTS sends the data packet built by getUpdatePacket to watching clients.
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
        }
    }

    /** The two display lines for a text sign at this position. */
    public static String[] compute(StadtData data, BlockPos pos, BlockState state) {
        if (state.getBlock() instanceof OeffnungsschildBlock) {
            Plot shop = OeffnungsschildBlock.shopAt(data, pos, state);
            // Shows the business name if one is set, otherwise the shop's street label; with no
            // shop the line is empty.
            String what = shop == null ? "" : (shop.business != null ? shop.business.display : Streets.label(data, shop));
            return new String[]{state.getValue(OeffnungsschildBlock.OPEN) ? "GEÖFFNET" : "GESCHLOSSEN", what};
        }
        if (state.getBlock() instanceof HausnummernschildBlock) {
            Direction facing = state.getValue(HausnummernschildBlock.FACING);
            // try the position behind the sign, then the sign itself, then in front
            Plot plot = null;
            // The first plot found wins, so a plot behind the sign takes priority over one in
            // front.
            for (BlockPos p : new BlockPos[]{pos.relative(facing.getOpposite()), pos, pos.relative(facing)}) {
                plot = data.plotAt(p);
                if (plot != null) break;
            }
            if (plot == null) return new String[]{"–", "kein Grundstück"};
            // The number and street name come from the base plot that Streets.base returns, not
            // the plot found at the sign.
            Plot base = Streets.base(data, plot);
            Street s = Streets.streetOf(data, base);
            if (s == null) return new String[]{"?", "keine Adresse"};
            return new String[]{base.houseNumber, s.name};
        }
        // Street sign: the two nearest streets within 10 blocks of their edge.
        List<Street> near = new ArrayList<>();
        for (Street s : data.streets.values()) {
            Street.Projection pr = s.project(pos.getX() + 0.5, pos.getZ() + 0.5);
            // Distance is measured from the street's edge: centre distance minus half width.
            // Example: distance 14 with half width 5 gives 9, which is within 10, so the street is
            // included.
            if (pr != null && pr.dist() - s.halfWidth() <= 10) near.add(s);
        }
        // Sorting uses centre distance, not edge distance. The projection is computed again here;
        // every street in near already had a non-null projection.
        near.sort(Comparator.comparingDouble(s -> s.project(pos.getX() + 0.5, pos.getZ() + 0.5).dist()));
        if (near.isEmpty()) return new String[]{"keine Straße", ""};
        // With only one street in range, both lines show its name.
        return new String[]{near.get(0).name, near.size() > 1 ? near.get(1).name : near.get(0).name};
    }

    // --- sync -----------------------------------------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.saveAdditional(tag, lookup);
        tag.putString("l1", line1);
        tag.putString("l2", line2);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.loadAdditional(tag, lookup);
        line1 = tag.getString("l1");
        line2 = tag.getString("l2");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        // The client receives the same tag as a save without metadata, namely the l1 and l2 lines.
        return saveWithoutMetadata(lookup);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // create builds the packet from this block entity's update tag.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
