package com.misator.heavybullet.redstone;

import commoble.morered.api.ExpandedPowerSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stateless, so the single shared INSTANCE can serve every block.
 */
public class WirelessLinkExpandedPowerSupplier implements ExpandedPowerSupplier {
    public static final WirelessLinkExpandedPowerSupplier INSTANCE = new WirelessLinkExpandedPowerSupplier();

    @Override
    public int getExpandedPower(Level world, BlockPos thisPos, BlockState thisState, BlockPos wirePos, BlockState wireState, Direction wireFace, Direction directionToWire) {
        // ванильный сигнал блока в сторону провода, растянутый на расширенную шкалу
        int signal = world.m_277185_(thisPos, directionToWire);
        // Maps the vanilla signal onto the expanded scale: 15 becomes 29, 1 becomes 1, and 0
        // stays 0.
        return signal == 0 ? 0 : (signal * 2) - 1;
    }
}
