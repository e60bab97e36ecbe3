/*
 * Handles a deed that registers the area marked with the surveying wand as a plot of the type
 * stored on the deed. Sneaking right-click cycles that type in the stack's custom data. A plain
 * right-click reads the player's selected shape, asks TownService to create the plot and, only
 * when a plot comes back, uses up one deed (not in creative mode) and clears the selection.
 */
package de.dorrovio.item;

import de.dorrovio.data.Area;
import de.dorrovio.data.Plot;
import de.dorrovio.data.StadtData;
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

/**
 * Grundstücksurkunde: mit dem Vermessungsstab Ecken setzen, dann
 * Rechtsklick registriert das individuelle Grundstück (Bürgermeister).
 * Schleichen + Rechtsklick wechselt den Grundstückstyp.
 */
public class GrundstuecksurkundeItem extends Item {

    /**
     * Custom-data key for the plot type on this deed.
     */
    private static final String TYPE_KEY = "dorrovio_type";

    public GrundstuecksurkundeItem(Properties props) {
        super(props);
    }

    public static Plot.Type getType(ItemStack stack) {
        CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        Plot.Type t = Plot.Type.parse(data.copyTag().getString(TYPE_KEY));
        // A null parse result defaults to WOHNUNG, so a fresh deed always has a type.
        return t == null ? Plot.Type.WOHNUNG : t;
    }

    private static void setType(ItemStack stack, Plot.Type type) {
        // Writes the enum name, which is the same form getType parses back.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putString(TYPE_KEY, type.name()));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!(player instanceof ServerPlayer p)) return InteractionResultHolder.success(stack);

        Plot.Type type = getType(stack);
        // Type cycling happens before any selection check, so it works without a marked area.
        if (p.isShiftKeyDown()) {
            Plot.Type next = type.next();
            setType(stack, next);
            Msg.bar(p, "Grundstückstyp: " + next.display);
            return InteractionResultHolder.consume(stack);
        }

        // The selection is taken as a list of areas; an empty list means nothing is marked and the
        // deed does nothing.
        List<Area> area = Selections.shape(p.getUUID());
        if (area.isEmpty()) {
            Msg.error(p, "Markiere zuerst mit dem Vermessungsstab zwei Ecken des Grundstücks.");
            return InteractionResultHolder.fail(stack);
        }
        Plot plot = TownService.createPlot(p, StadtData.get(p.server), area, type);
        // TownService signals failure with null; the deed and the selection stay untouched then.
        if (plot == null) return InteractionResultHolder.fail(stack);

        // The deed is only used up after a successful registration, and never in creative mode.
        if (!p.getAbilities().instabuild) stack.shrink(1);
        Selections.clear(p.getUUID());
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId())
                .append(" (" + getType(stack).display + ")");
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.literal("Typ: " + getType(stack).display).withStyle(ChatFormatting.YELLOW));
        tooltip.add(Component.literal("Schleichen + Rechtsklick: Typ wechseln").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Rechtsklick: markierte Fläche als Grundstück anlegen (Bürgermeister)").withStyle(ChatFormatting.GRAY));
    }
}
