// Stand-in for Minecraft's ServerLevel: the server's flat overworld with its players, saved data and particles.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    /** Where particles sent to a player go (one call per particle); the launcher adds those for its own player on the client. */
    public static ParticleSink particleSink = (p, o, x, y, z) -> {};

    public interface ParticleSink {
        void send(ServerPlayer player, ParticleOptions particle, double x, double y, double z);
    }

    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<Long> forcedChunks = new HashSet<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path dataFolder) {
        super(false, dimension);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataFolder, registryAccess());
    }

    @Override
    public MinecraftServer getServer() { return server; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    @Override
    public List<ServerPlayer> players() { return players; }

    /** Puts a logged-in player into the world (fake players stay out of it). */
    public void addPlayer(ServerPlayer player) {
        players.add(player);
        addFreshEntity(player);
    }

    public void removePlayer(ServerPlayer player) {
        players.remove(player);
        removeEntity(player);
    }

    public void setDayTime(long time) { this.dayTime = time; }

    public void setGameTime(long time) { this.gameTime = time; }

    public boolean setChunkForced(int chunkX, int chunkZ, boolean add) {
        long k = ChunkPos.asLong(chunkX, chunkZ);
        return add ? forcedChunks.add(k) : forcedChunks.remove(k);
    }

    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        for (ServerPlayer p : players) sendParticles(p, type, false, x, y, z, count, dx, dy, dz, speed);
        return players.size();
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T type, boolean force, double x, double y,
                                                             double z, int count, double dx, double dy, double dz, double speed) {
        if (player.level() != this || player.distanceToSqr(x, y, z) > (force ? 512 * 512 : 32 * 32)) return false;
        // Offsets and speed are ignored and each particle reaches the sink at the exact centre;
        // Minecraft sends one packet with count, offsets and speed, and the client spreads the
        // particles.
        for (int i = 0; i < Math.max(1, count); i++) particleSink.send(player, type, x, y, z);
        return true;
    }

    /** The world's tick, then the random ticks (each block about once in 1365 ticks), then the players. */
    public void tick() {
        tickWorld();
        // Minecraft picks random positions per chunk section each tick by the randomTickSpeed
        // rule; here each listed block rolls for itself.
        for (BlockPos p : new ArrayList<>(randomTicking))
            if (random.nextInt(1365) == 0) {
                BlockState s = getBlockState(p);
                if (s.isRandomlyTicking()) s.randomTick(this, p, random);
            }
        for (Entity p : new ArrayList<>(players)) p.tick();
    }
}
