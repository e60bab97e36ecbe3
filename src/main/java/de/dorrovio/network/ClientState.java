/*
 * Holds the latest HUD, border boxes and menu handler on the client; the network handlers replace
 * each volatile field as a whole.
 */
package de.dorrovio.network;

import java.util.List;
import java.util.function.Consumer;

/** Aktueller Client-Zustand. */
public final class ClientState {
    public static volatile HudPayload hud = HudPayload.EMPTY;
    public static volatile List<BordersPayload.Box> borders = List.of();

    /** Empfaenger fuer Menues, standardmaessig ohne Wirkung. */
    public static volatile Consumer<MenuPayload> menuListener = p -> {};

    private ClientState() {}
}
