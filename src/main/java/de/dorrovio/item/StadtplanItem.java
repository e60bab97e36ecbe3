/*
 * Item that opens the city map menu on right-click. Only the server side opens it, and the stack
 * comes back unchanged, so the map is kept.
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
 * Stadtplan: Rechtsklick zeigt die Adressen der Stadt; ein Klick startet den Wegweiser.
 */
public class StadtplanItem extends Item {

    public StadtplanItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer p) Menus.openCityMap(p);
        // sidedSuccess gives SUCCESS on the client, so the hand swings, and CONSUME on the server;
        // both stop further handling of the click.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }
}
