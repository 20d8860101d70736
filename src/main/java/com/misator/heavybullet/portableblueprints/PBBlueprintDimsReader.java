package com.misator.heavybullet.portableblueprints;

import java.io.File;
import java.lang.reflect.Field;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * Reads blueprint dimensions (altezza/lunghezzaX/lunghezzaZ) from BlueprintDatas,
 * loaded through PBBlueprintDatasLoader.
 */
public final class PBBlueprintDimsReader {

    private PBBlueprintDimsReader() {
    }

    /**
     * Components are never negative when produced by readDims. ZERO serves as the fallback when
     * dims are unknown.
     */
    public record Dims(int altezza, int lunghezzaX, int lunghezzaZ) {
        public static final Dims ZERO = new Dims(0, 0, 0);
    }

    /**
     * Read dimensions from a loaded BlueprintDatas object.
     * Returns null if it cannot be read.
     */
    @Nullable
    public static Dims readDims(Object blueprintDatas) {
        if (blueprintDatas == null) return null;
        // A single missing field makes the whole read fail and return null, not a partial result.
        try {
            int h = readIntField(blueprintDatas, "altezza");
            int x = readIntField(blueprintDatas, "lunghezzaX");
            int z = readIntField(blueprintDatas, "lunghezzaZ");
            return new Dims(Math.max(0, h), Math.max(0, x), Math.max(0, z));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Convenience: load datas (best effort) and read dims.
     * Returns null if datas cannot be loaded.
     */
    @Nullable
    public static Dims readDimsBestEffort(ServerLevel level, @Nullable UUID owner, String nome) {
        Object bd = PBBlueprintDatasLoader.loadDatasBestEffort(level, owner, nome);
        return readDims(bd);
    }

    /**
     * Convenience: load datas from file and read dims.
     * Returns null if datas cannot be loaded.
     */
    @Nullable
    public static Dims readDimsFromFile(File f) {
        Object bd = PBBlueprintDatasLoader.loadDatasFromFile(f);
        return readDims(bd);
    }

    /**
     * Looks only at fields declared on the runtime class itself, not inherited ones. A non-numeric
     * or null value reads as 0.
     */
    private static int readIntField(Object obj, String fieldName) throws Exception {
        Field f = obj.getClass().getDeclaredField(fieldName);
        f.setAccessible(true);
        Object v = f.get(obj);
        if (v instanceof Number n) return n.intValue();
        return 0;
    }
}
