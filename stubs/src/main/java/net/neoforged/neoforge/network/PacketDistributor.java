// Stand-in for NeoForge's PacketDistributor: sends payloads within the process, through their codecs, to the registered handlers.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.network.registration.PayloadRegistrar.Registration;

public final class PacketDistributor {
    /** Launcher hook: whether a server player is the one whose client runs in this process (others get nothing). */
    public static volatile Predicate<ServerPlayer> isLocalPlayer = p -> false;
    /** Launcher hook: the client's player, handed to to-client handlers as {@code ctx.player()}. */
    public static volatile Supplier<Player> clientPlayer = () -> null;
    /** Launcher hook: the server player of the local client, the sender of to-server payloads; null drops them. */
    public static volatile Supplier<ServerPlayer> serverPlayer = () -> null;

    private PacketDistributor() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        toClient(player, payload);
        for (CustomPacketPayload p : more) toClient(player, p);
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        toServer(payload);
        for (CustomPacketPayload p : more) toServer(p);
    }

    private static void toClient(ServerPlayer player, CustomPacketPayload payload) {
        Registration<?> r = registration(payload, true);
        CustomPacketPayload received = roundTrip(r, payload);
        if (!isLocalPlayer.test(player)) return;
        Player receiver = clientPlayer.get();
        handle(r, received, () -> receiver);
    }

    private static void toServer(CustomPacketPayload payload) {
        Registration<?> r = registration(payload, false);
        CustomPacketPayload received = roundTrip(r, payload);
        ServerPlayer sender = serverPlayer.get();
        if (sender == null) return;
        handle(r, received, () -> sender);
    }

    private static Registration<?> registration(CustomPacketPayload payload, boolean toClient) {
        Registration<?> r = PayloadRegistrar.find(payload.type().id(), toClient);
        if (r == null)
            throw new IllegalStateException("No handler registered for payload " + payload.type().id() + " towards the " + (toClient ? "client" : "server"));
        return r;
    }

    /** Encodes the payload with its codec into a fresh buffer and decodes it again, as the other side would. */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T roundTrip(Registration<T> r, CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
        try {
            r.codec().encode(buf, (T) payload);
            T decoded = r.codec().decode(buf);
            if (buf.isReadable())
                throw new IllegalStateException("Payload " + r.type().id() + " left " + buf.readableBytes() + " bytes unread after decoding");
            return decoded;
        } finally {
            buf.release();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void handle(Registration<T> r, CustomPacketPayload payload, IPayloadContext ctx) {
        r.handler().handle((T) payload, ctx);
    }
}
