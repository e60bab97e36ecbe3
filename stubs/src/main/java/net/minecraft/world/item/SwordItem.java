// Stand-in for Minecraft's SwordItem: the class of swords.
package net.minecraft.world.item;

public class SwordItem extends Item {
    public SwordItem(Properties properties) {
        super(properties);
    }
}
