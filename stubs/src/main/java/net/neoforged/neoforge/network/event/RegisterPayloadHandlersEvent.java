// Stand-in for NeoForge's RegisterPayloadHandlersEvent: the mod-bus event in which mods register their payloads.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event {
    /** A new event starts a new game's payload table: earlier registrations (of a previous start in this JVM) are dropped. */
    public RegisterPayloadHandlersEvent() { PayloadRegistrar.reset(); }

    public PayloadRegistrar registrar(String version) { return new PayloadRegistrar(version); }
}
