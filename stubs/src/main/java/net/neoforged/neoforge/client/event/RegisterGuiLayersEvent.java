// Stand-in for NeoForge's RegisterGuiLayersEvent: the mod-bus event in which mods add HUD layers.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

public class RegisterGuiLayersEvent extends Event {
    private final Map<ResourceLocation, LayeredDraw.Layer> layers = new LinkedHashMap<>();

    /** Adds a layer drawn after (over) every layer registered before it. */
    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        if (layers.putIfAbsent(id, layer) != null) throw new IllegalArgumentException("GUI layer " + id + " is already registered");
    }

    /** The layers in drawing order. */
    public List<LayeredDraw.Layer> getLayers() { return new ArrayList<>(layers.values()); }
}
