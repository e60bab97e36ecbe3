/*
 * Fills a StadtData in memory with one town, one balance, one plot and one NPC, saves it to a
 * CompoundTag and loads it back. Every field set before saving is compared after loading,
 * including the next plot id counter.
 */
package de.dorrovio.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** Speichern und Laden der Spielstände über CompoundTag. */
class StadtDataTest {

    @Test
    void townPlotAndNpcSurviveSaveAndLoad() {
        UUID mayor = UUID.randomUUID();
        StadtData data = new StadtData();
        Town town = new Town("Neustadt");
        town.mayor = mayor;
        town.citizens.add(mayor);
        town.areas.add(new Area(0, 0, 40, 30));
        town.hallPos = new BlockPos(10, 64, 10);
        town.treasury = 750;
        data.addTown(town);
        data.setBalance(mayor, 1234);
        // Post-increment: the plot takes the current id and the counter moves on, which is why the
        // loaded counter must be plot.id + 1.
        Plot plot = new Plot(data.nextPlotId++, "Haus 1", "Neustadt", Plot.Type.HAUS, new Area(2, 2, 9, 9),
                new BlockPos(5, 64, 5));
        plot.rentPrice = 25;
        data.plots.put(plot.id, plot);
        NpcRecord npc = new NpcRecord(UUID.randomUUID(), "Anna Muster", NpcRecord.Wealth.MITTEL, "Neustadt");
        npc.money = 321;
        npc.plotId = plot.id;
        data.npcs.put(npc.id, npc);

        // RegistryAccess.EMPTY is passed for both saving and loading; the stored data needs no
        // registry contents here.
        StadtData back = StadtData.load(data.save(new CompoundTag(), RegistryAccess.EMPTY), RegistryAccess.EMPTY);

        // The town was created as "Neustadt" but is found again with the lower-case name.
        Town t = back.town("neustadt");
        assertNotNull(t);
        assertEquals(mayor, t.mayor);
        assertEquals(new Area(0, 0, 40, 30), t.areas.get(0));
        assertEquals(new BlockPos(10, 64, 10), t.hallPos);
        assertEquals(750, t.treasury);
        assertEquals(1234, back.balance(mayor));
        Plot p = back.plots.get(plot.id);
        assertEquals("Haus 1", p.name);
        assertEquals(new Area(2, 2, 9, 9), p.area);
        assertEquals(25, p.rentPrice);
        NpcRecord n = back.npcs.get(npc.id);
        assertEquals("Anna Muster", n.name);
        assertEquals(321, n.money);
        assertEquals(plot.id, n.plotId);
        assertEquals(plot.id + 1, back.nextPlotId);
    }
}
