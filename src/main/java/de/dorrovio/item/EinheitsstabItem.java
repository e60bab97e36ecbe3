/*
 * Handles a wand that marks a three-dimensional room for one residential unit and turns it into a
 * unit. A right-click on a block stores corner 0 (floor) and a sneaking right-click stores corner
 * 1 (ceiling), both under the player's UUID with Selections.Kind.UNIT. Once Selections yields an
 * area, the chat reply shows the room size and clickable buttons that run the create or discard
 * command. createFromSelection passes the area and its Y bounds to TownService and clears the
 * selection only on success. The unit type is kept in the stack's custom data; sneaking in the air
 * cycles it, a plain right-click in the air creates the unit.
 */
package de.dorrovio.item;

import de.dorrovio.data.Area;
import de.dorrovio.data.Plot;
import de.dorrovio.data.StadtData;
import de.dorrovio.logic.TownService;
import de.dorrovio.util.Msg;
import de.dorrovio.util.Selections;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * Stab für einzelne Wohneinheiten. Der Raum wird dreidimensional per Ecke 1 (Boden)
 * + Ecke 2 (Decke) definiert — so teilen Etagen sich Decken, ohne zusammen eine
 * Wohnung zu bilden. Der Einheitstyp wird pro Stab gespeichert.
 */
public class EinheitsstabItem extends Item {

    /**
     * Custom-data key for the unit type; it differs from the deed's key, so each item keeps its
     * own type.
     */
    private static final String TYPE_KEY = "dorrovio_unit_type";

    public EinheitsstabItem(Properties props) {
        super(props);
    }

    public static Plot.Type getType(ItemStack stack) {
        Plot.Type t = Plot.Type.parse(
                stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getString(TYPE_KEY));
        // A null parse result falls back to WOHNUNG, so every stack, including one never
        // configured, reports a type.
        return t == null ? Plot.Type.WOHNUNG : t;
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // Only the server changes selections; on the client the click is simply acknowledged.
        if (!(ctx.getPlayer() instanceof ServerPlayer p)) return InteractionResult.SUCCESS;
        BlockPos clicked = ctx.getClickedPos();
        // Sneaking selects corner index 1 (ceiling), otherwise index 0 (floor), matching the texts
        // below.
        int corner = p.isShiftKeyDown() ? 1 : 0;
        Selections.set(p.getUUID(), Selections.Kind.UNIT, corner, clicked);

        Area a = Selections.area(p.getUUID(), Selections.Kind.UNIT);
        // A null area means the selection is not complete yet, so the player only gets a hint
        // naming the other corner to set.
        if (a == null) {
            Msg.info(p, (corner == 0 ? "Ecke 1 (Boden)" : "Ecke 2 (Decke)") + " gesetzt: " + clicked.toShortString()
                    + ". Jetzt " + (corner == 0
                            ? "Schleichen + Rechtsklick an die Decke in der gegenüberliegenden Ecke."
                            : "Rechtsklick auf den Boden in der gegenüberliegenden Ecke."));
            return InteractionResult.CONSUME;
        }
        // Height counts both end layers: a minY of 64 and a maxY of 67 give 67 - 64 + 1 = 4
        // blocks.
        int h = Selections.maxY(p.getUUID(), Selections.Kind.UNIT) - Selections.minY(p.getUUID(), Selections.Kind.UNIT) + 1;
        // The create button carries the stack's current type as a lowercase enum name, so the
        // command creates exactly the type shown on the wand.
        Plot.Type type = getType(ctx.getItemInHand());
        p.sendSystemMessage(Msg.prefix()
                .append(Component.literal((corner == 0 ? "Ecke 1" : "Ecke 2") + " gesetzt. Raum: " + a.width() + "x" + a.depth() + ", " + h + " hoch. ")
                        .withStyle(ChatFormatting.WHITE))
                .append(button("[" + type.display + " anlegen]", "/einheit anlegen " + type.name().toLowerCase(Locale.ROOT), ChatFormatting.GREEN))
                .append(Component.literal(" "))
                .append(button("[Auswahl löschen]", "/einheit verwerfen", ChatFormatting.GRAY)));
        return InteractionResult.CONSUME;
    }

    /**
     * Builds underlined chat text that runs the command when clicked and shows that command on
     * hover.
     */
    private static Component button(String text, String command, ChatFormatting color) {
        return Component.literal(text).withStyle(s -> s.withColor(color).withUnderlined(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        Component.literal(command))));
    }

    /** Legt aus der aktuellen Einheits-Auswahl eine Wohneinheit an. */
    public static boolean createFromSelection(ServerPlayer p, Plot.Type type) {
        // Reads the same UNIT selection the wand writes, so it works whether it is reached from
        // the chat button or a right-click in the air.
        Area a = Selections.area(p.getUUID(), Selections.Kind.UNIT);
        if (a == null) {
            Msg.error(p, "Markiere zuerst mit dem Einheitsstab Boden (Rechtsklick) und Decke (Schleichen + Rechtsklick) der Wohnung.");
            return false;
        }
        Plot unit = TownService.createUnit(p, StadtData.get(p.server), a,
                Selections.minY(p.getUUID(), Selections.Kind.UNIT), Selections.maxY(p.getUUID(), Selections.Kind.UNIT), type);
        // A null plot is returned on failure; the selection is kept then, so the player can
        // correct it and retry.
        if (unit == null) return false;
        Selections.clear(p.getUUID(), Selections.Kind.UNIT);
        return true;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!(player instanceof ServerPlayer p)) return InteractionResultHolder.success(stack);
        // Sneaking in the air only cycles the type and writes it back to the stack; nothing is
        // created.
        if (p.isShiftKeyDown()) {
            Plot.Type next = getType(stack).next();
            CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putString(TYPE_KEY, next.name()));
            Msg.bar(p, "Einheitstyp: " + next.display);
            return InteractionResultHolder.consume(stack);
        }
        // Rechtsklick in die Luft: Einheit aus der Auswahl anlegen.
        return createFromSelection(p, getType(stack)) ? InteractionResultHolder.consume(stack) : InteractionResultHolder.fail(stack);
    }

    @Override
    public Component getName(ItemStack stack) {
        // The current type is appended to the item name, so the type is visible in hand without
        // opening the tooltip.
        return Component.translatable(getDescriptionId()).append(" (" + getType(stack).display + ")");
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.literal("Typ: " + getType(stack).display).withStyle(ChatFormatting.LIGHT_PURPLE));
        tooltip.add(Component.literal("Rechtsklick auf Block: Ecke 1 (Boden)").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Schleichen + Rechtsklick auf Block: Ecke 2 (Decke)").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Dann im Chat auf [anlegen] klicken (oder Rechtsklick in die Luft)").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Boden/Decke/Wände zählen nicht zur Wohnung: Etagen dürfen sich Decken teilen").withStyle(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.literal("Schleichen + Rechtsklick in die Luft: Typ wechseln").withStyle(ChatFormatting.GRAY));
    }
}
