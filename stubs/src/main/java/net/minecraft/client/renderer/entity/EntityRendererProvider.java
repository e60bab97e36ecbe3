// Stand-in for Minecraft's EntityRendererProvider: makes an entity renderer from the client's tools.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    /** What an entity renderer may take when it is made. */
    class Context {
        private final Font font;
        private final ItemRenderer itemRenderer;

        public Context(Font font, ItemRenderer itemRenderer) {
            this.font = font;
            this.itemRenderer = itemRenderer;
        }

        public Font getFont() { return font; }

        public ItemRenderer getItemRenderer() { return itemRenderer; }

        /** The model part tree of a model layer (a bare root named after the layer: no geometry). */
        public ModelPart bakeLayer(ModelLayerLocation layer) { return new ModelPart(layer.toString()); }
    }
}
