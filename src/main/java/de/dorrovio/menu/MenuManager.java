package de.dorrovio.menu;

import de.dorrovio.DorroVio;
import de.dorrovio.network.MenuActionPayload;
import de.dorrovio.network.MenuPayload;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Serverseitiger Menü-Verwalter: hält pro Spieler das aktuell offene Menü (samt Erzeuger), öffnet,
 * schließt und führt Aktionen aus. Jede Aktion wird im zuletzt gesendeten Menü nachgeschlagen.
 */
public final class MenuManager {
    /**
     * Compared against squared distances, so this is 100.
     */
    private static final double MAX_DISTANCE_SQR = 10 * 10; // 10 Blöcke
    private static final Map<UUID, Open> OPEN = new ConcurrentHashMap<>();
    private static int counter = 1;

    private record Open(int id, Menu menu, Supplier<Menu> builder) {
    }

    private MenuManager() {
    }

    /** Öffnet ein neues Menü für den Spieler. */
    public static void open(ServerPlayer p, Supplier<Menu> builder) {
        Menu menu;
        try {
            // If building fails, the error is logged and any previously open menu stays
            // registered.
            menu = builder.get();
        } catch (RuntimeException e) {
            DorroVio.LOGGER.error("Menü konnte nicht erstellt werden", e);
            return;
        }
        if (menu == null) {
            close(p);
            return;
        }
        int id = counter++;
        // Replaces any earlier menu; its actions become unreachable because handle checks the id.
        OPEN.put(p.getUUID(), new Open(id, menu, builder));
        PacketDistributor.sendToPlayer(p, menu.toPayload(id));
    }

    /** Schließt das Menü des Spielers. */
    public static void close(ServerPlayer p) {
        Open o = OPEN.remove(p.getUUID());
        if (o != null) PacketDistributor.sendToPlayer(p, MenuPayload.closeMenu(o.id));
    }

    public static void forget(UUID player) {
        OPEN.remove(player);
    }

    /** Das aktuell offene {@link Menu} des Spielers, sonst {@code null}. */
    public static Menu current(ServerPlayer p) {
        Open o = OPEN.get(p.getUUID());
        return o == null ? null : o.menu;
    }

    /** Führt eine vom Spieler gedrückte Aktion aus und öffnet das Menü neu (außer bei „Schließen"). */
    public static void handle(ServerPlayer p, MenuActionPayload payload) {
        Open o = OPEN.get(p.getUUID());
        // Actions from a menu that has since been replaced or closed are dropped.
        if (o == null || o.id != payload.menuId()) return; // veraltetes Menü ignorieren
        // The client has already closed it, so no close packet is sent back.
        if (MenuActionPayload.CLOSE.equals(payload.action())) {
            OPEN.remove(p.getUUID());
            return;
        }
        // Ist der Spieler zu weit vom Anker des Menüs entfernt, wird es geschlossen.
        if (o.menu.anchor != null && p.distanceToSqr(o.menu.anchor.getCenter()) > MAX_DISTANCE_SQR) {
            close(p);
            return;
        }
        var action = o.menu.actions.get(payload.action());
        if (action == null) return;
        String input = payload.input() == null ? "" : payload.input().trim();
        // Wurde dabei ein echter Container geöffnet, wird das Menü nicht darüber neu geöffnet.
        AbstractContainerMenu before = p.containerMenu;
        try {
            action.accept(input);
        } catch (RuntimeException e) {
            DorroVio.LOGGER.error("Fehler in Menü-Aktion", e);
        }
        // The action opened a different container that is not the player's own inventory.
        if (p.containerMenu != before && p.containerMenu != p.inventoryMenu) {
            OPEN.remove(p.getUUID()); // der Container ist jetzt das Geöffnete
            return;
        }
        // Neu öffnen, sofern die Aktion nicht bereits selbst ein Menü ersetzt/geschlossen hat.
        Open now = OPEN.get(p.getUUID());
        // Reopens with a fresh id through the builder, but only if the action did not open,
        // replace or close a menu itself.
        if (now != null && now.id == o.id) open(p, o.builder);
    }

}
