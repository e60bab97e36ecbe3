// Stand-in for Minecraft's ClientLevel: the client's view of the world, read straight from the in-process server
// level; particles added here are counted by type.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public class ClientLevel extends Level {
    private final ServerLevel server;
    private final Map<String, Integer> particles = new TreeMap<>();
    private int particleTotal;

    public ClientLevel(ServerLevel server) {
        super(true, server.dimension());
        this.server = server;
    }

    @Override public BlockState getBlockState(BlockPos pos) { return server.getBlockState(pos); }

    @Override @Nullable public BlockEntity getBlockEntity(BlockPos pos) { return server.getBlockEntity(pos); }

    @Override @Nullable public Entity getEntity(UUID uuid) { return server.getEntity(uuid); }

    @Override public List<Entity> getAllEntities() { return server.getAllEntities(); }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box, Predicate<? super T> filter) {
        return server.getEntitiesOfClass(clazz, box, filter);
    }

    @Override public List<? extends Player> players() { return server.players(); }

    @Override public int getHeight(Heightmap.Types type, int x, int z) { return server.getHeight(type, x, z); }

    @Override public long getGameTime() { return server.getGameTime(); }

    @Override public long getDayTime() { return server.getDayTime(); }

    @Override public boolean isLoaded(BlockPos pos) { return server.isLoaded(pos); }

    @Override public RegistryAccess registryAccess() { return server.registryAccess(); }

    /** No particle is drawn; each one is counted under its type id (e.g. "minecraft:dust"). */
    @Override
    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {
        countParticle(particle);
    }

    /** Counts a particle that reached this client (also those the server sends to the player). */
    public synchronized void countParticle(ParticleOptions particle) {
        particles.merge(particle.getType().toString(), 1, Integer::sum);
        particleTotal++;
    }

    /** Particles so far by type id, sorted by id. */
    public synchronized Map<String, Integer> particleCounts() { return new TreeMap<>(particles); }

    public synchronized int particleTotal() { return particleTotal; }

    public synchronized void resetParticleCounts() {
        particles.clear();
        particleTotal = 0;
    }
}
