/*
 * Performs one unit of work for a townsperson at a job site, choosing the action by the site's
 * type: cooking at a smoker, harvesting and replanting one ripe crop near a composter, moving one
 * dropped item into a barrel, or delivering one letter. Each action returns false when it could do
 * nothing. Cooking and farming find their storage through Recipes.storage, passing the first
 * neighbouring container from findAdjacentContainer. Mail delivery changes the shared StadtData
 * directly: it removes the letter, credits postage and marks the data dirty.
 */
package de.dorrovio.logic;

import de.dorrovio.block.BriefkastenBlockEntity;
import de.dorrovio.block.LadenthekeBlockEntity;
import de.dorrovio.data.JobSite;
import de.dorrovio.data.Letter;
import de.dorrovio.data.NpcRecord;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Town;
import de.dorrovio.item.BewerbungItem;
import de.dorrovio.util.Msg;

import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Was Bürger an ihrem Arbeitsplatz tun. Jede Aktion bearbeitet einen Arbeitsplatz
 * und kann scheitern (z. B. keine Zutaten, nichts reif).
 */
public final class WorkActions {
    private WorkActions() {}

    /** Führt eine Arbeitseinheit aus. {@code false} = keine Arbeit möglich. */
    public static boolean perform(ServerLevel level, Entity worker, StadtData data, NpcRecord npc, JobSite site) {
        // The switch expression has no default, so every JobSite type must appear here. VERKAEUFER
        // and SCHREIBTISCH always count as work done, while VIEHZUECHTER and LAGERIST always
        // report no work.
        return switch (site.type) {
            case KOCH -> cook(level, data, site);
            case BAUER -> farm(level, data, site);
            case SAMMLER -> collect(level, site.pos);
            case VERKAEUFER, SCHREIBTISCH -> true;
            case POSTBOTE -> deliverMail(level, data, npc);
            case VIEHZUECHTER, LAGERIST -> false;
        };
    }

    private static boolean cook(ServerLevel level, StadtData data, JobSite site) {
        BlockPos smoker = site.pos;
        // The smoker itself is not a storage candidate (includeSelf is false); only a neighbouring
        // container that is not a shop counter is passed along.
        List<Container> storage = Recipes.storage(level, data, site, findAdjacentContainer(level, smoker, false));
        if (storage.isEmpty()) return false;
        Recipes.Recipe done = Recipes.craftOne(storage);
        // The second craftOne call only happens when a town exists and buyInputs reports success,
        // so a failed purchase still ends in false.
        if (done == null) { // Zutaten fehlen → Zutaten einkaufen und erneut versuchen
            Town town = data.town(site.town);
            if (town != null && Recipes.buyInputs(level, data, town, site, storage)) done = Recipes.craftOne(storage);
        }
        if (done == null) return false;
        // Smoke particles appear only on a successful craft.
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                smoker.getX() + 0.5, smoker.getY() + 1.1, smoker.getZ() + 0.5, 2, 0.1, 0.1, 0.1, 0.01);
        return true;
    }

    private static boolean farm(ServerLevel level, StadtData data, JobSite site) {
        BlockPos composter = site.pos;
        // Nächste reife Feldfrucht im Umkreis ernten
        int r = 6;
        // Scans a 13 × 5 × 13 box (845 positions) centred on the composter and harvests only the
        // first ripe crop in iteration order, so each call handles at most one crop.
        for (BlockPos pos : BlockPos.betweenClosed(composter.offset(-r, -2, -r), composter.offset(r, 2, r))) {
            BlockState state = level.getBlockState(pos);
            if (!(state.getBlock() instanceof CropBlock crop) || !crop.isMaxAge(state)) continue;
            // betweenClosed reuses one mutable position, so an immutable copy is taken before it
            // is used for block updates and drops.
            BlockPos cropPos = pos.immutable();
            // Drops are computed from the mature state before setBlock replaces it with age 0;
            // swapping these two steps would yield seedling drops.
            List<ItemStack> drops = Block.getDrops(state, level, cropPos, null);
            // Flag 3 updates neighbours and sends the change to clients.
            level.setBlock(cropPos, crop.getStateForAge(0), 3); // replantieren
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                    cropPos.getX() + 0.5, cropPos.getY() + 0.5, cropPos.getZ() + 0.5, 4, 0.3, 0.2, 0.3, 0);
            // Ernte einlagern: erst ins Lager, sonst über dem Komposter fallen lassen
            List<Container> storage = Recipes.storage(level, data, site, findAdjacentContainer(level, composter, false));
            for (ItemStack drop : drops) {
                ItemStack rest = Recipes.put(storage, drop);
                // Whatever storage cannot hold is dropped one block above the composter rather
                // than lost.
                if (!rest.isEmpty()) Block.popResource(level, composter.above(), rest);
            }
            return true;
        }
        return false; // nichts reif
    }

    private static boolean collect(ServerLevel level, BlockPos barrelPos) {
        BlockEntity be = level.getBlockEntity(barrelPos);
        if (!(be instanceof Container barrel)) return false;
        // The search box is the barrel's block inflated by 10 in every direction, about 21 blocks
        // per side.
        List<ItemEntity> items = level.getEntitiesOfClass(ItemEntity.class,
                new AABB(barrelPos).inflate(10.0),
                e -> e.isAlive() && !e.getItem().isEmpty());
        if (items.isEmpty()) return false;
        ItemEntity item = items.get(0);
        // A copy is inserted, so the item entity keeps its stack until the outcome is known.
        ItemStack rest = HopperBlockEntity.addItem(null, barrel, item.getItem().copy(), null);
        // An unchanged count means nothing fit. Only the first found item is tried, so the call
        // fails even if other items might fit.
        if (rest.getCount() == item.getItem().getCount()) return false; // Tonne voll
        level.sendParticles(ParticleTypes.POOF, item.getX(), item.getY() + 0.2, item.getZ(), 3, 0.1, 0.1, 0.1, 0.01);
        // If the whole stack fit, the entity is removed; otherwise it keeps the remainder, e.g. 64
        // arrows with room for 40 leaves 24 on the ground.
        if (rest.isEmpty()) item.discard();
        else item.setItem(rest);
        // Marks the barrel changed so the inserted items are saved.
        barrel.setChanged();
        return true;
    }

    // -------------------------------------------------------------- Postbote
    /**
     * Stellt den ersten zustellbaren Brief aus dem Posteingang der Gemeinde des Postboten zu:
     * zuerst in den Briefkasten des Empfängers. Klappt das nicht, bekommt ein Bürger den Brief
     * persönlich, ein Spieler ins Inventar (BewerbungItem für Bewerbungen, sonst ein Brief).
     */
    private static boolean deliverMail(ServerLevel level, StadtData data, NpcRecord npc) {
        Town town = data.town(npc.town);
        if (town == null || town.mail.isEmpty()) return false;
        // An explicit iterator allows the delivered letter to be removed during the loop.
        for (Iterator<Letter> it = town.mail.iterator(); it.hasNext(); ) {
            Letter letter = it.next();
            boolean toNpc = data.npcs.containsKey(letter.to());
            // Applications and town-deal requests addressed to the mayor are flagged as town mail
            // for the mailbox lookup.
            boolean townMail = (letter.isApplication()
                    || (letter.isRequest() && DealRequests.isTownDeal(data, letter))) && town.isMayor(letter.to());
            BriefkastenBlockEntity box = Mail.mailboxFor(level, data, letter.to(), townMail);
            // The item is built before the mailbox attempt so the same stack can go to a player if
            // the mailbox refuses it.
            ItemStack item = letter.isApplication() ? BewerbungItem.create(data, letter)
                    : Mail.letterItem(data, letter);
            if (box == null || !box.insert(item)) {
                if (toNpc) {
                    NpcRecord to = data.npcs.get(letter.to());
                    // Satisfaction rises by 2 but is capped at 100, e.g. 99 becomes 100.
                    if (to != null) to.satisfaction = Math.min(100, to.satisfaction + 2); // persönlich übergeben
                } else {
                    // Persönliche Zustellung an einen Spieler; ohne freies Fach zum nächsten Brief
                    ServerPlayer p = level.getServer().getPlayerList().getPlayer(letter.to());
                    // An offline player or a full inventory leaves the letter in the queue, and
                    // the loop tries the next letter.
                    if (p == null || p.getInventory().getFreeSlot() < 0) continue;
                    p.getInventory().add(item);
                    Msg.info(p, npc.name + " (Post) bringt dir Post von " + letter.fromName() + ".");
                }
            }
            // Postage is paid for every path that reaches here, including handing it over in
            // person.
            npc.money += letter.porto(); // Porto verdienen
            it.remove();
            data.setDirty();
            return true; // ein Brief pro Zustellrunde
        }
        // Reached when every queued letter had to be skipped.
        return false;
    }

    /** Erster benachbarter Container (ohne Ladentheken); mit {@code includeSelf} zuerst der Block selbst. */
    @Nullable
    public static Container findAdjacentContainer(ServerLevel level, BlockPos pos, boolean includeSelf) {
        if (includeSelf && level.getBlockEntity(pos) instanceof Container c) return c;
        // Directions are checked in enum order (down, up, north, south, west, east), and the first
        // match wins.
        for (Direction d : Direction.values()) {
            BlockEntity be = level.getBlockEntity(pos.relative(d));
            if (be instanceof Container c && !(be instanceof LadenthekeBlockEntity)) return c;
        }
        return null;
    }
}
