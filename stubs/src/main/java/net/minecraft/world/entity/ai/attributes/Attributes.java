// Stand-in for Minecraft's Attributes: the attributes Dorrovio reads and sets.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

/**
 * Only five attributes exist here; Minecraft defines many more, such as armor.
 */
public final class Attributes {
    private Attributes() {}

    public static final Holder<Attribute> MAX_HEALTH = make("generic.max_health", 20, 1, 1024);
    public static final Holder<Attribute> MOVEMENT_SPEED = make("generic.movement_speed", 0.7, 0, 1024);
    public static final Holder<Attribute> FOLLOW_RANGE = make("generic.follow_range", 32, 0, 2048);
    public static final Holder<Attribute> SCALE = make("generic.scale", 1, 0.0625, 16);
    public static final Holder<Attribute> ATTACK_DAMAGE = make("generic.attack_damage", 2, 0, 2048);

    private static Holder<Attribute> make(String id, double def, double min, double max) {
        return new Holder.Reference<>(new Attribute("attribute.name." + id, def, min, max));
    }
}
