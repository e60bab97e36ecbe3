/*
 * Handles the mayor's staff when it is used on a block: useOn finds the plot at the click, checks
 * that the player is mayor of the plot's town, then cycles either the plot's public service or,
 * while sneaking, its business branch. Service cycling walks PublicService in declaration order
 * and ends at none; setService applies the choice, dismisses the old staff on a change and clears
 * letting and business data. Business cycling offers only those Business values whose plot type
 * matches the plot. Each change marks StadtData dirty and reports back to the player.
 */
package de.dorrovio.item;

import de.dorrovio.data.Business;
import de.dorrovio.data.Plot;
import de.dorrovio.data.PublicService;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Town;
import de.dorrovio.logic.PublicServices;
import de.dorrovio.util.Msg;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;

/** Amtsstab des Bürgermeisters: bestimmt öffentliche Einrichtungen und Geschäftsbranchen. */
public class AmtsstabItem extends Item {

    public AmtsstabItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // On the client the method returns SUCCESS without touching data, so all state changes
        // happen on the server.
        if (!(ctx.getPlayer() instanceof ServerPlayer p)) return InteractionResult.SUCCESS;
        StadtData data = StadtData.get(p.server);
        // The block in front of the clicked face is checked first, so a click on a wall or floor
        // finds the plot on the player's side; only if that gives no plot is the clicked block
        // itself tried.
        Plot plot = data.plotAt(ctx.getClickedPos().relative(ctx.getClickedFace()));
        if (plot == null) plot = data.plotAt(ctx.getClickedPos());
        // A plot whose town id no longer resolves is handled as if there were no plot.
        Town town = plot == null ? null : data.town(plot.town);
        if (plot == null || town == null) {
            Msg.error(p, "Hier ist kein Grundstück.");
            // Errors also return CONSUME, so the click counts as handled.
            return InteractionResult.CONSUME;
        }
        if (!town.isMayor(p.getUUID())) {
            Msg.error(p, "Nur der Bürgermeister von " + town.name + " darf den Amtsstab benutzen.");
            return InteractionResult.CONSUME;
        }
        if (p.isShiftKeyDown()) {
            cycleBusiness(p, data, plot);
        } else {
            cycleService(p, data, plot);
        }
        return InteractionResult.CONSUME;
    }

    /** Schaltet zur nächsten öffentlichen Einrichtung weiter; nach der letzten folgt "keine". */
    public static void cycleService(ServerPlayer p, StadtData data, Plot plot) {
        // A plot with a Widmung is locked against service changes until that dedication is lifted.
        if (plot.widmung != null) {
            Msg.error(p, "\"" + plot.name + "\" ist per Amtsurkunde als "
                    + plot.widmung.display + " gewidmet. Ändern: Widmung im Immobilien-Menü aufheben.");
            return;
        }
        // Only unsold, unrented plots may hold a service, so a service never overlaps an owner or
        // tenant.
        if (plot.owner != null || plot.renter != null) {
            Msg.error(p, "Öffentliche Einrichtungen gehen nur in freien, städtischen Gebäuden (nicht verkauft/vermietet).");
            return;
        }
        PublicService[] all = PublicService.values();
        PublicService next;
        // Cycle order is none, then each constant, then none again; with three constants, null→0,
        // 0→1, 1→2, and at 2 the index 3 is not below 3, so the result is null.
        if (plot.service == null) next = all[0];
        else if (plot.service.ordinal() + 1 < all.length) next = all[plot.service.ordinal() + 1];
        else next = null; // durch alle durch -> zurück auf "kein Dienst"
        setService(p, data, plot, next);
    }

    /**
     * Sets the service, where null clears it. Staff is dismissed only when an existing service is
     * replaced or cleared; setting the same service again keeps the staff.
     */
    public static void setService(ServerPlayer p, StadtData data, Plot plot, PublicService service) {
        // Wechsel entlässt die bisherige Besatzung
        if (plot.service != null && plot.service != service) PublicServices.dismissAll(data, plot);
        plot.service = service;
        // Offer, business and npcOnly are reset only when a service is set; clearing to null
        // leaves them unchanged.
        if (service != null) {
            plot.offer = Plot.Offer.KEINES; // städtische Gebäude werden nie vermietet
            plot.business = null;
            plot.npcOnly = false;
        }
        // Marks the data dirty so the change gets saved.
        data.setDirty();
        Msg.ok(p, "\"" + plot.name + "\" ist jetzt "
                + (service == null ? "keine öffentliche Einrichtung mehr." :
                        "eine " + service.display + ". Arbeitslose Einwohner bewerben sich als "
                                + service.staffTitle + " (Lohn aus der Stadtkasse, /stadt dienstlohn)."));
    }

    /**
     * Cycles the plot's business branch among the branches for its plot type; after the last one
     * the branch is free again.
     */
    public static void cycleBusiness(ServerPlayer p, StadtData data, Plot plot) {
        // Only LADEN and LAGER plots have branches; other types are refused and nothing changes.
        if (plot.type != Plot.Type.LADEN && plot.type != Plot.Type.LAGER) {
            Msg.error(p, "Branchen gibt es nur für Läden (bzw. Höfe und Großhandel für Lager).");
            return;
        }
        // The filtered list keeps the declaration order of Business.values().
        List<Business> all = new ArrayList<>();
        for (Business b : Business.values()) {
            if (b.plotType() == plot.type) all.add(b);
        }
        // indexOf gives -1 when the current branch is not in the filtered list, so such a plot
        // starts over at the first entry. With [A, B]: null→A, A→B, B gives i=1, and 2<2 is false,
        // so the branch becomes null.
        int i = plot.business == null ? -1 : all.indexOf(plot.business);
        Business next = i + 1 < all.size() ? all.get(i + 1) : null;
        plot.business = next;
        // Any change of branch removes the license holder.
        plot.licenseHolder = null;
        // Ohne Betreiber wird die Branche für NPC-Unternehmer reserviert
        if (next != null && plot.businessOwner == null) plot.npcOnly = true;
        if (next == null) plot.npcOnly = false;
        data.setDirty();
        Msg.ok(p, "\"" + plot.name + "\": Branche "
                + (next == null ? "frei" : next.display + (plot.npcOnly ? " (für NPC-Unternehmer reserviert)" : "")) + ".");
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.literal("Nur für den Bürgermeister").withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.literal("Rechtsklick in Stadtgebäude: Polizei / Rettung / Schule / keine")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Schleichen + Rechtsklick in Laden/Lager: Branche bzw. Betrieb wechseln")
                .withStyle(ChatFormatting.GRAY));
    }
}
