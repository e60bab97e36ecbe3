/*
 * Records an open application by a player or NPC to run a business on a plot, and converts it to
 * and from an NBT tag. save writes each component under a fixed key and load reads the same keys
 * back, so the two must stay in step.
 */
package de.dorrovio.data;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

/**
 * Offene Geschäfts-Bewerbung für ein Grundstück, von einem Spieler oder einem NPC.
 */
public record BusinessApplication(int id, int plotId, UUID applicant, boolean npc,
                                  String applicantName, Business business, long created) {

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putInt("id", id);
        t.putInt("plot", plotId);
        t.putUUID("applicant", applicant);
        t.putBoolean("npc", npc);
        t.putString("name", applicantName);
        // Stored as the constant name, e.g. BAECKEREI, which Business.parse in load accepts
        // unchanged.
        t.putString("business", business.name());
        t.putLong("created", created);
        return t;
    }

    @Nullable
    public static BusinessApplication load(CompoundTag t) {
        // An unknown business name or a missing applicant UUID drops the entry by returning null.
        Business b = Business.parse(t.getString("business"));
        if (b == null || !t.hasUUID("applicant")) return null;
        return new BusinessApplication(t.getInt("id"), t.getInt("plot"), t.getUUID("applicant"),
                t.getBoolean("npc"), t.getString("name"), b, t.getLong("created"));
    }
}
