/*
 * Creates the mod's block entity types through one deferred register and binds each type to the
 * blocks allowed to carry it. Each holder stays empty until BLOCK_ENTITIES is attached to an event
 * bus and the registry event runs its supplier. The suppliers read holders from ModBlocks, so
 * those blocks must already be registered when the suppliers run, and calling get() on any holder
 * here before then fails.
 */
package de.dorrovio.registry;

import de.dorrovio.block.BriefkastenBlockEntity;
import de.dorrovio.block.ImmobilienschildBlockEntity;
import de.dorrovio.block.LadenthekeBlockEntity;
import de.dorrovio.block.SafeBlockEntity;
import de.dorrovio.block.StrassenbaustelleBlockEntity;
import de.dorrovio.block.TextschildBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the block entity types in the "dorrovio" namespace. One type may list several
 * blocks, as TEXTSCHILD does for the three sign blocks. A block that is not listed cannot host
 * that type's entity.
 */
public final class ModBlockEntities {

    /**
     * The private constructor keeps this holder of static fields from being instantiated outside
     * itself.
     */
    private ModBlockEntities() {
    }

    /**
     * All entries share the dorrovio namespace, so the ids become dorrovio:ladentheke,
     * dorrovio:safe and so on.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister
            .create(Registries.BLOCK_ENTITY_TYPE, "dorrovio");

    /**
     * Builder.of names the blocks that may host the entity, and build(null) attaches no data-fixer
     * type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LadenthekeBlockEntity>> LADENTHEKE = BLOCK_ENTITIES
            .register("ladentheke", () -> BlockEntityType.Builder
                    .of(LadenthekeBlockEntity::new, ModBlocks.LADENTHEKE.get())
                    .build(null));

    /**
     * This uses the same one-block pattern, so a safe entity can only exist where ModBlocks.SAFE
     * stands.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SafeBlockEntity>> SAFE = BLOCK_ENTITIES
            .register("safe", () -> BlockEntityType.Builder
                    .of(SafeBlockEntity::new, ModBlocks.SAFE.get())
                    .build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ImmobilienschildBlockEntity>> IMMOBILIENSCHILD = BLOCK_ENTITIES
            .register("immobilienschild", () -> BlockEntityType.Builder
                    .of(ImmobilienschildBlockEntity::new, ModBlocks.IMMOBILIENSCHILD.get())
                    .build(null));

    // Briefkasten, Strassenbaustelle
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BriefkastenBlockEntity>> BRIEFKASTEN = BLOCK_ENTITIES
            .register("briefkasten", () -> BlockEntityType.Builder
                    .of(BriefkastenBlockEntity::new, ModBlocks.BRIEFKASTEN.get())
                    .build(null));

    /**
     * The block is looked up inside the supplier and not in the field initializer, because
     * ModBlocks.STRASSENBAUSTELLE has no value until the block registry has been filled.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StrassenbaustelleBlockEntity>> STRASSENBAUSTELLE = BLOCK_ENTITIES
            .register("strassenbaustelle", () -> BlockEntityType.Builder
                    .of(StrassenbaustelleBlockEntity::new, ModBlocks.STRASSENBAUSTELLE.get())
                    .build(null));

    // Schilder (Hausnummer / Strasse / Öffnungszeiten)
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TextschildBlockEntity>> TEXTSCHILD = BLOCK_ENTITIES
            .register("textschild", () -> BlockEntityType.Builder
                    .of(TextschildBlockEntity::new,
                            ModBlocks.HAUSNUMMERNSCHILD.get(),
                            ModBlocks.STRASSENSCHILD.get(),
                            ModBlocks.OEFFNUNGSSCHILD.get())
                    .build(null));

}
