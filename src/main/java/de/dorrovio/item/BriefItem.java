/*
 * Models letters as items. create writes a Letter and a ready-made address string into the stack's
 * custom data, and adds the deal fields only for requests. deliver checks the NPC's id against the
 * "to" UUID, pays the porto to the delivering player, removes one letter and raises the
 * recipient's satisfaction. requestOf rebuilds a request Letter from the tag, and use opens the
 * request menu for such letters and the read menu for all others. addressOf resolves a person's
 * postal address through a fixed priority.
 */
package de.dorrovio.item;

import de.dorrovio.data.Letter;
import de.dorrovio.data.NpcRecord;
import de.dorrovio.data.Plot;
import de.dorrovio.data.StadtData;
import de.dorrovio.logic.Streets;
import de.dorrovio.menu.Menus;
import de.dorrovio.registry.ModItems;
import de.dorrovio.util.Msg;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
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
 * Brief: ein physischer Gegenstand im Inventar. In den Briefkasten des Empfängers
 * gesteckt, wird er zugestellt. Empfänger ist eine Person, kein Gebäude.
 */
public class BriefItem extends Item {

    public BriefItem(Properties props) {
        super(props);
    }

    /**
     * The address is stored as text when the letter is created, so later moves do not change it.
     */
    public static ItemStack create(Letter letter, String address) {
        ItemStack stack = new ItemStack(ModItems.BRIEF.get());
        CompoundTag tag = new CompoundTag();
        tag.putUUID("to", letter.to());
        tag.putString("toName", letter.toName());
        tag.putUUID("from", letter.from());
        tag.putString("fromName", letter.fromName());
        tag.putLong("porto", letter.porto());
        tag.putString("address", address);
        // The kind is stored by enum name, and requestOf compares it with "ANFRAGE".
        tag.putString("kind", letter.kind().name());
        tag.putString("text", letter.text());
        // The deal fields reuse the letter's job key, title and wage fields.
        if (letter.isRequest()) { // Anfrage: Angebotsdaten mitspeichern
            tag.putString("deal", letter.jobKey());
            tag.putString("dealLabel", letter.jobTitle());
            tag.putLong("dealPrice", letter.wage());
            tag.putLong("created", letter.created());
        }
        CustomData.set(DataComponents.CUSTOM_DATA, stack, tag);
        return stack;
    }

    public static CompoundTag tag(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    /** Zustellung: Empfänger nimmt den Brief (Zufriedenheit), der Zusteller bekommt das Porto. */
    public static void deliver(ServerPlayer p, StadtData data, ItemStack stack, NpcRecord recipient) {
        CompoundTag tag = tag(stack);
        // A letter without a "to" UUID is refused and the stack stays untouched.
        if (!tag.hasUUID("to")) {
            Msg.error(p, "Dieser Brief hat keine Adresse.");
            return;
        }
        UUID to = tag.getUUID("to");
        // At the wrong recipient nothing is paid or used up; the NPC only names the real
        // addressee.
        if (!to.equals(recipient.id)) {
            Msg.info(p, recipient.name + ": \"Der ist nicht für mich, sondern für "
                    + tag.getString("toName") + ".\"");
            return;
        }
        long porto = tag.getLong("porto");
        // The porto is credited to the deliverer; this method takes it from no other account.
        data.deposit(p.getUUID(), porto); // Porto für korrekt eingeworfene Briefe
        stack.shrink(1);
        // Satisfaction rises by 2 and is capped at 100, so 99 becomes 100.
        recipient.satisfaction = Math.min(100, recipient.satisfaction + 2);
        Msg.ok(p, recipient.name + ": \"Danke für den Brief!\" Du erhältst "
                + Msg.money(porto) + " Porto.");
    }

    /**
     * Falls back to the plot name with its home coordinates when Streets finds no street address,
     * for example "Laden (10, 64, -5)".
     */
    private static String postal(StadtData data, Plot plot) {
        String address = Streets.address(data, plot);
        if (!address.isEmpty()) return address;
        return plot.name + " (" + plot.homePos.getX() + ", " + plot.homePos.getY()
                + ", " + plot.homePos.getZ() + ")";
    }

    /** Liest die Anfrage aus dem Brief, sonst null. */
    @Nullable
    public static Letter requestOf(ItemStack stack) {
        CompoundTag t = tag(stack);
        // Only ANFRAGE letters that carry both UUIDs count as requests; any other letter gives
        // null.
        if (!"ANFRAGE".equals(t.getString("kind")) || !t.hasUUID("from") || !t.hasUUID("to")) return null;
        // The rebuilt letter has porto 0 and no text; created is 0 when the tag lacks it.
        return new Letter(t.getUUID("from"), t.getString("fromName"), t.getUUID("to"), t.getString("toName"),
                0L, t.getLong("created"), Letter.Kind.ANFRAGE,
                t.getString("deal"), t.getString("dealLabel"), t.getLong("dealPrice"), "");
    }

    /**
     * Postanschrift einer Person: Hauptwohnsitz, bei NPCs deren Wohnung,
     * sonst ein bewohntes Mietobjekt/Eigentum; ohne Anschrift postlagernd beim Postamt.
     */
    public static String addressOf(StadtData data, UUID person) {
        // Priority: main home first, then the NPC's own plot, then the first rented or owned plot
        // found, and finally the post office.
        Plot main = data.mainHomeOf(person);
        if (main != null) return postal(data, main);
        NpcRecord r = data.npcs.get(person);
        if (r != null) {
            // An NPC whose plot id is unknown gets "ohne festen Wohnsitz" and never reaches the
            // plot search below.
            Plot plot = data.plots.get(r.plotId);
            return plot == null ? "ohne festen Wohnsitz" : postal(data, plot);
        }
        // Takes the first match in map iteration order: a plot rented by this player, or one owned
        // by this player and not rented out; NPC tenants and owners are skipped.
        for (Plot plot : data.plots.values()) {
            if ((person.equals(plot.renter) && !plot.renterIsNpc)
                    || (person.equals(plot.owner) && !plot.ownerIsNpc && plot.renter == null)) {
                return postal(data, plot);
            }
        }
        return "Postamt (postlagernd)";
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer p) {
            // Requests open the decision menu; all other letters open the read view.
            if (requestOf(stack) != null) Menus.openRequestItem(p, hand);
            else Menus.openLetterRead(p, stack);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        CompoundTag tag = tag(stack);
        // Stacks without "toName" show no tooltip.
        if (!tag.contains("toName")) return;
        tooltip.add(Component.literal("An: " + tag.getString("toName")).withStyle(ChatFormatting.YELLOW));
        tooltip.add(Component.literal("Adresse: " + tag.getString("address")).withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Von: " + tag.getString("fromName")).withStyle(ChatFormatting.GRAY));
        // The porto line is shown only when the porto is positive.
        if (tag.getLong("porto") > 0) {
            tooltip.add(Component.literal("Porto: " + Msg.money(tag.getLong("porto")))
                    .withStyle(ChatFormatting.GOLD));
        }
        tooltip.add(Component.literal("In den Briefkasten des Empfängers stecken")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
