// Stand-in for Minecraft 1.21.1 (not the game): the particle types the mod spawns.
package net.minecraft.core.particles;

/**
 * Each constant is an empty anonymous object here; the game's are registered particle types.
 */
public final class ParticleTypes {
    public static final ParticleOptions CLOUD = new ParticleOptions() { };
    public static final ParticleOptions CRIT = new ParticleOptions() { };
    public static final ParticleOptions ELECTRIC_SPARK = new ParticleOptions() { };
    public static final ParticleOptions ENCHANT = new ParticleOptions() { };
    public static final ParticleOptions END_ROD = new ParticleOptions() { };
    public static final ParticleOptions EXPLOSION = new ParticleOptions() { };
    public static final ParticleOptions FLAME = new ParticleOptions() { };
    public static final ParticleOptions FLASH = new ParticleOptions() { };
    public static final ParticleOptions LARGE_SMOKE = new ParticleOptions() { };
    public static final ParticleOptions PORTAL = new ParticleOptions() { };
    public static final ParticleOptions REVERSE_PORTAL = new ParticleOptions() { };

    private ParticleTypes() {
    }
}
