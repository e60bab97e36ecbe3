// Stand-in for Minecraft's BlockEntityRendererProvider: makes a block entity renderer from the client's tools.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> create(Context context);

    /** What a block entity renderer may take when it is made. */
    class Context {
        private final Font font;
        private final ItemRenderer itemRenderer;

        public Context(Font font, ItemRenderer itemRenderer) {
            this.font = font;
            this.itemRenderer = itemRenderer;
        }

        public Font getFont() { return font; }

        public ItemRenderer getItemRenderer() { return itemRenderer; }
    }
}
