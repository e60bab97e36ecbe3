/*
 * Builds a shape out of rectangles. Clicking a block sets corner 1, and sneaking while clicking
 * sets corner 2. Using the item in the air asks Selections.addPart to append the current rectangle
 * to the parts list, and sneaking in the air clears everything. Each corner click reports either
 * the single rectangle's size or, once parts exist, the combined shape. All state lives in
 * Selections, keyed by the player's UUID, and these calls pass no kind.
 */
package de.dorrovio.item;

import de.dorrovio.data.Area;
import de.dorrovio.data.Shape;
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

/** Markiert Rechtecke, die aneinandergrenzend zu einer Form zusammengefügt werden. */
public class VermessungsstabItem extends Item {

    public VermessungsstabItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // The client side returns SUCCESS at once; corners are recorded only on the server.
        if (!(ctx.getPlayer() instanceof ServerPlayer p)) return InteractionResult.SUCCESS;
        BlockPos pos = ctx.getClickedPos();
        // Corner index 0 is a plain click and 1 a sneaking click, so either corner can be reset on
        // its own in any order.
        int corner = p.isShiftKeyDown() ? 1 : 0;
        Selections.set(p.getUUID(), corner, pos);
        String which = corner == 0 ? "Ecke 1" : "Ecke 2";
        Area a = Selections.area(p.getUUID());
        List<Area> shape = Selections.shape(p.getUUID());
        // A null area gives no suffix. With no parts yet, the size of the one rectangle is shown,
        // for example 5x4 = 20 blocks. Otherwise the combined shape is described, and the warning
        // appears when the shape list does not contain the current rectangle.
        String sel = a == null ? "" :
                (Selections.parts(p.getUUID()).isEmpty()
                        ? " | Auswahl: " + a.width() + "x" + a.depth() + " = " + a.size() + " Blöcke"
                        : " | Form: " + Shape.describe(shape)
                        + (shape.contains(a) ? "" : " – dieses Rechteck grenzt nicht an!"));
        Msg.info(p, which + " gesetzt: " + pos.getX() + ", " + pos.getZ() + sel);
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer p) {
            // Sneaking in the air discards the corners and all appended parts in one call.
            if (p.isShiftKeyDown()) {
                Selections.clear(p.getUUID());
                Msg.info(p, "Auswahl und Form verworfen.");
                return InteractionResultHolder.consume(stack);
            }
            // addPart returns an error text or null. On an error the item use fails and nothing is
            // appended.
            String err = Selections.addPart(p.getUUID());
            if (err != null) {
                Msg.error(p, err);
                return InteractionResultHolder.fail(stack);
            }
            // This list is read after addPart, so its size counts the rectangle just added.
            List<Area> parts = Selections.parts(p.getUUID());
            Msg.ok(p, "Rechteck " + parts.size() + " angefügt. Form: " + Shape.describe(parts)
                    + ". Für eine Ecke das nächste Rechteck markieren (es muss angrenzen) und wieder"
                    + " in die Luft klicken – oder jetzt die Urkunde benutzen.");
            return InteractionResultHolder.consume(stack);
        }
        // Client side: success without touching selections.
        return InteractionResultHolder.success(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.literal("Rechtsklick auf Block: Ecke 1").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Schleichen + Rechtsklick: Ecke 2").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Rechtsklick in die Luft: Rechteck anfügen (L-/U-Form, Ecken)")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Schleichen + Rechtsklick in die Luft: Form verwerfen")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("In der Hand: zeigt Auswahl, Stadtgrenzen und Grundstücke")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
