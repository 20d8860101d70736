/*
 * Corrects the direction on a block state built from a properties XML string, after
 * getPropertiesStringToBlock returns. The XML is scanned for a facing or horizontal_facing entry,
 * and its value is turned into a Direction. That Direction is then set on the property of the same
 * name on the returned state, trying facing first. The return value is replaced only when a
 * property actually changed; otherwise the original state passes through.
 */
package com.misator.heavybullet.mixin.portableblueprints;

import java.util.Iterator;
import java.util.Locale;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Compat repair for nimble.portable_blueprints.robautile.Operazioni.getPropertiesStringToBlock(...):
 * re-reads "facing" / "horizontal_facing" from the properties XML and applies it to the
 * matching property of the resulting BlockState.
 *
 * This mixin only tweaks the resulting BlockState.
 */
@Pseudo
@Mixin(targets = "nimble.portable_blueprints.robautile.Operazioni", remap = false)
public abstract class MixinPBOperazioniStateFacingFix {

    @Inject(
            method = "getPropertiesStringToBlock(Lnet/minecraft/world/level/block/Block;Ljava/lang/String;)Lnet/minecraft/world/level/block/state/BlockState;",
            at = @At("RETURN"), cancellable = true, remap = false, require = 0
    )
    private static void heavybullet_fixFacingSynonyms(Block blocco, String proprieta, CallbackInfoReturnable<BlockState> cir) {
        BlockState st = cir.getReturnValue();
        // Null or empty inputs leave the original result untouched.
        if (st == null || blocco == null || proprieta == null || proprieta.isEmpty()) return;

        // These are plain substring checks for the name tags; no XML parser is used.
        boolean hasFacingKey = proprieta.contains("<name>facing</name>");
        boolean hasHorizKey = proprieta.contains("<name>horizontal_facing</name>");
        if (!hasFacingKey && !hasHorizKey) return;

        Direction parsedFacing = null;
        // Always prefer XML "facing" if present
        if (hasFacingKey) parsedFacing = readDirectionProperty(proprieta, "facing");
        // If facing missing/unparsable, try "horizontal_facing"
        if (parsedFacing == null && hasHorizKey) parsedFacing = readDirectionProperty(proprieta, "horizontal_facing");
        // Example: "<name>facing</name><value> North </value>" gives NORTH, while an unknown word
        // such as "left" gives null and the state is kept.
        if (parsedFacing == null) return;

        // Find available props on the state
        Property<?> propFacing = findPropertyByName(st, "facing");
        Property<?> propHoriz = findPropertyByName(st, "horizontal_facing");

        // Changes are detected by identity, because tryApplyDirection returns the very instance it
        // was given whenever it changes nothing.
        BlockState out = st;

        // 1) Try to set "facing" with RAW parsed Direction (DO NOT normalize)
        BlockState t1 = tryApplyDirection(out, propFacing, parsedFacing);
        if (t1 != out) {
            out = t1;
        } else if (parsedFacing.m_122434_().m_122479_()) {
            // 2) If the parsed direction is horizontal we can apply it to horizontal_facing
            BlockState t2 = tryApplyDirection(out, propHoriz, parsedFacing);
            // This is reached only when facing could not take the value and the axis check on the
            // parsed direction passes.
            if (t2 != out) out = t2;
        }

        // Replacing the return value only on change keeps the original result for states that have
        // neither matching property.
        if (out != st) cir.setReturnValue(out);
    }

    @Unique
    private static BlockState tryApplyDirection(BlockState st, Property<?> prop, Direction dir) {
        // A null property means the state has no property of that name, so nothing is applied.
        if (st == null || prop == null || dir == null) return st;
        try {
            @SuppressWarnings("unchecked")
            Property<Direction> p = (Property<Direction>) prop;
            // IMPORTANT: only apply if the property accepts this exact Direction value
            if (!p.m_61709_().isInstance(dir)) return st;
            // Any exception while setting the value returns st unchanged.
            return st.m_61124_(p, dir);
        } catch (Throwable ignored) {
            return st;
        }
    }

    @Unique
    private static Property<?> findPropertyByName(BlockState st, String name) {
        if (st == null || name == null) return null;
        try {
            // The first property on the state whose name matches exactly is returned, or null if
            // none does.
            for (Property<?> p : st.m_61147_()) {
                if (name.equals(p.m_61708_())) return p;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    @Unique
    private static Direction readDirectionProperty(String propsXml, String key) {
        String raw = readRawValue(propsXml, key);
        if (raw == null) return null;
        // Case and surrounding whitespace are ignored; only the six direction names map to a
        // Direction, and anything else gives null.
        raw = raw.trim().toLowerCase(Locale.ROOT);
        if (raw.isEmpty()) return null;
        return switch (raw) {
            case "north" -> Direction.NORTH;
            case "south" -> Direction.SOUTH;
            case "east" -> Direction.EAST;
            case "west" -> Direction.WEST;
            case "up" -> Direction.UP;
            case "down" -> Direction.DOWN;
            default -> null;
        };
    }

    @Unique
    private static String readRawValue(String propsXml, String key) {
        try {
            if (propsXml == null || key == null) return null;
            String tag = "<name>" + key + "</name>";
            // The value is taken from the first <value> element after the name tag, up to the next
            // </value>.
            int i = propsXml.indexOf(tag);
            if (i < 0) return null;
            int v1 = propsXml.indexOf("<value>", i);
            if (v1 < 0) return null;
            int v2 = propsXml.indexOf("</value>", v1);
            // indexOf from v1 returns either -1 or a position past v1, so this check rejects only
            // a missing closing tag.
            if (v2 <= v1) return null;
            return propsXml.substring(v1 + "<value>".length(), v2);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
