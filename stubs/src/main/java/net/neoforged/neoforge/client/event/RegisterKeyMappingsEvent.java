// Stand-in for NeoForge's RegisterKeyMappingsEvent: the mod-bus event in which mods add key mappings.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> mappings = new ArrayList<>();

    public void register(KeyMapping mapping) { mappings.add(mapping); }

    /** The mappings in registration order. */
    public List<KeyMapping> getKeyMappings() { return new ArrayList<>(mappings); }
}
