/*
 * Reads the redstone strength reaching a block from its neighbours and turns it into two
 * decisions. One is whether the stab is powered, read from the single face given by
 * facing.m_122424_(). The other is whether a spin control signal is present, read from two pairs
 * of side faces chosen by the face axis. Both decisions go through getNeighborFaceSignal, which
 * tries several readings of the neighbouring block in turn and clamps the result to 0..15; the two
 * property readers are its last fallbacks.
 */
package com.misator.heavybullet.slewingdrive.util;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Small redstone helpers for Slewing Drive.
 */
public final class SlewingRedstoneUtil {

    private SlewingRedstoneUtil() {
    }

    /**
     * Стаб (staff/stem block) питается только если есть сигнал на грани, ПРОТИВОПОЛОЖНОЙ facing.
     */
    public static boolean isStabPowered(Level level, BlockPos pos, Direction facing) {
        return getStabSignal(level, pos, facing) > 0;
    }

    /**
     * Null arguments give 0, so isStabPowered is then false.
     */
    public static int getStabSignal(Level level, BlockPos pos, Direction facing) {
        if (level == null || pos == null || facing == null) return 0;
        Direction opposite = facing.m_122424_();
        return getNeighborFaceSignal(level, pos, opposite);
    }

    /**
     * Pair of faces whose signal difference is the first of the two tests in
     * hasSpinSignalForActivation.
     */
    private record ControlFaces(Direction rotA, Direction rotB) {
    }

    /**
     * True exactly when either face pair carries unequal signals: the pair with the larger
     * absolute difference is kept (a tie keeps the first pair), and that value is zero only if
     * both differences are zero. For example, on a Y face with north 15, south 0, east 0 and west
     * 0, diff1 is 15 and diff2 is 0, so the result is true. face must be non-null, since its axis
     * is read first.
     */
    public static boolean hasSpinSignalForActivation(Level level, BlockPos pos, Direction face) {
        Direction.Axis axis = face.m_122434_();
        ControlFaces controlFaces = getControlFaces(face);

        int rotASignal = getNeighborFaceSignal(level, pos, controlFaces.rotA());
        int rotBSignal = getNeighborFaceSignal(level, pos, controlFaces.rotB());
        int diff1 = rotASignal - rotBSignal;

        // Second pair of control faces, chosen by the face axis
        Direction a2;
        Direction b2;

        // X and Z faces share UP/DOWN as their second pair; the default branch is not reached for
        // the three axes but keeps a2 and b2 definitely assigned.
        switch (axis) {
            case Y -> {
                a2 = Direction.EAST;
                b2 = Direction.WEST;
            }
            case X -> {
                a2 = Direction.UP;
                b2 = Direction.DOWN;
            }
            case Z -> {
                a2 = Direction.UP;
                b2 = Direction.DOWN;
            }
            default -> {
                a2 = Direction.NORTH;
                b2 = Direction.SOUTH;
            }
        }

        int p2a = getNeighborFaceSignal(level, pos, a2);
        int p2b = getNeighborFaceSignal(level, pos, b2);
        int diff2 = p2a - p2b;

        int diff = Math.abs(diff1) >= Math.abs(diff2) ? diff1 : diff2;
        return diff != 0;
    }

    private static ControlFaces getControlFaces(Direction face) {
        Direction.Axis axis = face.m_122434_();
        return switch (axis) {
            case Y -> {
                yield new ControlFaces(Direction.NORTH, Direction.SOUTH);
            }
            case X -> {
                yield new ControlFaces(Direction.NORTH, Direction.SOUTH);
            }
            case Z -> {
                yield new ControlFaces(Direction.EAST, Direction.WEST);
            }
        };
    }

    /**
     * Each reading is used only when the previous one gave zero or less: the three level and state
     * calls in order, then an integer "power" property, then a true "powered" property counted as
     * full strength 15. Any exception gives 0 instead of propagating.
     */
    public static int getNeighborFaceSignal(Level level, BlockPos pos, Direction face) {
        if (level == null || pos == null || face == null) return 0;

        BlockPos nei = pos.m_121945_(face);
        try {
            BlockState st = level.m_8055_(nei);

            int sStrong = st.m_60746_(level, nei, face);
            if (sStrong <= 0) sStrong = level.m_277185_(nei, face);
            if (sStrong <= 0) sStrong = level.m_277086_(nei);

            int s = sStrong;

            if (s <= 0) {
                s = readIntProperty(st, "power");
            }
            if (s <= 0 && hasBooleanPropertyTrue(st, "powered")) {
                s = 15;
            }

            // A power property of 20 returns 15 here, and a negative value returns 0.
            return Math.max(0, Math.min(15, s));
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Returns the first property named name that has a non-null value; a property of that name
     * that is not an IntegerProperty throws on the cast, which is caught and yields 0.
     */
    private static int readIntProperty(BlockState st, String name) {
        if (st == null || name == null) return 0;
        try {
            for (Property<?> p : st.m_61147_()) {
                if (name.equals(p.m_61708_())) {
                    IntegerProperty pi = (IntegerProperty) p;
                    Integer v = st.m_61143_(pi);
                    if (v != null) return v;
                }
            }
        } catch (Throwable ignored) {
        }
        return 0;
    }

    /**
     * Only the first property with a matching name decides the result; a non-boolean one ends in
     * the catch and gives false.
     */
    private static boolean hasBooleanPropertyTrue(BlockState st, String name) {
        if (st == null || name == null) return false;
        try {
            for (Property<?> p : st.m_61147_()) {
                if (name.equals(p.m_61708_())) {
                    BooleanProperty pb = (BooleanProperty) p;
                    Boolean v = st.m_61143_(pb);
                    return Boolean.TRUE.equals(v);
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }
}
