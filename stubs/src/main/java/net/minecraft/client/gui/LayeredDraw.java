// Stand-in for Minecraft's LayeredDraw: the HUD as a list of layers drawn one after another.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.DeltaTracker;

public class LayeredDraw {
    /** One layer of the HUD. */
    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphics graphics, DeltaTracker deltaTracker);
    }

    private final List<Layer> layers = new ArrayList<>();

    public LayeredDraw add(Layer layer) {
        layers.add(layer);
        return this;
    }

    /** Draws every layer in the order added, each in its own pose. */
    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        for (Layer layer : layers) {
            graphics.pose().pushPose();
            layer.render(graphics, deltaTracker);
            graphics.pose().popPose();
        }
    }
}
