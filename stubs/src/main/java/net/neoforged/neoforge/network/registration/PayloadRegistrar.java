// Stand-in for NeoForge's PayloadRegistrar: records codec and handler of each payload per direction.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.annotation.Nullable;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    /** One registered payload: its type, codec and handler, and the channel version it was registered under. */
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version) {}

    private static final Map<ResourceLocation, Registration<?>> TO_CLIENT = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, Registration<?>> TO_SERVER = new ConcurrentHashMap<>();

    private final String version;

    public PayloadRegistrar(String version) { this.version = version; }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        register(TO_CLIENT, new Registration<>(type, codec, handler, version), "client");
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        register(TO_SERVER, new Registration<>(type, codec, handler, version), "server");
        return this;
    }

    private static void register(Map<ResourceLocation, Registration<?>> table, Registration<?> r, String side) {
        if (table.putIfAbsent(r.type().id(), r) != null)
            throw new IllegalStateException("Payload " + r.type().id() + " is already registered towards the " + side);
    }

    /** The registration of a payload id towards the client (toClient) or the server, or null. */
    @Nullable
    public static Registration<?> find(ResourceLocation id, boolean toClient) {
        return (toClient ? TO_CLIENT : TO_SERVER).get(id);
    }

    /** Forgets all registrations (a new game start in the same JVM). */
    public static void reset() {
        TO_CLIENT.clear();
        TO_SERVER.clear();
    }
}
