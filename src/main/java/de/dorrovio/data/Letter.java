/*
 * Describes a letter between a player and an NPC, with sender, recipient, postage, creation time
 * and a kind. The factory methods fill the kind-specific fields: applications and requests use
 * jobKey, jobTitle and wage, personal letters use text, and unused fields are left empty or zero.
 * save and load round-trip every field through an NBT tag.
 */
package de.dorrovio.data;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

/**
 * Brief zwischen Spieler und NPC (und umgekehrt).
 * BEWERBUNG-Briefe kommen vom NPC-Bewerber an den Arbeitgeber.
 */
public record Letter(UUID from, String fromName, UUID to, String toName, long porto, long created,
                     Kind kind, String jobKey, String jobTitle, long wage, String text) {

    public enum Kind { BRIEF, BEWERBUNG, PERSOENLICH, ANFRAGE }

    /**
     * Postage applied to NPC request letters; the normal and personal factories take postage as a
     * parameter, and applications carry none.
     */
    public static final long PORTO = 2;

    public boolean isApplication() {
        return kind == Kind.BEWERBUNG;
    }

    /** Normaler (kostenpflichtiger) Brief. */
    public static Letter normal(UUID from, String fromName, UUID to, String toName,
                                long porto, long created) {
        return new Letter(from, fromName, to, toName, porto, created, Kind.BRIEF, "", "", 0, "");
    }

    /** NPC-Karriere: Bewerbungsbrief an einen Arbeitgeber. */
    public static Letter application(NpcRecord applicant, UUID employer, String employerName, String jobKey,
                                     String jobTitle, long wage, long created) {
        // The applying NPC is the sender, and the postage is 0.
        return new Letter(applicant.id, applicant.name, employer, employerName, 0, created,
                Kind.BEWERBUNG, jobKey, jobTitle, wage, "");
    }

    /** Persönlicher Brief mit Text. */
    public static Letter personal(UUID from, String fromName, UUID to, String toName, String text,
                                  long porto, long created) {
        return new Letter(from, fromName, to, toName, porto, created, Kind.PERSOENLICH, "", "", 0, text);
    }

    public boolean isRequest() {
        return kind == Kind.ANFRAGE;
    }

    /** NPC-Anfrage zu einem Geschäft auf einem Grundstück. */
    public static Letter request(NpcRecord npc, UUID to, String toName, int plotId, String dealKind,
                                 String label, long price, long created) {
        // jobKey encodes the deal, so plot 7 gives "deal:7:" followed by the deal kind; jobTitle
        // holds the label and wage holds the price.
        return new Letter(npc.id, npc.name, to, toName, PORTO, created, Kind.ANFRAGE,
                "deal:" + plotId + ":" + dealKind, label, price, "");
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putUUID("from", from);
        t.putString("fromName", fromName);
        t.putUUID("to", to);
        t.putString("toName", toName);
        t.putLong("porto", porto);
        t.putLong("created", created);
        t.putString("kind", kind.name());
        t.putString("jobKey", jobKey);
        t.putString("jobTitle", jobTitle);
        t.putLong("wage", wage);
        t.putString("text", text);
        return t;
    }

    @Nullable
    public static Letter load(CompoundTag t) {
        // Letters lacking either UUID are dropped.
        if (!t.hasUUID("from") || !t.hasUUID("to")) return null;
        Kind kind;
        try {
            // A missing or unknown kind falls back to BRIEF, so such tags still load as plain
            // letters.
            kind = t.contains("kind") ? Kind.valueOf(t.getString("kind")) : Kind.BRIEF;
        } catch (IllegalArgumentException e) {
            kind = Kind.BRIEF;
        }
        // Missing string keys read as empty and missing numbers as 0, which matches what normal()
        // stores for unused fields.
        return new Letter(t.getUUID("from"), t.getString("fromName"), t.getUUID("to"),
                t.getString("toName"), t.getLong("porto"), t.getLong("created"), kind,
                t.getString("jobKey"), t.getString("jobTitle"), t.getLong("wage"),
                t.getString("text"));
    }
}
