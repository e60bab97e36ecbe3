package de.dorrovio;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Self-test that runs on server start, records results and halts the server afterwards.
 */
public final class SelfTest {

    private static final int BX = 3200;
    private static final int BZ = 3200;
    private static final List<String> FAILURES = new ArrayList<>();
    private static int passed;
    /** Wartezeit bis Phase 2 (Ticks). -1 = inaktiv. */
    private static int ticksLeft = -1;
    private static final List<UUID> TEST_NPCS = new ArrayList<>();
    private static final List<Runnable> DEFERRED = new ArrayList<>();

    private SelfTest() {
    }

    public static boolean enabled() {
        // True only when the JVM is started with -Dstadtleben.selftest=true.
        return Boolean.getBoolean("dorrovio.selftest");
    }

    private static void check(String name, boolean ok) {
        if (ok) {
            passed++;
            DorroVio.LOGGER.info("[SELFTEST] OK    {}", name);
        } else {
            FAILURES.add(name);
            DorroVio.LOGGER.error("[SELFTEST] FEHLER {}", name);
        }
    }

    /** Freie Block-Oberfläche am Testpunkt. */
    private static BlockPos surface(ServerLevel level, int x, int z) {
        // Y is the first position above the highest motion-blocking block, ignoring leaves.
        return new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
    }

    public static void onStarted(ServerStartedEvent event) {
        if (!enabled()) {
            return;
        }
        try {
            phaseOne(event.getServer());
        } catch (Throwable t) {
            DorroVio.LOGGER.error("[SELFTEST] Ausnahme in Phase 1", t);
            FAILURES.add("Ausnahme Phase 1: " + t);
        }
        // Armed even when phase one threw, so phase two, the result line and the halt still
        // follow.
        ticksLeft = 200;
    }

    public static void onTick(ServerTickEvent.Post event) {
        if (!enabled() || ticksLeft < 0) {
            return;
        }
        // Pre-decrement: with 200 set at start, phase two runs on the 200th post-tick, when the
        // counter reaches 0.
        if (--ticksLeft > 0) {
            return;
        }
        // Disarmed before phase two, so it runs only once even if it throws.
        ticksLeft = -1;
        MinecraftServer server = event.getServer();
        try {
            phaseTwo(server);
        } catch (Throwable t) {
            DorroVio.LOGGER.error("[SELFTEST] Ausnahme in Phase 2", t);
            FAILURES.add("Ausnahme Phase 2: " + t);
        }
        DorroVio.LOGGER.info("[SELFTEST] ERGEBNIS: {} bestanden, {} fehlgeschlagen {}",
                passed, FAILURES.size(), FAILURES);
        server.halt(false);
    }

}
