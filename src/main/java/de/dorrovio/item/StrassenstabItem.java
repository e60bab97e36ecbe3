/*
 * Lets a town's mayor plan a street as a chain of ground points, and opens the street planner when
 * used in the air. Each right-click on a block appends one point to the player's node list from
 * Selections, which is edited in place. Sneaking removes the last point instead. Each new point is
 * checked against the point count limit and the segment length limit, and is measured against the
 * previous point on the X/Z plane only. The action bar then shows the total length.
 */
package de.dorrovio.item;

import de.dorrovio.data.StadtData;
import de.dorrovio.data.Street;
import de.dorrovio.data.Town;
import de.dorrovio.menu.Menus;
import de.dorrovio.util.Msg;
import de.dorrovio.util.Selections;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/** Plant den Verlauf einer Straße: jeder Rechtsklick auf den Boden setzt einen Stützpunkt, Klick in die Luft legt die Straße an. */
public class StrassenstabItem extends Item {

    public StrassenstabItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // On the client this returns SUCCESS and does nothing else; all planning runs on the
        // server.
        if (!(ctx.getPlayer() instanceof ServerPlayer p)) return InteractionResult.SUCCESS;
        List<BlockPos> nodes = Selections.streetNodes(p.getUUID());
        if (p.isShiftKeyDown()) {
            // Undo comes before the town and mayor check, so it works from any spot. On an empty
            // list nothing is removed and the message reports 0 points.
            if (!nodes.isEmpty()) nodes.remove(nodes.size() - 1);
            Msg.bar(p, "Letzten Punkt entfernt – noch " + nodes.size() + " Punkt(e).");
            return InteractionResult.CONSUME;
        }
        StadtData data = StadtData.get(p.server);
        // The position is stored in the node list, so it is kept as an immutable copy rather than
        // the context's instance.
        BlockPos pos = ctx.getClickedPos().immutable();
        Town t = data.townAt(pos);
        // The town is looked up at the clicked block, not the player's own town, so a mayor can
        // only place points inside the town they govern.
        if (t == null || !t.isMayor(p.getUUID())) {
            Msg.error(p, "Straßen plant der Bürgermeister innerhalb seiner Stadt.");
            return InteractionResult.CONSUME;
        }
        if (nodes.size() >= Street.MAX_NODES) {
            Msg.error(p, "Höchstens 32 Punkte. Rechtsklick in die Luft: Straße anlegen.");
            return InteractionResult.CONSUME;
        }
        if (!nodes.isEmpty()) {
            BlockPos last = nodes.get(nodes.size() - 1);
            // Distance ignores height. For example, last (0, 64, 0) and new (3, 70, 4) give 5.
            // Block coordinates are integers, so d < 1 only when X and Z are both equal.
            double d = Math.hypot(pos.getX() - last.getX(), pos.getZ() - last.getZ());
            if (d < 1) return InteractionResult.CONSUME; // gleiche Stelle, still
            // A segment exactly MAX_SEGMENT long is still accepted; only longer ones are refused.
            if (d > Street.MAX_SEGMENT) {
                Msg.error(p, "Zu weit vom letzten Punkt (" + Math.round(d) + " Blöcke, höchstens 96).");
                return InteractionResult.CONSUME;
            }
        }
        nodes.add(pos);
        // Gesamtlänge über alle Teilstrecken
        double len = 0;
        // The total is recomputed over every segment on each click. For example, points (0,0),
        // (3,4) and (3,10) give 5 + 6 = 11 blocks.
        for (int i = 1; i < nodes.size(); i++) {
            len += Math.hypot(nodes.get(i).getX() - nodes.get(i - 1).getX(),
                    nodes.get(i).getZ() - nodes.get(i - 1).getZ());
        }
        Msg.bar(p, "Punkt " + nodes.size() + " gesetzt · Länge " + Math.round(len)
                + " Blöcke · Rechtsklick in die Luft: Straße anlegen");
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Using the item in the air opens the planner on the server without any mayor check here.
        // sidedSuccess reports success on the client and consume on the server.
        if (player instanceof ServerPlayer p) Menus.openStreetPlanner(p);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.literal("Nur für den Bürgermeister").withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.literal("Rechtsklick auf Boden: Punkt des Straßenverlaufs setzen")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Schleichen + Rechtsklick: letzten Punkt entfernen")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Rechtsklick in die Luft: Straße benennen und anlegen")
                .withStyle(ChatFormatting.GRAY));
    }
}
