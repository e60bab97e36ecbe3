// Stand-in for Minecraft's PotionItem: the class of drinkable potions.
package net.minecraft.world.item;

public class PotionItem extends Item {
    public PotionItem(Properties properties) {
        super(properties);
    }
}
