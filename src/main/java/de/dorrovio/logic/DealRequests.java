package de.dorrovio.logic;

import de.dorrovio.data.Business;
import de.dorrovio.data.Letter;
import de.dorrovio.data.NpcRecord;
import de.dorrovio.data.Plot;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Town;
import de.dorrovio.util.Msg;

import java.util.Iterator;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Anfragen von NPCs an Eigentümer bzw. Bürgermeister. Ein NPC, der ein Grundstück
 * will, schreibt einen Brief an genau einen Empfänger (privater Eigentümer, sonst
 * der Bürgermeister). Sagt dieser ja, kommt das Geschäft zustande.
 *
 * <p>Der Brief ist eine Anfrage und kodiert das Geschäft im {@code jobKey}
 * ({@code deal:<Grundstück>:<Art>}).</p>
 */
public final class DealRequests {

    /** Wohnen: der NPC will dort einziehen. */
    public static final String WOHNEN = "WOHNEN";
    /** Kapitalanlage: der NPC kauft das Grundstück als Anlage. */
    public static final String ANLAGE = "ANLAGE";
    /** Laden: die Art trägt zusätzlich die Branche, {@code GESCHAEFT-<Branche>}. */
    public static final String GESCHAEFT = "GESCHAEFT";
    /** Nach so vielen Ticks verfällt eine unbeantwortete Anfrage. */
    public static final long TIMEOUT = 48_000L;

    /** Grundstück und Art des Geschäfts aus einer Anfrage. */
    public record Deal(int plotId, String kind) {}

    private DealRequests() {}

    /** {@code true}, wenn ein Grundstück nur mit Zusage geht. */
    public static boolean needsApproval(StadtData data, Town town, Plot plot) {
        // NPC-Eigentum braucht nie eine Zusage, privates Eigentum nur ohne automatische Annahme.
        if (plot.ownerIsNpc) return false;
        if (plot.owner != null) return !plot.autoAccept;
        // Gemeindeland: nur wenn die Stadt Zusagen verlangt und einen Bürgermeister hat.
        return town.confirmDeals && town.mayor != null && !plot.autoAccept;
    }

    /** Wer entscheidet? Privatbesitz → Eigentümer, sonst Bürgermeister. */
    @Nullable
    public static UUID recipient(Town town, Plot plot) {
        return plot.owner != null && !plot.ownerIsNpc ? plot.owner : town.mayor;
    }

    /** Liest das Geschäft aus dem Brieffeld. */
    @Nullable
    public static Deal parse(Letter l) {
        if (!l.isRequest() || !l.jobKey().startsWith("deal:")) return null;
        String[] p = l.jobKey().split(":");
        // The key must split into exactly three parts, so a kind containing ':' cannot be read
        // back.
        if (p.length != 3) return null;
        // A non-numeric plot id makes the letter count as not a deal.
        try { return new Deal(Integer.parseInt(p[1]), p[2]); } catch (NumberFormatException e) { return null; }
    }

    /** Der offene Anfragebrief dieses NPC, falls noch einer unterwegs ist. */
    @Nullable
    public static Letter pendingFrom(Town town, UUID npc) {
        for (Letter l : town.mail) if (l.isRequest() && l.from().equals(npc)) return l;
        return null;
    }

    /** Hat dieser NPC schon einen offenen Antrag? Dann stellt er nicht zwei parallel. */
    public static boolean hasPending(NpcRecord npc) {
        return npc.requestPlot >= 0;
    }

    /** Räumt den Antrag des NPC auf – nach Annahme, Ablehnung oder Zeitablauf. */
    private static void clear(NpcRecord npc) {
        // -1 is the "no request" marker that hasPending tests.
        npc.requestPlot = -1;
        npc.requestKind = "";
        npc.requestSince = 0;
    }

    /** Betrifft die Anfrage ein Grundstück ohne Eigentümer (Gemeindeland)? */
    public static boolean isTownDeal(StadtData data, Letter l) {
        Deal d = parse(l);
        Plot plot = d == null ? null : data.plots.get(d.plotId());
        return plot != null && plot.owner == null;
    }

    /** Schickt den Antrag ab. Gibt es niemanden, der zustimmen könnte, findet gar keiner statt. */
    public static void request(MinecraftServer server, StadtData data, Town town, NpcRecord npc, Plot plot, String kind, long now) {
        // Both the NPC's own request fields and the town mail are checked, because they are stored
        // and expire separately.
        if (hasPending(npc) || pendingFrom(town, npc.id) != null) return; // einer ist schon unterwegs
        UUID to = recipient(town, plot);
        // With no one to decide, nothing happens and no postage is charged.
        if (to == null) return;
        // Postage is 2, clamped so the NPC's money never goes negative.
        npc.money = Math.max(0, npc.money - Letter.PORTO); // Briefporto
        npc.requestPlot = plot.id;
        npc.requestKind = kind;
        npc.requestSince = now;
        String what = plot.offer == Plot.Offer.MIETE ? "mieten" : "kaufen";
        String label = Streets.label(data, plot);
        town.mail.add(Letter.request(npc, to, data.name(to), plot.id, kind, label, plot.currentPrice(), now));
        data.setDirty();
        Msg.toPlayer(server, to, npc.name + " möchte \"" + label + "\" für " + Msg.money(plot.currentPrice())
            + " " + what + ". Die Anfrage kommt per Post (Briefkasten am Hauptwohnsitz bzw. im Rathaus, sonst im Postamt).", ChatFormatting.AQUA);
    }

    /** Was steht im Antrag – als Satz für Brief und Zusage. */
    public static String describe(StadtData data, Letter l) {
        Deal d = parse(l);
        Plot plot = d == null ? null : data.plots.get(d.plotId());
        String base = plot != null && plot.offer == Plot.Offer.MIETE ? "mieten" : "kaufen";
        Business shopType = d == null ? null : businessOfKind(d.kind());
        String verb = d != null && ANLAGE.equals(d.kind()) ? "als Kapitalanlage kaufen"
            : shopType != null ? base + ", um " + shopType.withArticle() + " zu eröffnen" : base;
        String price = Msg.money(l.wage())
            + (plot != null && plot.offer == Plot.Offer.MIETE ? " / " + plot.type.rentDays + " Tag(e)" : "");
        return l.fromName() + " möchte \"" + l.jobTitle() + "\" für " + price + " " + verb + ".";
    }

    /** Die Branche aus der Art {@code GESCHAEFT-<Branche>} (sonst null). */
    @Nullable
    public static Business businessOfKind(String kind) {
        // The offset skips "GESCHAEFT-": "GESCHAEFT-X" passes "X" to Business.parse.
        return kind.startsWith(GESCHAEFT + "-") ? Business.parse(kind.substring(GESCHAEFT.length() + 1)) : null;
    }

    /**
     * Darf dieser Spieler über den Antrag entscheiden? Privatbesitz → der Eigentümer,
     * sonst der Bürgermeister; ohne Grundstück der Empfänger des Briefs.
     */
    public static boolean mayDecide(ServerPlayer p, StadtData data, Letter l) {
        Deal d = parse(l);
        Plot plot = d == null ? null : data.plots.get(d.plotId());
        Town town = plot == null ? null : data.town(plot.town);
        // If the plot or its town is gone, only the letter's addressee may still settle it.
        if (plot == null || town == null) return l.to().equals(p.getUUID());
        // The current owner or mayor decides, even if that changed after the letter was sent.
        if (plot.owner != null && !plot.ownerIsNpc) return plot.owner.equals(p.getUUID());
        return town.isMayor(p.getUUID());
    }

    /**
     * Sagt der Empfänger ja, kommt das Geschäft zustande. Ist die Anfrage nicht mehr
     * gültig, bekommt der Empfänger eine Meldung und die Anfrage ist erledigt.
     */
    public static boolean accept(ServerPlayer p, StadtData data, Letter l) {
        Deal d = parse(l);
        Plot plot = d == null ? null : data.plots.get(d.plotId());
        Town town = plot == null ? null : data.town(plot.town);
        NpcRecord npc = data.npcs.get(l.from());
        // Only an unauthorised player gets false. Every other outcome returns true, and the
        // request counts as settled.
        if (!mayDecide(p, data, l)) { Msg.error(p, "Darüber entscheidest du nicht."); return false; }

        String problem = null;
        if (plot == null || town == null) problem = "Das Grundstück gibt es nicht mehr.";
        else if (npc == null || npc.child || npc.status == NpcRecord.Status.ABREISEND)
            problem = l.fromName() + " wohnt nicht mehr in der Stadt.";
        else if (plot.type == Plot.Type.LAGER ? !Enterprises.available(data, plot) : !NpcService.npcCanTake(data, plot))
            problem = "Das Grundstück ist nicht mehr im Angebot.";
        else {
            Business shopType = d == null ? null : businessOfKind(d.kind());
            // A shop deal needs the full current price in cash. Other kinds use
            // NpcService.canAfford.
            boolean afford = shopType != null ? npc.money >= plot.currentPrice() : NpcService.canAfford(npc, plot);
            if (!afford) problem = l.fromName() + " kann sich den aktuellen Preis ("
                + Msg.money(plot.currentPrice()) + ") nicht mehr leisten.";
            else if (npc.plotId == plot.id) problem = l.fromName() + " wohnt schon dort.";
        }
        // Der NPC hat inzwischen keine oder eine andere Anfrage offen.
        if (problem == null && npc.requestPlot != plot.id)
            problem = "Die Anfrage ist abgelaufen – " + l.fromName() + " sucht inzwischen woanders.";
        if (problem != null) {
            // The NPC's state is cleared only if it still points at this plot, so a newer request
            // elsewhere stays open.
            if (npc != null && d != null && npc.requestPlot == d.plotId()) clear(npc);
            Msg.error(p, problem + " Die Anfrage ist erledigt.");
            return true;
        }
        // Cleared before the kind-specific checks, so the ANLAGE refusal below still ends the
        // request.
        clear(npc);
        // Built before the deal is carried out: it sets the offer to none.
        String done = "Zugesagt: " + describe(data, l).replace(" möchte ", " – ").replace("\".", "\"");
        MinecraftServer server = p.server;
        long now = p.serverLevel().getGameTime();
        Business shopType = d == null ? null : businessOfKind(d.kind());
        // Passt der Grundstückstyp zur Branche, eröffnet der NPC dort seinen Laden.
        if (shopType != null && plot.type == (plot.business != null ? plot.business : shopType).plotType()) {
            // An existing business on the plot takes precedence over the requested one, and the
            // plot type must match it.
            Commerce.openShop(server, data, town, npc, plot, plot.business != null ? plot.business : shopType, now);
        } else if (ANLAGE.equals(d.kind())) {
            // An investment is only possible while the plot is for sale, not for rent.
            if (plot.offer != Plot.Offer.VERKAUF) { Msg.error(p, "Das Grundstück steht nicht mehr zum Verkauf."); return true; }
            NpcService.invest(server, data, town, npc, plot);
        } else {
            // Bisherige Mietwohnung räumen bzw. den eigenen alten Laden zum Verkauf stellen.
            Plot current = data.plots.get(npc.plotId);
            if (current != null && npc.status == NpcRecord.Status.WOHNT) {
                // A rented flat is vacated unless it is also the NPC's shop. An old NPC-owned shop
                // is put up for sale instead, but only when moving into another shop.
                if (npc.id.equals(current.renter) && current.id != npc.shopPlot) NpcService.vacate(current, npc);
                else if (current.ownerIsNpc && npc.id.equals(current.owner)
                    && current.type == Plot.Type.LADEN && plot.type == Plot.Type.LADEN) {
                    current.offer = Plot.Offer.VERKAUF;
                    current.salePrice = current.suggestedSale(data.priceIndexOf(current));
                }
            }
            // Read before moveInto, so the household moves from the plot the NPC just left.
            int oldPlot = npc.plotId;
            Business business = Needs.businessOf(data, npc);
            if (plot.type == Plot.Type.LADEN && plot.business == null && business != null) plot.business = business;
            NpcService.moveInto(server, data, town, npc, plot, now);
            // Der Haushalt zieht mit um.
            if (oldPlot >= 0 && oldPlot != plot.id) NpcService.moveHousehold(data, npc, oldPlot);
        }
        Msg.ok(p, done);
        data.setDirty();
        return true;
    }

    /** Lehnt den Antrag ab; der NPC sucht woanders weiter. */
    public static void reject(ServerPlayer p, StadtData data, Letter l) {
        NpcRecord npc = data.npcs.get(l.from());
        Deal d = parse(l);
        if (npc != null && d != null && npc.requestPlot == d.plotId()) clear(npc);
        Msg.info(p, "Anfrage von " + l.fromName() + " abgelehnt. Er/sie sucht woanders weiter.");
        data.setDirty();
    }

    /** Räumt abgelaufene Anfragen auf. */
    public static void expire(StadtData data, Town town, long now) {
        for (NpcRecord n : data.npcsOf(town)) {
            // NPC state and request letters expire separately, each after more than 48,000 ticks
            // (2 days). A letter answered after its NPC expired gets the "expired" reply in
            // accept.
            if (n.requestPlot >= 0 && now - n.requestSince > TIMEOUT) clear(n);
        }
        Iterator<Letter> it = town.mail.iterator();
        while (it.hasNext()) {
            Letter l = it.next();
            if (l.isRequest() && now - l.created() > TIMEOUT) it.remove();
        }
        data.setDirty();
    }
}
