/*
 * Stores the state of a shop counter: a single item template with a stock count, a unit price,
 * sales totals, and ownership. The owner is a player, an NPC, or a town whose mayor manages it.
 * Staffing is tracked by serverTick: once a second, staggered by position, it asks Commerce who is
 * at the counter, treats a store closed by its sign as unstaffed, and passes the result to
 * markStaffed. Stock moves through addStock, takeStock, recordSale and sell. Each change that
 * clients display goes through changed(), which marks the entity dirty and, on the server, sends a
 * block update whose tag is the full save data.
 */
package de.dorrovio.block;

import de.dorrovio.data.Plot;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Town;
import de.dorrovio.logic.Commerce;
import de.dorrovio.registry.ModBlockEntities;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Die Ladentheke: ein Block, ein Artikel, ein Preis.
 * Gehört der Block einer Stadt, verwaltet ihn der Bürgermeister.
 */
public class LadenthekeBlockEntity extends BlockEntity {
    /**
     * Upper bound for stock; addStock clamps every deposit to the room left below it.
     */
    public static final int MAX_STOCK = 1728; //27 Stacks

    /**
     * A player or NPC UUID, or null when unowned; payee() ignores it for town shops.
     */
    @Nullable private UUID owner;
    private String ownerName = "";
    /** Gesetzt: Gemeindeladen der genannten Stadt, Rechte hat der Bürgermeister. */
    private String townName = "";
    /**
     * Count-1 copy that decides which item the counter accepts; it is reset to empty whenever
     * stock reaches 0, so a different item can be stocked next.
     */
    private ItemStack template = ItemStack.EMPTY;
    private int stock;
    private long price;
    /**
     * Total units sold, counted by recordSale (one each) and sell (units actually handed out).
     */
    private long sold;
    private String lastBuyer = "";
    /**
     * Set only by setNpcOwner and cleared by setOwner; while true, canManage refuses every player.
     */
    private boolean npcOwned;
    /** Zeitstempel (Spielzeit zuletzt besetzt), keine Betriebslänge. */
    private long lastStaffed = -10_000L;
    /** Ticks heute besetzt (resetDay setzt zurück). */
    private int staffedToday;
    /**
     * Name last seen staffing; serverTick clears it once the counter has been unstaffed for more
     * than 100 ticks.
     */
    private String staffName = "";

    public LadenthekeBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.LADENTHEKE.get(), pos, state);
    }

    @Nullable public UUID getOwner() { return owner; }
    /**
     * Town shops always display "Stadt <name>", whatever ownerName holds.
     */
    public String getOwnerName() { return townName.isEmpty() ? ownerName : "Stadt " + townName; }
    public boolean isTownShop() { return !townName.isEmpty(); }
    public String getTownName() { return townName; }
    public void setTownName(String t) { townName = t; changed(); }
    /** Wer den Erlös bekommt. */
    @Nullable public UUID payee() { return isTownShop() ? null : owner; }
    /** Wer am Block verwalten darf: der Eigentümer, bzw. bei Gemeindeläden der Bürgermeister. */
    public boolean canManage(net.minecraft.world.entity.player.Player p, StadtData data) {
        // Checked before the town case, so a mayor cannot manage an NPC counter either.
        if (npcOwned) return false; //Betriebsfremde Hände bleiben vom NPC-Geschäft!
        if (isTownShop()) {
            de.dorrovio.data.Town t = data.town(townName);
            // An unknown town name leaves the counter manageable by nobody.
            return t != null && t.isMayor(p.getUUID());
        }
        return p.getUUID().equals(owner);
    }

    /**
     * townName is not cleared here, so a town shop stays a town shop and payee() stays null after
     * setOwner.
     */
    public void setOwner(UUID owner, String name) { this.owner = owner; this.ownerName = name; this.npcOwned = false; changed(); }
    public void setNpcOwner(UUID npc, String name) { this.owner = npc; this.ownerName = name; this.townName = ""; this.npcOwned = true; changed(); }
    public boolean isNpcOwned() { return npcOwned; }

    /** Wird der Laden gerade betreut? Besetzt in den letzten 100 Ticks. */
    public boolean isStaffedNow() { return level != null && level.getGameTime() - lastStaffed <= 100; }
    /**
     * True after 200 ticks have accumulated today, which is ten once-a-second checks of 20 ticks
     * each, or while currently staffed.
     */
    public boolean wasStaffedToday() { return staffedToday >= 200 || isStaffedNow(); }
    public String getStaffName() { return staffName; }

    /** Tageswechsel. */
    public void resetDay() { staffedToday = 0; setChanged(); }

    /**
     * Reads the staffed state before moving lastStaffed; afterwards isStaffedNow would always be
     * true. Clients get an update only when the name changes or the counter was unstaffed.
     * Repeated checks by the same person only mark the entity dirty, which avoids a packet every
     * second.
     */
    public void markStaffed(String name, int ticks) {
        boolean wasNow = isStaffedNow();
        if (level != null) lastStaffed = level.getGameTime();
        staffedToday += ticks;
        if (!(name.equals(staffName) && wasNow)) { //Nur bei Wechsel an die Clients senden
            staffName = name;
            changed();
        } else setChanged();
    }

    /** Prüft jede Sekunde, ob jemand den Laden betreut. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, LadenthekeBlockEntity be) {
        if (!(level instanceof ServerLevel sl)) return;
        // Same staggering as the sign: each counter is checked once per 20 ticks at its own
        // offset, floorMod keeping it in 0..19.
        if (level.getGameTime() % 20 != Math.floorMod(pos.hashCode(), 20)) return;
        String name = Commerce.staffAt(sl, pos, be);
        //Ist der Laden per Schild geschlossen, zählt das Personal nicht als anwesend
        de.dorrovio.data.Plot store = de.dorrovio.data.StadtData.get(sl.getServer()).plotAt(pos);
        // The plot is looked up at the counter's own position; a counter outside any plot ignores
        // sign closing.
        if (name != null && store != null && Commerce.closedBySign(store, level.getGameTime())) name = null;
        // Each hit adds 20 ticks to today's total. With nobody found, the name lingers until the
        // 100-tick window runs out, so it clears on a check about five seconds after staff left.
        if (name != null) be.markStaffed(name, 20);
        else if (!be.staffName.isEmpty() && !be.isStaffedNow()) { be.staffName = ""; be.changed(); }
    }

    public ItemStack getTemplate() { return template; }
    public int getStock() { return stock; }
    public long getPrice() { return price; }
    public long getSold() { return sold; }
    public String getLastBuyer() { return lastBuyer; }

    /**
     * Prices below 1 are raised to 1, so 0 or -5 are stored as 1.
     */
    public void setPrice(long price) { this.price = Math.max(1, price); changed(); }

    /**
     * Returns how many items were accepted; the given stack itself is not shrunk here, so the
     * caller must remove that many. An empty counter adopts this item. A different item or
     * different components gives 0. With stock 1700, a 64-stack adds 28.
     */
    public int addStock(ItemStack stack) {
        if (stack.isEmpty()) return 0;
        if (template.isEmpty()) template = stack.copyWithCount(1);
        else if (!ItemStack.isSameItemSameComponents(template, stack)) return 0;
        int add = Math.min(stack.getCount(), MAX_STOCK - stock);
        stock += add;
        changed();
        return add;
    }

    /** Entnimmt bis zu maxCount Stück, aber höchstens einen Stack. */
    public ItemStack takeStock(int maxCount) {
        // Limited by the request, the stock and the item's stack size: a request of 100 with stock
        // 50 and stack size 64 yields 50.
        int n = Math.min(maxCount, Math.min(stock, template.getMaxStackSize()));
        if (n <= 0 || template.isEmpty()) return ItemStack.EMPTY;
        stock -= n;
        ItemStack out = template.copyWithCount(n);
        if (stock == 0) template = ItemStack.EMPTY;
        changed();
        return out;
    }

    /** Verbucht den Verkauf eines einzelnen Stücks an den Käufer. */
    public void recordSale(String buyer) {
        // Removes one unit without producing an item, and does nothing at zero stock.
        if (stock <= 0) return;
        stock--;
        sold++;
        lastBuyer = buyer;
        if (stock == 0) template = ItemStack.EMPTY;
        changed();
    }

    /** Wie recordSale, liefert aber die verkauften Waren zurück. */
    public ItemStack sell(int count, String buyer) {
        // Sales figures count only what takeStock really delivered; an empty result leaves sold
        // and lastBuyer untouched.
        ItemStack out = takeStock(count);
        if (!out.isEmpty()) { sold += out.getCount(); lastBuyer = buyer; }
        return out;
    }

    /**
     * Use this rather than bare setChanged for anything clients show; setChanged alone saves but
     * does not resync.
     */
    private void changed() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.saveAdditional(tag, reg);
        // Written only when set; loadAdditional checks hasUUID and restores null otherwise.
        if (owner != null) tag.putUUID("owner", owner);
        tag.putString("ownerName", ownerName);
        tag.putString("town", townName);
        // An empty template writes no "item" key, and loading then keeps the template empty.
        if (!template.isEmpty()) tag.put("item", template.save(reg));
        tag.putInt("stock", stock);
        tag.putLong("price", price);
        tag.putLong("sold", sold);
        tag.putString("lastBuyer", lastBuyer);
        tag.putBoolean("npcOwned", npcOwned);
        tag.putLong("lastStaffed", lastStaffed);
        tag.putInt("staffedToday", staffedToday);
        tag.putString("staff", staffName);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.loadAdditional(tag, reg);
        owner = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
        ownerName = tag.getString("ownerName");
        townName = tag.getString("town");
        template = tag.contains("item") ? ItemStack.parseOptional(reg, tag.getCompound("item")) : ItemStack.EMPTY;
        stock = tag.getInt("stock");
        price = tag.getLong("price");
        sold = tag.getLong("sold");
        lastBuyer = tag.getString("lastBuyer");
        npcOwned = tag.getBoolean("npcOwned");
        // A missing key restores the same long-ago default as the field, so the counter starts
        // unstaffed.
        lastStaffed = tag.contains("lastStaffed") ? tag.getLong("lastStaffed") : -10_000L;
        staffedToday = tag.getInt("staffedToday");
        staffName = tag.getString("staff");
        // Restores the rule that stock without a template is zero, even if saved data disagrees.
        if (template.isEmpty()) stock = 0;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider reg) {
        // Clients receive every saved field, including owner, price and staff name, for display.
        return saveWithoutMetadata(reg);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
