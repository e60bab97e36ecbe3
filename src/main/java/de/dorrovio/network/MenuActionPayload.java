/*
 * Sent from client to server when a menu button is pressed, carrying the menu id, the button's
 * action string and, for input menus, the typed text.
 */
package de.dorrovio.network;

import de.dorrovio.DorroVio;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Spieler aktivierte einen Button, Eingabe-Menues schicken ihren Text mit. */
public record MenuActionPayload(int menuId, String action, String input) implements CustomPacketPayload {

    public static final Type<MenuActionPayload> TYPE = new Type<>(DorroVio.id("menu_action"));

    /** Aktion beim Schliessen des Fensters. */
    public static final String CLOSE = "__close";

    /**
     * The writer and the reader use the same maxima, 128 for the action and 256 for the input, so
     * a string that is too long fails while it is written.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MenuActionPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.menuId);
                buf.writeUtf(p.action, 128);
                buf.writeUtf(p.input, 256);
            },
            buf -> new MenuActionPayload(buf.readVarInt(), buf.readUtf(128), buf.readUtf(256)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
