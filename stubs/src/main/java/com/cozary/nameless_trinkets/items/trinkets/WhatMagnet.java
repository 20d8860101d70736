// Stand-in for Nameless Trinkets: only the members this mod calls.
package com.cozary.nameless_trinkets.items.trinkets;

public class WhatMagnet {
    public static final WhatMagnet INSTANCE = new WhatMagnet();
    private final Stats config = new Stats();

    public Stats getConfig() {
        return config;
    }

    public static class Stats {
        public boolean isEnable;
        public double range;
    }
}
