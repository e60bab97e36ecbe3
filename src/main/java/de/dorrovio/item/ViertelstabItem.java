/*
 * Marks a new district with two corners and creates it through TownService. Every Selections call
 * passes Selections.Kind.DISTRICT. Block clicks set corner 1, or corner 2 when sneaking. A click
 * in the air with both corners set names the district and calls createDistrict, and sneaking in
 * the air clears the selection. Once a rectangle exists, the corner message shows its width and
 * depth.
 */
package de.dorrovio.item;

import de.dorrovio.data.Area;
import de.dorrovio.data.District;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Town;
import de.dorrovio.logic.TownService;
import de.dorrovio.util.Msg;
import de.dorrovio.util.Selections;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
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

/** Markiert ein neues Stadtviertel innerhalb der eigenen Stadt. */
public class ViertelstabItem extends Item {

    public ViertelstabItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // The client returns SUCCESS without recording; corners are set only on the server.
        if (!(ctx.getPlayer() instanceof ServerPlayer p)) return InteractionResult.SUCCESS;
        BlockPos pos = ctx.getClickedPos();
        // A plain click sets corner 0 and a sneaking click sets corner 1.
        int corner = p.isShiftKeyDown() ? 1 : 0;
        Selections.set(p.getUUID(), Selections.Kind.DISTRICT, corner, pos);
        Area a = Selections.area(p.getUUID(), Selections.Kind.DISTRICT);
        Msg.info(p, "Viertel-" + (corner == 0 ? "Ecke 1" : "Ecke 2") + ": " + pos.getX() + ", " + pos.getZ()
                + (a != null ? " | " + a.width() + "x" + a.depth() + " -> Rechtsklick in die Luft legt das Viertel an" : ""));
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer p) {
            if (p.isShiftKeyDown()) {
                Selections.clear(p.getUUID(), Selections.Kind.DISTRICT);
                Msg.bar(p, "Viertel-Auswahl gelöscht.");
                return InteractionResultHolder.consume(stack);
            }
            // A null area means the corners do not yet form an area, so creation is refused before
            // any town lookup.
            Area area = Selections.area(p.getUUID(), Selections.Kind.DISTRICT);
            if (area == null) {
                Msg.error(p, "Markiere zuerst zwei Ecken des Viertels (Rechtsklick / Schleichen + Rechtsklick auf Blöcke).");
                return InteractionResultHolder.fail(stack);
            }
            StadtData data = StadtData.get(p.server);
            Town t = data.townOf(p.getUUID());
            // A name given to the item (on an anvil, per the tooltip) is used as is. Otherwise the
            // district count of the player's own town plus one is used: a town with 2 districts
            // gives Viertel 3, and no town gives Viertel 1.
            String name = stack.has(DataComponents.CUSTOM_NAME) ? stack.getHoverName().getString()
                    : "Viertel " + ((t == null ? 0 : t.districts.size()) + 1);
            District d = TownService.createDistrict(p, data, name, area);
            // When createDistrict returns null the corners are kept, so the same selection can be
            // tried again.
            if (d == null) return InteractionResultHolder.fail(stack);
            // The selection is cleared only after a district was actually created.
            Selections.clear(p.getUUID(), Selections.Kind.DISTRICT);
            return InteractionResultHolder.consume(stack);
        }
        return InteractionResultHolder.success(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.literal("Rechtsklick / Schleichen + Rechtsklick auf Block: Ecken")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Rechtsklick in die Luft: Viertel anlegen (Bürgermeister)")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Name des Viertels = Name des Stabs (Amboss)")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
