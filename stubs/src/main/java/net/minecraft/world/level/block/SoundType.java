// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType f_56742_ = new SoundType(1.0F, 1.0F, null);
    private final float volume;
    private final float pitch;
    private final SoundEvent placeSound;

    /**
     * Minecraft's constructor also takes break, step, hit and fall sounds.
     */
    public SoundType(float volume, float pitch, SoundEvent placeSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.placeSound = placeSound;
    }

    public float m_56773_() {
        return volume;
    }

    public float m_56774_() {
        return pitch;
    }

    public SoundEvent m_56775_() {
        return placeSound;
    }
}
