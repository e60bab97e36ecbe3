/*
 * Handles a deed that founds a town on the area marked with the surveying wand, or extends the
 * player's own town if they are already its mayor. Only the Overworld is allowed, and a complete
 * selection is required. The town name comes from an anvil-set custom name, otherwise from the
 * player name plus "stadt". On success one deed is used up outside creative mode and the selection
 * is cleared.
 */
package de.dorrovio.item;

import de.dorrovio.data.Area;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Town;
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
import net.minecraft.world.level.Level;

/**
 * Stadturkunde: Markiere mit dem Vermessungsstab zwei Ecken der Stadtfläche,
 * dann Rechtsklick gründet die Stadt. Der Stadtname ist der gesetzte Hover-Name
 * der Urkunde (am Amboss umbenennen), sonst "<Spielername>stadt".
 * Wer schon Bürgermeister einer Stadt ist, erweitert stattdessen deren Fläche.
 */
public class StadturkundeItem extends Item {

    public StadturkundeItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!(player instanceof ServerPlayer p)) return InteractionResultHolder.success(stack);

        // Checked before the selection, so in other dimensions the deed fails without reading any
        // selection.
        if (level.dimension() != Level.OVERWORLD) {
            Msg.error(p, "Städte können nur in der Oberwelt gegründet werden.");
            return InteractionResultHolder.fail(stack);
        }
        // Uses the rectangular selection; null means fewer than two corners are set.
        Area area = Selections.area(p.getUUID());
        if (area == null) {
            Msg.error(p, "Markiere zuerst mit dem Vermessungsstab zwei Ecken der Stadtfläche.");
            return InteractionResultHolder.fail(stack);
        }

        StadtData data = StadtData.get(p.server);
        Town own = data.townOf(p.getUUID());
        boolean success;
        // Being a member is not enough; only the mayor of the player's town extends it, everyone
        // else founds a new town.
        if (own != null && own.isMayor(p.getUUID())) {
            success = TownService.expand(p, data, own, area);
        } else {
            // Only an explicit custom name counts; without one, a player named Alex gets
            // "Alexstadt".
            String name = stack.has(DataComponents.CUSTOM_NAME)
                    ? stack.getHoverName().getString()
                    : p.getGameProfile().getName() + "stadt";
            success = TownService.found(p, data, name, area);
        }
        // Consuming and clearing happen only after TownService reports success, so a failed
        // attempt keeps both deed and selection.
        if (success) {
            if (!p.getAbilities().instabuild) stack.shrink(1);
            Selections.clear(p.getUUID());
            return InteractionResultHolder.consume(stack);
        }
        return InteractionResultHolder.fail(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.literal("1. Fläche mit dem Vermessungsstab markieren").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("2. Rechtsklick: Stadt gründen (Bürgermeister: Stadt erweitern)").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Stadtname = Name der Urkunde (am Amboss umbenennen)").withStyle(ChatFormatting.DARK_GRAY));
    }
}
