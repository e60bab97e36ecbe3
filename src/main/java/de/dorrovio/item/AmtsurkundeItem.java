/*
 * Creates town-owned public plots from a marked area. The chosen Widmung is kept in the stack's
 * custom data under KEY, and a fresh stack reads as RATHAUS. Sneak-use switches to the next
 * Widmung; plain use passes the player's selection to TownService.createPublicPlot. On success one
 * item is used up (not in creative mode) and the selection is cleared. Item name and tooltip show
 * the current Widmung.
 */
package de.dorrovio.item;

import de.dorrovio.data.Area;
import de.dorrovio.data.Plot;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Widmung;
import de.dorrovio.logic.TownService;
import de.dorrovio.util.Msg;
import de.dorrovio.util.Selections;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

/** Amtsurkunde: Städte widmen öffentliche Grundstücke (Rathaus, ...). Gehören immer der Stadt. */
public class AmtsurkundeItem extends Item {

    /**
     * Custom-data key; its value is the enum constant name written by setWidmung.
     */
    private static final String KEY = "dorrovio_widmung";

    public AmtsurkundeItem(Properties props) {
        super(props);
    }

    /**
     * Whenever Widmung.parse returns null, RATHAUS is used, so the getters never return null.
     */
    public static Widmung getWidmung(ItemStack stack) {
        Widmung w = Widmung.parse(stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getString(KEY));
        return w != null ? w : Widmung.RATHAUS;
    }

    public static void setWidmung(ItemStack stack, Widmung w) {
        // update edits the stack's custom data and changes only this key.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putString(KEY, w.name()));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client only reports success; plots are created on the server.
        if (!(player instanceof ServerPlayer p)) return InteractionResultHolder.success(stack);
        Widmung w = getWidmung(stack);
        // Switching the Widmung needs no selection and never uses up the item.
        if (p.isShiftKeyDown()) {
            Widmung next = w.next();
            setWidmung(stack, next);
            Msg.bar(p, "Amtsurkunde: " + next.display + " (mind. " + next.minSize + " m²)");
            return InteractionResultHolder.consume(stack);
        }
        // The selection is stored per player UUID, from the corners marked with the surveying
        // staff.
        List<Area> area = Selections.shape(p.getUUID());
        if (area.isEmpty()) {
            Msg.error(p, "Markiere zuerst mit dem Vermessungsstab zwei Ecken des Grundstücks.");
            return InteractionResultHolder.fail(stack);
        }
        Plot plot = TownService.createPublicPlot(p, StadtData.get(p.server), area, w);
        // On failure the stack and the selection stay as they are, so the player can try again.
        if (plot == null) return InteractionResultHolder.fail(stack);
        // instabuild is true in creative mode, where the document is not used up.
        if (!p.getAbilities().instabuild) stack.shrink(1);
        // Clears the selection after success, so the next plot needs new corners.
        Selections.clear(p.getUUID());
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId()).append(" (" + getWidmung(stack).display + ")");
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        Widmung w = getWidmung(stack);
        tooltip.add(Component.literal("Zweck: " + w.display + " (mind. " + w.minSize + " m²)")
                .withStyle(ChatFormatting.YELLOW));
        tooltip.add(Component.literal("Schleichen + Rechtsklick: Zweck wechseln").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Rechtsklick: markierte Fläche als öffentliches Grundstück anlegen")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Gehört der Stadt, wird nie vermietet oder verkauft")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
