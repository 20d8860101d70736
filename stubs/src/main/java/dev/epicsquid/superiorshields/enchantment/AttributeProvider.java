// Stand-in for Superior Shields: only the members this mod calls.
package dev.epicsquid.superiorshields.enchantment;

public interface AttributeProvider {
    ShieldAttributeModifiers shieldAttributeModifiers(int level);
}
