// Stand-in for Minecraft's DamageSource: what hurt an entity and who caused it.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String type;
    @Nullable
    private final Entity entity;

    public DamageSource(String type, @Nullable Entity entity) {
        this.type = type;
        this.entity = entity;
    }

    /** The entity that caused the damage, e.g. the attacking player. */
    @Nullable
    public Entity getEntity() { return entity; }

    @Override
    public String toString() { return "DamageSource(" + type + (entity == null ? "" : ", " + entity) + ")"; }
}
