// Stand-in for Minecraft's ParticleTypes: the particles Dorrovio sends.
package net.minecraft.core.particles;

/**
 * Plain objects here, never registered, unlike the game.
 */
public final class ParticleTypes {
    private ParticleTypes() {}

    public static final ParticleType<DustParticleOptions> DUST = new ParticleType<>("dust");
    public static final SimpleParticleType HAPPY_VILLAGER = new SimpleParticleType("happy_villager");
    public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = new SimpleParticleType("campfire_cosy_smoke");
    public static final SimpleParticleType POOF = new SimpleParticleType("poof");
}
