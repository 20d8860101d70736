// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.damagesource;

public class DamageSources {
    public DamageSource m_269264_() {
        return new DamageSource(null, null);
    }
}
