/*
 * Registers the buerger mob type and its attribute set in the dorrovio namespace.
 * registerAttributes reads the BUERGER holder, so it can only run after that type is registered.
 */
package de.dorrovio.registry;

import de.dorrovio.entity.BuergerEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Entitaeten.
 */
public final class ModEntities {

    private ModEntities() {
    }

    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister
            .create(Registries.ENTITY_TYPE, "dorrovio");

    /**
     * The MISC category keeps it out of natural mob spawning. The hitbox is 0.6 blocks wide and
     * 1.95 tall, and the tracking range of 10 counts chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BuergerEntity>> BUERGER = ENTITIES
            .register("buerger", () -> EntityType.Builder.of(BuergerEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.95F)
                    .clientTrackingRange(10)
                    .build("buerger"));

    public static void registerAttributes(EntityAttributeCreationEvent event) {
        event.put(BUERGER.get(), BuergerEntity.createAttributes().build());
    }
}
