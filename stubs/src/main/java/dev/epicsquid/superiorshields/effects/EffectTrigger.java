// Stand-in for Superior Shields: only the members this mod calls.
package dev.epicsquid.superiorshields.effects;

import net.minecraft.world.item.ItemStack;

public class EffectTrigger {
    private final ItemStack shieldStack;

    public EffectTrigger(ItemStack shieldStack) {
        this.shieldStack = shieldStack;
    }

    public ItemStack getShieldStack() {
        return shieldStack;
    }
}
