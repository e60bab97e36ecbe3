// Stand-in for Minecraft's ClientLevel: the client's view of the world, read straight from the in-process server
// level; particles added here are not drawn: each lives a fixed time, and the live ones are summed up by type (dust by
// colour) with the box they lie in.
package net.minecraft.client.multiplayer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.DustParticleOptions;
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
    /** How many ticks a particle stays in the air. */
    private static final int LIFETIME = 10;
    /** The live particles, oldest first. */
    private final Deque<Particle> particles = new ArrayDeque<>();

    private record Particle(String key, double x, double y, double z, long born) {}

    public ClientLevel(ServerLevel server) {
        super(true, server.dimension());
        this.server = server;
    }

    @Override public BlockState getBlockState(BlockPos pos) { return server.getBlockState(pos); }

    @Override @Nullable public BlockEntity getBlockEntity(BlockPos pos) { return server.getBlockEntity(pos); }

    @Override public Map<BlockPos, BlockEntity> blockEntitiesInChunk(int chunkX, int chunkZ) { return server.blockEntitiesInChunk(chunkX, chunkZ); }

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

    /** No particle is drawn; each one is kept for its lifetime under its type id (dust also under its colour as #RRGGBB). */
    @Override
    public synchronized void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {
        String key = particle.getType().toString();
        if (particle instanceof DustParticleOptions d)
            key += String.format(Locale.ROOT, " #%02X%02X%02X", Math.round(d.getColor().x * 255), Math.round(d.getColor().y * 255), Math.round(d.getColor().z * 255));
        expire();
        particles.add(new Particle(key, x, y, z, getGameTime()));
    }

    private void expire() {
        while (!particles.isEmpty() && particles.peek().born() <= getGameTime() - LIFETIME) particles.remove();
    }

    /** Launcher: the particles in the air now, a line per type (and colour): count and the corners of their box. */
    public synchronized List<String> liveParticles() {
        expire();
        Map<String, double[]> sums = new TreeMap<>();
        for (Particle p : particles) {
            double[] s = sums.computeIfAbsent(p.key(), k -> new double[] {0, p.x(), p.y(), p.z(), p.x(), p.y(), p.z()});
            s[0]++;
            double[] at = {p.x(), p.y(), p.z()};
            for (int i = 0; i < 3; i++) {
                s[1 + i] = Math.min(s[1 + i], at[i]);
                s[4 + i] = Math.max(s[4 + i], at[i]);
            }
        }
        List<String> out = new ArrayList<>();
        sums.forEach((key, s) -> out.add(String.format(Locale.ROOT, "%s: %d von %.1f %.1f %.1f bis %.1f %.1f %.1f",
                key, (long) s[0], s[1], s[2], s[3], s[4], s[5], s[6])));
        return out;
    }
}
