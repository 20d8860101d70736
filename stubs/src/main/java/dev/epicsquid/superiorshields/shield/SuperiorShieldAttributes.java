// Stand-in for Superior Shields: only the members this mod calls.
package dev.epicsquid.superiorshields.shield;

public class SuperiorShieldAttributes {
    private final int capacity;
    private final int rate;
    private final int delay;

    public SuperiorShieldAttributes(int capacity, int rate, int delay) {
        this.capacity = capacity;
        this.rate = rate;
        this.delay = delay;
    }

    public int getCapacity() {
        return capacity;
    }

    public int getRate() {
        return rate;
    }

    public int getDelay() {
        return delay;
    }
}
