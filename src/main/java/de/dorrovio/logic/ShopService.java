package de.dorrovio.logic;

import de.dorrovio.block.LadenthekeBlockEntity;
import de.dorrovio.data.NpcRecord;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Town;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Spieler‑Shops: Bewohner der Stadt kaufen periodisch an Ladentheken ein — gewichtet mit dem
 *  Marktwert der Ware, gedrückt durch den Stückpreis und gehoben durch Personal. Verschwundene
 *  Ladentheken werden aus der Liste entfernt. */
public final class ShopService {

    private ShopService() {}

    public static void periodic(MinecraftServer server, StadtData data) {
        ServerLevel level = server.overworld();
        RandomSource rnd = level.random;

        // Iterates over a copy because vanished counters are removed from data.shops inside the
        // loop.
        for (BlockPos pos : new ArrayList<>(data.shops)) {
            // Unloaded positions are skipped and never removed, since their block entity cannot be
            // read.
            if (!level.isLoaded(pos)) continue;
            BlockEntity be = level.getBlockEntity(pos);
            if (!(be instanceof LadenthekeBlockEntity shop)) {
                data.shops.remove(pos);
                data.setDirty();
                continue;
            }
            if (shop.getStock() <= 0 || shop.getPrice() <= 0 || shop.getOwner() == null) continue;

            Town town = data.townAt(pos);
            if (town == null) continue;

            List<NpcRecord> customers = new ArrayList<>();
            boolean staffed = false;
            for (NpcRecord n : data.npcsOf(town)) {
                if (n.status == NpcRecord.Status.WOHNT && n.money > 0) customers.add(n);
                if (pos.equals(n.workplace)) staffed = true;
            }
            if (customers.isEmpty()) continue;

            // Kaufneigung steigt mit dem Marktwert der Ware, sinkt mit dem Stückpreis und steigt mit Personal.
            int value = MarketValues.of(shop.getTemplate());
            // Price is above zero here, and 0.5f makes the division float. Value 10 at price 5
            // gives 1.0, clamped to 0.9. Value 2 at price 10 gives 0.1.
            float chance = Mth.clamp(0.5f * value / shop.getPrice(), 0.02f, 0.9f);
            // Staff multiplies by 1.5, so 0.1 becomes 0.15; the result never exceeds 0.95.
            if (staffed) chance = Math.min(0.95f, chance * 1.5f);

            // Bis zu vier Kaufversuche je nach Kundschaft, mit Personal drei weitere.
            int attempts = Math.min(customers.size(), 4) + (staffed ? 3 : 0);

            // Kundschaft kauft nur, wenn der Laden gerade geöffnet hat.
            if (!Commerce.openNow(data, shop)) continue;

            // The same resident can be drawn several times. The loop stops once stock runs out.
            for (int i = 0; i < attempts && shop.getStock() > 0; i++) {
                NpcRecord buyer = customers.get(rnd.nextInt(customers.size()));
                if (rnd.nextFloat() >= chance) continue;
                Commerce.npcBuyAtCounter(data, town, buyer, shop);
            }
            // Marked dirty even when no attempt led to a purchase.
            data.setDirty();
        }
    }
}
