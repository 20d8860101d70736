/*
 * Parses blueprint block-data strings made of an id between bid tags followed by a property
 * string, turns stored coordinates into local offsets, and maps local offsets onto world
 * positions. extractBid and extractProps split one entry, and resolveTargetState turns the two
 * parts into a BlockState through two reflected methods supplied by the caller. The methods keep
 * no state and answer bad input with null instead of throwing.
 */
package com.misator.heavybullet.portableblueprints;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Small helpers for parsing blueprint block data and resolving positions.
 */
public final class PBBlueprintDataUtil {

    private PBBlueprintDataUtil() {
    }

    public static String extractBid(String blockData) {
        if (blockData == null) return null;
        try {
            int start = blockData.indexOf("<bid>");
            if (start < 0) return null;
            int end = blockData.indexOf("</bid>", start);
            if (end <= start) return null;
            // start + 5 skips the five characters of the opening tag; e.g. "<bid>stone</bid>"
            // gives start 0 and end 10, so substring(5, 10) returns "stone".
            return blockData.substring(start + 5, end);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static String extractProps(String blockData) {
        if (blockData == null) return null;
        try {
            // The first closing tag is searched from the start of the string, whether or not an
            // opening tag precedes it.
            int end = blockData.indexOf("</bid>");
            if (end < 0) return null;
            String props = blockData.substring(end + "</bid>".length());
            // An entry with nothing after the closing tag yields the literal "null", which
            // resolveTargetState treats like no properties and answers with the block's default
            // state.
            return props.isEmpty() ? "null" : props;
        } catch (Throwable ignored) {
            return null;
        }
    }

    // Coordinates far from the origin are treated as absolute and shifted by the offset.
    public static Vec3i normalizeLocal(Vec3i raw, BlockPos offset) {
        if (raw == null) return null;
        if (offset == null) return raw;
        int rx = raw.m_123341_();
        int ry = raw.m_123342_();
        int rz = raw.m_123343_();
        // Any one axis beyond 100000 shifts all three; e.g. raw (100010, 64, 100020) with offset
        // (100000, 0, 100000) becomes (10, 64, 20).
        if (Math.abs(rx) > 100000 || Math.abs(ry) > 100000 || Math.abs(rz) > 100000) {
            return new Vec3i(rx - offset.m_123341_(), ry - offset.m_123342_(), rz - offset.m_123343_());
        }
        return raw;
    }

    /**
     * Both methods are invoked with a null receiver: the first maps the id string to a Block, the
     * second applies the property string to that Block.
     */
    public static BlockState resolveTargetState(Method mGetBlockFromString, Method mPropsToState, String bid, String propsStr) {
        if (mGetBlockFromString == null || mPropsToState == null) return null;
        if (bid == null || bid.isBlank()) return null;

        Block targetBlock;
        try {
            Object resolved = mGetBlockFromString.invoke(null, bid);
            if (!(resolved instanceof Block block)) return null;
            targetBlock = block;
        } catch (Throwable ignored) {
            return null;
        }

        // A failed or non-BlockState property parse also falls back to the default state, so only
        // an id that can't be resolved makes this return null.
        if (propsStr == null || propsStr.isBlank() || "null".equals(propsStr)) {
            return targetBlock.m_49966_();
        }

        try {
            Object st = mPropsToState.invoke(null, targetBlock, propsStr);
            return (st instanceof BlockState ts) ? ts : targetBlock.m_49966_();
        } catch (Throwable ignored) {
            return targetBlock.m_49966_();
        }
    }

    /**
     * Component-wise sum, e.g. anchor (10, 64, 10) plus local (2, 0, -3) gives (12, 64, 7).
     */
    public static BlockPos resolveWorldPos(BlockPos anchor, Vec3i local) {
        if (anchor == null || local == null) return null;
        return new BlockPos(anchor.m_123341_() + local.m_123341_(), anchor.m_123342_() + local.m_123342_(), anchor.m_123343_() + local.m_123343_());
    }
}
