/*
 * Splits an amount into cash item stacks, walking the denominations from largest to smallest, and
 * gives them to a player. give relies on toCash, and toCash relies on the fixed order that
 * denominations returns.
 */
package de.dorrovio.util;

import de.dorrovio.item.CashItem;
import de.dorrovio.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Rechnet einen Betrag in Bargeld-Items um (grösste Stückelungen zuerst). */
public final class Cash {

    private Cash() {}

    /** 500/100/50/20/10/5 als Scheine, 2/1 als Münzen. */
    public static List<CashItem> denominations() {
        return List.of(
                ModItems.SCHEIN_500.get(), ModItems.SCHEIN_100.get(), ModItems.SCHEIN_50.get(),
                ModItems.SCHEIN_20.get(), ModItems.SCHEIN_10.get(), ModItems.SCHEIN_5.get(),
                ModItems.MUENZE_2.get(), ModItems.MUENZE_1.get());
    }

    /**
     * Zerlegt einen Betrag in Bargeld. Stückelungen mit einem Wert ab {@code below}
     * werden ausgelassen; Stapel umfassen höchstens 64 Stück.
     */
    public static List<ItemStack> toCash(long amount, long below) {
        List<ItemStack> out = new ArrayList<>();
        long rest = amount;
        for (CashItem d : denominations()) {
            // Values at or above below are skipped, and their share stays in rest for smaller
            // values: for example, 137 with below 100 gives 50, 50, 20, 10, 5 and 2.
            if (d.value >= below) continue;
            long count = rest / d.value;
            rest %= d.value;
            while (count > 0) {
                // Counts above 64 are split into several stacks, so 150 notes become stacks of 64,
                // 64 and 22.
                int n = (int) Math.min(64L, count);
                out.add(new ItemStack(d, n));
                count -= n;
            }
        }
        return out;
    }

    public static List<ItemStack> toCash(long amount) {
        return toCash(amount, Long.MAX_VALUE);
    }

    public static void give(ServerPlayer p, long amount) {
        for (ItemStack s : toCash(amount)) {
            // A stack that does not fit into the inventory is dropped in the world at the player
            // instead of being lost.
            if (!p.getInventory().add(s)) p.drop(s, false);
        }
    }
}
