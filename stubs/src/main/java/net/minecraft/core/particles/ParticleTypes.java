// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.core.particles;

public class ParticleTypes {
    /**
     * Unlike Minecraft's, these types are never registered.
     */
    public static final SimpleParticleType f_123751_ = new SimpleParticleType();
    public static final SimpleParticleType f_123760_ = new SimpleParticleType();
    public static final SimpleParticleType f_123762_ = new SimpleParticleType();
    public static final SimpleParticleType f_123770_ = new SimpleParticleType();
    public static final SimpleParticleType f_123811_ = new SimpleParticleType();
    public static final ParticleType<BlockParticleOption> f_194652_ = new ParticleType<>() {};
}
