// Stand-in for Minecraft's AbstractBannerBlock: the common class of banners; the mod only tests for the class.
package net.minecraft.world.level.block;

public abstract class AbstractBannerBlock extends Block {
    protected AbstractBannerBlock(Properties properties) {
        super(properties);
    }
}
