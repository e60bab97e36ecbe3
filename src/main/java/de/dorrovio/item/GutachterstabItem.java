/*
 * Handles a wand that opens the appraisal menu for the plot at the clicked spot. The lookup checks
 * the block in front of the clicked face first and falls back to the clicked block itself; if
 * neither lies in a plot, the player gets an error.
 */
package de.dorrovio.item;

import de.dorrovio.data.Plot;
import de.dorrovio.data.StadtData;
import de.dorrovio.menu.Menus;
import de.dorrovio.util.Msg;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;

/**
 * Gutachterstab: Rechtsklick in einem Grundstück öffnet das Gutachten.
 */
public class GutachterstabItem extends Item {

    public GutachterstabItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        if (!(ctx.getPlayer() instanceof ServerPlayer p)) return InteractionResult.SUCCESS;
        StadtData data = StadtData.get(p.server);
        // Checking the neighbour on the clicked face first finds the room being stood in; clicking
        // a floor from inside a flat tests the block above the floor.
        Plot plot = data.plotAt(ctx.getClickedPos().relative(ctx.getClickedFace()));
        // Falls back to the clicked block, for example when the adjacent space lies outside any
        // plot.
        if (plot == null) plot = data.plotAt(ctx.getClickedPos());
        if (plot == null) {
            Msg.error(p, "Hier ist kein Grundstück.");
            return InteractionResult.CONSUME;
        }
        // Only the plot id is passed; the menu looks up the report data itself.
        Menus.openReport(p, plot.id);
        return InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.literal("Rechtsklick in einer Wohnung/einem Laden: Gutachten").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Zeigt Ausstattung, was fehlt und den Marktwert").withStyle(ChatFormatting.DARK_GRAY));
    }
}
