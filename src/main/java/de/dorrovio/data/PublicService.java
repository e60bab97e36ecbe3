/*
 * Lists the public services a plot can host, each with a display name, the title of its staff and
 * the most staff it takes. Plot.load turns stored names back into constants through parse.
 */
package de.dorrovio.data;

import java.util.Locale;

import javax.annotation.Nullable;

/** Public services with their staff title and maximum staff count. */
public enum PublicService {
    POLIZEI("Polizeiwache", "Polizist", 3),
    RETTUNG("Rettungswache", "Sanitäter", 3),
    SCHULE("Schule", "Lehrer", 3),
    GEWERBEAMT("Gewerbeamt", "Sachbearbeiter", 2);

    public final String display;
    public final String staffTitle;
    public final int maxStaff;

    PublicService(String display, String staffTitle, int maxStaff) {
        this.display = display;
        this.staffTitle = staffTitle;
        this.maxStaff = maxStaff;
    }

    /**
     * The input is upper-cased with the ROOT locale before lookup, so "schule" matches SCHULE. An
     * unknown name returns null instead of throwing.
     */
    @Nullable
    public static PublicService parse(String s) {
        try {
            return valueOf(s.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
