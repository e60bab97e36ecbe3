/*
 * Handles a player's dealings with one plot: showing its status, renting or buying it, ending a
 * rental, and the owner's or mayor's changes to its offer, name and price. Each method looks up
 * the plot's town in the shared StadtData and checks rights through Protection. It then changes
 * Plot fields directly and calls data.setDirty() so the change is saved. Buying hands the plot to
 * transferOwnership, which also moves the building's units. The boolean results report whether
 * anything was changed.
 */
package de.dorrovio.logic;

import de.dorrovio.data.Plot;
import de.dorrovio.data.Shape;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Town;
import de.dorrovio.util.Msg;

import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerPlayer;

public final class PlotService {

    /**
     * Length of one game day in ticks; used to turn rent periods into absolute tick deadlines and
     * back.
     */
    public static final long DAY = 24000L;

    private PlotService() {}

    /**
     * Read-only summary sent to the player; each optional section appears only when its field is
     * set, and nothing is modified.
     */
    public static void describe(ServerPlayer p, StadtData data, Plot plot) {
        long now = p.serverLevel().getGameTime();
        Town town = data.town(plot.town);
        Msg.header(p, plot.name + " (" + plot.typeName() + ")");
        Msg.plain(p, "Stadt: " + plot.town + " | Fläche: " + Shape.describe(plot.shape()));
        Msg.plain(p, "Besitzer: " + (plot.owner == null ? "Stadt " + plot.town
                : data.name(plot.owner) + (plot.ownerIsNpc ? " (NPC)" : "")));
        if (plot.renter != null) {
            // rentPaidUntil is an absolute game tick, so an overdue rent shows 0.0 instead of a
            // negative value; e.g. 36000 ticks left / 24000 = 1.5 days.
            long left = Math.max(0, plot.rentPaidUntil - now);
            Msg.plain(p, "Mieter: " + data.name(plot.renter) + (plot.renterIsNpc ? " (NPC)" : "")
                    + " | bezahlt für noch " + String.format("%.1f", left / (double) DAY) + " Tag(e)");
        }
        if (plot.isUnit()) {
            // The parent lookup can miss, in which case the building name shows as "?".
            Plot building = data.plots.get(plot.parentId);
            Msg.plain(p, "Einheit in \"" + (building == null ? "?" : building.name)
                    + "\" | Etage y=" + plot.minY + " bis " + plot.maxY);
        } else if (data.hasUnits(plot)) {
            Msg.plain(p, "Gebäude mit " + data.unitsOf(plot).size() + " Einheit(en)");
        }
        Msg.plain(p, "Ausstattung: " + HomeQuality.label(plot)
                + " | Betten: " + plot.beds
                + " | Nutzfläche: " + Math.round(plot.effectiveSize())
                + " m² (Gutachterstab oder /gutachten für Details)");
        if (plot.service != null) {
            Msg.plain(p, "Öffentliche Einrichtung: " + plot.service.display
                    + " | Personal: " + PublicServices.staffCount(data, plot)
                    + "/" + plot.service.maxStaff);
        }
        if (plot.business != null) {
            // The status is checked in order: licensed, then a pending application (only looked up
            // when the town exists), otherwise missing.
            Msg.plain(p, "Gewerbeschein: " + (BusinessOffice.isLicensed(data, plot) ? "erteilt"
                    : town != null && BusinessOffice.pending(town, plot.id) != null ? "beantragt" : "fehlt"));
        }
        // Tax is shown only for player-owned plots with a positive taxable value; the rate is per
        // mille, so a value of 5000 at 4 gives 20.0 per day.
        if (plot.owner != null && !plot.ownerIsNpc && town != null
                && TownFinance.taxableValue(data, plot) > 0) {
            Msg.plain(p, "Grundsteuer: ca. " + String.format("%.1f",
                    TownFinance.taxableValue(data, plot) * town.propertyTaxPermille / 1000d)
                    + " Taler/Tag");
        }
        // The business owner is named only when a business is also set; otherwise the industry
        // line appears if a business exists or the plot is reserved for NPCs.
        if (plot.businessOwner != null && plot.business != null) {
            Msg.plain(p, "Unternehmen von " + data.name(plot.businessOwner) + ": " + plot.business.display);
        } else if (plot.business != null || plot.npcOnly) {
            Msg.plain(p, "Branche: " + (plot.business == null ? "frei" : plot.business.display)
                    + (plot.npcOnly ? " | nur für NPC-Unternehmen" : ""));
        }
        Msg.plain(p, "Preisniveau hier: " + String.format("%.2f", data.priceIndexOf(plot))
                + " | Marktmiete ~" + Msg.money(plot.suggestedRent(data.priceIndexOf(plot)))
                + " | Marktwert ~" + Msg.money(plot.suggestedSale(data.priceIndexOf(plot))));
        Msg.plain(p, "Angebot: " + plot.offer.display
                + " | Miete: " + Msg.money(plot.rentPrice) + " / " + plot.type.rentDays + " Tag(e)"
                + " | Kaufpreis: " + Msg.money(plot.salePrice));
        // The rent or buy hint goes only to players who could take the offer, meaning anyone who
        // cannot manage the plot themselves.
        if (town != null && data.isRentable(plot) && !plot.npcOnly
                && !Protection.canManagePlot(p, town, plot)) {
            Msg.plain(p, plot.offer == Plot.Offer.MIETE
                    ? "-> /immobilie mieten oder Shift-Rechtsklick auf das Immobilienschild"
                    : "-> /immobilie kaufen oder Shift-Rechtsklick auf das Immobilienschild");
        }
    }

    /**
     * Every refusal is checked before the withdrawal, so no money moves unless the deal completes.
     */
    public static boolean take(ServerPlayer p, StadtData data, Plot plot) {
        Town town = data.town(plot.town);
        if (town == null) {
            Msg.error(p, "Dieses Grundstück gehört zu keiner Stadt mehr.");
            return false;
        }
        if (p.getUUID().equals(plot.owner) && !plot.ownerIsNpc) {
            Msg.error(p, "Das Grundstück gehört dir bereits.");
            return false;
        }
        if (!data.isRentable(plot)) {
            Msg.error(p, data.hasUnits(plot) && plot.offer == Plot.Offer.MIETE
                    ? "Dieses Gebäude wird in Einheiten vermietet. Geh in die Wohnung/den Laden, den du mieten willst."
                    : "Dieses Grundstück ist zurzeit nicht im Angebot.");
            return false;
        }
        if (plot.service != null) {
            Msg.error(p, "Das ist eine öffentliche Einrichtung (" + plot.service.display
                    + ").");
            return false;
        }
        if (plot.npcOnly) {
            Msg.error(p, "Dieses Grundstück ist vom Bürgermeister für NPC-Unternehmen reserviert"
                    + (plot.business != null ? " (" + plot.business.display + ")" : "") + ".");
            return false;
        }
        long price = plot.currentPrice();
        // withdraw returning false means the balance was too low and nothing was debited.
        if (!data.withdraw(p.getUUID(), price)) {
            Msg.error(p, "Du hast nicht genug Geld. Preis: " + Msg.money(price)
                    + ", Kontostand: " + Msg.money(data.balance(p.getUUID())));
            return false;
        }
        long now = p.serverLevel().getGameTime();
        // The seller is paid before the plot changes, while plot.owner still names the old owner.
        data.payTo(plot.owner, plot.ownerIsNpc, town, price);
        if (plot.offer == Plot.Offer.MIETE) {
            plot.renter = p.getUUID();
            plot.renterIsNpc = false;
            // One rent period is prepaid; e.g. 7 rent days bought at tick 100000 run until 100000
            // + 7 * 24000 = 268000.
            plot.rentPaidUntil = now + plot.type.rentDays * DAY;
            if (plot.type == Plot.Type.HOTEL) town.hotelBookings++;
            Msg.ok(p, "Du hast \"" + plot.name + "\" gemietet. Die Miete (" + Msg.money(price)
                    + ") wird alle " + plot.type.rentDays
                    + " Tag(e) automatisch abgebucht. Kündigen: /immobilie kuendigen");
        } else {
            // The old owner is notified before transferOwnership, because afterwards plot.owner
            // already names the buyer.
            Msg.toPlayer(p.server, plot.owner, p.getGameProfile().getName() + " hat \""
                    + plot.name + "\" für " + Msg.money(price) + " gekauft.",
                    ChatFormatting.GREEN);
            transferOwnership(data, plot, p.getUUID(), false);
            // The offer is cleared so the plot is not immediately for sale again at the previous
            // price.
            plot.offer = Plot.Offer.KEINES;
            Msg.ok(p, "Du hast \"" + plot.name + "\" für " + Msg.money(price)
                    + " gekauft! Du kannst es jetzt selbst vermieten.");
        }
        data.setDirty();
        return true;
    }

    /**
     * The NPC flag is forced false when newOwner is null. Units of a building follow the new owner
     * only if they had exactly the old owner and flag, so separately sold units keep their owner.
     * Units themselves do not cascade further.
     */
    public static void transferOwnership(StadtData data, Plot plot, @Nullable UUID newOwner, boolean npc) {
        UUID old = plot.owner;
        boolean oldNpc = plot.ownerIsNpc;
        plot.owner = newOwner;
        plot.ownerIsNpc = npc && newOwner != null;
        if (!plot.isUnit()) {
            for (Plot unit : data.unitsOf(plot)) {
                if (Objects.equals(unit.owner, old) && unit.ownerIsNpc == oldNpc) {
                    unit.owner = newOwner;
                    unit.ownerIsNpc = plot.ownerIsNpc;
                }
            }
        }
        data.setDirty();
    }

    /**
     * Only a human renter can cancel here; NPC tenancies are left untouched, and the prepaid
     * period is dropped without any payment back.
     */
    public static boolean cancel(ServerPlayer p, StadtData data, Plot plot) {
        if (plot.renter != null && !plot.renterIsNpc && plot.renter.equals(p.getUUID())) {
            plot.renter = null;
            plot.rentPaidUntil = 0;
            data.setDirty();
            Msg.ok(p, "Mietvertrag für \"" + plot.name + "\" gekündigt.");
            return true;
        }
        Msg.error(p, "Du bist nicht Mieter dieses Grundstücks.");
        return false;
    }

    public static boolean cycleOffer(ServerPlayer p, StadtData data, Plot plot) {
        Town town = data.town(plot.town);
        if (town != null && Protection.canManagePlot(p, town, plot)) {
            // Dedicated plots can never be offered, so cycling stops before the offer changes.
            if (plot.widmung != null) {
                Msg.error(p, "\"" + plot.name + "\" ist als " + plot.widmung.display
                        + " gewidmet und wird nie vermietet oder verkauft.");
                return false;
            }
            plot.offer = plot.offer.next();
            data.setDirty();
            Msg.ok(p, "\"" + plot.name + "\" ist jetzt " + plot.offer.display
                    + (plot.offer == Plot.Offer.KEINES ? "." : " für " + Msg.money(plot.currentPrice()) + "."));
            // The new offer is stored even when the plot is occupied; the player is only told it
            // applies later.
            if (plot.isOccupied() && plot.offer != Plot.Offer.KEINES) {
                Msg.info(p, "Hinweis: Das Angebot gilt, sobald der aktuelle Mieter auszieht.");
            }
            return true;
        }
        Msg.error(p, "Nur der Besitzer (bzw. bei Stadtgrundstücken der Bürgermeister) kann das Angebot ändern.");
        return false;
    }

    public static boolean rename(ServerPlayer p, StadtData data, Plot plot, String name) {
        Town town = data.town(plot.town);
        if (town != null && Protection.canManagePlot(p, town, plot)) {
            // Removes the formatting character so names cannot carry chat colours, then trims.
            name = name.replace("§", "").trim();
            if (name.isEmpty()) {
                // An empty name falls back to the street address, or to the default name if the
                // plot has no address.
                String address = Streets.address(data, plot);
                name = address.isEmpty() ? Streets.defaultName(data, plot) : address;
            }
            // The length check runs after the fallback, so an overlong generated name is rejected
            // too.
            if (name.length() > 32) {
                Msg.error(p, "Höchstens 32 Zeichen.");
                return false;
            }
            // Sent before the assignment so the message still shows the old name.
            Msg.ok(p, "\"" + plot.name + "\" heißt jetzt \"" + name + "\".");
            plot.name = name;
            data.setDirty();
            return true;
        }
        Msg.error(p, "Nur der Besitzer (bzw. bei Stadtgrundstücken der Bürgermeister) kann das Grundstück umbenennen.");
        return false;
    }

    public static boolean setPrice(ServerPlayer p, StadtData data, Plot plot, long price) {
        Town town = data.town(plot.town);
        if (town != null && Protection.canManagePlot(p, town, plot)) {
            if (plot.widmung != null) {
                Msg.error(p, "Öffentliche Grundstücke haben keinen Preis.");
                return false;
            }
            // Only an offer for sale sets the sale price; every other offer, including none, sets
            // the rent per period.
            if (plot.offer == Plot.Offer.VERKAUF) {
                plot.salePrice = price;
                Msg.ok(p, "Kaufpreis von \"" + plot.name + "\" auf " + Msg.money(price) + " gesetzt.");
            } else {
                plot.rentPrice = price;
                Msg.ok(p, "Miete von \"" + plot.name + "\" auf " + Msg.money(price) + " pro "
                        + plot.type.rentDays + " Tag(e) gesetzt.");
            }
            data.setDirty();
            return true;
        }
        Msg.error(p, "Nur der Besitzer (bzw. bei Stadtgrundstücken der Bürgermeister) kann den Preis ändern.");
        return false;
    }
}
