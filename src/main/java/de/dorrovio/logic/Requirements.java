/*
 * Describes the special buildings a plot can host, each with a minimum size, a town-ownership flag
 * and required room features, and maps public services and Widmung values onto them. missing()
 * lists what a plot still lacks in display text, and ok() is true when that list is empty;
 * PublicServices.daily pays and counts only staff whose plot passes ok() for its service's
 * facility. minSize gives the minimum area per plot type.
 */
package de.dorrovio.logic;

import de.dorrovio.data.JobSite;
import de.dorrovio.data.Plot;
import de.dorrovio.data.PublicService;
import de.dorrovio.data.StadtData;
import de.dorrovio.data.Town;
import de.dorrovio.data.Widmung;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Minimum requirements of special buildings (size, town ownership, survey,
 * room features) and minimum sizes of plot types.
 */
public final class Requirements {
    private Requirements() {}

    public enum Facility {
        RATHAUS("Rathaus", 64, true, Plot.Feature.TUER, Plot.Feature.LICHT, Plot.Feature.FENSTER),
        POSTAMT("Postamt", 36, false, Plot.Feature.TUER, Plot.Feature.LICHT),
        POLIZEI("Polizeiwache", 48, true, Plot.Feature.TUER, Plot.Feature.LICHT),
        RETTUNG("Rettungswache", 48, true, Plot.Feature.TUER, Plot.Feature.LICHT),
        SCHULE("Schule", 80, true, Plot.Feature.TUER, Plot.Feature.LICHT, Plot.Feature.FENSTER),
        GEWERBEAMT("Gewerbeamt", 36, true, Plot.Feature.TUER, Plot.Feature.LICHT);

        public final String display;
        public final int minSize;
        public final boolean townOwned;
        public final Plot.Feature[] features;

        Facility(String display, int minSize, boolean townOwned, Plot.Feature... features) {
            this.display = display;
            this.minSize = minSize;
            this.townOwned = townOwned;
            this.features = features;
        }

        /**
         * Only the four service kinds map here, so RATHAUS and POSTAMT are never returned.
         */
        public static Facility of(PublicService s) {
            return switch (s) {
                case POLIZEI -> POLIZEI;
                case RETTUNG -> RETTUNG;
                case SCHULE -> SCHULE;
                case GEWERBEAMT -> GEWERBEAMT;
            };
        }
        /**
         * PARK has no facility and yields null, so callers must handle null.
         */
        @Nullable
        public static Facility of(Widmung w) {
            return switch (w) {
                case RATHAUS -> RATHAUS;
                case POSTAMT -> POSTAMT;
                case POLIZEI -> POLIZEI;
                case RETTUNG -> RETTUNG;
                case SCHULE -> SCHULE;
                case GEWERBEAMT -> GEWERBEAMT;
                case PARK -> null;
            };
        }

        /** Does this facility apply to the plot (by widmung or active service)? */
        public boolean appliesTo(StadtData data, Plot plot) {
            // A matching Widmung decides first. Otherwise the town hall counts when the town's
            // hall position lies on the plot, the post office when any postman job site stands on
            // it, and the rest when the plot's active service maps to this facility.
            if (plot.widmung != null && of(plot.widmung) == this) return true;
            return switch (this) {
                case RATHAUS -> {
                    Town t = data.town(plot.town);
                    yield t != null && t.hallPos != null && plot.contains(t.hallPos);
                }
                case POSTAMT -> data.jobSites.values().stream()
                    .anyMatch(s -> s.type == JobSite.WorkType.POSTBOTE && plot.contains(s.pos));
                default -> plot.service != null && of(plot.service) == this;
            };
        }
    }

    /** Missing pieces for the facility on the plot (empty = ok). */
    public static List<String> missing(StadtData data, Facility f, @Nullable Plot plot) {
        List<String> list = new ArrayList<>();
        // A missing plot yields a single entry and skips every other check.
        if (plot == null) { list.add("eigenes Grundstück"); return list; }
        // A town-owned facility needs a plot without an owner.
        if (f.townOwned && plot.owner != null) list.add("Grundstück der Stadt");
        // The effective size is rounded first: 47.6 becomes 48 and meets the police station's 48.
        long size = Math.round(plot.effectiveSize());
        if (size < f.minSize) list.add("mind. " + f.minSize + " m² (hat " + size + ")");
        // A negative quality adds the survey entry.
        if (plot.quality < 0) list.add("Gutachten");
        for (Plot.Feature feat : f.features) if (!plot.has(feat)) list.add(feat.display);
        return list;
    }

    public static boolean ok(StadtData data, Facility f, @Nullable Plot plot) {
        return missing(data, f, plot).isEmpty();
    }

    // --- minimum sizes per plot type ---

    public static int minSize(Plot.Type type) {
        return switch (type) {
            case WOHNUNG -> 12;
            case HAUS -> 30;
            case MEHRFAMILIENHAUS -> 48;
            case LADEN -> 16;
            case LAGER -> 20;
            case HOTEL -> 9;
        };
    }
}
