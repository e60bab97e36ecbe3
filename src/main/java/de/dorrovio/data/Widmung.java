package de.dorrovio.data;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Eine Widmung: wofür ein Grundstück bestimmt ist.
 */
public enum Widmung {
    RATHAUS("Rathaus", null, 64),
    POSTAMT("Postamt", null, 36),
    POLIZEI("Polizeiwache", PublicService.POLIZEI, 48),
    RETTUNG("Rettungswache", PublicService.RETTUNG, 48),
    SCHULE("Schule", PublicService.SCHULE, 80),
    GEWERBEAMT("Gewerbeamt", PublicService.GEWERBEAMT, 36),
    PARK("Stadtpark", null, 64);

    /** Anzeigename. */
    public final String display;
    /** Zugehöriger öffentlicher Dienst, null wenn keiner dazugehört. */
    @Nullable
    public final PublicService service;
    /** Mindestfläche. */
    public final int minSize;

    Widmung(String display, @Nullable PublicService service, int minSize) {
        this.display = display;
        this.service = service;
        this.minSize = minSize;
    }

    /** Nächste Widmung, reihum. */
    public Widmung next() {
        Widmung[] all = values();
        // The cycle follows declaration order and wraps from PARK back to RATHAUS, so reordering
        // the constants changes it.
        return all[(ordinal() + 1) % all.length];
    }

    /** Die Widmung zu einem Gebäudetyp, wenn es eine gibt. */
    @Nullable
    public static Widmung of(PublicService service) {
        // The first constant whose service matches wins, so of(null) returns RATHAUS.
        for (Widmung w : values()) if (w.service == service) return w;
        return null;
    }

    /** Widmung nach Name, null wenn unbekannt. */
    @Nullable
    public static Widmung parse(String s) {
        try {
            // The ROOT locale keeps the case mapping independent of the server locale. The name
            // matches constant names, not display names. s must not be null.
            return valueOf(s.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
