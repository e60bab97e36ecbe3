package de.dorrovio.logic;

import de.dorrovio.block.LadenthekeBlockEntity;
import de.dorrovio.data.Business;
import de.dorrovio.data.GoodCategory;
import de.dorrovio.data.JobSite;
import de.dorrovio.data.NpcRecord;
import de.dorrovio.data.Plot;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Town;
import de.dorrovio.entity.BuergerEntity;
import de.dorrovio.util.Msg;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;

/**
 * Handel: Einkauf der NPC-Händler bei Zulieferern und von außerhalb, Verkauf an Ladentheken
 * und Marktforschung für neue Gewerbe.
 */
public final class Commerce {
    private Commerce() {}

    // ── Gütervorrat des Handels ────────────────────────────────────────────

    /** Was jedes Gewerbe im Bestand führt. */
    public static final Map<Business, List<Item>> PRODUCTS = new EnumMap<>(Business.class);
    static {
        PRODUCTS.put(Business.BAECKEREI, List.of(Items.BREAD, Items.COOKIE, Items.PUMPKIN_PIE));
        PRODUCTS.put(Business.METZGEREI, List.of(Items.COOKED_BEEF, Items.COOKED_PORKCHOP,
                Items.COOKED_CHICKEN, Items.COOKED_MUTTON));
        PRODUCTS.put(Business.SUPERMARKT, List.of(Items.BREAD, Items.BAKED_POTATO, Items.APPLE,
                Items.CARROT, Items.COOKED_COD));
        PRODUCTS.put(Business.GASTHAUS, List.of(Items.COOKED_CHICKEN, Items.MUSHROOM_STEW,
                Items.BEETROOT_SOUP, Items.COOKED_SALMON));
        PRODUCTS.put(Business.KLEIDUNG, List.of(Items.LEATHER_HELMET, Items.LEATHER_CHESTPLATE,
                Items.LEATHER_LEGGINGS, Items.LEATHER_BOOTS));
        PRODUCTS.put(Business.SCHMIEDE, List.of(Items.IRON_PICKAXE, Items.IRON_AXE, Items.IRON_SHOVEL,
                Items.IRON_HOE, Items.SHEARS));
        PRODUCTS.put(Business.APOTHEKE, List.of(Items.HONEY_BOTTLE, Items.GLISTERING_MELON_SLICE,
                Items.GOLDEN_APPLE));
        PRODUCTS.put(Business.BUERO, List.of(Items.PAPER, Items.BOOK, Items.WRITABLE_BOOK, Items.INK_SAC));
        PRODUCTS.put(Business.SOUVENIRS, List.of(Items.FLOWER_POT, Items.PAINTING, Items.ITEM_FRAME,
                Items.CANDLE, Items.LANTERN));
    }
    /** Mindestvermögen, ab dem ein NPC ein eigenes Gewerbe erwägt. */
    public static final long FOUNDING_MONEY = 500;

    /** Mindestwert einer Marktlücke, damit eine Branche als lohnend gilt. */
    public static final double MIN_OPPORTUNITY = 0.6;

    /** Grenzen des Aufschlags, den ein NPC-Händler auf den Erzeugerpreis nimmt. */
    public static final double MIN_MARKUP = 1.1;
    public static final double MAX_MARKUP = 1.8;

    /** Aufschlag auf Ware von außerhalb der Stadt (Fernhandel und Zentralmarkt). */
    public static final double REMOTE_FACTOR = 1.25;

    public static long wholesale(Item item) {
        // Producer prices are in tenths and are rounded to whole talers, never below 1. Example:
        // 37 tenths gives 4, and 3 tenths gives 0, raised to 1.
        return Math.max(1, Math.round(Prices.producerTenths(item) / 10.0));
    }

    public static long remotePrice(Item item, int count, double buyFactor) {
        return Prices.cost(item, count, REMOTE_FACTOR * buyFactor);
    }

    // ── Börsen: NPC-Bestand oder Spielerkonto, Gewerbekasse oder Stadtkasse ──

    /** NPC-Börse: bucht direkt auf {@link NpcRecord#money}. */
    public static Wallet npcWallet(NpcRecord npc) {
        return new Wallet() {
            public long money() { return npc.money; }
            public void spend(long amount) { npc.money -= amount; }
        };
    }

    /** Wo ein Gewerbe abbucht: Stadtkasse (ohne Eigentümer), NPC-Bestand oder Konto. */
    public static Wallet ownerWallet(StadtData data, @Nullable UUID owner, boolean npc, Town town) {
        // With no owner, the town treasury pays.
        if (owner == null) {
            return new Wallet() {
                public long money() { return town.treasury; }
                public void spend(long amount) { town.treasury -= amount; }
            };
        }
        if (npc) {
            NpcRecord r = data.npcs.get(owner);
            // An NPC owner without a record falls back to the account path below.
            if (r != null) return npcWallet(r);
        }
        return new Wallet() {
            public long money() { return data.balance(owner); }
            public void spend(long amount) { data.withdraw(owner, amount); }
        };
    }

    /** Zulieferer einer Stadt, günstigste zuerst (Großhandel verkauft teurer). */
    public static List<Plot> suppliers(StadtData data, Town town) {
        List<Plot> list = new ArrayList<>();
        for (Plot p : data.plotsOf(town)) {
            // Only whole plots count as suppliers, not units.
            if (p.supplier && !p.isUnit()) list.add(p);
        }
        // Wholesale (factor 1.15) sorts after the producers. The sort is stable, so producers keep
        // their plotsOf order.
        list.sort(Comparator.comparingDouble(Commerce::sellFactor));
        return list;
    }

    /** Preisfaktor eines Zulieferers: der Großhandel verlangt 15 % mehr. */
    public static double sellFactor(Plot p) {
        return p.business == Business.GROSSHANDEL ? Enterprises.WHOLESALE_SELL : 1.0;
    }

    /** Bezahlt einen Zulieferer — Mieter vor Eigentümer, Spieler oder NPC. */
    public static void paySupplier(StadtData data, Town town, Plot p, long amount) {
        UUID payee = p.renter != null ? p.renter : p.owner;
        boolean npc = p.renter != null ? p.renterIsNpc : p.ownerIsNpc;
        data.payTo(payee, npc, town, amount);
        // The payment goes through payTo first. Daily earnings are only added when the payee is an
        // NPC with an existing record.
        if (npc && payee != null && data.npcs.get(payee) != null) {
            data.npcs.get(payee).earnedToday += amount;
        }
    }

    /** Bestand eines Plots: virtueller Vorrat plus Inhalt der Truhen und Fässer. */
    public static int stockAt(ServerLevel level, Plot p, Item item) {
        // Virtual stock is keyed by the Needs item id, not by the Item itself.
        int n = p.virtualStock.getOrDefault(Needs.idOf(new ItemStack(item)), 0);
        for (Container c : containers(level, p)) {
            for (int i = 0; i < c.getContainerSize(); i++) {
                if (c.getItem(i).is(item)) n += c.getItem(i).getCount();
            }
        }
        return n;
    }

    /** Truhen und Fässer auf einem Plot. */
    public static List<Container> containers(ServerLevel level, Plot plot) {
        List<Container> list = new ArrayList<>();
        // Block coordinates are shifted by 4 to get chunk coordinates, covering every chunk the
        // plot area touches.
        for (int cx = plot.area.minX() >> 4; cx <= plot.area.maxX() >> 4; cx++) {
            for (int cz = plot.area.minZ() >> 4; cz <= plot.area.maxZ() >> 4; cz++) {
                // Unloaded chunks are skipped, so stock in them counts as absent rather than being
                // loaded.
                if (!level.hasChunk(cx, cz)) continue;
                for (BlockEntity be : level.getChunk(cx, cz).getBlockEntities().values()) {
                    if (!plot.contains(be.getBlockPos())) continue;
                    if (be instanceof ChestBlockEntity || be instanceof BarrelBlockEntity) {
                        // Both block entity types implement Container, so the cast holds.
                        list.add((Container) be);
                    }
                }
            }
        }
        return list;
    }

    /** Gesamtbestand eines Guts in der Stadt. */
    public static int localStock(ServerLevel level, StadtData data, Town town, Item item) {
        int n = 0;
        for (Plot p : suppliers(data, town)) n += stockAt(level, p, item);
        return n;
    }

    /** Kauft für einen NPC-Händler bei örtlichen Zulieferern, nicht bei sich selbst. */
    public static int buyLocal(ServerLevel level, StadtData data, Town town, NpcRecord merchant,
                               Item item, int want, long reserve) {
        // The merchant never buys from plots it owns as an NPC, or from its own shop plot.
        return buyLocal(level, data, town, npcWallet(merchant),
                p -> (p.ownerIsNpc && merchant.id.equals(p.owner)) || p.id == merchant.shopPlot,
                item, want, reserve);
    }

    /**
     * Kauft bis zu {@code want} Stück bei den örtlichen Zulieferern, günstigste zuerst, ohne
     * die Reserve des Käufers anzutasten. Plots, für die {@code skip} zutrifft, werden
     * übergangen. Liefert die tatsächlich gekaufte Menge.
     */
    public static int buyLocal(ServerLevel level, StadtData data, Town town, Wallet buyer,
                               Predicate<Plot> skip, Item item, int want, long reserve) {
        int got = 0;
        String id = Needs.idOf(new ItemStack(item));
        for (Plot p : suppliers(data, town)) {
            if (got >= want) break;
            if (skip.test(p)) continue;
            double f = sellFactor(p);
            // Virtueller Vorrat zuerst, danach die Truhen und Fässer.
            int virtual = p.virtualStock.getOrDefault(id, 0);
            if (virtual > 0) {
                int n = affordableCount(buyer, item, Math.min(virtual, want - got), reserve, f);
                // Suppliers are sorted cheapest first, so if this one is unaffordable every later
                // one is too; the loop stops entirely, skipping this plot's containers as well.
                if (n <= 0) break;
                // The key is removed at zero, so getOrDefault keeps returning 0 instead of a stale
                // empty entry.
                if (virtual - n <= 0) p.virtualStock.remove(id);
                else p.virtualStock.put(id, virtual - n);
                settle(data, town, buyer, p, item, n, f);
                got += n;
            }
            for (Container c : containers(level, p)) {
                for (int i = 0; i < c.getContainerSize() && got < want; i++) {
                    ItemStack s = c.getItem(i);
                    if (!s.is(item)) continue;
                    int n = affordableCount(buyer, item, Math.min(s.getCount(), want - got), reserve, f);
                    // Same reasoning as the virtual-stock break: no later slot or supplier can be
                    // cheaper, so the purchase ends here and the dirty flag is set before
                    // returning.
                    if (n <= 0) { if (got > 0) data.setDirty(); return got; }
                    s.shrink(n);
                    c.setChanged();
                    settle(data, town, buyer, p, item, n, f);
                    got += n;
                }
            }
        }
        if (got > 0) data.setDirty();
        return got;
    }

    /** Wie viele Stück (höchstens {@code max}) der Käufer zum Faktor {@code f} bezahlen kann,
     *  ohne die Reserve anzutasten. */
    private static int affordableCount(Wallet buyer, Item item, int max, long reserve, double f) {
        int n = Math.min(max, Prices.affordable(item, buyer.money() - reserve, f));
        while (n > 0 && Prices.cost(item, n, f) > buyer.money() - reserve) n--;
        return Math.max(0, n);
    }

    /** Bucht einen Kauf ab: der Käufer zahlt, der Zulieferer erhält den Betrag. */
    private static void settle(StadtData data, Town town, Wallet buyer, Plot p, Item item, int n, double f) {
        long cost = Prices.cost(item, n, f);
        buyer.spend(cost);
        paySupplier(data, town, p, cost);
        p.lastSupplied += n;
    }

    /**
     * Kauf für einen Handelsbetrieb: zuerst vor Ort, den Rest — gegen Aufschlag — von außerhalb.
     * Liefert die insgesamt gekaufte Menge; Fernkäufe zählen als Importe der Stadt.
     */
    private static int purchase(ServerLevel level, StadtData data, Town town, NpcRecord merchant,
                                Item item, int want, long reserve, double buyFactor) {
        int local = buyLocal(level, data, town, merchant, item, want, reserve);
        int rest = want - local;
        if (rest <= 0) return local;
        int remote = buyRemote(npcWallet(merchant), item, rest, reserve, buyFactor);
        // Only goods bought from outside count as imports. Local purchases move money within the
        // town.
        if (remote > 0) town.imports.merge(item, remote, Integer::sum);
        return local + remote;
    }

    /** Kauft bis zu {@code want} Stück von außerhalb zum Fernhandelspreis, ohne die Reserve anzutasten. */
    public static int buyRemote(Wallet buyer, Item item, int want, long reserve, double buyFactor) {
        int n = Math.min(want, Prices.affordable(item, buyer.money() - reserve, REMOTE_FACTOR * buyFactor));
        while (n > 0 && remotePrice(item, n, buyFactor) > buyer.money() - reserve) n--;
        // This applies the same REMOTE_FACTOR × buyFactor price that was used to fit the amount.
        if (n > 0) buyer.spend(remotePrice(item, n, buyFactor));
        return Math.max(0, n);
    }

    /**
     * Ladenpreis je Stück: Erzeugerpreis mal Aufschlag des Händlers mal Preisindex des Ladens,
     * aufgerundet und mindestens einen Taler über dem abgerundeten Erzeugerpreis.
     */
    public static long retailPrice(StadtData data, NpcRecord merchant, @Nullable Plot shop, ItemStack item) {
        double i = shop == null ? 1.0 : data.priceIndexOf(shop);
        double base = Prices.producerTenths(item.getItem()) / 10.0;
        // Always at least one taler above the rounded-down producer price. Example: base 2.0,
        // markup 1.1, index 0.8 gives ceil(1.76) = 2, but the floor rule raises it to 3. Base 3.7,
        // markup 1.5, index 1.0 gives ceil(5.55) = 6.
        return Math.max((long) Math.floor(base) + 1L,
                (long) Math.ceil(base * merchant.markup * i));
    }

    /**
     * Verkaufserlös an der Ladentheke: ein NPC-Inhaber erhält ihn abzüglich Steuer und verbucht
     * ihn als Umsatz, sonst geht er an den Zahlungsempfänger der Theke.
     */
    public static void payCounter(StadtData data, @Nullable Town town,
                                  LadenthekeBlockEntity shop, long amount) {
        if (shop.isNpcOwned()) {
            NpcRecord npc = shop.getOwner() == null ? null : data.npcs.get(shop.getOwner());
            if (npc != null) {
                // Only an NPC owner pays tax here. lastRevenue records the gross amount, before
                // tax.
                npc.money += amount - (town == null ? 0 : town.collectTax(amount, town.taxPercent));
                npc.lastRevenue += amount;
                data.setDirty();
                return;
            }
        }
        // Player counters, and NPC counters whose owner record is missing, go through payTo as
        // non-NPC payees.
        data.payTo(shop.payee(), false, town, amount);
    }

    // ── Wie Leute mit der Theke zu tun haben ───────────────────────────────

    /** Name dessen, der gerade an der Theke bedient, sonst {@code null}. */
    @Nullable
    public static String staffAt(ServerLevel level, BlockPos pos, LadenthekeBlockEntity counter) {
        StadtData data = StadtData.get(level.getServer());
        Plot plot = data.plotAt(pos);
        // The unit block box grown by 3, 2 and 3 covers 7 × 5 × 7 blocks around the counter.
        AABB box = new AABB(pos).inflate(3, 2, 3);
        for (BuergerEntity e : level.getEntitiesOfClass(BuergerEntity.class, box)) {
            NpcRecord r = data.npcs.get(e.getUUID());
            if (r == null || r.child || e.isSleeping()) continue;
            // The shop's own merchant is matched before employees, and children or sleeping
            // citizens never count.
            if (plot != null && Needs.shopOf(data, r) == plot) return r.name; // Gewerbetreibender am Tresen
            // Angestellte Verkäufer erkennt man an ihrer Arbeitsstelle.
            if (r.workplace != null && plot != null && plot.contains(r.workplace)) {
                JobSite site = data.jobSites.get(r.workplace);
                // The workplace must lie on this plot and be a sales job held by exactly this NPC.
                if (site != null && site.type == JobSite.WorkType.VERKAEUFER && r.id.equals(site.worker)) {
                    return r.name;
                }
            }
        }
        // NPC-Theken werden nur von NPCs bedient.
        if (counter.isNpcOwned()) return null;
        for (Player p : level.getEntitiesOfClass(Player.class, box)) {
            if (p.isSpectator()) continue;
            UUID id = p.getUUID();
            // Town counters are staffed only by a mayor of the counter's town. Other counters are
            // staffed by their owner or by the plot's business owner.
            if (counter.isTownShop()) {
                Town t = data.town(counter.getTownName());
                if (t != null && t.isMayor(id)) return p.getGameProfile().getName();
            } else if (id.equals(counter.getOwner()) || id.equals(plot == null ? null : plot.businessOwner)) {
                return p.getGameProfile().getName();
            }
        }
        return null;
    }

    /** Geschlossen per Schild — nur solange das Schild kürzlich gesehen wurde. */
    public static boolean closedBySign(Plot plot, long now) {
        // A sign counts only if it was seen within the last 400 ticks, so a removed sign stops
        // closing the shop after that time.
        return plot.signClosed && now - plot.signSeenAt < 400;
    }

    public static boolean openNow(StadtData data, LadenthekeBlockEntity counter) {
        if (counter.getLevel() == null || !counter.isStaffedNow()) return false;
        Plot plot = data.plotAt(counter.getBlockPos());
        // A staffed counter outside any plot is always open.
        return plot == null || !closedBySign(plot, counter.getLevel().getGameTime());
    }

    /** Hat der Händler mindestens einen Angestellten, der in der Stadt wohnt? */
    public static boolean hasWorkingStaff(StadtData data, NpcRecord merchant) {
        for (JobSite s : data.jobSites.values()) {
            if (s.employerIsNpc && merchant.id.equals(s.employer) && s.worker != null) {
                NpcRecord w = data.npcs.get(s.worker);
                // Only staff whose status is WOHNT count, regardless of their current activity.
                if (w != null && w.status == NpcRecord.Status.WOHNT) return true;
            }
        }
        return false;
    }

    /**
     * Ein NPC kauft an einer offenen Theke — nicht an der eigenen, höchstens eine Ware je
     * Kategorie und Tag und nicht zu einem deutlich überhöhten Preis. Bezahlt wird sofort.
     */
    public static boolean npcBuyAtCounter(StadtData data, Town town, NpcRecord buyer, LadenthekeBlockEntity counter) {
        if (!openNow(data, counter)) return false;
        if (counter.getStock() <= 0 || counter.getTemplate().isEmpty()) return false;
        if (buyer.id.equals(counter.getOwner())) return false;
        var cat = GoodCategory.of(counter.getTemplate());
        if (cat == null) return false;
        // The category is checked before the price and the money, so a refusal leaves the day's
        // allowance untouched.
        if (buyer.boughtToday.contains(cat)) return false; // eine Kategorie am Tag reicht
        // Mehr als das 2,5-fache des Marktwerts zahlt niemand.
        double idx = data.priceIndexAt(town, counter.getBlockPos());
        double base = MarketValues.of(counter.getTemplate());
        // The price limit is 2.5 times market value times the local price index, plus 1. Example:
        // value 4 and index 1.0 allow at most 11.
        if (counter.getPrice() > base * idx * Needs.MAX_PLAYER_MARKUP + 1) return false;
        // The household payer may be someone other than the buyer. The money comes from the payer,
        // but the daily category and hunger reset apply to the buyer.
        NpcRecord payer = Needs.payerFor(data, buyer);
        if (payer.money < counter.getPrice()) return false;
        payer.money -= counter.getPrice();
        payCounter(data, town, counter, counter.getPrice());
        counter.recordSale(buyer.name);
        buyer.boughtToday.add(cat);
        if (cat == GoodCategory.NAHRUNG) buyer.hungerDays = 0;
        data.setDirty();
        return true;
    }

    // ── Marktforschung: Angebot, Nachfrage, Lücke ──────────────────────────

    /**
     * <b>Nachfrage</b> je Branche: Kopfzahl mal Bedarfsschlüssel. Essen braucht
     * jeder, Kleidung die Erwachsenen, Werkzeug die Beschäftigten — Kinder fallen
     * überall heraus.
     */
    public static Map<Business, Double> demand(StadtData data, Town town) {
        int residents = 0, adults = 0, employed = 0, sick = 0, wealthy = 0, tourists = 0;
        for (NpcRecord n : data.npcsOf(town)) {
            if (n.status != NpcRecord.Status.WOHNT) continue;
            // Tourists add to food demand and to souvenir and cinema demand, but never count as
            // adults, employed, sick or wealthy.
            if (n.wealth == NpcRecord.Wealth.TOURIST) {
                tourists++;
                residents++; // Essen auch
                continue;
            }
            residents++;
            if (n.child) continue;
            adults++;
            if (n.hasJob()) employed++;
            if (n.health < 60) sick++;
            if (n.wealth != NpcRecord.Wealth.ARM) wealthy++;
        }
        int businesses = 0;
        for (Plot p : data.plotsOf(town)) if (p.business != null) businesses++;
        Map<Business, Double> d = new EnumMap<>(Business.class);
        double food = residents;
        for (Business b : List.of(Business.BAECKEREI, Business.METZGEREI, Business.SUPERMARKT, Business.GASTHAUS)) {
            d.put(b, food);
        }
        // Example: 20 adults give a clothing demand of 4, and 12 employed give a smithy demand of
        // 2.
        d.put(Business.KLEIDUNG, adults / 5.0);
        d.put(Business.SCHMIEDE, employed / 6.0);
        d.put(Business.APOTHEKE, sick + residents / 15.0);
        d.put(Business.SOUVENIRS, (wealthy + tourists) / 3.0);
        d.put(Business.BUERO, businesses / 3.0);
        d.put(Business.FRISEUR, adults / 4.0);
        d.put(Business.KINO, (wealthy + tourists) / 3.0);
        return d;
    }

    /** <b>Angebot</b> je Branche: Gewerbe mit gültigem Schein, 12 Einheiten je Betrieb. */
    public static Map<Business, Double> supply(StadtData data, Town town) {
        Map<GoodCategory, Double> byCategory = new EnumMap<>(GoodCategory.class);
        Map<Business, Double> services = new EnumMap<>(Business.class);
        for (Plot p : data.plotsOf(town)) {
            if (p.business == null || !BusinessOffice.isLicensed(data, p)) continue;
            if (p.business.isService()) services.merge(p.business, 12.0, Double::sum);
            else if (p.business.category != null) byCategory.merge(p.business.category, 12.0, Double::sum);
        }
        Map<Business, Double> s = new EnumMap<>(Business.class);
        // Goods businesses share one total per category. Two licensed plots in the same category
        // give every business of that category 24.
        for (Business b : Business.values()) {
            s.put(b, b.isService() ? services.getOrDefault(b, 0.0)
                    : byCategory.getOrDefault(b.category, 0.0));
        }
        return s;
    }

    /** Branchen mit Chance, beste zuerst. Konzerne gründet niemand. */
    public static List<Map.Entry<Business, Double>> opportunities(StadtData data, Town town) {
        Map<Business, Double> d = demand(data, town);
        Map<Business, Double> s = supply(data, town);
        Set<Business> present = EnumSet.noneOf(Business.class);
        for (Plot p : data.plotsOf(town)) if (p.business != null) present.add(p.business);
        List<Map.Entry<Business, Double>> list = new ArrayList<>();
        for (Business b : Business.values()) {
            if (b.isEnterprise()) continue;
            // Supply is scaled down by 6 and offset by 1, so an empty market gives the full
            // demand. Example: demand 30 and supply 12 give 30 / (2 + 1) = 10, or 13 if no plot
            // has this business yet.
            double score = d.getOrDefault(b, 0.0) / (s.getOrDefault(b, 0.0) / 6.0 + 1.0);
            if (!present.contains(b)) score *= 1.3; // noch keiner da: Bonus
            list.add(new AbstractMap.SimpleEntry<>(b, score));
        }
        list.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));
        return list;
    }

    /** Die Branche mit der größten Marktlücke — oder {@code null}, wenn keine lohnt. */
    @Nullable
    public static Business bestBusiness(StadtData data, Town town) {
        Map.Entry<Business, Double> best = opportunities(data, town).get(0);
        // The score must be at least 0.6. The list holds only non-enterprise businesses, best
        // first.
        return best.getValue() >= MIN_OPPORTUNITY ? best.getKey() : null;
    }

    /**
     * Marktforschung eines Bürgers: ein erwachsener, nicht armer Bürger ohne Laden und mit
     * genug Geld erwägt ein Gewerbe — zuerst ein Unternehmen, sonst einen Laden.
     */
    public static void considerBusiness(MinecraftServer server, StadtData data, Town town,
                                        NpcRecord npc, long now, RandomSource rnd) {
        if (!npc.isAdultResident() || npc.wealth == NpcRecord.Wealth.ARM || npc.shopPlot >= 0) return;
        if (Needs.shopOf(data, npc) != null) return;
        if (npc.money < FOUNDING_MONEY || npc.requestPlot >= 0) return;
        // Wer angestellt ist, wagt es seltener.
        if (npc.hasJob() && rnd.nextInt(4) != 0) return;
        // Und auch sonst nur selten.
        if (rnd.nextInt(3) != 0) return;
        if (!Enterprises.tryOpen(server, data, town, npc, now)) tryOpenBusiness(server, data, town, npc, now);
    }

    /**
     * Sucht einen freien Laden-Plot, den sich der NPC leisten kann: bevorzugt einen für die
     * gesuchte Branche, sonst den größten. Braucht der Handel die Zustimmung der Stadt, wird
     * sie beantragt, sonst wird der Laden sofort eröffnet.
     */
    public static boolean tryOpenBusiness(MinecraftServer server, StadtData data, Town town,
                                          NpcRecord npc, long now) {
        // These are the same preconditions as in considerBusiness, rechecked because this method
        // is public.
        if (!npc.isAdultResident() || npc.shopPlot >= 0 || Needs.shopOf(data, npc) != null) return false;
        if (npc.requestPlot >= 0) return false;
        Business wanted = bestBusiness(data, town);
        Plot best = null;
        Business bestType = null;
        for (Plot p : data.plotsOf(town)) {
            if (p.type != Plot.Type.LADEN || !NpcService.npcCanTake(data, p)) continue;
            Business type = p.business != null ? p.business : wanted;
            if (type == null) continue;
            // Plots reserved for NPCs are only taken over if they already have a business.
            if (p.business == null && p.npcOnly) continue;
            boolean affordable = p.offer == Plot.Offer.MIETE
                    ? npc.money >= p.rentPrice * 3
                    : npc.wealth.canBuy() && npc.money - 300 >= p.salePrice;
            if (!affordable) continue;
            // Besser ein Laden der gesuchten Branche; sonst ein großer.
            if (best == null || p.business == wanted && best.business != wanted
                    || (p.business == wanted) == (best.business == wanted)
                    && p.effectiveSize() > best.effectiveSize()) {
                best = p;
                bestType = type;
            }
        }
        if (best == null || bestType == null) return false;
        // Braucht der Handel die Zustimmung der Stadt, erst beantragen.
        if (DealRequests.needsApproval(data, town, best)) {
            DealRequests.request(server, data, town, npc, best, "GESCHAEFT-" + bestType.name(), now);
            return false;
        }
        openShop(server, data, town, npc, best, bestType, now);
        return true;
    }

    /** Kauft oder mietet den Laden für den NPC, kündigt das an und beantragt den Gewerbeschein. */
    public static void openShop(MinecraftServer server, StadtData data, Town town, NpcRecord npc,
                                Plot shop, Business business, long now) {
        // Nur ein Laden je NPC: den alten schließen.
        Plot old = Needs.shopOf(data, npc);
        // This must run before shopPlot is set below, because closeShop resets npc.shopPlot to -1.
        if (old != null && old != shop) closeShop(server, data, npc, "", false);
        long price = shop.currentPrice();
        npc.money -= price;
        // Both buying and renting pay currentPrice to the plot owner once.
        data.payTo(shop.owner, shop.ownerIsNpc, town, price);
        if (shop.offer == Plot.Offer.MIETE) {
            shop.renter = npc.id;
            shop.renterIsNpc = true;
            // A game day is 24000 ticks, so the rent covers rentDays days from now.
            shop.rentPaidUntil = now + shop.type.rentDays * PlotService.DAY;
            shop.vacantDays = 0;
        } else {
            PlotService.transferOwnership(data, shop, npc.id, true);
        }
        shop.offer = Plot.Offer.KEINES;
        // Ein bestehendes Gewerbe bleibt, sonst das gewählte.
        if (shop.business == null) shop.business = business;
        npc.shopPlot = shop.id;
        // Eine bisherige Anstellung gibt er auf.
        if (npc.hasJob()) NpcService.quitJob(data, npc);
        data.setDirty();
        Msg.toTown(server, town, npc.name + " eröffnet " + shop.business.withArticle()
                + " in \"" + Streets.label(data, shop) + "\".", ChatFormatting.GREEN);
        BusinessOffice.apply(server, data, town, shop, npc.id, true, npc.name, now);
    }

    /** Macht den Laden zu: Mieter räumen, NPC-Eigentümer bieten ihn zum Verkauf an. */
    public static void closeShop(MinecraftServer server, StadtData data, NpcRecord npc,
                                 String reason, boolean announce) {
        Plot shop = Needs.shopOf(data, npc);
        // This is cleared before the null check, so a shop id pointing at a missing plot is also
        // reset.
        npc.shopPlot = -1;
        if (shop == null) return;
        JobMarket.closeNpcJobs(data, npc);
        // A renter leaves and the plot is offered for rent again. An NPC owner offers it for sale
        // at the suggested price. Any other owner keeps the offer unchanged.
        if (npc.id.equals(shop.renter)) {
            NpcService.vacate(shop, npc);
            shop.offer = Plot.Offer.MIETE; // weitervermieten
        } else if (shop.ownerIsNpc && npc.id.equals(shop.owner)) {
            shop.offer = Plot.Offer.VERKAUF;
            shop.salePrice = shop.suggestedSale(data.priceIndexOf(shop));
        }
        // The licence is only cleared when no business owner remains on the plot.
        if (shop.businessOwner == null) shop.licenseHolder = null; // ohne Betreiber kein Schein
        data.setDirty();
        Town town = data.town(shop.town);
        if (announce && town != null) {
            Msg.toTown(server, town, npc.name + " schließt " + (shop.business == null ? "die Firma" : shop.business.withDefinite())
                    + (reason.isEmpty() ? "." : ": " + reason), ChatFormatting.YELLOW);
        }
    }

    /**
     * Ladenmiete eines NPC-Mieters, sobald sie fällig ist. Kann er nicht zahlen, gibt er
     * den Laden auf und der Eigentümer wird benachrichtigt.
     */
    public static void payShopRent(MinecraftServer server, StadtData data, Town town,
                                   NpcRecord npc, long now) {
        Plot shop = Needs.shopOf(data, npc);
        // Wohnt er im Laden selbst, ist das keine Ladenmiete.
        if (shop == null || shop.id == npc.plotId || !npc.id.equals(shop.renter)) return;
        if (now < shop.rentPaidUntil) return;
        if (npc.money < shop.rentPrice) {
            // The owner is told before closeShop clears the NPC's shop.
            Msg.toPlayer(server, shop.owner, npc.name + " konnte die Miete für den Laden \"" + shop.name + "\" nicht zahlen und gibt auf.", ChatFormatting.RED);
            closeShop(server, data, npc, "die Ladenmiete war zu hoch.", true);
            return;
        }
        npc.money -= shop.rentPrice;
        data.payTo(shop.owner, shop.ownerIsNpc, town, shop.rentPrice);
        shop.rentPaidUntil += shop.type.rentDays * PlotService.DAY;
        // If several periods are overdue, one period is charged and the due date moves to one
        // period after now, so overdue periods are not charged again. With rentDays 7, a period is
        // 168000 ticks.
        if (shop.rentPaidUntil < now) shop.rentPaidUntil = now + shop.type.rentDays * PlotService.DAY;
    }

    /** Geladene Ladentheken auf einem Plot. */
    public static List<LadenthekeBlockEntity> counters(ServerLevel level, StadtData data, Plot shop) {
        List<LadenthekeBlockEntity> list = new ArrayList<>();
        for (BlockPos pos : data.shops) {
            // Counters in unloaded positions are skipped, not loaded.
            if (!shop.contains(pos) || !level.isLoaded(pos)) continue;
            if (level.getBlockEntity(pos) instanceof LadenthekeBlockEntity c) list.add(c);
        }
        return list;
    }

    /**
     * NPC-Laden bestückt seine Theken selbst: der Aufschlag folgt dem Absatz, dann kauft er
     * nach — zuerst im Ort, den Rest von außerhalb.
     */
    public static void restock(ServerLevel level, StadtData data, Town town, NpcRecord merchant) {
        Business b = Needs.businessOf(data, merchant);
        Plot shop = Needs.shopOf(data, merchant);
        if (b == null || shop == null || b.isService()) return;
        List<Item> products = PRODUCTS.getOrDefault(b, List.of());
        if (products.isEmpty()) return;
        // Theken im Laden übernehmen: eigene, herrenlose, NPC- oder Stadttheken und leere.
        List<LadenthekeBlockEntity> counters = new ArrayList<>();
        for (LadenthekeBlockEntity c : counters(level, data, shop)) {
            boolean mine = c.isNpcOwned() && merchant.id.equals(c.getOwner());
            // Counters owned by a player that still hold stock are left alone. Everything else on
            // the plot is taken over by this merchant.
            if (!mine && (c.getOwner() == null || c.isNpcOwned() || c.isTownShop() || c.getStock() == 0)) {
                c.setNpcOwner(merchant.id, merchant.name);
                mine = true;
            }
            if (mine) counters.add(c);
        }
        // Marge wandert mit der Nachfrage: ausverkauft → aufschlagen, bleibt liegen → senken.
        int onShelf = merchant.stockCount();
        for (LadenthekeBlockEntity c : counters) onShelf += c.getStock();
        // The step is 0.05, within the same bounds as MIN_MARKUP and MAX_MARKUP. Example: 1.5
        // rises to 1.55 after a day with revenue and fewer than 16 items on hand.
        if (merchant.lastRevenue > 0 && onShelf < 16) {
            merchant.markup = Math.min(MAX_MARKUP, merchant.markup + 0.05);
        } else if (merchant.lastRevenue == 0 && onShelf > 0) {
            merchant.markup = Math.max(MIN_MARKUP, merchant.markup - 0.05);
        }
        long reserve = 40L;
        // Mit arbeitendem Personal kauft der Händler 15 % günstiger ein.
        double buyFactor = hasWorkingStaff(data, merchant) ? 0.85 : 1.0;
        if (counters.isEmpty()) {
            // Ohne Theke wandert die Ware in den eigenen Vorrat.
            if (merchant.stockCount() >= 8) return;
            Item item = bestProduct(level, data, town, products, level.random);
            int n = purchase(level, data, town, merchant, item, 16, reserve, buyFactor);
            if (n > 0) merchant.stock.merge(Needs.idOf(new ItemStack(item)), n, Integer::sum);
            return;
        }
        for (int i = 0; i < counters.size(); i++) {
            LadenthekeBlockEntity c = counters.get(i);
            Item item = c.getStock() > 0
                    ? c.getTemplate().getItem()
                    // Leere Theke: die erste nimmt das beste Produkt, die weiteren reihum.
                    : i == 0 ? bestProduct(level, data, town, products, level.random)
                             : products.get(i % products.size());
            // Hat ein Erzeuger reichlich von einem anderen Produkt, erste Theke nur neu bepreisen.
            Item fresh;
            // Only the first stocked counter may switch. It keeps its stock and is only repriced
            // while a producer holds at least 16 of another product.
            if (i == 0 && c.getStock() > 0 && (fresh = bestProducerProduct(level, data, town, products)) != null && fresh != item) {
                if (producerStock(level, data, town, fresh) >= 16) {
                    c.setPrice(retailPrice(data, merchant, shop, c.getTemplate()));
                    continue;
                }
            }
            // Ist die Ware am Ort ausgegangen, ein anderes Produkt aber vorrätig, nicht nachkaufen.
            if (c.getStock() > 0 && localStock(level, data, town, item) == 0) {
                Item local = bestProduct(level, data, town, products, level.random);
                if (local != item && localStock(level, data, town, local) > 0) {
                    c.setPrice(retailPrice(data, merchant, shop, c.getTemplate()));
                    continue;
                }
            }
            // The fill target is two stacks, capped at 32. Example: bread fills to 32, while a
            // pickaxe with a stack size of 1 fills to 2.
            int want = Math.min(32, new ItemStack(item).getMaxStackSize() * 2) - c.getStock();
            int n = want > 0 ? purchase(level, data, town, merchant, item, want, reserve, buyFactor) : 0;
            if (n > 0) c.addStock(new ItemStack(item, n));
            if (c.getStock() > 0) c.setPrice(retailPrice(data, merchant, shop, c.getTemplate()));
        }
        // Überzählige Ware aus dem NPC-Bestand in die Auslagen
        for (LadenthekeBlockEntity c : counters) {
            Iterator<Map.Entry<String, Integer>> it = merchant.stock.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Integer> e = it.next();
                ItemStack s = Needs.itemOf(e.getKey());
                // Entries whose id no longer resolves to an item are dropped.
                if (s.isEmpty()) { it.remove(); continue; }
                // At most one stack per entry and counter. The rest stays in merchant.stock for
                // the next counter or the next call.
                s.setCount(Math.min(e.getValue(), s.getMaxStackSize()));
                int added = c.addStock(s);
                if (added >= e.getValue()) {
                    it.remove();
                } else {
                    e.setValue(e.getValue() - added);
                }
            }
        }
        data.setDirty();
    }

    /** Das Produkt mit dem meisten Erzeugerbestand, sonst dem meisten Ortsbestand, sonst zufällig. */
    private static Item bestProduct(ServerLevel level, StadtData data, Town town, List<Item> products, RandomSource rnd) {
        Item fresh = bestProducerProduct(level, data, town, products);
        if (fresh != null) return fresh;
        Item best = null;
        int most = 0;
        for (Item item : products) {
            int n = localStock(level, data, town, item);
            if (n > most) { most = n; best = item; }
        }
        // When nothing is in stock anywhere, a random product is chosen, so products must not be
        // empty.
        return best != null ? best : products.get(rnd.nextInt(products.size()));
    }

    /** Bestand bei den Zulieferern ohne Großhandel. */
    public static int producerStock(ServerLevel level, StadtData data, Town town, Item item) {
        int n = 0;
        for (Plot p : suppliers(data, town)) {
            if (p.business != Business.GROSSHANDEL) n += stockAt(level, p, item);
        }
        return n;
    }

    /** Das Produkt mit dem größten Erzeugerbestand (größer 0), sonst null. */
    @Nullable
    private static Item bestProducerProduct(ServerLevel level, StadtData data, Town town, List<Item> products) {
        Item best = null;
        int most = 0;
        for (Item item : products) {
            int n = producerStock(level, data, town, item);
            if (n > most) { most = n; best = item; }
        }
        return best;
    }

    // ── Zentralmarkt: Bestellen statt Suchen ───────────────────────────────

    /**
     * Ein Gewerbetreibender mit Gewerbeschein kauft Ware seiner Branche im Zentralmarkt zum
     * Fernhandelspreis; abgebucht wird vom Konto, die Ware landet im Inventar.
     */
    public static boolean buyWholesale(ServerPlayer p, StadtData data, Plot shop, Item item, int count) {
        if (shop.business == null || !p.getUUID().equals(shop.businessOwner)
                || !BusinessOffice.isLicensed(data, shop)) {
            Msg.error(p, "Im Zentralmarkt kaufen nur Gewerbetreibende mit Gewerbeschein ein.");
            return false;
        }
        // Only products of the shop's own business can be ordered.
        if (!PRODUCTS.getOrDefault(shop.business, List.of()).contains(item)) {
            Msg.error(p, "Das führt der Zentralmarkt für eine " + shop.business.display + " nicht.");
            return false;
        }
        long cost = remotePrice(item, count, 1.0);
        if (!data.withdraw(p.getUUID(), cost)) {
            Msg.error(p, "Zu wenig Geld auf dem Konto (" + Msg.money(cost) + " nötig).");
            return false;
        }
        ItemStack stack = new ItemStack(item, count);
        String name = stack.getHoverName().getString();
        // If the inventory is full, the rest is dropped at the player instead of being lost.
        if (!p.getInventory().add(stack)) p.drop(stack, false);
        data.setDirty();
        Msg.ok(p, count + "× " + name + " im Zentralmarkt gekauft für " + Msg.money(cost) + ".");
        return true;
    }

    /**
     * Haushaltsvorstände, die in einem Laden oder Lager wohnen, suchen sich eine Wohnung.
     * Wohnen sie in einem Laden mit Gewerbe, wird dieser ihr Laden.
     */
    public static void moveOutOfShops(MinecraftServer server, StadtData data, Town town, long now) {
        // This iterates over a copy, so the town's NPC collection may change while homes are being
        // found.
        for (NpcRecord npc : new ArrayList<>(data.npcsOf(town))) {
            if (!npc.isAdultResident()) continue;
            Plot home = data.plots.get(npc.plotId);
            if (home == null || (home.type != Plot.Type.LADEN && home.type != Plot.Type.LAGER)) continue;
            if (!StadtData.isHead(npc, home)) continue;
            // Someone living in a shop with a business gets it as their shop even if they do not
            // move out right away.
            if (home.type == Plot.Type.LADEN && home.business != null) npc.shopPlot = home.id;
            if (npc.requestPlot >= 0) continue; // sucht schon
            NpcService.findHomeFromShop(server, data, town, npc, home, now);
        }
    }

    /** Geldquelle eines Käufers. */
    public interface Wallet {
        long money();

        void spend(long amount);
    }
}
