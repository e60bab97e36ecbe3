/*
 * Registers the mod's items and one creative tab, using two deferred registers in the dorrovio
 * namespace. Currency goes through the cash helper with a fixed value, a paper flag and a rarity.
 * Tools, documents and letters are built with explicit stack limits, block items wrap holders from
 * ModBlocks, and a spawn egg points at the buerger type from ModEntities. The tab is filled at
 * display time by walking ITEMS, so any item registered here appears in it unless the tab excludes
 * it by identity.
 */
package de.dorrovio.registry;

import de.dorrovio.item.AmtsstabItem;
import de.dorrovio.item.AmtsurkundeItem;
import de.dorrovio.item.BewerbungItem;
import de.dorrovio.item.BriefItem;
import de.dorrovio.item.BriefpapierItem;
import de.dorrovio.item.CashItem;
import de.dorrovio.item.EinheitsstabItem;
import de.dorrovio.item.GrundstuecksurkundeItem;
import de.dorrovio.item.GutachterstabItem;
import de.dorrovio.item.HandbuchItem;
import de.dorrovio.item.MoneyContainerItem;
import de.dorrovio.item.StadtplanItem;
import de.dorrovio.item.StadturkundeItem;
import de.dorrovio.item.StellenanzeigeItem;
import de.dorrovio.item.StrassenstabItem;
import de.dorrovio.item.VermessungsstabItem;
import de.dorrovio.item.ViertelstabItem;
import de.dorrovio.item.ZuzugsscheinItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.DoubleHighBlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Alle Items von Dorrovio: Muenzen/Scheine/Brieftasche, Vermessungsstab/
 * Zuzugsschein und die Verwaltungs-Block-Items.
 */
public final class ModItems {

    /**
     * The constructor is private because the class only serves as a holder of static registry
     * fields.
     */
    private ModItems() {
    }

    /**
     * Each entry below is created lazily from its supplier, once this register is attached to an
     * event bus and the item registry is filled.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("dorrovio");

    /**
     * The creative tab needs a register of its own because tabs live in their own registry.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS = DeferredRegister
            .create(Registries.CREATIVE_MODE_TAB, "dorrovio");

    /**
     * Registriert ein Bargeld-Item mit festem Nennwert.
     */
    private static DeferredItem<CashItem> cash(final String path, final long value, final boolean paper,
                                               final Rarity rarity) {
        // A new Item.Properties is built on every supplier call, so the rarity set here belongs to
        // this item alone. The value is a long, so denominations are not limited to the int range.
        return ITEMS.register(path, () -> new CashItem(value, paper, new Item.Properties().rarity(rarity)));
    }

    /**
     * Denominations 1 and 2 are coins (paper false), and every value from 5 up is a note. Rarity
     * rises with value: up to 20 is COMMON, 50 and 100 are UNCOMMON, and 500 is RARE.
     */
    public static final DeferredItem<CashItem> MUENZE_1 = cash("muenze_1", 1, false, Rarity.COMMON);
    public static final DeferredItem<CashItem> MUENZE_2 = cash("muenze_2", 2, false, Rarity.COMMON);
    public static final DeferredItem<CashItem> SCHEIN_5 = cash("schein_5", 5, true, Rarity.COMMON);
    public static final DeferredItem<CashItem> SCHEIN_10 = cash("schein_10", 10, true, Rarity.COMMON);
    public static final DeferredItem<CashItem> SCHEIN_20 = cash("schein_20", 20, true, Rarity.COMMON);
    public static final DeferredItem<CashItem> SCHEIN_50 = cash("schein_50", 50, true, Rarity.UNCOMMON);
    public static final DeferredItem<CashItem> SCHEIN_100 = cash("schein_100", 100, true, Rarity.UNCOMMON);
    public static final DeferredItem<CashItem> SCHEIN_500 = cash("schein_500", 500, true, Rarity.RARE);

    /**
     * Both containers are MoneyContainerItem and stack to one. They differ only in the constructor
     * number (1 here, 3 for GELDKOFFER) and in rarity.
     */
    public static final DeferredItem<MoneyContainerItem> BRIEFTASCHE = ITEMS.register("brieftasche",
            () -> new MoneyContainerItem(1, new Item.Properties().stacksTo(1)));

    public static final DeferredItem<MoneyContainerItem> GELDKOFFER = ITEMS.register("geldkoffer",
            () -> new MoneyContainerItem(3,
                    new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));

    /**
     * Each staff stacks to one, and among the staffs only AMTSSTAB carries a rarity above the
     * default.
     */
    public static final DeferredItem<VermessungsstabItem> VERMESSUNGSSTAB = ITEMS.register("vermessungsstab",
            () -> new VermessungsstabItem(new Item.Properties().stacksTo(1)));

    public static final DeferredItem<EinheitsstabItem> EINHEITSSTAB = ITEMS.register("einheitsstab",
            () -> new EinheitsstabItem(new Item.Properties().stacksTo(1)));

    public static final DeferredItem<ViertelstabItem> VIERTELSTAB = ITEMS.register("viertelstab",
            () -> new ViertelstabItem(new Item.Properties().stacksTo(1)));

    public static final DeferredItem<AmtsstabItem> AMTSSTAB = ITEMS.register("amtsstab",
            () -> new AmtsstabItem(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));

    public static final DeferredItem<GutachterstabItem> GUTACHTERSTAB = ITEMS.register("gutachterstab",
            () -> new GutachterstabItem(new Item.Properties().stacksTo(1)));

    /**
     * Both deeds stack to 16. The city deed is RARE, while the plot deed keeps the default rarity.
     */
    public static final DeferredItem<StadturkundeItem> STADTURKUNDE = ITEMS.register("stadturkunde",
            () -> new StadturkundeItem(new Item.Properties().stacksTo(16).rarity(Rarity.RARE)));

    public static final DeferredItem<GrundstuecksurkundeItem> GRUNDSTUECKSURKUNDE = ITEMS.register("grundstuecksurkunde",
            () -> new GrundstuecksurkundeItem(new Item.Properties().stacksTo(16)));

    /**
     * Both passes share ZuzugsscheinItem and differ only in the boolean constructor flag and the
     * rarity: false with the default rarity here, true and EPIC for the golden one.
     */
    public static final DeferredItem<ZuzugsscheinItem> ZUZUGSSCHEIN = ITEMS.register("zuzugsschein",
            () -> new ZuzugsscheinItem(false, new Item.Properties().stacksTo(16)));

    public static final DeferredItem<ZuzugsscheinItem> GOLDENER_ZUZUGSSCHEIN = ITEMS.register(
            "goldener_zuzugsschein",
            () -> new ZuzugsscheinItem(true, new Item.Properties().stacksTo(16).rarity(Rarity.EPIC)));

    /**
     * Letters stack to one. Together with BEWERBUNG, this entry is left out of the creative tab by
     * the filter in TAB.
     */
    public static final DeferredItem<BriefItem> BRIEF = ITEMS.register("brief",
            () -> new BriefItem(new Item.Properties().stacksTo(1)));

    public static final DeferredItem<BewerbungItem> BEWERBUNG = ITEMS.register("bewerbung",
            () -> new BewerbungItem(new Item.Properties().stacksTo(1)));

    /**
     * Job postings stack to 16, unlike letters and applications.
     */
    public static final DeferredItem<StellenanzeigeItem> STELLENANZEIGE = ITEMS.register("stellenanzeige",
            () -> new StellenanzeigeItem(new Item.Properties().stacksTo(16)));

    // Verwaltungs-Block-Items
    public static final DeferredItem<BlockItem> RATHAUS = ITEMS.registerSimpleBlockItem(ModBlocks.RATHAUS,
            new Item.Properties().rarity(Rarity.UNCOMMON));

    /**
     * registerSimpleBlockItem takes the block's holder and registers a plain BlockItem under the
     * block's own name with default properties. RATHAUS above is the only block item given its own
     * properties, here UNCOMMON.
     */
    public static final DeferredItem<BlockItem> IMMOBILIENSCHILD = ITEMS.registerSimpleBlockItem(ModBlocks.IMMOBILIENSCHILD);
    public static final DeferredItem<BlockItem> LADENTHEKE = ITEMS.registerSimpleBlockItem(ModBlocks.LADENTHEKE);
    public static final DeferredItem<BlockItem> POSTAMT = ITEMS.registerSimpleBlockItem(ModBlocks.POSTAMT);
    public static final DeferredItem<BlockItem> BANKAUTOMAT = ITEMS.registerSimpleBlockItem(ModBlocks.BANKAUTOMAT);
    public static final DeferredItem<BlockItem> WECHSELAUTOMAT = ITEMS.registerSimpleBlockItem(ModBlocks.WECHSELAUTOMAT);
    public static final DeferredItem<BlockItem> SAFE = ITEMS.registerSimpleBlockItem(ModBlocks.SAFE);
    public static final DeferredItem<BlockItem> SCHREIBTISCH = ITEMS.registerSimpleBlockItem(ModBlocks.SCHREIBTISCH);
    public static final DeferredItem<BlockItem> BRIEFKASTEN = ITEMS.registerSimpleBlockItem(ModBlocks.BRIEFKASTEN);
    public static final DeferredItem<BlockItem> POSTBRIEFKASTEN = ITEMS.registerSimpleBlockItem(ModBlocks.POSTBRIEFKASTEN);
    // Stadtdeko
    public static final DeferredItem<BlockItem> STRASSENLATERNE = ITEMS.registerSimpleBlockItem(ModBlocks.STRASSENLATERNE);
    public static final DeferredItem<BlockItem> PARKBANK = ITEMS.registerSimpleBlockItem(ModBlocks.PARKBANK);
    // Gewerbeamt
    public static final DeferredItem<BlockItem> GEWERBEAMT = ITEMS.registerSimpleBlockItem(ModBlocks.GEWERBEAMT);
    // Asphalt
    public static final DeferredItem<BlockItem> ASPHALT = ITEMS.registerSimpleBlockItem(ModBlocks.ASPHALT);
    public static final DeferredItem<BlockItem> ASPHALT_MARKIERUNG = ITEMS.registerSimpleBlockItem(ModBlocks.ASPHALT_MARKIERUNG);
    public static final DeferredItem<BlockItem> ASPHALTSTUFE = ITEMS.registerSimpleBlockItem(ModBlocks.ASPHALTSTUFE);
    /**
     * This one is registered by hand with the vanilla DoubleHighBlockItem, the item class for
     * two-block-tall blocks, instead of through registerSimpleBlockItem. The block is read from
     * its holder only when the supplier runs.
     */
    public static final DeferredItem<DoubleHighBlockItem> PRACHTLATERNE = ITEMS.register("prachtlaterne",
            () -> new net.minecraft.world.item.DoubleHighBlockItem(ModBlocks.PRACHTLATERNE.get(), new Item.Properties()));
    public static final DeferredItem<BlockItem> STRASSENBAUSTELLE = ITEMS.registerSimpleBlockItem(ModBlocks.STRASSENBAUSTELLE);
    /**
     * These three sign items belong to the blocks that share the TEXTSCHILD block entity type in
     * ModBlockEntities.
     */
    public static final DeferredItem<BlockItem> HAUSNUMMERNSCHILD = ITEMS.registerSimpleBlockItem(ModBlocks.HAUSNUMMERNSCHILD);
    public static final DeferredItem<BlockItem> STRASSENSCHILD = ITEMS.registerSimpleBlockItem(ModBlocks.STRASSENSCHILD);
    public static final DeferredItem<BlockItem> OEFFNUNGSSCHILD = ITEMS.registerSimpleBlockItem(ModBlocks.OEFFNUNGSSCHILD);
    public static final DeferredItem<StrassenstabItem> STRASSENSTAB = ITEMS.register("strassenstab",
            () -> new StrassenstabItem(new Item.Properties().stacksTo(1)));

    public static final DeferredItem<StadtplanItem> STADTPLAN = ITEMS.register("stadtplan",
            () -> new StadtplanItem(new Item.Properties().stacksTo(1)));

    // Amtsurkunde und Handbuch
    public static final DeferredItem<AmtsurkundeItem> AMTSURKUNDE = ITEMS.register("amtsurkunde",
            () -> new AmtsurkundeItem(new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON)));

    public static final DeferredItem<HandbuchItem> HANDBUCH = ITEMS.register("handbuch",
            () -> new HandbuchItem(new Item.Properties().stacksTo(1)));

    /**
     * Letter paper stacks to 16, while the finished BRIEF stacks to one.
     */
    public static final DeferredItem<BriefpapierItem> BRIEFPAPIER = ITEMS.register("briefpapier",
            () -> new BriefpapierItem(new Item.Properties().stacksTo(16)));

    /** Spawn-Ei fuer Buerger. */
    public static final DeferredItem<DeferredSpawnEggItem> BUERGER_SPAWN_EGG = ITEMS.register("buerger_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.BUERGER, 0x3B6EA5, 0xE8C27A, new Item.Properties()));

    /**
     * The tab sits after the vanilla spawn egg tab and takes its title from a translation key. The
     * icon is given as a supplier, so RATHAUS is resolved only when the tab is drawn, after the
     * items exist.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB = CREATIVE_TABS.register("dorrovio",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.dorrovio"))
                    .withTabsBefore(CreativeModeTabs.SPAWN_EGGS)
                    .icon(() -> RATHAUS.get().getDefaultInstance())
                    .displayItems((parameters, output) -> {
                        // Walks every item registered through ITEMS in the order getEntries yields
                        // them, so a newly added item shows up in the tab without any change here.
                        // Only items from this register can appear, never entries from other
                        // registers.
                        for (var holder : ITEMS.getEntries()) {
                            // Brief und Bewerbung entstehen nur im Spiel und gehoeren nicht in den Tab.
                            if (holder.get() != BRIEF.get()
                                    && holder.get() != BEWERBUNG.get()) {
                                // The exclusion check compares the resolved item instances by
                                // identity. Each accepted item is shown as a plain stack with a
                                // count of one.
                                output.accept(holder.get());
                            }
                        }
                    })
                    .build());
}
