package de.dorrovio.logic;

import de.dorrovio.util.Msg;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerPlayer;

import org.joml.Vector3f;

/**
 * Persoenliche Wegweiser zu einem Ziel: kleine goldene Schritte vor dem
 * Spieler und eine Leitsaeule am Zielpunkt, bei jedem Aufruf neu ausgerichtet.
 * Nur der Suchende sieht die Spur (Partikel nur an ihn gesendet).
 * Erreicht er das Ziel, erlischt sie; sonst endet sie nach einer Frist.
 */
public final class Navigation {

    /** Spur-Partikel: gold und fein. */
    private static final DustParticleOptions TRAIL =
            new DustParticleOptions(new Vector3f(1.0f, 0.80f, 0.15f), 1.3f);
    /** Nach 5 Minuten ohne Erfolg gibt die Spur auf (Ticks). */
    private static final long MAX_TICKS = 6000;

    private record Target(BlockPos pos, String label, long until) {}

    /**
     * One target per player. start() replaces any earlier target. Entries also end when tick()
     * reaches or gives up on the target.
     */
    private static final Map<UUID, Target> TARGETS = new ConcurrentHashMap<>();

    private Navigation() {}

    public static void start(ServerPlayer p, BlockPos pos, String label) {
        // immutable() ensures a mutable position passed in cannot move the target later. The
        // deadline is the current game time plus 6000 ticks.
        TARGETS.put(p.getUUID(), new Target(pos.immutable(), label, p.serverLevel().getGameTime() + MAX_TICKS));
        Msg.ok(p, "Wegweiser zu " + label + " – folge der goldenen Spur.");
    }

    public static void stop(UUID player) { TARGETS.remove(player); }

    public static boolean active(UUID player) { return TARGETS.containsKey(player); }

    /** Zeichnet die Spur neu; am Ziel oder nach Ablauf der Frist endet sie. */
    public static void tick(ServerPlayer p) {
        Target t = TARGETS.get(p.getUUID());
        if (t == null) return;
        double dx = t.pos.getX() + 0.5 - p.getX();
        double dz = t.pos.getZ() + 0.5 - p.getZ();
        // Only horizontal distance counts, so standing above or below the target within 3 blocks
        // still counts as arrival.
        double dist = Math.sqrt(dx * dx + dz * dz);
        if (dist < 3) {
            TARGETS.remove(p.getUUID());
            Msg.ok(p, "Angekommen: " + t.label);
            return;
        }
        // The deadline is checked after arrival, so arriving on the last tick still succeeds.
        if (p.serverLevel().getGameTime() > t.until) { TARGETS.remove(p.getUUID()); return; }

        double ux = dx / dist, uz = dz / dist;
        // Spur: bis zu acht Schritte alle 1,5 Bloecke Richtung Ziel
        for (int i = 1; i <= 8 && i * 1.5 < dist; i++) {
            // Sent only to this player, with a count of 1 and no spread.
            p.serverLevel().sendParticles(p, TRAIL, true,
                    p.getX() + ux * i * 1.5, p.getY() + 0.3, p.getZ() + uz * i * 1.5, 1, 0, 0, 0, 0);
        }
        // Leitsaeule ueber dem Ziel, nur in der Naehe
        if (dist < 48) {
            for (int y = 0; y < 6; y++) {
                p.serverLevel().sendParticles(p, TRAIL, true,
                        t.pos.getX() + 0.5, t.pos.getY() + 1 + y * 0.8, t.pos.getZ() + 0.5, 1, 0, 0, 0, 0);
            }
        }
    }
}
