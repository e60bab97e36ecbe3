// Stand-in for Minecraft's DiggerItem: the class of axes, pickaxes, shovels and hoes.
package net.minecraft.world.item;

public class DiggerItem extends Item {
    public DiggerItem(Properties properties) {
        super(properties);
    }
}
