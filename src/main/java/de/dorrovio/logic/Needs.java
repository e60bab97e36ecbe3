package de.dorrovio.logic;

import de.dorrovio.block.LadenthekeBlockEntity;
import de.dorrovio.data.Business;
import de.dorrovio.data.GoodCategory;
import de.dorrovio.data.NpcRecord;
import de.dorrovio.data.Plot;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Town;
import de.dorrovio.util.Msg;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Bedürfnissystem: Bewohner kaufen täglich bei NPC-Händlern, an Spielertheken und
 * bei Dienstleistern ein — Kinder werden vom Haushalt der Eltern versorgt.
 */
public final class Needs {

    private Needs() {}

    /** ── Marktplan: wer verkauft, an wen, welche Theken sind offen? ── */
    public static final class Market {
        final List<NpcRecord> merchants = new ArrayList<>();            // NPC-Shops (Stadt)
        final List<LadenthekeBlockEntity> counters = new ArrayList<>(); // Theken der Stadt mit Ware
        final Map<Business, List<Provider>> services = new EnumMap<>(Business.class);
    }

    record Provider(Plot plot, @Nullable NpcRecord npc, @Nullable UUID player) {}

    public static final double RETAIL_MARGIN = 1.3;   // Verkaufspreis = Markt × 1.3 …
    public static final double BUY_FACTOR = 0.9;      // … Ankauf an Kunden = Markt × 0.9
    public static final double IMPORT_FACTOR = 1.5;   // Großhandel teuer
    public static final int STOCK_CAP = 256;
    public static final long OUTSIDE_FOOD_PRICE = 4L; // Imbiss außer Haus, nur im Notfall
    public static final double MAX_PLAYER_MARKUP = 2.5; // wie viel Aufschlag Kunden tolerieren

    /** ── Geschäftszuordnung ── */

    @Nullable
    public static Business businessOf(StadtData data, NpcRecord npc) {
        Plot shop = shopOf(data, npc);
        return shop == null ? null : shop.business;
    }

    /**
     * Geschäft, das dieser NPC führt: sein Laden-Grundstück, wenn er dort Pächter
     * oder NPC-Eigentümer ist, sonst ein Laden, den er als Haushaltsvorstand bewohnt.
     */
    @Nullable
    public static Plot shopOf(StadtData data, NpcRecord npc) {
        // Kinder besitzen/führen nie ein Geschäft.
        if (npc.child) return null;
        // The shop plot counts only if its type matches the plot type its business requires.
        Plot shop = data.plots.get(npc.shopPlot);
        if (shop != null && shop.business != null
                && shop.type == shop.business.plotType()
                // nur der NPC-Pächter oder der NPC-Eigentümer führt den Laden
                && ((npc.id.equals(shop.renter) && shop.renterIsNpc)
                    || (shop.ownerIsNpc && npc.id.equals(shop.owner)))) return shop;
        // Bewohnter Laden (kein Großbetrieb): der Haushaltsvorstand steht selbst hinter der Theke.
        Plot home = data.plots.get(npc.plotId);
        // Enterprises never use this fallback. Only the household head of a plain shop runs it
        // from home.
        if (home != null && home.type == Plot.Type.LADEN && home.business != null
                && !home.business.isEnterprise() && StadtData.isHead(npc, home)) return home;
        return null;
    }

    /** ── Marktplan der Stadt berechnen ── */

    public static Market market(ServerLevel level, StadtData data, Town town) {
        Market m = new Market();
        for (NpcRecord n : data.npcsOf(town)) {
            if (n.status != NpcRecord.Status.WOHNT) continue;
            Business b = businessOf(data, n);
            // Nur Geschäfte, deren Inhaber oder Personal heute gearbeitet hat.
            if (b == null || (!n.workedToday && !Commerce.hasWorkingStaff(data, n))) continue;
            if (!BusinessOffice.isLicensed(data, shopOf(data, n))) continue; // ohne Gewerbeschein kein Angebot
            if (b.isService()) {
                m.services.computeIfAbsent(b, k -> new ArrayList<>())
                        .add(new Provider(shopOf(data, n), n, null));
            } else if (b.isRetail()) m.merchants.add(n);
        }
        // Händler mit Angestellten stehen doppelt im Plan und werden so häufiger gewählt.
        for (NpcRecord merchant : new ArrayList<>(m.merchants)) {
            boolean staffed = data.jobSites.values().stream()
                .anyMatch(s -> s.employerIsNpc && merchant.id.equals(s.employer) && s.worker != null);
            if (staffed) m.merchants.add(merchant);
        }
        // Dienstleistungen auf Spieler-Grundstücken: ab Qualität 40 und mit Gewerbeschein.
        for (Plot p : data.plotsOf(town)) {
            if (p.businessOwner != null && p.business != null && p.business.isService()
                    && p.quality >= 40
                    && BusinessOffice.isLicensed(data, p))
                m.services.computeIfAbsent(p.business, k -> new ArrayList<>())
                        .add(new Provider(p, null, p.businessOwner));
        }
        for (BlockPos pos : data.shops) {
            // Counters outside the town or in unloaded chunks are skipped rather than loaded for
            // the lookup.
            if (!town.contains(pos) || !level.isLoaded(pos)) continue;
            if (!(level.getBlockEntity(pos) instanceof LadenthekeBlockEntity shop)) continue;
            if (shop.getStock() <= 0 || shop.getOwner() == null) continue;
            data.plotAt(pos);
            // Tresen, der heute nicht besetzt war, verkauft nicht.
            if (!shop.wasStaffedToday()) continue;
            m.counters.add(shop);
        }
        return m;
    }

    /** ── Item-Identität ── */

    public static ItemStack itemOf(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl == null) return ItemStack.EMPTY;
        Item item = BuiltInRegistries.ITEM.get(rl);
        // An unknown id resolves to air in the item registry, and that is returned as the empty
        // stack.
        return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }

    public static String idOf(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    /** ── Großhandel: Händler kauft sein Handelsgut nach ── */

    public static void restock(StadtData data, NpcRecord merchant) {
        Business b = businessOf(data, merchant);
        if (b == null || b.isService() || b.importItem == null) return;
        // Restocks only below 6 units in total, across all goods.
        if (merchant.stockCount() >= 6) return;
        int n = 8; // Liefermenge
        // Example: market value 4 gives 4 × 1.5 × 8 = 48, so the merchant needs at least 68 to
        // restock.
        long cost = Math.round(MarketValues.of(new ItemStack(b.importItem)) * IMPORT_FACTOR * n);
        if (merchant.money < cost + 20L) return; // Eigenreserve muss bleiben
        merchant.money -= cost;
        merchant.stock.merge(idOf(new ItemStack(b.importItem)), n, Integer::sum);
    }

    /**
     * Spieler liefert Ware an einen Händler: Item geht, Geld sofort. Klappt nur,
     * wenn es ins Sortiment passt und der Händler Geld und Lagerplatz hat.
     * Rückgabe: Händler ist zuständig.
     */
    public static boolean deliver(ServerPlayer p, StadtData data, NpcRecord merchant, ItemStack held) {
        Business b = businessOf(data, merchant);
        if (b == null || b.isService()) return false;                  // kein Einzelhändler
        if (!b.accepts(held)) {
            Msg.info(p, merchant.name + " (" + b.display + "): \"So etwas verkaufe ich nicht.\"");
            // Returns true even on refusal, because this merchant handled the item and has already
            // answered.
            return true;
        }
        // Ankaufspreis: Marktwert × Preisindex des Viertels × BUY_FACTOR.
        Plot shop = shopOf(data, merchant);
        double idx = shop == null ? 1.0 : data.priceIndexOf(shop);
        // At least 1, so the division by unit below is never by zero. Example: market value 10 at
        // index 1.2 gives 10 × 1.2 × 0.9 = 10.8, rounded to 11.
        long unit = Math.max(1, Math.round(MarketValues.of(held) * idx * BUY_FACTOR));
        int room = STOCK_CAP - merchant.stockCount();
        // Units bought are capped by the amount held, the free storage and what the merchant can
        // pay. A full store makes room zero or negative, which leads to the message below.
        int n = (int) Math.min(Math.min(held.getCount(), room), merchant.money / unit);
        if (n <= 0) {
            Msg.info(p, merchant.name + ": \""
                    + (room <= 0 ? "Mein Lager ist voll." : "Ich kann mir gerade nichts leisten.") + "\"");
            return true;
        }
        long total = unit * n;
        merchant.money -= total;
        data.deposit(p.getUUID(), total);
        merchant.stock.merge(idOf(held), n, Integer::sum);
        String name = held.getHoverName().getString();
        // The name is read before shrink, since shrink can empty the stack.
        held.shrink(n);
        data.setDirty();
        Msg.ok(p, merchant.name + " kauft " + n + "x " + name + " für " + Msg.money(total)
                + " (" + Msg.money(unit) + " pro Stück).");
        return true;
    }

    /** ── Bedürfnis-Tag ── */

    /** Kauf in der Stadt: NPC-Läden oder Spielertheke liefern in der Kategorie. */
    public static boolean buy(StadtData data, Town town, Market m, NpcRecord payer,
                              GoodCategory cat, RandomSource rnd) {
        return buy(data, town, m, payer, cat, rnd, false);
    }

    /** extra = Mahlzeit ÜBER das Soll hinaus. */
    public static boolean buy(StadtData data, Town town, Market m, NpcRecord payer,
                              GoodCategory cat, RandomSource rnd, boolean extra) {
        // An extra meal ignores the daily flag, so it can be bought on top of the required one.
        if (!extra && payer.boughtToday.contains(cat)) return true; // schon gedeckt
        // 1) NPC-Läden der Stadt
        if (!m.merchants.isEmpty()) {
            // A random start rotates through the list so that no merchant is always asked first.
            // Merchants listed twice get twice the chance to be the start.
            int start = rnd.nextInt(m.merchants.size());
            for (int i = 0; i < m.merchants.size(); i++) {
                NpcRecord seller = m.merchants.get((start + i) % m.merchants.size());
                Business b = businessOf(data, seller);
                if (b == null || b.category != cat || seller == payer
                        || seller.stock.isEmpty()) continue;
                // Only the first entry of the seller's stock map is offered. Which entry that is
                // depends on the map's iteration order.
                var it = seller.stock.entrySet().iterator();
                var e = it.next();
                ItemStack item = itemOf(e.getKey());
                // An id that no longer resolves to an item is dropped from stock, and this seller
                // is skipped for the current purchase.
                if (item.isEmpty()) { it.remove(); continue; }
                Plot shop = shopOf(data, seller);
                long price = Commerce.retailPrice(data, seller, shop, item); // Markt × Viertel
                // The first matching seller sets the price. If the payer cannot afford it, the
                // purchase fails here and player counters are never tried.
                if (payer.money < price) return false;
                payer.money -= price;
                if (e.getValue() <= 1) it.remove(); else e.setValue(e.getValue() - 1);
                // The seller keeps the price minus the tax that collectTax returns. Revenue below
                // counts the gross price.
                seller.money += price - town.collectTax(price, town.taxPercent); // Steuer
                seller.lastRevenue += price; // Umsatz zählt fürs Einkommen
                return true;
            }
        }
        // 2) Spieler-Theken — Preis muss marktfähig sein, Bieter gegeneinander
        LadenthekeBlockEntity best = null;
        boolean bestReg = false;
        for (LadenthekeBlockEntity shop : m.counters) {
            if (shop.getStock() <= 0 || GoodCategory.of(shop.getTemplate()) != cat) continue;
            double idx = data.priceIndexAt(town, shop.getBlockPos()); // Laden weit über Marktwert → keine Kunden
            // Counters priced above market value × area index × 2.5, plus 1, get no customers.
            // Example: value 10 at index 1.0 allows up to 26.
            if (shop.getPrice() > MarketValues.of(shop.getTemplate()) * idx * MAX_PLAYER_MARKUP + 1)
                continue;
            // Unlike an NPC shop, an unaffordable counter is only skipped, so a cheaper counter
            // can still sell.
            if (payer.money < shop.getPrice()) continue;
            // Registriertes Geschäft verdrängt eine nicht registrierte Theke, sonst gewinnt der günstigere Preis.
            boolean reg = isRegisteredBusiness(data, shop, cat);
            if (best == null || (reg && !bestReg) || (reg == bestReg && shop.getPrice() < best.getPrice())) {
                best = shop;
                bestReg = reg;
            }
        }
        if (best != null) {
            payer.money -= best.getPrice();
            Commerce.payCounter(data, town, best, best.getPrice());
            best.recordSale(payer.name);
            return true;
        }
        return false;
    }

    /** Ist diese Theke ein GEMELDETES Geschäft (Gewerbeschein vor Ort, passende Kategorie)? */
    private static boolean isRegisteredBusiness(StadtData data, LadenthekeBlockEntity shop, GoodCategory cat) {
        Plot p = data.plotAt(shop.getBlockPos());
        if (p == null || p.business == null || p.business.category != cat
                || !BusinessOffice.isLicensed(data, p)) return false;
        if (Objects.equals(p.businessOwner, shop.getOwner())) return true; // Spieler führt selbst
        // NPC-eigene Theke: zählt nur, wenn sie dem Betreiber des Grundstücks gehört.
        NpcRecord op = shop.isNpcOwned() ? data.operatorOf(p) : null;
        return op != null && op.id.equals(shop.getOwner());
    }

    /** Dienstleister besuchen (Kino, Frisör …): Preis geht an den Betreiber. */
    public static boolean visit(StadtData data, Town town, Market m, NpcRecord payer,
                                Business b, RandomSource rnd) {
        List<Provider> list = m.services.get(b);
        if (list == null || list.isEmpty()) return false;
        // Only one random provider is tried. Drawing the payer's own business ends the visit
        // without a purchase.
        Provider pr = list.get(rnd.nextInt(list.size()));
        // Kein Selbst-Kassieren
        if (pr.npc() == payer) return false;
        // Preis nach Preisindex des Viertels.
        long price = Math.max(1, Math.round(b.servicePrice * data.priceIndexOf(pr.plot())));
        if (payer.money < price) return false;
        payer.money -= price;
        if (pr.npc() != null) {
            pr.npc().money += price - town.collectTax(price, town.taxPercent); // Dienstleistung steuert auch
            pr.npc().lastRevenue += price;
        } else {
            data.payTo(pr.player(), false, town, price);
        }
        return true;
    }

    /**
     * Ein Bedürfnis-Tag für die Stadt: Händler füllen nach, Bewohner kaufen Essen
     * und je nach Tages-Slot weitere Güter und Dienste, Büros kassieren bei Geschäften.
     */
    public static void daily(ServerLevel level, StadtData data, Town town, long day) {
        RandomSource rnd = level.random;
        Market m = market(level, data, town);
        // Tagesversorgung neu zählen.
        for (Plot p : data.plotsOf(town)) p.lastSupplied = 0;
        // 1) Händler füllen Lager nach
        for (NpcRecord merchant : new LinkedHashSet<>(m.merchants)) {
            // Staffed merchants appear twice in m.merchants. The LinkedHashSet makes each one
            // restock and reset its revenue only once.
            Commerce.restock(level, data, town, merchant);
            merchant.lastRevenue = 0; // Umsatz zählt nur bis zum nächsten Tag
        }
        // Marktplan jetzt auf den nachgefüllten Daten
        m = market(level, data, town);

        // Provider-Umsatz zurücksetzen.
        for (List<Provider> list : m.services.values())
            for (Provider pr : list) if (pr.npc() != null) pr.npc().lastRevenue = 0;

        // 2) Bewohner
        for (NpcRecord n : data.npcsOf(town)) {
            if (n.status != NpcRecord.Status.WOHNT) continue;
            NpcRecord payer = payerFor(data, n);
            int unmet = 0;
            // Tages-Slot je Bewohner (0..29): verteilt die selteneren Käufe über die Tage.
            int slot = Math.floorMod(day + n.id.hashCode(), 30);
            {
                // Essen: täglich Pflicht.
                if (buy(data, town, m, payer, GoodCategory.NAHRUNG, rnd)) n.hungerDays = 0;
                else if (payer.money >= OUTSIDE_FOOD_PRICE) { // Imbiss außer Haus
                    // The snack stops hunger but still counts as an unmet need.
                    payer.money -= OUTSIDE_FOOD_PRICE; n.hungerDays = 0; unmet++;
                } else { n.hungerDays++; unmet++; }
                // Extra-Mahlzeit für Erwachsene mit genug Geld.
                if (!n.child && payer.money >= 30)
                    buy(data, town, m, payer, GoodCategory.NAHRUNG, rnd, true);
            }
            // Tourist: kauft Luxus, geht aus — statt Arbeits-Bedürfnissen.
            if (n.wealth == NpcRecord.Wealth.TOURIST) {
                // Tourists only eat, buy luxury and maybe see a film, so their unmet count covers
                // food alone.
                buy(data, town, m, payer, GoodCategory.LUXUS, rnd);
                if (rnd.nextFloat() < 0.5f) visit(data, town, m, payer, Business.KINO, rnd);
                n.unmetNeeds = unmet;
                continue;
            }
            // Children stop after food. payerFor makes a resident parent pay for it.
            if (n.child) { n.unmetNeeds = unmet; continue; }
            // Kleidung: alle 5 Tage
            if (slot % 5 == 0 && !buy(data, town, m, payer, GoodCategory.KLEIDUNG, rnd)) unmet++;
            // Werkzeug nur für Bewohner mit Arbeit, alle 6 Tage
            if (n.hasJob() && slot % 6 == 1 && !buy(data, town, m, payer, GoodCategory.WERKZEUG, rnd)) unmet++;
            // Krank → Medizin
            if (n.health < 60 && buy(data, town, m, payer, GoodCategory.MEDIZIN, rnd)) n.health = Math.min(100, n.health + 30);
            if (n.wealth != NpcRecord.Wealth.ARM && slot % 3 == 2)
                if (buy(data, town, m, payer, GoodCategory.LUXUS, rnd)) n.satisfaction = Math.min(100, n.satisfaction + 3);
            // The hairdresser comes on slots 3, 7, …, 27. Because 30 is not a multiple of 4, the
            // gap across the wrap is six days instead of four. The 3-, 5- and 6-day cadences stay
            // even.
            if (slot % 4 == 3 && !visit(data, town, m, payer, Business.FRISEUR, rnd)) unmet++;
            // Kino: alle 3 Tage, nicht für Arme
            if (n.wealth != NpcRecord.Wealth.ARM && slot % 3 == 0)
                visit(data, town, m, payer, Business.KINO, rnd);
            n.unmetNeeds = unmet;
        }
        // Flags are cleared only after every resident has bought, so a category covered once stays
        // covered for the rest of this pass.
        for (NpcRecord n : data.npcsOf(town)) n.boughtToday.clear();
        // 3) Theken: Tageszustand zurücksetzen
        for (BlockPos pos : data.shops) {
            if (!town.contains(pos) || !level.isLoaded(pos)) continue;
            // Only loaded counters in the town get their day reset.
            if (level.getBlockEntity(pos) instanceof LadenthekeBlockEntity c) c.resetDay();
        }

        // 4) Büros: jedes andere Geschäft zahlt 3 an ein zufälliges Büro
        List<NpcRecord> offices = new ArrayList<>();
        for (NpcRecord mer : m.merchants)
            if (businessOf(data, mer) == Business.BUERO) offices.add(mer);
        if (!offices.isEmpty()) {
            // m.merchants still holds staffed merchants twice, so they pay the fee twice, and a
            // staffed office is twice as likely to be drawn below.
            List<NpcRecord> clients = new ArrayList<>(m.merchants);
            for (List<Provider> list : m.services.values())
                for (Provider pr : list) if (pr.npc() != null) clients.add(pr.npc());
            for (NpcRecord client : clients) {
                // Offices do not pay offices. Clients with less than 3 are skipped and owe
                // nothing.
                if (businessOf(data, client) == Business.BUERO || client.money < 3) continue;
                NpcRecord office = offices.get(rnd.nextInt(offices.size()));
                client.money -= 3;
                office.money += 3 - town.collectTax(3, town.taxPercent);
                office.lastRevenue += 3; // Versorgungsumsatz der Kunden zählt fürs Büro
            }
        }

        data.setDirty();
    }

    /** Wer zahlt für diesen Bewohner: Kinder die Eltern, klamme Erwachsene ggf. der Partner im selben Haus. */
    public static NpcRecord payerFor(StadtData data, NpcRecord n) {
        // A partner in the same house pays only if this adult has less than 20 and the partner has
        // more.
        if (!n.child) {
            // Partner im selben Haus zahlt, wenn er mehr Geld hat.
            NpcRecord partner = n.partner == null ? null : data.npcs.get(n.partner);
            if (partner != null && partner.plotId == n.plotId)
                if (n.money < 20 && partner.money > n.money) return partner;
            return n;
        }
        // parentA is asked first. A child with no resident parent pays for itself.
        for (UUID parent : new UUID[]{n.parentA, n.parentB}) {
            NpcRecord p = parent == null ? null : data.npcs.get(parent);
            if (p != null && p.status == NpcRecord.Status.WOHNT) return p;
        }
        return n;
    }

    /** Lager-Anzeige als Text. */
    public static String stockText(NpcRecord merchant) {
        if (merchant.stock.isEmpty()) return "leer";
        StringBuilder sb = new StringBuilder();
        for (var e : merchant.stock.entrySet()) {
            if (!sb.isEmpty()) sb.append(", ");
            ItemStack item = itemOf(e.getKey());
            sb.append(e.getValue()).append("x ").append(item.isEmpty() ? e.getKey() : item.getHoverName().getString());
            // The text is cut once it passes 120 characters. The entry that crossed the limit is
            // still shown in full.
            if (sb.length() > 120) { sb.append(" ..."); break; }
        }
        return sb.toString();
    }

    /** Live-Nachricht an einen Besitzer (Diebstahl an seinem Tresen). */
    static void notifyTheft(ServerLevel level, UUID owner, String what) {
        Msg.toPlayer(level.getServer(), owner, what, ChatFormatting.RED);
    }
}
