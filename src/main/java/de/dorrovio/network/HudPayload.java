/*
 * Holds one snapshot of the player's status line (town, mayor, population counts, treasury, tax
 * rates, district, location, balance and coordinates) and encodes it for the client. The writer
 * and the reader handle the eighteen fields in the same order, so adding or moving a field means
 * changing both lambdas and the constructor together. Strings are limited to 64 characters, and
 * the location text to 200.
 */
package de.dorrovio.network;

import de.dorrovio.DorroVio;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Kleiner Live-Status fuer den Spieler. */
public record HudPayload(boolean inTown, String town, String mayor, int citizens, int residents,
                         int children, int tourists, long treasury, int tax, int incomeTax,
                         int security, int healthCare, String district, float priceIndex,
                         String location, long balance, int satisfaction, String coords)
        implements CustomPacketPayload {

    public static final Type<HudPayload> TYPE = new Type<>(DorroVio.id("hud"));

    public static final StreamCodec<RegistryFriendlyByteBuf, HudPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                // Counts and percentages go out as VarInts and money as VarLongs, so small values
                // take few bytes; priceIndex is a plain four-byte float.
                buf.writeBoolean(p.inTown);
                buf.writeUtf(p.town, 64);
                buf.writeUtf(p.mayor, 64);
                buf.writeVarInt(p.citizens);
                buf.writeVarInt(p.residents);
                buf.writeVarInt(p.children);
                buf.writeVarInt(p.tourists);
                buf.writeVarLong(p.treasury);
                buf.writeVarInt(p.tax);
                buf.writeVarInt(p.incomeTax);
                buf.writeVarInt(p.security);
                buf.writeVarInt(p.healthCare);
                buf.writeUtf(p.district, 64);
                buf.writeFloat(p.priceIndex);
                buf.writeUtf(p.location, 200);
                buf.writeVarLong(p.balance);
                buf.writeVarInt(p.satisfaction);
                buf.writeUtf(p.coords, 64);
            },
            buf -> new HudPayload(buf.readBoolean(), buf.readUtf(64), buf.readUtf(64),
                    buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readVarLong(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readVarInt(), buf.readUtf(64), buf.readFloat(), buf.readUtf(200),
                    buf.readVarLong(), buf.readVarInt(), buf.readUtf(64)));

    /**
     * Client default before the first packet arrives: not in a town, all counts zero and a neutral
     * price index of 1.0, matching the wilderness payload from ModNetwork apart from location,
     * balance and coords.
     */
    public static final HudPayload EMPTY = new HudPayload(false, "", "", 0, 0, 0, 0, 0L, 0, 0, 0, 0,
            "", 1.0f, "", 0L, 0, "");

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
