/*
 * Registers the mod's blocks in the dorrovio namespace through a NeoForge DeferredRegister. Each
 * entry is a supplier, so a block object is built only when the registry event fires, and the
 * static fields hold DeferredBlock handles whose get() works only after that. Two helpers build
 * the shared properties: props sets hardness and blast resistance from one number, and lamp adds
 * light level 15.
 */
package de.dorrovio.registry;

import de.dorrovio.block.AsphaltMarkierungBlock;
import de.dorrovio.block.BankautomatBlock;
import de.dorrovio.block.BriefkastenBlock;
import de.dorrovio.block.GewerbeamtBlock;
import de.dorrovio.block.HausnummernschildBlock;
import de.dorrovio.block.ImmobilienschildBlock;
import de.dorrovio.block.LadenthekeBlock;
import de.dorrovio.block.OeffnungsschildBlock;
import de.dorrovio.block.ParkbankBlock;
import de.dorrovio.block.PostamtBlock;
import de.dorrovio.block.PostbriefkastenBlock;
import de.dorrovio.block.PrachtlaterneBlock;
import de.dorrovio.block.RathausBlock;
import de.dorrovio.block.SafeBlock;
import de.dorrovio.block.SchreibtischBlock;
import de.dorrovio.block.StrassenbaustelleBlock;
import de.dorrovio.block.StrassenlaterneBlock;
import de.dorrovio.block.StrassenschildBlock;
import de.dorrovio.block.WechselautomatBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Alle Blöcke von Dorrovio. Die Block-Items legt ModItems unter denselben Namen an.
 */
public final class ModBlocks {

    /**
     * Holds only static members, so no instances are made.
     */
    private ModBlocks() {
    }

    /**
     * register only records suppliers; BLOCKS has to be attached to the mod event bus before any
     * of them take effect.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("dorrovio");

    /** Eigenschaften mit Härte; Laternen bekommen dazu volles Licht. */
    private static BlockBehaviour.Properties props(float strength) {
        // strength(x) sets both destroy time and explosion resistance to x.
        return BlockBehaviour.Properties.of().strength(strength);
    }

    private static BlockBehaviour.Properties lamp(float strength) {
        // The lambda ignores the state, so every state glows at 15, including both HALF values of
        // the Prachtlaterne.
        return props(strength).lightLevel(state -> 15);
    }

    // Verwaltung
    public static final DeferredBlock<RathausBlock> RATHAUS = BLOCKS.register("rathaus",
            () -> new RathausBlock(props(3.0F)));
    public static final DeferredBlock<ImmobilienschildBlock> IMMOBILIENSCHILD = BLOCKS.register("immobilienschild",
            () -> new ImmobilienschildBlock(props(1.0F)));
    public static final DeferredBlock<LadenthekeBlock> LADENTHEKE = BLOCKS.register("ladentheke",
            () -> new LadenthekeBlock(props(2.0F)));
    public static final DeferredBlock<PostamtBlock> POSTAMT = BLOCKS.register("postamt",
            () -> new PostamtBlock(props(3.0F)));
    public static final DeferredBlock<BankautomatBlock> BANKAUTOMAT = BLOCKS.register("bankautomat",
            () -> new BankautomatBlock(props(3.0F)));
    public static final DeferredBlock<WechselautomatBlock> WECHSELAUTOMAT = BLOCKS.register("wechselautomat",
            () -> new WechselautomatBlock(props(3.0F)));
    /**
     * 5.0F is the highest strength in this list, which makes the safe the slowest block here to
     * break.
     */
    public static final DeferredBlock<SafeBlock> SAFE = BLOCKS.register("safe",
            () -> new SafeBlock(props(5.0F)));
    public static final DeferredBlock<SchreibtischBlock> SCHREIBTISCH = BLOCKS.register("schreibtisch",
            () -> new SchreibtischBlock(props(2.0F)));
    public static final DeferredBlock<BriefkastenBlock> BRIEFKASTEN = BLOCKS.register("briefkasten",
            () -> new BriefkastenBlock(props(1.5F)));
    public static final DeferredBlock<PostbriefkastenBlock> POSTBRIEFKASTEN = BLOCKS.register("postbriefkasten",
            () -> new PostbriefkastenBlock(props(2.0F)));

    // Stadtdeko
    public static final DeferredBlock<StrassenlaterneBlock> STRASSENLATERNE = BLOCKS.register("strassenlaterne",
            () -> new StrassenlaterneBlock(lamp(1.5F)));
    /**
     * Built with props, not lamp, so the bench gives no light, unlike the lamps near it.
     */
    public static final DeferredBlock<ParkbankBlock> PARKBANK = BLOCKS.register("parkbank",
            () -> new ParkbankBlock(props(2.0F)));

    // Gewerbeamt
    public static final DeferredBlock<GewerbeamtBlock> GEWERBEAMT = BLOCKS.register("gewerbeamt",
            () -> new GewerbeamtBlock(props(3.0F)));

    // Straßenbau
    public static final DeferredBlock<Block> ASPHALT = BLOCKS.register("asphalt",
            () -> new Block(props(1.5F)));
    /**
     * Same strength, 1.5F, as plain asphalt and the asphalt slab, so road pieces break alike.
     */
    public static final DeferredBlock<AsphaltMarkierungBlock> ASPHALT_MARKIERUNG = BLOCKS.register("asphalt_markierung",
            () -> new AsphaltMarkierungBlock(props(1.5F)));
    /** Halbe Stufe für Höhenunterschiede im Straßenbelag. */
    public static final DeferredBlock<SlabBlock> ASPHALTSTUFE = BLOCKS.register("asphaltstufe",
            () -> new SlabBlock(props(1.5F)));
    /** Zwei Blöcke hoch; beide Hälften leuchten. */
    public static final DeferredBlock<PrachtlaterneBlock> PRACHTLATERNE = BLOCKS.register("prachtlaterne",
            () -> new PrachtlaterneBlock(lamp(2.0F)));
    public static final DeferredBlock<StrassenbaustelleBlock> STRASSENBAUSTELLE = BLOCKS.register("strassenbaustelle",
            () -> new StrassenbaustelleBlock(props(2.0F)));

    // Schilder
    public static final DeferredBlock<HausnummernschildBlock> HAUSNUMMERNSCHILD = BLOCKS.register("hausnummernschild",
            () -> new HausnummernschildBlock(props(1.0F)));
    /**
     * Its ticker and text come from StrassenschildBlock itself; here it only gets the 1.0F
     * strength shared by every sign.
     */
    public static final DeferredBlock<StrassenschildBlock> STRASSENSCHILD = BLOCKS.register("strassenschild",
            () -> new StrassenschildBlock(props(1.0F)));
    /**
     * Resource names allow only lowercase letters, digits and a few marks, so umlauts are written
     * out as oe, ae or ss in every name.
     */
    public static final DeferredBlock<OeffnungsschildBlock> OEFFNUNGSSCHILD = BLOCKS.register("oeffnungsschild",
            () -> new OeffnungsschildBlock(props(1.0F)));
}
