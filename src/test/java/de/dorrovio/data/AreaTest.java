/*
 * Pure value tests of Area, a rectangle on x and z with inclusive bounds that ignores height. They
 * cover size, containment, overlap, edge contact, corner normalisation and the array round trip.
 */
package de.dorrovio.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

/** Die Regeln der Fläche, auf denen Städte, Grundstücke und Viertel ruhen. */
class AreaTest {

    @Test
    void boundsAreInclusiveAndIgnoreHeight() {
        // Inclusive bounds: 3247 - 3200 + 1 = 48 wide and 3210 - 3200 + 1 = 11 deep.
        Area a = new Area(3200, 3200, 3247, 3210);
        assertEquals(48, a.width());
        assertEquals(11, a.depth());
        assertEquals(48 * 11, a.size());
        assertTrue(a.contains(3247, 3210));
        assertFalse(a.contains(3248, 3210));
        assertTrue(a.contains(new BlockPos(3200, -60, 3200)));
        assertTrue(a.intersects(new Area(3247, 3210, 3260, 3220)), "eine gemeinsame Ecksäule überlappt");
        assertFalse(a.intersects(new Area(3248, 3200, 3260, 3210)));
    }

    @Test
    void touchesOnEdgeOrOverlapButNotOnCorner() {
        Area a = new Area(3200, 3200, 3247, 3247);
        // 3248 is directly next to 3247, so the areas share an edge without overlapping.
        assertTrue(a.touches(new Area(3248, 3200, 3279, 3247)), "Kante an Kante");
        assertTrue(a.touches(new Area(3240, 3240, 3260, 3260)), "Überlappung");
        // Only the corner blocks 3247,3247 and 3248,3248 are diagonal neighbours, which does not
        // count as touching.
        assertFalse(a.touches(new Area(3248, 3248, 3260, 3260)), "nur eine Ecke");
        assertFalse(a.touches(new Area(3249, 3200, 3260, 3247)), "eine Lücke dazwischen");
    }

    @Test
    void ofNormalisesCornersAndArrayRoundTrips() {
        // The corners are given in any order and heights are dropped; the minimum and maximum per
        // axis give -3,-5 to 10,8.
        Area a = Area.of(new BlockPos(10, 70, -5), new BlockPos(-3, 64, 8));
        assertEquals(new Area(-3, -5, 10, 8), a);
        assertEquals(a, Area.fromArray(a.toArray()));
        assertTrue(a.containsArea(new Area(0, 0, 10, 8)));
        assertFalse(a.containsArea(new Area(0, 0, 11, 8)));
    }
}
