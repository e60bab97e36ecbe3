// Stand-in for Minecraft's PlayerList: the logged-in players.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        player.serverLevel().addPlayer(player);
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
        player.serverLevel().removePlayer(player);
    }

    public List<ServerPlayer> getPlayers() { return Collections.unmodifiableList(players); }

    @Nullable
    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    @Nullable
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public void broadcastSystemMessage(Component message, boolean actionBar) {
        for (ServerPlayer p : new ArrayList<>(players)) p.displayClientMessage(message, actionBar);
    }
}
