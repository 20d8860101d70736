// Stand-in for Superior Shields: only the members this mod calls.
package dev.epicsquid.superiorshields.enchantment;

public class ShieldAttributeModifiers {
    private final int capacity;
    private final double rechargeRateMultiplier;
    private final int rechargeDelay;

    public ShieldAttributeModifiers(int capacity, double rechargeRateMultiplier, int rechargeDelay) {
        this.capacity = capacity;
        this.rechargeRateMultiplier = rechargeRateMultiplier;
        this.rechargeDelay = rechargeDelay;
    }

    public int getCapacity() {
        return capacity;
    }

    public double getRechargeRateMultiplier() {
        return rechargeRateMultiplier;
    }

    public int getRechargeDelay() {
        return rechargeDelay;
    }
}
