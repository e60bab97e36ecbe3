/*
 * Carries the boxes the server wants drawn as border lines around a player and converts them to
 * and from the network buffer. Each box goes out as one kind byte, six ints for its two corners
 * and a full-height flag, so the writer and the reader must keep exactly this field order. Both
 * sides cap the list at MAX_BOXES, and the reader maps an unknown kind byte to TOWN instead of
 * failing.
 */
package de.dorrovio.network;

import de.dorrovio.DorroVio;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Grenzlinien rund um den Spieler, die der Client anzeigt. */
public record BordersPayload(List<BordersPayload.Box> boxes) implements CustomPacketPayload {

    /** Art der Grenzlinie. */
    public enum Kind { TOWN, BUILDING, UNIT, DISTRICT, SELECTION, UNIT_SELECTION, DISTRICT_SELECTION, STREET, STREET_SELECTION }

    /**
     * When fullHeight is true the server writes 0 for both Y values, so they carry no height;
     * otherwise minY and maxY are real, and equal corners mark a single block.
     */
    public record Box(Kind kind, int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
                      boolean fullHeight) {}

    public static final int MAX_BOXES = 256;

    public static final Type<BordersPayload> TYPE = new Type<>(DorroVio.id("borders"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BordersPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                // Boxes past MAX_BOXES are left out, so the count written always matches the boxes
                // that follow it.
                int n = Math.min(p.boxes.size(), MAX_BOXES);
                buf.writeVarInt(n);
                for (int i = 0; i < n; i++) {
                    Box b = p.boxes.get(i);
                    buf.writeByte(b.kind.ordinal());
                    buf.writeInt(b.minX);
                    buf.writeInt(b.minY);
                    buf.writeInt(b.minZ);
                    buf.writeInt(b.maxX);
                    buf.writeInt(b.maxY);
                    buf.writeInt(b.maxZ);
                    buf.writeBoolean(b.fullHeight);
                }
            },
            buf -> {
                int n = Math.min(buf.readVarInt(), MAX_BOXES);
                List<Box> boxes = new ArrayList<>(n);
                Kind[] kinds = Kind.values();
                for (int i = 0; i < n; i++) {
                    int k = buf.readByte();
                    // readByte is signed, so bytes above 127 arrive negative; these and any
                    // ordinal past the enum's end both become TOWN.
                    Kind kind = k >= 0 && k < kinds.length ? kinds[k] : Kind.TOWN;
                    boxes.add(new Box(kind, buf.readInt(), buf.readInt(), buf.readInt(),
                            buf.readInt(), buf.readInt(), buf.readInt(), buf.readBoolean()));
                }
                return new BordersPayload(boxes);
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
