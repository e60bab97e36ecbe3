/*
 * Handles a job posting used on a job site to open it for applicants. The clicked block must be a
 * registered job site without an NPC employer that the player may manage and that has no worker
 * yet. An anvil name containing digits may set the daily wage. The site is then marked open and
 * the town data saved. A posting is used up only when it opens a closed site, and never in
 * creative mode.
 */
package de.dorrovio.item;

import de.dorrovio.data.JobSite;
import de.dorrovio.data.StadtData;
import de.dorrovio.logic.Protection;
import de.dorrovio.util.Msg;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;

/**
 * Stellenanzeige: Der Arbeitgeber schreibt per Rechtsklick auf den eigenen
 * Arbeitsplatz die Stelle aus. Der Hover-Name der Anzeige (am Amboss gesetzt)
 * legt den Lohn fest.
 */
public class StellenanzeigeItem extends Item {

    public StellenanzeigeItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        if (!(ctx.getPlayer() instanceof ServerPlayer p)) return InteractionResult.SUCCESS;
        StadtData data = StadtData.get(p.server);
        // Job sites are keyed by their exact block position, so only the site block itself
        // matches.
        JobSite site = data.jobSites.get(ctx.getClickedPos());
        // Sites with an NPC employer are rejected with the same message as non-sites.
        if (site == null || site.employerIsNpc) {
            Msg.error(p, "Das ist kein Arbeitsplatz. Arbeitsplätze: Räucherofen, Komposter, Fass, Ladentheke oder Postamt in einer Stadt.");
            return InteractionResult.CONSUME;
        }
        if (!Protection.canManageSite(p, data, site)) {
            Msg.error(p, "Das ist nicht dein Arbeitsplatz.");
            return InteractionResult.CONSUME;
        }
        // An occupied site is not posted again; the player is told who works there.
        if (site.worker != null) {
            Msg.info(p, "Hier arbeitet bereits " + data.name(site.worker) + ".");
            return InteractionResult.CONSUME;
        }
        ItemStack stack = ctx.getItemInHand();
        if (stack.has(DataComponents.CUSTOM_NAME)) {
            try {
                // All non-digits are removed, so a name like "20 Taler" gives 20; if the digits do
                // not parse as a long, the catch leaves the wage unchanged.
                long wage = Long.parseLong(stack.getHoverName().getString().replaceAll("[^0-9]", ""));
                // Only wages from 1 to 1000 are taken; "5000" keeps the previous wage.
                if (wage >= 1 && wage <= 1000) site.wage = wage;
            } catch (NumberFormatException ignored) { }
        }
        boolean wasOpen = site.open;
        site.open = true;
        data.setDirty();
        // An already open site can be posted again to change its wage without using up another
        // posting.
        if (!wasOpen && !p.getAbilities().instabuild) stack.shrink(1);
        Msg.ok(p, "Stelle als " + site.type.display + " ausgeschrieben (" + Msg.money(site.wage)
                + "/Tag). Bewerbungen kommen per Post ins Postamt.");
        return InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.literal("Schleichen + Rechtsklick auf deinen Arbeitsplatz: Stelle ausschreiben").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Lohn festlegen: am Amboss z. B. \"20\" nennen").withStyle(ChatFormatting.DARK_GRAY));
    }
}
