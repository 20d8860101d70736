// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.sounds;

/**
 * Bare objects with no id or registry entry behind them.
 */
public class SoundEvents {
    public static final SoundEvent f_11744_ = new SoundEvent();
    public static final SoundEvent f_11847_ = new SoundEvent();
    public static final SoundEvent f_11852_ = new SoundEvent();
    public static final SoundEvent f_12064_ = new SoundEvent();
    public static final SoundEvent f_12444_ = new SoundEvent();
    public static final SoundEvent f_12507_ = new SoundEvent();
}
