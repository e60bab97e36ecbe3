package de.dorrovio.data;

import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Geschäftstypen für Grundstücke: Handel mit Waren, Dienstleistung oder Betrieb.
 */
public enum Business {
    // Lebensmittel
    BAECKEREI("Bäckerei", GoodCategory.NAHRUNG, Items.BREAD,
            s -> Set.of(Items.BREAD, Items.COOKIE, Items.PUMPKIN_PIE, Items.CAKE).contains(s.getItem()), 0),
    METZGEREI("Metzgerei", GoodCategory.NAHRUNG, Items.COOKED_BEEF,
            s -> Set.of(Items.BEEF, Items.COOKED_BEEF, Items.PORKCHOP, Items.COOKED_PORKCHOP, Items.CHICKEN,
                    Items.COOKED_CHICKEN, Items.MUTTON, Items.COOKED_MUTTON, Items.RABBIT, Items.COOKED_RABBIT)
                    .contains(s.getItem()), 0),
    /**
     * Accepts whatever GoodCategory.of rates as food. Cake is not rated as food there, so only
     * BAECKEREI's explicit list takes it.
     */
    SUPERMARKT("Supermarkt", GoodCategory.NAHRUNG, Items.BAKED_POTATO,
            s -> GoodCategory.of(s) == GoodCategory.NAHRUNG, 0),
    GASTHAUS("Gasthaus", GoodCategory.NAHRUNG, Items.COOKED_CHICKEN,
            s -> GoodCategory.of(s) == GoodCategory.NAHRUNG, 0),
    // weitere Geschäfte
    KLEIDUNG("Kleidung", GoodCategory.KLEIDUNG, Items.LEATHER_CHESTPLATE,
            s -> GoodCategory.of(s) == GoodCategory.KLEIDUNG, 0),
    SCHMIEDE("Schmiede", GoodCategory.WERKZEUG, Items.IRON_PICKAXE,
            s -> GoodCategory.of(s) == GoodCategory.WERKZEUG, 0),
    APOTHEKE("Apotheke", GoodCategory.MEDIZIN, Items.HONEY_BOTTLE,
            s -> GoodCategory.of(s) == GoodCategory.MEDIZIN, 0),
    BUERO("Büro", GoodCategory.BUERO, Items.PAPER,
            s -> GoodCategory.of(s) == GoodCategory.BUERO, 0),
    SOUVENIRS("Souvenirladen", GoodCategory.LUXUS, Items.FLOWER_POT,
            s -> GoodCategory.of(s) == GoodCategory.LUXUS, 0),
    // Dienstleistungen – kein Verkauf, sondern ein fester Preis
    FRISEUR("Friseur", null, null, s -> false, 6),
    /**
     * Services accept no stacks at all. servicePrice is their only income value.
     */
    KINO("Kino", null, null, s -> false, 8),
    // Betriebe – auf Lager-Grundstücken
    BAUERNHOF("Bauernhof", Kind.BETRIEB, "m"),
    VIEHHOF("Viehhof", Kind.BETRIEB, "m"),
    GROSSHANDEL("Großhandel", Kind.BETRIEB, "m");

    /** HANDEL: Waren verkaufen, DIENST: Dienstleistung, BETRIEB: Betrieb auf einem Lager-Grundstück. */
    public enum Kind { HANDEL, DIENST, BETRIEB }

    public final Kind kind;

    /** Deutsches Genus des Display-Namens (für Artikel wie „einen/eine/ein": einen Bauernhof, …). */
    private final String gender;

    public final String display;
    @Nullable
    public final GoodCategory category;
    @Nullable
    public final Item importItem;
    private final Predicate<ItemStack> accepts;
    /** Fester Preis; nur für DIENST-Betriebe. */
    public final int servicePrice;

    Business(String display, @Nullable GoodCategory category, @Nullable Item importItem,
             Predicate<ItemStack> accepts, int servicePrice) {
        this.display = display;
        this.category = category;
        this.importItem = importItem;
        this.accepts = accepts;
        this.servicePrice = servicePrice;
        // A null category is what makes an entry a service. A retail entry given a null category
        // would silently become DIENST.
        this.kind = category == null ? Kind.DIENST : Kind.HANDEL;
        // The article gender is looked up by display text, so renaming a display name changes its
        // article. Any name not listed here is treated as feminine.
        this.gender = switch (display) {
            case "Supermarkt", "Friseur", "Souvenirladen" -> "m";
            case "Gasthaus", "Kino", "Büro" -> "n";
            default -> "f";
        };
    }

    /** Reiner Betrieb (keine Waren, kein Dienst). */
    Business(String display, Kind kind, String gender) {
        this.display = display;
        this.category = null;
        this.importItem = null;
        this.accepts = s -> false;
        this.servicePrice = 0;
        this.kind = kind;
        this.gender = gender;
    }

    /** Dienstleistung: bietet einen Dienst an, führt keine Waren. */
    public boolean isService() {
        return kind == Kind.DIENST;
    }

    /** Betrieb auf einem Lager-Grundstück. */
    public boolean isEnterprise() {
        return kind == Kind.BETRIEB;
    }

    /** Ladengeschäft: verkauft Waren. */
    public boolean isRetail() {
        return kind == Kind.HANDEL;
    }

    /** Grundstücksart, die dieses Geschäft braucht (Laden → LADEN, Betrieb → LAGER). */
    public Plot.Type plotType() {
        return isEnterprise() ? Plot.Type.LAGER : Plot.Type.LADEN;
    }

    /** Unbestimmter Artikel: „einen Bauernhof" / „eine Bäckerei" / „ein Büro". */
    public String withArticle() {
        // Only "f" and "m" are checked, and every other code gives the neuter form. The forms are
        // accusative: "einen", not "ein", for masculine.
        return (gender.equals("f") ? "eine " : gender.equals("m") ? "einen " : "ein ") + display;
    }

    /** Bestimmter Artikel: „den Bauernhof" / „die Bäckerei" / „das Büro". */
    public String withDefinite() {
        return (gender.equals("f") ? "die " : gender.equals("m") ? "den " : "das ") + display;
    }

    /** Ob ein Stack in diesem Geschäft verkauft werden kann (Kategorie-Logik bzw. Dienst). */
    public boolean accepts(ItemStack stack) {
        // Empty stacks are rejected here, so the predicates never see one.
        return !stack.isEmpty() && accepts.test(stack);
    }

    @Nullable
    public static Business parse(String s) {
        // Upper-casing with the root locale turns "ß" into "SS", so "Großhandel" and "Bäckerei"
        // reach GROSSHANDEL and BAECKEREI. "Souvenirladen" does not match SOUVENIRS and yields
        // null.
        String n = s.toUpperCase(Locale.ROOT).replace("Ä", "AE").replace("Ö", "OE")
                .replace("Ü", "UE");
        try {
            return Business.valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
