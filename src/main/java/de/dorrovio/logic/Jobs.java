/*
 * Pays players with a job for actions in the world: onPlace, onBreak and onKillHostile decide
 * whether an action earns anything, and all of them go through pay, which scales the amount by job
 * level, deposits it, adds job XP and reports to the player. The remembered placed positions and
 * the builder counters are static, so they are shared by every player and world. Breaking a
 * remembered position pays nothing except mature crops for farmers. Builder pay is limited per
 * player until resetDailyCaps is called.
 */
package de.dorrovio.logic;

import de.dorrovio.data.Job;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Town;
import de.dorrovio.util.Msg;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.Tags;

/**
 * Beruf-Zahlungen für Spieler:
 *
 * • Baumeister: Lohn aus der Stadtkasse für jeden in der Stadt gesetzten Block, mit Tagesdeckel.
 * • Jäger:     pro getötetem feindlichen Mob.
 * • Bauer:     pro ausgewachsener Feldfrucht.
 * • Bergmann:  pro Erz je nach Wert; abgebauter Stein bringt gelegentlich Handgeld.
 * • Holzfäller: pro Baumstamm.
 *
 * Selbst platzierte Blöcke bringen beim Abbau nichts (PLAYER_PLACED-Filter), außer reifen Feldfrüchten.
 * Jedes Level bringt 5% mehr Lohn.
 */
public final class Jobs {

    /** Selbst platzierte Blöcke (bis 20k, FIFO) — abgebaut wird dann nicht bezahlt. */
    private static final Set<BlockPos> PLAYER_PLACED = Collections.newSetFromMap(
            new LinkedHashMap<BlockPos, Boolean>() {
                // Evicts the oldest inserted position once more than 20000 are stored, so a block
                // placed long ago pays again when broken.
                @Override protected boolean removeEldestEntry(Map.Entry<BlockPos, Boolean> e) {
                    return size() > 20_000;
                }
            });

    /** Baumeister-Tagesdeckel. */
    private static final int BUILDER_DAILY_CAP = 300;
    /**
     * Paid placements per player since the last resetDailyCaps; a player with no entry counts as
     * zero.
     */
    private static final Map<UUID, Integer> BUILDER_COUNT = new HashMap<>();

    private Jobs() {}

    public static void resetDailyCaps() { BUILDER_COUNT.clear(); }

    // ===================================================================
    // BLOCK PLACE
    // ===================================================================

    public static void onPlace(ServerPlayer p, StadtData data, BlockPos pos) {
        // Every placement is remembered, whatever the player's job, so that breaking it later pays
        // nothing.
        PLAYER_PLACED.add(pos.immutable());

        Job job = data.jobs.get(p.getUUID());
        if (job != Job.BAUMEISTER) return;
        Town town = data.townAt(pos);
        if (town == null || town.buildWage <= 0) return;

        int count = BUILDER_COUNT.getOrDefault(p.getUUID(), 0);
        // The cap counts paid blocks only: the counter rises only after the treasury check passes.
        if (count >= BUILDER_DAILY_CAP) return;
        // echte BAUKOSTEN: ohne Kasse kein Lohn
        if (town.treasury < town.buildWage) {
            // The count does not rise while the treasury is empty, so the hint shows on every
            // attempt at count 0 or 20, but never at count 5.
            if (count % 20 == 0) Msg.bar(p, "Die Stadtkasse von " + town.name + " ist leer: kein Baulohn.");
            return;
        }
        BUILDER_COUNT.put(p.getUUID(), count + 1);
        // The treasury loses the plain build wage, while pay adds the level bonus: wage 10 at
        // level 3 costs the treasury 10 and pays the player 11.
        town.treasury -= town.buildWage;
        pay(p, data, Job.BAUMEISTER, town.buildWage, 1);
    }

    // ===================================================================
    // BLOCK BREAK
    // ===================================================================

    public static void onBreak(ServerPlayer p, StadtData data, BlockPos pos, BlockState state) {
        // The position is forgotten on any break, even when nothing is paid.
        boolean placed = PLAYER_PLACED.remove(pos);
        Job job = data.jobs.get(p.getUUID());
        // && binds tighter than ||, so this returns for players without a job or for a placed
        // block when the job is not farmer.
        if (job == null || placed && job != Job.BAUER) return;

        switch (job) {
            case HOLZFAELLER -> {
                if (state.is(net.minecraft.tags.BlockTags.LOGS))
                    pay(p, data, job, 1, 1);
            }
            case BERGMANN -> {
                if (state.is(Tags.Blocks.ORES)) {
                    long oreVal = 3;
                    if (state.is(Tags.Blocks.ORES_DIAMOND) || state.is(Tags.Blocks.ORES_EMERALD))
                        oreVal = 25;
                    else if (state.is(Tags.Blocks.ORES_GOLD) || state.is(Tags.Blocks.ORES_LAPIS))
                        oreVal = 8;
                    else if (state.is(Tags.Blocks.ORES_IRON) || state.is(Tags.Blocks.ORES_REDSTONE))
                        oreVal = 5;
                    // Ores give 5 XP, plain stone only 1.
                    pay(p, data, job, oreVal, 5);
                } else if (state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(Blocks.DEEPSLATE)) {
                    // One stone block in four pays 1.
                    if (p.getRandom().nextInt(4) == 0)
                        pay(p, data, job, 1, 1);
                }
            }
            case BAUER -> {
                if (state.getBlock() instanceof CropBlock crop && crop.isMaxAge(state))
                    pay(p, data, job, 1, 1);
            }
            default -> {}
        }
    }

    // ===================================================================
    // MOB KILLS
    // ===================================================================

    public static void onKillHostile(ServerPlayer p, StadtData data) {
        if (data.jobs.get(p.getUUID()) == Job.JAEGER)
            pay(p, data, Job.JAEGER, 4, 3);
    }

    private static void pay(ServerPlayer p, StadtData data, Job job, long base, long xp) {
        long oldXp = data.jobXp.getOrDefault(p.getUUID(), 0L);
        int oldLevel = Job.level(oldXp);
        // Level is taken from XP before this gain: base 4 at level 3 gives round(4 × 1.10) = 4;
        // the result is at least 1.
        long amount = Math.max(1, Math.round(base * (1 + (oldLevel - 1) * 0.05)));
        data.deposit(p.getUUID(), amount);
        data.jobXp.put(p.getUUID(), oldXp + xp);

        int newLevel = Job.level(oldXp + xp);
        Msg.bar(p, job.display + ": +" + Msg.money(amount)
                + "  (Kontostand " + Msg.money(data.balance(p.getUUID())) + ")");
        // Only a gain that crosses a level threshold triggers the level-up message.
        if (newLevel > oldLevel)
            Msg.ok(p, "Dein Beruf " + job.display + " ist jetzt Level " + newLevel + "! (+5% Lohn pro Level)");
        data.setDirty();
    }
}
