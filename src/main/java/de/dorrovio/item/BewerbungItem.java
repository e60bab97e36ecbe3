/*
 * Turns a job application into an item and lets players act on it. create copies a Letter's
 * applicant, recipient, job key, title and wage into a custom-data tag, plus class, school days
 * and health when the applicant has an NPC record. Using the item opens the application menu for
 * that hand. mayDecide reads the job key two ways: a key that parses as a block position refers to
 * a job site, which needs management rights; any other key refers to a public-service plot, and
 * that town's mayor decides. The tooltip reads the tag back.
 */
package de.dorrovio.item;

import de.dorrovio.data.JobSite;
import de.dorrovio.data.Letter;
import de.dorrovio.data.NpcRecord;
import de.dorrovio.data.Plot;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Town;
import de.dorrovio.logic.JobMarket;
import de.dorrovio.logic.Protection;
import de.dorrovio.menu.Menus;
import de.dorrovio.registry.ModItems;
import de.dorrovio.util.Msg;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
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
 * Bewerbungs-Item: die Unterlagen einer Bewerbung als ein Gegenstand.
 * Alle Angaben liegen als CustomData-Tag im Stack.
 */
public class BewerbungItem extends Item {

    public BewerbungItem(Properties props) {
        super(props);
    }

    /** Neue Bewerbung aus einem Brief; bei NPC-Bewerbern mit Herkunft, Schultagen und Gesundheit. */
    public static ItemStack create(StadtData data, Letter letter) {
        ItemStack stack = new ItemStack(ModItems.BEWERBUNG.get());
        CompoundTag tag = new CompoundTag();
        // "applicant" is the letter's sender and "to" is the employer it was addressed to.
        tag.putUUID("applicant", letter.from());
        tag.putString("name", letter.fromName());
        tag.putUUID("to", letter.to());
        tag.putString("job", letter.jobKey());
        tag.putString("title", letter.jobTitle());
        tag.putLong("wage", letter.wage());
        // Player applicants have no NPC record, so the class, education and health keys are
        // missing, and the tooltip uses that to skip the line.
        NpcRecord npc = data.npcs.get(letter.from());
        if (npc != null) {
            tag.putString("class", npc.wealth.display);
            tag.putInt("education", npc.education);
            tag.putInt("health", npc.health);
        }
        // set replaces the stack's whole custom data with this tag.
        CustomData.set(DataComponents.CUSTOM_DATA, stack, tag);
        return stack;
    }

    /**
     * Returns a copy; changes to it reach the stack only if written back.
     */
    public static CompoundTag tag(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer p) Menus.openApplicationItem(p, hand);
        // sidedSuccess returns SUCCESS on the client and CONSUME on the server.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    /** Darf dieser Spieler über die Bewerbung mit diesem Arbeitsplatzschlüssel entscheiden? */
    public static boolean mayDecide(ServerPlayer p, StadtData data, String key) {
        // A key that parses as a position is a job-site key; everything else is treated as a
        // service key.
        BlockPos pos = JobMarket.parseSite(key);
        if (pos != null) {
            JobSite site = data.jobSites.get(pos);
            // A position with no registered job site yields false.
            return site != null && Protection.canManageSite(p, data, site);
        }
        // An unknown plot or a missing town yields false, so nobody may decide.
        Plot plot = data.plots.get(JobMarket.parseService(key));
        Town town = plot == null ? null : data.town(plot.town);
        return town != null && town.isMayor(p.getUUID()); // öffentliche Dienste: Bürgermeister
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        CompoundTag tag = tag(stack);
        // A stack without the "name" key shows no tooltip lines at all.
        if (!tag.contains("name")) return;
        tooltip.add(Component.literal("Von: " + tag.getString("name")).withStyle(ChatFormatting.YELLOW));
        tooltip.add(Component.literal("Stelle: " + tag.getString("title") + " ("
                + Msg.money(tag.getLong("wage")) + "/Tag)").withStyle(ChatFormatting.GRAY));
        // class, education and health are written together, so checking "class" covers all three.
        if (tag.contains("class")) {
            tooltip.add(Component.literal("Herkunft: " + tag.getString("class")
                    + " | Schultage: " + tag.getInt("education")
                    + " | Gesundheit: " + tag.getInt("health") + "%")
                    .withStyle(ChatFormatting.GRAY));
        }
        tooltip.add(Component.literal("Rechtsklick: Profil ansehen, einstellen oder ablehnen")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
