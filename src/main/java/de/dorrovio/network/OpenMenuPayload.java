/*
 * Asks the server to open a named menu, encoded as one UTF-8 string of at most 32 characters; the
 * server acts only on IMMOBILIEN, which opens the player's property menu.
 */
package de.dorrovio.network;

import de.dorrovio.DorroVio;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client fordert ein Server-Menue an. */
public record OpenMenuPayload(String menu) implements CustomPacketPayload {

    public static final String IMMOBILIEN = "immobilien";

    public static final Type<OpenMenuPayload> TYPE = new Type<>(DorroVio.id("open_menu"));

    public static final StreamCodec<ByteBuf, OpenMenuPayload> CODEC = ByteBufCodecs
            .stringUtf8(32).map(OpenMenuPayload::new, OpenMenuPayload::menu);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
