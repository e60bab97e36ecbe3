/*
 * Represents one workplace: a block placed in a town, whose employer pays a wage, with an optional
 * assigned worker. The placed block picks the kind of work through WorkType.fromBlock, and that
 * kind supplies the starting wage. All fields except the position are public and mutable. save and
 * load mirror each other through an NBT tag.
 */
package de.dorrovio.data;

import de.dorrovio.block.LadenthekeBlock;
import de.dorrovio.block.PostamtBlock;
import de.dorrovio.block.SchreibtischBlock;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Ein Arbeitsplatz im Dorrovio: der platzierte Block eines Arbeitgebers in einer Stadt,
 * mit Lohn und optional einem zugewiesenen Arbeiter.
 */
public class JobSite {

    /**
     * Each work type carries a display name, a default wage used when a site is created, and a
     * description of the task.
     */
    public enum WorkType {
        KOCH("Koch", 12, "kocht rohes Essen aus der Kiste neben dem Räucherofen, backt Brot aus Weizen"),
        BAUER("Bauer", 10, "geht über die Felder des Grundstücks, erntet reife Feldfrüchte, sät neu und bringt die Ernte in die Kisten"),
        VIEHZUECHTER("Viehzüchter", 10, "versorgt die Tiere im Grundstück (Heuballen): füttert und vermehrt sie, schert Schafe, sammelt Eier und schlachtet überzählige Tiere"),
        LAGERIST("Lagerist", 10, "räumt angelieferte Ware vom Lesepult in die Kisten des Lagers – erst dann können Händler sie kaufen"),
        SAMMLER("Sammler", 8, "sammelt herumliegende Gegenstände ins Fass"),
        VERKAEUFER("Verkäufer", 10, "lockt mehr NPC-Kunden an die Ladentheke"),
        POSTBOTE("Postbote", 10, "trägt die Briefe vom Postamt aus"),
        SCHREIBTISCH("Büroarbeit", 12, "arbeitet am Schreibtisch (in öffentlichen Gebäuden als Polizist, Sanitäter, Lehrer oder Sachbearbeiter)");

        public final String display;
        public final long defaultWage;
        public final String description;

        WorkType(String display, long defaultWage, String description) {
            this.display = display;
            this.defaultWage = defaultWage;
            this.description = description;
        }

        /** Arbeitsart zum platzierten Block, oder null. */
        @Nullable
        public static WorkType fromBlock(Block block) {
            // Vanilla blocks are compared by identity and the mod's own blocks by class, so any
            // instance of those classes maps the same way; every other block yields null.
            if (block == Blocks.SMOKER) return KOCH;
            if (block == Blocks.HAY_BLOCK) return VIEHZUECHTER;
            if (block == Blocks.LECTERN) return LAGERIST;
            if (block == Blocks.COMPOSTER) return BAUER;
            if (block == Blocks.BARREL) return SAMMLER;
            if (block instanceof LadenthekeBlock) return VERKAEUFER;
            if (block instanceof PostamtBlock) return POSTBOTE;
            if (block instanceof SchreibtischBlock) return SCHREIBTISCH;
            return null;
        }
    }

    public final BlockPos pos;
    public WorkType type;
    public String town;
    public UUID employer;
    public long wage;
    @Nullable
    public UUID worker;
    public boolean open;
    /** Arbeitgeber ist ein NPC. */
    public boolean employerIsNpc;
    /** Stelle gehört einer Stadtkasse. */
    public boolean townOwned;

    public JobSite(BlockPos pos, WorkType type, String town, UUID employer) {
        // Keeps an immutable copy, so later changes to a mutable position passed in cannot move
        // the site.
        this.pos = pos.immutable();
        this.type = type;
        this.town = town;
        this.employer = employer;
        // A new site starts at the work type's default wage; load then overwrites it with the
        // saved value.
        this.wage = type.defaultWage;
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.put("pos", NbtUtils.writeBlockPos(pos));
        t.putString("type", type.name());
        t.putString("town", town);
        t.putUUID("employer", employer);
        t.putLong("wage", wage);
        // The worker key is written only when a worker is assigned, and load reads it only if
        // present, so a null worker round-trips as a missing key.
        if (worker != null) t.putUUID("worker", worker);
        t.putBoolean("open", open);
        t.putBoolean("npcEmployer", employerIsNpc);
        t.putBoolean("townOwned", townOwned);
        return t;
    }

    @Nullable
    public static JobSite load(CompoundTag t) {
        // A missing or unreadable position, a missing employer UUID or an unknown type name each
        // drop the entry by returning null.
        BlockPos pos = NbtUtils.readBlockPos(t, "pos").orElse(null);
        if (pos == null || !t.hasUUID("employer")) return null;
        WorkType type;
        try {
            type = WorkType.valueOf(t.getString("type"));
        } catch (IllegalArgumentException e) {
            return null;
        }
        JobSite s = new JobSite(pos, type, t.getString("town"), t.getUUID("employer"));
        // A missing wage key reads as 0, not as the type's default wage.
        s.wage = t.getLong("wage");
        if (t.hasUUID("worker")) s.worker = t.getUUID("worker");
        // A tag without an open key counts as open, although a newly constructed site starts
        // closed; only an explicitly saved false keeps it closed.
        s.open = !t.contains("open") || t.getBoolean("open");
        s.employerIsNpc = t.getBoolean("npcEmployer");
        s.townOwned = t.getBoolean("townOwned");
        return s;
    }
}
