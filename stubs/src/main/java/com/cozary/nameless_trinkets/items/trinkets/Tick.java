// Stand-in for Nameless Trinkets: only the members this mod calls.
package com.cozary.nameless_trinkets.items.trinkets;

import net.minecraft.world.entity.LivingEntity;

public class Tick {
    public static final Tick INSTANCE = new Tick();
    private final Stats config = new Stats();

    public Stats getConfig() {
        return config;
    }

    public static boolean isValidTarget(LivingEntity entity) {
        return entity != null && entity.m_6084_();
    }

    public static class Stats {
        public boolean isEnable;
        public double rangeToActivate;
        public float playerDamagePercentage;
        public float playerHungerPercentage;
        public float entityDamagePercentage;
    }
}
