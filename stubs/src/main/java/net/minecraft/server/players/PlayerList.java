// Stand-in for Minecraft's PlayerList: the logged-in players, each kept in the world folder as playerdata/UUID.dat.
package net.minecraft.server.players;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

    /** Gives the player back what the world folder kept of it (inventory, position), then puts it into the world. */
    public void placeNewPlayer(ServerPlayer player) {
        load(player);
        players.add(player);
        player.serverLevel().addPlayer(player);
    }

    public void remove(ServerPlayer player) {
        save(player);
        players.remove(player);
        player.serverLevel().removePlayer(player);
    }

    /** Writes every logged-in player to the world folder. */
    public void saveAll() {
        for (ServerPlayer p : players) save(p);
    }

    private Path file(ServerPlayer player) {
        return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(player.getUUID() + ".dat");
    }

    /**
     * Writes the file in place and throws UncheckedIOException when that fails; Minecraft writes a
     * temporary file, keeps the previous one as a backup and only logs a failed save.
     */
    private void save(ServerPlayer player) {
        try {
            Files.createDirectories(file(player).getParent());
            NbtIo.writeCompressed(player.saveWithoutId(new CompoundTag()), file(player));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads the player's file into it, if the world has one. */
    private void load(ServerPlayer player) {
        // An unreadable file throws here; Minecraft only logs it and goes on.
        if (!Files.exists(file(player))) return;
        try {
            player.load(NbtIo.readCompressed(file(player)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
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
