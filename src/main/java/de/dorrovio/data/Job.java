/*
 * Lists the player professions with a display name and a task description, parses a profession
 * from typed text, and converts accumulated profession XP into a level.
 */
package de.dorrovio.data;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Berufe mit Anzeigename und Beschreibung der Tätigkeit.
 */
public enum Job {
    BERGMANN("Bergmann", "Erze und Stein abbauen"),
    HOLZFAELLER("Holzfäller", "Baumstämme fällen"),
    BAUER("Bauer", "Reife Feldfrüchte ernten"),
    JAEGER("Jäger", "Feindliche Monster besiegen"),
    BAUMEISTER("Baumeister", "In Städten bauen (Lohn aus der Stadtkasse)");

    public final String display;
    public final String description;

    Job(String display, String description) {
        this.display = display;
        this.description = description;
    }

    @Nullable
    public static Job parse(String s) {
        // Upper-cases with the root locale and spells umlauts as AE, OE and UE, so "Holzfäller"
        // matches HOLZFAELLER; any other text yields null.
        String n = s.toUpperCase(Locale.ROOT).replace("Ä", "AE").replace("Ö", "OE")
                .replace("Ü", "UE");
        try {
            return Job.valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Level aus Berufs-XP: 100, 200, 300, … je Level, höchstens Level 50. */
    public static int level(long xp) {
        // Each level costs 100 more than the previous one: 250 XP pays 100 for level 2, leaving
        // 150, which is below the 200 for level 3, so the result is 2. Level 50 needs 100 + 200 +
        // … + 4900 = 122500 XP in total.
        int level = 1;
        long needed = 100;
        while (xp >= needed && level < 50) {
            xp -= needed;
            level++;
            needed += 100;
        }
        return level;
    }
}
