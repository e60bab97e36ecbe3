/*
 * Keeps the four text lines and their colors for a sign that describes one plot, and keeps them in
 * step between server and clients. serverTick runs once every 40 ticks per block, offset by
 * position. It looks up the plot by plotId and lets compute fill fresh arrays. It copies them into
 * the entity only where text or color differs, and only then marks the entity dirty and sends a
 * block update. The update packet and update tag carry the same data that saveAdditional writes,
 * so clients get plotId, lines and colors together.
 */
package de.dorrovio.block;

import de.dorrovio.data.Plot;
import de.dorrovio.data.StadtData;
import de.dorrovio.registry.ModBlockEntities;

import java.util.Locale;

import net.minecraft.core.BlockPos;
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

/** Immobilienschild: zeigt Angebot, Größe und Güte des zugewiesenen Grundstücks.
 *  Der Server berechnet die Zeilen alle 40 Ticks neu und schickt sie nur bei Änderungen an die Clients. */
public class ImmobilienschildBlockEntity extends BlockEntity {
    /**
     * The value loadAdditional falls back to when no "plot" key is stored; setPlotId accepts any
     * id unchecked.
     */
    private int plotId = -1;
    /**
     * Both arrays must keep LINES entries, since every loop here indexes 0 to LINES-1.
     */
    private final String[] lines = {"", "", "", ""};
    private final int[] colors = {0xFF1E1E1E, 0xFF1E1E1E, 0xFF1E1E1E, 0xFF1E1E1E};

    public ImmobilienschildBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.IMMOBILIENSCHILD.get(), pos, state);
    }

    public int getPlotId() { return plotId; }
    public void setPlotId(int id) { plotId = id; setChanged(); }
    /**
     * No bounds check: an index outside 0..3 throws ArrayIndexOutOfBoundsException.
     */
    public String line(int i) { return lines[i]; }
    public int color(int i) { return colors[i]; }

    /** Anzahl der Schildzeilen. */
    public static final int LINES = 4;

    public static void serverTick(Level level, BlockPos pos, BlockState state, ImmobilienschildBlockEntity be) {
        // Spreads signs over the 40-tick cycle: a block fires when game time mod 40 equals
        // floorMod of its position hash. floorMod keeps the result in 0..39 even for negative
        // hashes, so a hash of -7 fires at times 33, 73, 113 and so on. Client levels return at
        // once.
        if (!(level instanceof ServerLevel sl) || level.getGameTime() % 40 != Math.floorMod(pos.hashCode(), 40)) return;
        StadtData data = StadtData.get(sl.getServer());
        Plot plot = data.plots.get(be.plotId);
        String[] text = new String[LINES];
        int[] col = new int[LINES];
        // Every branch of compute writes all four text and color slots, so no slot of the fresh
        // arrays is left unset.
        compute(data, plot, text, col);
        boolean changed = false;
        for (int i = 0; i < LINES; i++) {
            // Only differing slots are copied, and the changed flag keeps an unchanged sign from
            // sending any packet.
            if (!text[i].equals(be.lines[i]) || col[i] != be.colors[i]) {
                be.lines[i] = text[i];
                be.colors[i] = col[i];
                changed = true;
            }
        }
        if (changed) {
            be.setChanged();
            // UPDATE_CLIENTS only syncs clients and does not notify neighbours; the packet comes
            // from getUpdatePacket.
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
        }
    }

    /** Berechnet Text und Farbe der vier Schildzeilen für ein Grundstück. */
    public static void compute(StadtData data, Plot plot, String[] lines, int[] colors) {
        // DARK equals the field default color, so unwritten slots and plain text lines look the
        // same.
        int GREEN = 0xFF1B7A2A, BLUE = 0xFF1E4E9A, DARK = 0xFF1E1E1E, STAR = 0xFFB8860B, AMBER = 0xFF8A6A00;
        // Without a plot the sign reads "IMMOBILIE / nicht / zugewiesen" with an empty star line.
        if (plot == null) {
            lines[0] = "IMMOBILIE"; lines[1] = "nicht"; lines[2] = "zugewiesen"; lines[3] = "";
            colors[0] = AMBER; colors[1] = DARK; colors[2] = DARK; colors[3] = DARK;
            return;
        }
        boolean home = plot.type == Plot.Type.WOHNUNG || plot.type == Plot.Type.HAUS || plot.type == Plot.Type.HOTEL;
        boolean service = plot.service != null;
        // Order sets priority: a service plot always shows its service name. Next comes a rentable
        // rent offer, then a rentable sale offer. Otherwise the header reads VERMIETET if a renter
        // exists, else VERKAUFT if an owner exists, else BELEGT.
        if (service) {
            lines[0] = plot.service.display.toUpperCase(Locale.ROOT); colors[0] = AMBER; lines[1] = plot.name;
        } else if (data.isRentable(plot) && plot.offer == Plot.Offer.MIETE) {
            lines[0] = plot.npcOnly ? "NUR GEWERBE" : "ZU VERMIETEN"; colors[0] = GREEN;
            // For example, rentPrice 120 with rentDays 7 gives "120 T / 7 Tage", and rentDays 1
            // gives "Tag".
            lines[1] = plot.rentPrice + " T / " + plot.type.rentDays + (plot.type.rentDays == 1 ? " Tag" : " Tage");
        } else if (data.isRentable(plot) && plot.offer == Plot.Offer.VERKAUF) {
            lines[0] = "ZU VERKAUFEN"; colors[0] = BLUE; lines[1] = plot.salePrice + " T";
        } else {
            lines[0] = plot.renter != null ? "VERMIETET" : plot.owner != null ? "VERKAUFT" : "BELEGT";
            colors[0] = 0xFF9A1E1E; lines[1] = plot.name;
        }
        colors[1] = DARK;
        // Size is rounded to whole metres, so 42.6 shows as "43 m²"; non-dwellings show the type
        // name instead of beds.
        lines[2] = Math.round(plot.effectiveSize()) + " m²" + (home
                ? " · " + plot.beds + (plot.beds == 1 ? " Bett" : " Betten")
                : " · " + plot.type.display);
        colors[2] = DARK;
        // Negative quality gives 0 stars; otherwise (quality+10)/20, rounded down and capped at 5.
        // Quality 9 gives 0 stars, 10 and 29 give 1, 30 gives 2, 90 gives 5, and 200 also gives 5.
        int stars = plot.quality < 0 ? 0 : Math.min(5, (plot.quality + 10) / 20);
        // Always five symbols: filled stars first, then empty ones.
        lines[3] = "★".repeat(stars) + "☆".repeat(5 - stars);
        colors[3] = STAR;
        if (home && plot.quality >= 0 && !plot.has(Plot.Feature.TUER)) lines[3] += " ohne Tür";
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.saveAdditional(tag, reg);
        // Keys are "plot", "l0".."l3" and "c0".."c3"; loadAdditional reads the same names.
        tag.putInt("plot", plotId);
        for (int i = 0; i < LINES; i++) {
            tag.putString("l" + i, lines[i]);
            tag.putInt("c" + i, colors[i]);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.loadAdditional(tag, reg);
        // Missing color keys fall back to the dark default, and missing lines read as empty
        // strings.
        plotId = tag.contains("plot") ? tag.getInt("plot") : -1;
        for (int i = 0; i < LINES; i++) {
            lines[i] = tag.getString("l" + i);
            colors[i] = tag.contains("c" + i) ? tag.getInt("c" + i) : 0xFF1E1E1E;
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider reg) {
        // The whole saved state goes to clients, which render line() and color() from it.
        return saveWithoutMetadata(reg);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
