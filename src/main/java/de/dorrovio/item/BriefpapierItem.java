package de.dorrovio.item;

import de.dorrovio.menu.Menus;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Briefpapier: Rechtsklick öffnet das Briefschreiben (erst Empfänger, dann Text).
 * Jeder geschriebene Brief verbraucht ein Blatt; es gibt es am Postamt.
 */
public class BriefpapierItem extends Item {

    public BriefpapierItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The hand is passed on: the sheet is taken from it when the letter is finished.
        if (player instanceof ServerPlayer p) Menus.openLetterWrite(p, hand, "", "");
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }
}
