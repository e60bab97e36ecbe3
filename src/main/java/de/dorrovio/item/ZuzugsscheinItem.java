/*
 * Recruits one resident for the user's town, who spawns at the town hall in the overworld. Use
 * fails and the item is kept unless the player belongs to a town whose hall exists and is loaded,
 * and that has an offer for the middle wealth class. The golden variant always asks for a rich
 * resident and shows the enchantment glint. The plain variant rolls poor or middle, and falls back
 * to middle when nothing is offered for the poor. One item is used up per successful spawn, except
 * in creative mode.
 */
package de.dorrovio.item;

import de.dorrovio.data.NpcRecord;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Town;
import de.dorrovio.logic.NpcService;
import de.dorrovio.logic.TownService;
import de.dorrovio.util.Msg;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** Wirbt einen Einwohner an – erscheint am Rathaus und zieht nur ein, wenn er sich etwas leisten kann. */
public class ZuzugsscheinItem extends Item {

    /**
     * Chosen at construction, so one class can be registered as both a plain and a golden item.
     */
    private final boolean golden;

    public ZuzugsscheinItem(boolean golden, Properties props) {
        super(props);
        this.golden = golden;
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return golden;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // On the client only success is returned; every check and the spawn run on the server.
        if (!(player instanceof ServerPlayer p) || !(level instanceof ServerLevel sl)) {
            return InteractionResultHolder.success(stack);
        }
        StadtData data = StadtData.get(p.server);
        Town t = data.townOf(p.getUUID());
        if (t == null) {
            Msg.error(p, "Du musst Bürger einer Stadt sein, um Einwohner anzuwerben.");
            return InteractionResultHolder.fail(stack);
        }
        // The hall is always looked up in the overworld, whatever dimension the player is in.
        ServerLevel over = p.server.overworld();
        // hallPos is tested for null here so that the isLoaded call below never receives null.
        if (!TownService.hasHall(over, data, t) || t.hallPos == null) {
            Msg.error(p, t.name + " hat noch kein Rathaus. Neue Einwohner kommen am Rathaus an.");
            return InteractionResultHolder.fail(stack);
        }
        // Spawning needs the hall's chunk to be loaded, so the player must be near enough.
        if (!over.isLoaded(t.hallPos)) {
            Msg.error(p, "Das Rathaus ist zu weit weg (nicht geladen). Geh näher heran.");
            return InteractionResultHolder.fail(stack);
        }

        // Plain items draw nextFloat below 0.65 for poor, so about 65 percent poor and 35 percent
        // middle. For example, 0.40 gives ARM and 0.80 gives MITTEL.
        NpcRecord.Wealth wealth = golden ? NpcRecord.Wealth.REICH
                : (sl.random.nextFloat() < 0.65f ? NpcRecord.Wealth.ARM : NpcRecord.Wealth.MITTEL);
        // This check runs for every variant, the golden one included, and always asks about the
        // middle class rather than the chosen wealth.
        if (!NpcService.hasOfferFor(data, t, NpcRecord.Wealth.MITTEL)) {
            Msg.error(p, "In " + t.name + " ist keine Wohnung und kein Laden im Angebot. Lege Grundstücke an und biete sie an.");
            return InteractionResultHolder.fail(stack);
        }
        // The roll happens before this check, so a poor result becomes middle when nothing suits
        // the poor. Golden items keep REICH.
        if (!golden && !NpcService.hasOfferFor(data, t, NpcRecord.Wealth.ARM)) {
            wealth = NpcRecord.Wealth.MITTEL; // nichts Bezahlbares für Arme im Angebot
        }

        // A null result means no resident appeared; the use fails and the item is not consumed.
        if (NpcService.spawnAtHall(over, data, t, wealth) == null) {
            Msg.error(p, "Der Einwohner konnte nicht erscheinen.");
            return InteractionResultHolder.fail(stack);
        }
        // instabuild is set in creative mode, where the item is kept after a successful spawn.
        if (!p.getAbilities().instabuild) stack.shrink(1);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.literal(golden ? "Wirbt einen wohlhabenden Einwohner an"
                : "Wirbt einen Einwohner an (arm oder Mittelschicht)")
                .withStyle(golden ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        tooltip.add(Component.literal("Rechtsklick: Einwohner erscheint am Rathaus deiner Stadt")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Er zieht nur ein, wenn er sich ein Angebot leisten kann")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
