// Stand-in for Superior Shields: only the members this mod calls.
package dev.epicsquid.superiorshields.enchantment;

import dev.epicsquid.superiorshields.effects.EffectTrigger;
import net.minecraft.world.item.enchantment.Enchantment;

public class SuperiorShieldEnchantment extends Enchantment {
    public void applyEffect(EffectTrigger effectTrigger, int level) {
    }
}
