// Stand-in for Nameless Trinkets: only the members this mod calls.
package com.cozary.nameless_trinkets.items.trinkets;

public class WoodenStick {
    public static final WoodenStick INSTANCE = new WoodenStick();
    private final Stats config = new Stats();

    public Stats getConfig() {
        return config;
    }

    public static class Stats {
        public boolean isEnable;
    }
}
