/*
 * Item that opens the guide at chapter 0 on right-click. Only the server side opens it, and the
 * held stack comes back unchanged, so the book is never used up.
 */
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
 * Dorrovio-Handbuch: Rechtsklick öffnet das Handbuch beim ersten Kapitel.
 */
public class HandbuchItem extends Item {

    public HandbuchItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client side only reports success, which makes the hand swing.
        if (player instanceof ServerPlayer p) Menus.openGuide(p, 0);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }
}
