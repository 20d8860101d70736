/*
 * Compares two block states as equal when they belong to the same block and differ only in
 * properties this code resets. Each state is normalized, then the results are compared with
 * equals. Any states of the SLEWING_DRIVE block always count as equal. findPropertyByName is a
 * separate lookup by property name.
 */
package com.misator.heavybullet.util;

import com.misator.heavybullet.ModBlocks;

import java.util.Comparator;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockStateUtil {
    private BlockStateUtil() {}

    public static boolean equalIgnoringPowered(BlockState a, BlockState b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        // Different blocks never match, whatever their properties.
        if (a.m_60734_() != b.m_60734_()) return false;
        try {
            // If ModBlocks.SLEWING_DRIVE.get() throws, the comparison falls through to
            // normalization.
            if (a.m_60734_() == ModBlocks.SLEWING_DRIVE.get()) return true;
        } catch (Throwable ignored) {}
        BlockState na = normalizeForDiff(a);
        BlockState nb = normalizeForDiff(b);
        return na.equals(nb);
    }

    /**
     * Sets f_61448_ to false when present, then sets every boolean property to false. Integer
     * properties named power or amount go to 0 if allowed, otherwise to their lowest value. For
     * example, power over 0..15 becomes 0, and an amount over 1..8 becomes 1. Other integer and
     * enum properties keep their values.
     */
    private static BlockState normalizeForDiff(BlockState state) {
        if (state == null) return null;
        try {
            if (state.m_61138_(BlockStateProperties.f_61448_)) {
                var p = BlockStateProperties.f_61448_;
                if (p.m_6908_().contains(Boolean.FALSE)) {
                    state = state.m_61124_(p, Boolean.FALSE);
                }
            }
        } catch (Throwable ignored) {}
        try {
            // A throw part-way through leaves the state partly normalized, and that state is still
            // returned.
            for (var prop : state.m_61147_()) {
                if (prop instanceof BooleanProperty bp) {
                    if (bp.m_6908_().contains(Boolean.FALSE)) {
                        var v = Boolean.FALSE;
                        state = state.m_61124_(bp, v);
                    }
                } else if (prop instanceof IntegerProperty ip) {
                    String name = prop.m_61708_();
                    if (!"power".equals(name) && !"amount".equals(name)) continue;
                    Integer target = null;
                    if (ip.m_6908_().contains(Integer.valueOf(0))) target = Integer.valueOf(0);
                    else target = ip.m_6908_().stream().min(Comparator.naturalOrder()).orElse(null);
                    if (target != null && ip.m_6908_().contains(target)) {
                        state = state.m_61124_((IntegerProperty) ip, target);
                    }
                }
            }
        } catch (Throwable ignored) {}
        return state;
    }

    /**
     * Returns the first property whose name equals propertyName, or null for a null state or no
     * match. propertyName must be non-null, because equals is called on it.
     */
    public static Property<?> findPropertyByName(BlockState state, String propertyName) {
        if (state == null) return null;
        for (Property<?> p : state.m_61147_()) {
            if (propertyName.equals(p.m_61708_())) return p;
        }
        return null;
    }
}
