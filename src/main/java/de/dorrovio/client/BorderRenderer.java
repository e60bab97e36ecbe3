/*
 * Draws region borders received from the server as dust particles around the client player.
 * onClientTick runs every fifth tick, resets a shared particle counter and draws selection kinds
 * before all others, so selections get the budget first. draw chooses a shape per box: street
 * kinds become a line, full-height boxes become walls at player height, and the rest become box
 * outlines. Every particle passes through spawn, which enforces BUDGET, a horizontal radius of
 * RANGE blocks and a vertical limit of 40 blocks.
 */
package de.dorrovio.client;

import de.dorrovio.network.BordersPayload;
import de.dorrovio.network.ClientState;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Vector3f;

/**
 * Rahmen-Darstellung per Partikel. Die Geometrie kommt vom Server
 * (ClientState.borders); gezeichnet wird nur in der Naehe des Spielers
 * und mit begrenzter Partikelzahl pro Runde.
 */
public final class BorderRenderer {

    /**
     * Horizontal radius in blocks; spawn compares it squared, so the limit is 32 * 32 = 1024.
     */
    private static final int RANGE = 32;
    private static final int BUDGET = 1200;   // max Partikel pro Tick-Runde
    /**
     * Counts client ticks for the every-fifth-tick throttle; it doesn't advance while the game is
     * paused.
     */
    private static int tick;
    /**
     * Particles spawned in the current round, shared by all draw methods and checked against
     * BUDGET in spawn.
     */
    private static int spawned;
    /**
     * Colour as RGB in 0..1 plus particle scale per kind; draw looks up the colour by the box's
     * kind.
     */
    private static final Map<BordersPayload.Kind, DustParticleOptions> COLORS = new EnumMap<>(BordersPayload.Kind.class);
    static {
        COLORS.put(BordersPayload.Kind.TOWN, dust(0.25f, 0.55f, 1.0f, 1.4f));
        COLORS.put(BordersPayload.Kind.DISTRICT, dust(0.1f, 0.9f, 0.85f, 1.0f));
        COLORS.put(BordersPayload.Kind.BUILDING, dust(0.2f, 0.95f, 0.3f, 1.0f));
        COLORS.put(BordersPayload.Kind.UNIT, dust(0.85f, 0.35f, 1.0f, 0.8f));
        COLORS.put(BordersPayload.Kind.SELECTION, dust(1f, 0.85f, 0.1f, 1.2f));
        COLORS.put(BordersPayload.Kind.UNIT_SELECTION, dust(1f, 0.5f, 0.1f, 1.0f));
        COLORS.put(BordersPayload.Kind.DISTRICT_SELECTION, dust(1f, 1f, 1f, 1.2f));
        COLORS.put(BordersPayload.Kind.STREET, dust(0.95f, 0.95f, 0.95f, 1.0f));
        COLORS.put(BordersPayload.Kind.STREET_SELECTION, dust(1f, 0.3f, 0.6f, 1.3f));
    }

    private BorderRenderer() {
    }

    private static DustParticleOptions dust(float r, float g, float b, float s) {
        return new DustParticleOptions(new Vector3f(r, g, b), s);
    }

    /**
     * These four kinds make up the first drawing pass in onClientTick.
     */
    private static boolean isSelection(BordersPayload.Kind k) {
        return k == BordersPayload.Kind.SELECTION || k == BordersPayload.Kind.UNIT_SELECTION
                || k == BordersPayload.Kind.DISTRICT_SELECTION || k == BordersPayload.Kind.STREET_SELECTION;
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.isPaused()) {
            return;
        }
        if (++tick % 5 != 0) {
            return; // nur alle 5 Ticks (4x/s) - reicht fuer ruhige Rahmen
        }
        var boxes = ClientState.borders;
        if (boxes.isEmpty()) {
            return;
        }
        // Reset once per round, so BUDGET limits each round and not the whole session.
        spawned = 0;
        // Selektionen zuerst, damit sie vom Budget bevorzugt werden
        for (var b : boxes) {
            if (isSelection(b.kind())) {
                draw(mc.level, mc.player, b);
            }
        }
        for (var b : boxes) {
            if (!isSelection(b.kind())) {
                draw(mc.level, mc.player, b);
            }
        }
    }

    /**
     * Box bounds are block coordinates, so the outline adds 1 to the maxima to enclose the far
     * face; minX 0 and maxX 3 gives an edge from x 0 to 4.
     */
    private static void draw(ClientLevel level, Player p, BordersPayload.Box b) {
        DustParticleOptions c = COLORS.get(b.kind());
        if (b.kind() == BordersPayload.Kind.STREET || b.kind() == BordersPayload.Kind.STREET_SELECTION) {
            drawLine(level, p, b, c);
        } else if (b.fullHeight()) {
            drawColumnWalls(level, p, b, c);
        } else {
            drawBox(level, p, b.minX(), b.minY(), b.minZ(),
                    b.maxX() + 1, b.maxY() + 1, b.maxZ() + 1, c);
        }
    }

    /**
     * Vollhoehen-Bereich als Rand auf Spielerhoehe: drei Hoehenspuren,
     * lotrechte Pfosten alle 4 Bloecke und Ecklinien zur Orientierung.
     */
    private static void drawColumnWalls(ClientLevel level, Player p, BordersPayload.Box b,
                                        DustParticleOptions c) {
        double x0 = b.minX();
        double x1 = b.maxX() + 1;
        double z0 = b.minZ();
        double z1 = b.maxZ() + 1;
        double py = Math.floor(p.getY()); // stabil auf der Bodenlinie
        // dreispurig (Spieler + 2 darueber): um/ueber Stufen, Vorsprungen,
        // leichten Hoehenunterschieden bleibt der Boden durchgehend markiert.
        double[] heights = {py + 0.05, py + 1.0, py + 2.0};
        // Selektion dichter (0.5) als der bestehende Rahmen (1.0)
        double step = b.kind() == BordersPayload.Kind.SELECTION ? 0.5 : 1.0;
        // Only the SELECTION kind uses step 0.5; other kinds, including the other selection kinds,
        // use 1.0. A box from x0 = 0 to x1 = 10 at step 1.0 runs 11 times, spawning 3 heights on
        // both z sides, which makes 66 particles.
        for (double x = x0; x <= x1; x += step) {
            for (double y : heights) {
                spawn(level, p, c, x, y, z0);
                spawn(level, p, c, x, y, z1);
            }
            // The offset is truncated to int, so with step 0.5 the offsets 0 and 0.5 both yield 0,
            // and a post appears at both; the same happens at 4 and 4.5.
            if ((int) (x - x0) % 4 == 0) { post(level, p, c, x, z0, py); }
            if ((int) (x - x0) % 4 == 0) { post(level, p, c, x, z1, py); }
        }
        for (double z = z0; z <= z1; z += step) {
            for (double y : heights) {
                spawn(level, p, c, x0, y, z);
                spawn(level, p, c, x1, y, z);
            }
            if ((int) (z - z0) % 4 == 0) { post(level, p, c, x0, z, py); }
            if ((int) (z - z0) % 4 == 0) { post(level, p, c, x1, z, py); }
        }
        // 4 Ecklinien von 12 Bloecken unter bis 24 Bloecken ueber dem Spieler
        for (double y = py - 12; y <= py + 24; y += 1.0) {
            spawn(level, p, c, x0, y, z0);
            spawn(level, p, c, x1, y, z0);
            spawn(level, p, c, x0, y, z1);
            spawn(level, p, c, x1, y, z1);
        }
    }

    private static void post(ClientLevel level, Player p, DustParticleOptions c,
                             double x, double z, double py) {
        // A post spans 9 particles, from three blocks below to five above the player's block
        // height.
        for (double y = py - 3; y <= py + 5; y += 1.0) {
            spawn(level, p, c, x, y, z);
        }
    }

    /**
     * Strasse als Partikellinie vom Start- zum Endpunkt, mit kurzer
     * Saeule am Endpunkt.
     */
    private static void drawLine(ClientLevel level, Player p, BordersPayload.Box b,
                                 DustParticleOptions c) {
        // Both endpoints sit at block centres and 1.3 above the block's y, so the line floats over
        // the path.
        double x0 = b.minX() + 0.5;
        double y0 = b.minY() + 1.3;
        double z0 = b.minZ() + 0.5;
        double x1 = b.maxX() + 0.5;
        double y1 = b.maxY() + 1.3;
        double z1 = b.maxZ() + 0.5;
        double len = Math.sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0) + (z1 - z0) * (z1 - z0));
        // Places at most 0.75 blocks between particles; a length of 3 gives steps 4 and 5
        // particles at t 0, 0.25, 0.5, 0.75 and 1. Equal endpoints give steps 0, and t is forced
        // to 0 to avoid dividing by zero.
        int steps = (int) Math.ceil(len / 0.75);
        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 0 : (double) i / steps;
            spawn(level, p, c, x0 + (x1 - x0) * t, y0 + (y1 - y0) * t, z0 + (z1 - z0) * t);
        }
        // kurze Saeule am Endpunkt, damit er auch von Weitem Orientierung gibt
        for (double y = 0; y <= 2.5; y += 0.5) {
            spawn(level, p, c, x1, y1 - 0.3 + y, z1);
        }
    }

    /**
     * Traces the 12 edges at a fixed 0.5 spacing; corner points come up in all three loops and are
     * spawned several times, each one counting against BUDGET.
     */
    private static void drawBox(ClientLevel level, Player p,
                                double x0, double y0, double z0, double x1, double y1, double z1,
                                DustParticleOptions c) {
        double step = 0.5;
        for (double x = x0; x <= x1; x += step) {
            spawn(level, p, c, x, y0, z0);
            spawn(level, p, c, x, y1, z0);
            spawn(level, p, c, x, y0, z1);
            spawn(level, p, c, x, y1, z1);
        }
        for (double y = y0; y <= y1; y += step) {
            spawn(level, p, c, x0, y, z0);
            spawn(level, p, c, x1, y, z0);
            spawn(level, p, c, x0, y, z1);
            spawn(level, p, c, x1, y, z1);
        }
        for (double z = z0; z <= z1; z += step) {
            spawn(level, p, c, x0, y0, z);
            spawn(level, p, c, x1, y0, z);
            spawn(level, p, c, x0, y1, z);
            spawn(level, p, c, x1, y1, z);
        }
    }

    /**
     * The budget is checked first, so once it's used up the remaining boxes of the round draw
     * nothing. Distance is measured from the player's position, and the true flag asks the level
     * to render the particle regardless of the particle distance setting.
     */
    private static void spawn(ClientLevel level, Player p, DustParticleOptions c, double x, double y, double z) {
        if (spawned >= BUDGET) {
            return;
        }
        double dx = x - p.getX();
        double dz = z - p.getZ();
        double dy = y - p.getY();
        if (dx * dx + dz * dz > RANGE * RANGE || Math.abs(dy) > 40) {
            return;
        }
        level.addParticle(c, true, x, y, z, 0, 0, 0);
        spawned++;
    }
}
