/*
 * Gives the rest of the program reflective access to a set of blueprint, placement, preview and
 * config classes that are looked up by name at runtime, so no compile-time link to them is needed.
 * Every public accessor first calls ensureLoaded, which resolves all class, method and field
 * handles once under a lock and caches them in volatile static fields; a lookup that fails leaves
 * its handle null. Each accessor then reads its handle and returns a neutral value (null, false,
 * 0, an empty string or the f_41583_ stack) when the handle or a required argument is missing.
 * Otherwise it invokes the handle and turns any Throwable into that same neutral value. Callers
 * must therefore read a neutral result as "unavailable or failed", because the two cases cannot be
 * told apart.
 */
package com.misator.heavybullet.portableblueprints;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static state and helpers; the private constructor keeps it from being instantiated.
 */
public final class PBReflectionCache {
    private PBReflectionCache() {}

    /**
     * Monitor for the one-time load in ensureLoaded, so that two threads calling it together do
     * not both run the lookups.
     */
    private static final Object LOCK = new Object();
    /**
     * Set to true only after every lookup has been attempted, including failed ones, so lookups
     * are never retried; a class that is absent at the first call stays null from then on.
     */
    private static volatile boolean loaded = false;

    // Classi
    private static volatile Class<?> CLS_BLUEPRINT;
    /**
     * Each class handle is null if Class.forName failed, and every member handle whose lookup is
     * guarded by that class is then left null too.
     */
    private static volatile Class<?> CLS_BLUEPRINT_DATAS;
    private static volatile Class<?> CLS_OPERAZIONI;
    private static volatile Class<?> CLS_PLACING_BLOCK_MANAGER;
    private static volatile Class<?> CLS_RENDER_BLUEPRINTS_PREVIEW;
    private static volatile Class<?> CLS_VISUALIZE_BLUEPRINT_DATAS;
    private static volatile Class<?> CLS_PROGRESS_BAR_PLAYER;

    private static volatile Class<?> CLS_MOD_SERVER_CONFIG;
    private static volatile Class<?> CLS_MOD_ITEMS;

    /**
     * Found with getMethod, so only public methods are matched, and invoked with a null receiver;
     * an instance method would throw there and the accessor would return its neutral value.
     */
    private static volatile Method M_GET_FILE_FOR_BLUEPRINTS;
    private static volatile Method M_BLUEPRINT_CREATE;
    private static volatile Method M_BLUEPRINT_EXISTS;
    private static volatile Method M_BLUEPRINT_REMOVE;

    // BlueprintDatas
    private static volatile Field F_BD_OFFSET;
    private static volatile Field F_BD_BLOCKS_DATA;
    private static volatile Field F_BD_NOT_SOLID_BLOCKS_DATA;
    /**
     * Unlike the static handles above, this one is invoked on a BlueprintDatas instance passed in
     * by the caller.
     */
    private static volatile Method M_BD_GET_ALL_BLOCKS_COUNT;

    // Queue
    private static volatile Method M_BLUEPRINT_ADD_STRUCTURE_TO_QUEUE;

    // Operazioni helpers
    private static volatile Method M_OP_VEC_FROM_STRING;
    private static volatile Method M_OP_VEC3I_STRING;
    private static volatile Method M_OP_GET_BLOCK_FROM_STRING;
    private static volatile Method M_OP_PROPS_TO_STATE;
    private static volatile Method M_OP_CORRECT_STACK_FROM_ID;

    // PlacingBlockManager
    private static volatile Method M_PBM_IS_REPLACEABLE;
    /**
     * Two overloads of the same method name, told apart only by the leading ServerPlayer
     * parameter; requeuePlaceBlock tries this one first.
     */
    private static volatile Method M_PBM_ADD_PLACEBLOCK_7; // (player, level, pos, state, nbt, short, delay)
    private static volatile Method M_PBM_ADD_PLACEBLOCK_6; // (level, pos, state, nbt, short, delay)

    // Visualizer/Render
    private static volatile Field F_VBD_ORIGIN_POS;         // client
    /**
     * These handles point to static fields and are read and written with a null receiver.
     */
    private static volatile Field F_VBD_VISUALIZE_BLUEPRINT; // client
    private static volatile Field F_RBP_BPD;               // client
    private static volatile Field F_RBP_PREPARED;          // client
    private static volatile Field F_BPD_VISUALIZE_BLUEPRINT_DATAS; // client

    // PB render “immediate origin” (client) - forziamo l’origine direttamente
    private static volatile Field F_RBP_ORIGIN_POS;        // Vec3
    /**
     * Written together with F_RBP_ORIGIN_POS by setPbRenderOriginImmediate, always with the same
     * Vec3.
     */
    private static volatile Field F_RBP_FINAL_ORIGIN_POS;  // Vec3

    // Progress bars
    private static volatile Method M_PB_PROGRESS_RESET;

    // VisualizeBlueprintDatas client APIs
    private static volatile Method M_VBD_NEW_VIS_4;
    /**
     * Tried by newVisualizeBlueprint only when the 4-parameter variant is missing or throws.
     */
    private static volatile Method M_VBD_NEW_VIS_6;
    // VisualizeBlueprintDatas server API
    private static volatile Method M_VBD_NEW_VIS_SERVER_4;

    // PB render cleanup client
    private static volatile Method M_RBP_DO_CLEANUP_ONLY_BLUEPRINT;

    // ModServerConfig blacklist
    private static volatile Field F_CFG_BLACKLIST_BLOCK;

    // ModItems
    private static volatile Method M_MODITEMS_GET_BLUEPRINT_ITEMS;

    // PlacingBlockManager requeue data
    private static volatile Field F_PBM_PLACEBLOCKS;
    /**
     * Bound in one step with F_PLACEBLOCK_SERVERLEVEL, so either both are set or both are null.
     */
    private static volatile Field F_PLACEBLOCK_SERVERLEVEL;
    private static volatile Field F_PLACEBLOCK_POS;

    // Blueprint.BlueprintStructure (nested)
    private static volatile Field F_STRUCT_SERVERLEVEL;
    /**
     * All three structure fields are bound together by bindStructureFieldsByClassName, or none
     * are.
     */
    private static volatile Field F_STRUCT_OWNER;
    private static volatile Field F_STRUCT_BD;

    // BlueprintDatas — nome + offset
    private static volatile Field F_STRUCTBD_NOME;
    /**
     * Resolves the same "offset" field on the same class as F_BD_OFFSET, but through a separate
     * lookup that also depends on "nome" being found.
     */
    private static volatile Field F_STRUCTBD_OFFSET;

    /**
     * Lets callers check an object's type before passing it to the accessors below, which take
     * plain Object.
     */
    public static Class<?> blueprintDatasClassOrNull() {
        ensureLoaded();
        return CLS_BLUEPRINT_DATAS;
    }

    // Blueprint
    public static File getBlueprintDir(ServerLevel world, UUID playerUuid) {
        // Null arguments return before loading is triggered; a result that is not a File also
        // becomes null.
        if (world == null || playerUuid == null) return null;
        ensureLoaded();
        Method m = M_GET_FILE_FOR_BLUEPRINTS; if (m == null) return null;
        try { Object r = m.invoke(null, world, playerUuid); return (r instanceof File) ? (File) r : null; } catch (Throwable ignored) { return null; }
    }

    /**
     * Arguments are not null-checked and go to the target as given. True only means the call
     * returned without throwing; the target's own return value is ignored.
     */
    public static boolean createBlueprint(ServerLevel world, BlockPos p1, BlockPos p2, String name, UUID uuid, boolean chunkBased, List<String> filter) {
        ensureLoaded();
        Method m = M_BLUEPRINT_CREATE; if (m == null) return false;
        try { m.invoke(null, world, p1, p2, name, uuid, chunkBased, filter); return true; } catch (Throwable ignored) { return false; }
    }

    public static boolean blueprintExists(ServerLevel world, String name, UUID uuid) {
        ensureLoaded();
        Method m = M_BLUEPRINT_EXISTS; if (m == null) return false;
        // A null or non-Boolean result counts as false, the same as a missing method or a failed
        // call.
        try { Object r = m.invoke(null, world, name, uuid); return (r instanceof Boolean) && ((Boolean) r); } catch (Throwable ignored) { return false; }
    }

    public static boolean removeBlueprintIfSupported(ServerLevel world, ServerPlayer player, String name) {
        ensureLoaded();
        // True only means no exception was thrown; it does not show whether a blueprint with that
        // name was there.
        Method m = M_BLUEPRINT_REMOVE; if (m == null) return false;
        try { m.invoke(null, world, player, name); return true; } catch (Throwable ignored) { return false; }
    }

    // BlueprintDatas
    public static boolean setBlueprintOffset(Object blueprintDatasObj, BlockPos newOffset) {
        // Stores the given BlockPos reference directly in the field, replacing the object's
        // current offset.
        if (blueprintDatasObj == null || newOffset == null) return false;
        ensureLoaded();
        Field f = F_BD_OFFSET; if (f == null) return false;
        try { f.set(blueprintDatasObj, newOffset); return true; } catch (Throwable ignored) { return false; }
    }

    public static BlockPos getBlueprintOffset(Object blueprintDatasObj) {
        if (blueprintDatasObj == null) return null;
        ensureLoaded();
        Field f = F_BD_OFFSET; if (f == null) return null;
        // Returns null for a missing field, a null value, a non-BlockPos value or a failed read
        // alike.
        try { Object v = f.get(blueprintDatasObj); return (v instanceof BlockPos) ? (BlockPos) v : null; } catch (Throwable ignored) { return null; }
    }

    @SuppressWarnings("unchecked")
    public static Map<Integer, Map<String, String>> getBlocksData(Object blueprintDatasObj) {
        if (blueprintDatasObj == null) return null;
        ensureLoaded();
        Field f = F_BD_BLOCKS_DATA; if (f == null) return null;
        try { Object v = f.get(blueprintDatasObj); return (Map<Integer, Map<String, String>>) v; } catch (Throwable ignored) { return null; }
    }

    @SuppressWarnings("unchecked")
    public static Map<Integer, Map<String, String>> getNotSolidBlocksData(Object blueprintDatasObj) {
        if (blueprintDatasObj == null) return null;
        ensureLoaded();
        Field f = F_BD_NOT_SOLID_BLOCKS_DATA; if (f == null) return null;
        try { Object v = f.get(blueprintDatasObj); return (Map<Integer, Map<String, String>>) v; } catch (Throwable ignored) { return null; }
    }

    public static boolean setBlocksData(Object blueprintDatasObj, Map<Integer, Map<String, String>> newData) {
        // Replaces the whole map reference; a null map is rejected, so the field cannot be cleared
        // through this method.
        if (blueprintDatasObj == null || newData == null) return false;
        ensureLoaded();
        Field f = F_BD_BLOCKS_DATA; if (f == null) return false;
        try { f.set(blueprintDatasObj, newData); return true; } catch (Throwable ignored) { return false; }
    }

    public static boolean setNotSolidBlocksData(Object blueprintDatasObj, Map<Integer, Map<String, String>> newData) {
        if (blueprintDatasObj == null || newData == null) return false;
        ensureLoaded();
        Field f = F_BD_NOT_SOLID_BLOCKS_DATA; if (f == null) return false;
        try { f.set(blueprintDatasObj, newData); return true; } catch (Throwable ignored) { return false; }
    }

    public static int getAllBlocksCount(Object blueprintDatasObj) {
        if (blueprintDatasObj == null) return 0;
        ensureLoaded();
        Method m = M_BD_GET_ALL_BLOCKS_COUNT; if (m == null) return 0;
        // Negative counts are clamped, so -3 becomes 0 and 42 stays 42. Zero is also returned for
        // a missing method, a non-Integer result or a failure, so it does not prove the blueprint
        // is empty.
        try { Object r = m.invoke(blueprintDatasObj); return (r instanceof Integer) ? Math.max(0, (Integer) r) : 0; } catch (Throwable ignored) { return 0; }
    }

    // Queue
    public static boolean enqueuePlacement(ServerLevel world, Object blueprintDatasObj, Player player, List<BlockPos> posXyz, boolean isBlueprintItem, short allowNbt, boolean extraFlag) {
        // posXyz is not checked and may reach the target as null. Arguments map to the target's
        // parameters by position only; the booleans are boxed by hand and allowNbt is autoboxed to
        // Short, which invoke unboxes for the short parameter.
        if (world == null || blueprintDatasObj == null || player == null) return false;
        ensureLoaded();
        Method m = M_BLUEPRINT_ADD_STRUCTURE_TO_QUEUE; if (m == null) return false;
        try { m.invoke(null, world, blueprintDatasObj, player, posXyz, isBlueprintItem ? Boolean.TRUE : Boolean.FALSE, allowNbt, extraFlag ? Boolean.TRUE : Boolean.FALSE); return true; } catch (Throwable ignored) { return false; }
    }

    // Operazioni helpers
    public static Vec3i vec3iFromString(String pos) {
        // A null or blank string returns null without triggering loading; a non-Vec3i result also
        // becomes null.
        if (pos == null || pos.isBlank()) return null;
        ensureLoaded();
        Method m = M_OP_VEC_FROM_STRING; if (m == null) return null;
        try { Object r = m.invoke(null, pos); return (r instanceof Vec3i) ? (Vec3i) r : null; } catch (Throwable ignored) { return null; }
    }

    public static String vec3iToString(Vec3i v) {
        // A null vector gives "", not null. When the method is missing or throws, the three values
        // read from the vector are joined with commas, so values 1, 64 and -5 give "1,64,-5". A
        // null result from the target becomes the text "null" through String.valueOf.
        if (v == null) return "";
        ensureLoaded();
        Method m = M_OP_VEC3I_STRING; if (m == null) return v.m_123341_() + "," + v.m_123342_() + "," + v.m_123343_();
        try { Object r = m.invoke(null, v); return String.valueOf(r); } catch (Throwable ignored) { return v.m_123341_() + "," + v.m_123342_() + "," + v.m_123343_(); }
    }

    // Risolve la blockstate target da id blocco e stringa di proprietà
    public static BlockState resolveTargetState(String minecraftId, String propertiesStr) {
        // Both handles must be bound, or the result is null; the lookup itself is done by
        // PBBlueprintDataUtil.resolveTargetState, which receives the two handles.
        ensureLoaded();
        Method mGetBlock = M_OP_GET_BLOCK_FROM_STRING;
        Method mProps = M_OP_PROPS_TO_STATE;
        if (mGetBlock == null || mProps == null) return null;
        return PBBlueprintDataUtil.resolveTargetState(mGetBlock, mProps, minecraftId, propertiesStr);
    }

    // Usa il metodo interno di Portable BP (Operazioni.getCorrectItemStackFromId)
    public static ItemStack getCorrectItemStackFromId(Block block) {
        // The f_41583_ stack is returned for a null block, a missing method, a non-ItemStack
        // result or a failure, and callers cannot tell these apart.
        if (block == null) return ItemStack.f_41583_;
        ensureLoaded();
        Method m = M_OP_CORRECT_STACK_FROM_ID; if (m == null) return ItemStack.f_41583_;
        try { Object r = m.invoke(null, block); return (r instanceof ItemStack) ? (ItemStack) r : ItemStack.f_41583_; } catch (Throwable ignored) { return ItemStack.f_41583_; }
    }

    // PlacingBlockManager helpers
    public static boolean isReplaceable(BlockState state) {
        // A null state, a missing method, a non-Boolean result or a failure all count as not
        // replaceable.
        if (state == null) return false;
        ensureLoaded();
        Method m = M_PBM_IS_REPLACEABLE; if (m == null) return false;
        try { Object r = m.invoke(null, state); return (r instanceof Boolean) && ((Boolean) r); } catch (Throwable ignored) { return false; }
    }

    public static boolean requeuePlaceBlock(ServerPlayer player, ServerLevel level, BlockPos pos, BlockState targetState, String nbtString, short quantita, long delayMillis) {
        if (level == null || pos == null || targetState == null) return false;
        ensureLoaded();
        // Floors the delay at 50 ms: 0 or -10 becomes 50, 20 becomes 50 and 200 stays 200.
        long delay = Math.max(50L, delayMillis);

        Method m7 = M_PBM_ADD_PLACEBLOCK_7;
        if (m7 != null) {
            // Once the 7-parameter overload is bound it is the only one tried: a null player or an
            // exception returns false here and never falls through to the 6-parameter overload.
            if (player == null) return false;
            try { m7.invoke(null, player, level, pos, targetState, nbtString, quantita, delay); return true; } catch (Throwable ignored) { return false; }
        }
        // Reached only when the 7-parameter overload is missing; an exception here falls through
        // to the final false.
        Method m6 = M_PBM_ADD_PLACEBLOCK_6;
        if (m6 != null) {
            try { m6.invoke(null, level, pos, targetState, nbtString, quantita, delay); return true; } catch (Throwable ignored) {}
        }
        return false;
    }

    /**
     * Reports only that an overload was found; requeuePlaceBlock can still fail, for example with
     * a null player when only the 7-parameter form exists.
     */
    public static boolean hasRequeueMethod() {
        ensureLoaded();
        return (M_PBM_ADD_PLACEBLOCK_7 != null) || (M_PBM_ADD_PLACEBLOCK_6 != null);
    }

    // Visualizer related
    public static BlockPos getVisualizeBlueprintOriginPosOrNull() {
        ensureLoaded();
        Field f = F_VBD_ORIGIN_POS; if (f == null) return null;
        // Static field read; a missing field, a non-BlockPos value or a failure all give null.
        try { Object v = f.get(null); return (v instanceof BlockPos) ? (BlockPos) v : null; } catch (Throwable ignored) { return null; }
    }

    /**
     * newPos is not checked, so passing null writes null into the field.
     */
    public static boolean setVisualizeBlueprintOriginPos(BlockPos newPos) {
        ensureLoaded();
        Field f = F_VBD_ORIGIN_POS; if (f == null) return false;
        try { f.set(null, newPos); return true; } catch (Throwable ignored) { return false; }
    }

    public static Object getVisualizeBlueprintDatasOrNull() {
        ensureLoaded();
        // The value is returned untyped; the caller must know its class.
        Field f = F_VBD_VISUALIZE_BLUEPRINT; if (f == null) return null;
        try { return f.get(null); } catch (Throwable ignored) { return null; }
    }

    // PB render preview helpers
    public static boolean setRenderPreparedFalseIfSupported() {
        ensureLoaded();
        Field f = F_RBP_PREPARED; if (f == null) return false;
        // Only ever writes false; setBoolean rejects a field that is not boolean, and that
        // exception becomes a false result.
        try { f.setBoolean(null, false); return true; } catch (Throwable ignored) { return false; }
    }

    public static Object getRenderBlueprintsPreviewBpdOrNull() {
        ensureLoaded();
        // Static field read, returned untyped.
        Field f = F_RBP_BPD; if (f == null) return null;
        try { return f.get(null); } catch (Throwable ignored) { return null; }
    }

    public static Object getBpdVisualizeBlueprintDatasOrNull(Object blueprintPreviewDataObj) {
        if (blueprintPreviewDataObj == null) return null;
        ensureLoaded();
        // Instance field read on the object passed in; null input or a missing field gives null.
        Field f = F_BPD_VISUALIZE_BLUEPRINT_DATAS; if (f == null) return null;
        try { return f.get(blueprintPreviewDataObj); } catch (Throwable ignored) { return null; }
    }

    // Imposta IMMEDIATAMENTE l'origine usata dal renderer PB
    public static boolean setPbRenderOriginImmediate(Vec3 pos) {
        // Both field handles must be bound, or nothing is written.
        if (pos == null) return false;
        ensureLoaded();
        Field f1 = F_RBP_ORIGIN_POS;
        Field f2 = F_RBP_FINAL_ORIGIN_POS;
        if (f1 == null || f2 == null) return false;
        try {
            f1.set(null, pos);
            // If this second write throws after the first succeeded, the first field keeps the new
            // value even though false is returned.
            f2.set(null, pos);
            return true;
        } catch (Throwable ignored) { return false; }
    }

    // ProgressBarBlueprintPlayer.Reset()
    public static void resetPbProgressBars() {
        ensureLoaded();
        // Silent no-op when the method is missing or fails, so the caller gets no sign of either
        // case.
        Method m = M_PB_PROGRESS_RESET; if (m == null) return;
        try { m.invoke(null); } catch (Throwable ignored) {}
    }

    // VisualizeBlueprintDatas client APIs
    public static boolean newVisualizeBlueprint(UUID uuid, String searchName) {
        // A null uuid or a null or blank name returns false before loading.
        if (uuid == null || searchName == null || searchName.isBlank()) return false;
        ensureLoaded();
        // Provo prima la versione con 4 parametri
        Method m4 = M_VBD_NEW_VIS_4;
        if (m4 != null) {
            // An exception here does not end the method; the 6-parameter fallback still runs, so
            // both calls can take effect.
            try { m4.invoke(null, uuid, searchName, true, true); return true; } catch (Throwable ignored) {}
        }
        // Fallback: versione con 6 parametri (origin ints + flag)
        Method m6 = M_VBD_NEW_VIS_6;
        if (m6 != null) {
            // Passes zeros for the three int parameters and true for the flag.
            try { m6.invoke(null, uuid, searchName, 0, 0, 0, true); return true; } catch (Throwable ignored) {}
        }
        return false;
    }

    // Variante server-side
    public static boolean newVisualizeBlueprintServer(String searchName) {
        if (searchName == null || searchName.isBlank()) return false;
        ensureLoaded();
        Method m = M_VBD_NEW_VIS_SERVER_4;
        if (m == null) return false;
        try {
            // There is a single overload and no fallback; the arguments are true, the name, true
            // and true, by position.
            m.invoke(null, true, searchName, true, true);
            return true;
        } catch (Throwable ignored) {}
        return false;
    }

    // PB render preview cleanup to clear CLIENT caches
    public static void cleanupOnlyBlueprint() {
        ensureLoaded();
        // Silent no-op when the method is missing or fails.
        Method m = M_RBP_DO_CLEANUP_ONLY_BLUEPRINT; if (m == null) return;
        try { m.invoke(null); } catch (Throwable ignored) {}
    }

    // ModServerConfig blacklist
    @SuppressWarnings("unchecked")
    public static List<String> getServerBlacklistBlocksOrNull() {
        ensureLoaded();
        // Bound with getField and without setAccessible, so it only works if blacklistBlock is
        // public. The list returned is the field's own reference, and its element type is
        // unchecked.
        Field f = F_CFG_BLACKLIST_BLOCK; if (f == null) return null;
        try {
            Object v = f.get(null);
            return (v instanceof List) ? (List<String>) v : null;
        } catch (Throwable ignored) { return null; }
    }

    // Blueprint items (ModItems.getBlueprintItems)
    @SuppressWarnings("unchecked")
    public static Collection<Item> getBlueprintItemsOrNull() {
        ensureLoaded();
        // Unchecked cast; the collection is returned as is, and its element types are never
        // verified.
        Method m = M_MODITEMS_GET_BLUEPRINT_ITEMS; if (m == null) return null;
        try {
            Object r = m.invoke(null);
            return (r instanceof Collection) ? (Collection<Item>) r : null;
        } catch (Throwable ignored) { return null; }
    }

    // Accesso a PlacingBlockManager.PlaceBlocks
    @SuppressWarnings("unchecked")
    public static List<Object> getPlaceBlocksListOrNull() {
        ensureLoaded();
        // The list returned is the field's own reference, so changes made to it change the static
        // field's list; its elements can be read with the two PlaceBlock accessors below.
        Field f = F_PBM_PLACEBLOCKS; if (f == null) return null;
        try {
            Object v = f.get(null);
            return (v instanceof List) ? (List<Object>) v : null;
        } catch (Throwable ignored) { return null; }
    }

    public static Object getPlaceBlockServerLevelOrNull(Object placeBlockInstance) {
        ensureLoaded();
        // Unlike the earlier accessors, loading runs before the null check, so even a null
        // argument triggers it.
        if (placeBlockInstance == null) return null;
        Field f = F_PLACEBLOCK_SERVERLEVEL; if (f == null) return null;
        // Returned as Object, so callers compare or cast it themselves.
        try { return f.get(placeBlockInstance); } catch (Throwable ignored) { return null; }
    }

    public static BlockPos getPlaceBlockPosOrNull(Object placeBlockInstance) {
        ensureLoaded();
        if (placeBlockInstance == null) return null;
        Field f = F_PLACEBLOCK_POS; if (f == null) return null;
        // A missing field, a non-BlockPos value or a failure all give null.
        try { Object v = f.get(placeBlockInstance); return (v instanceof BlockPos) ? (BlockPos) v : null; } catch (Throwable ignored) { return null; }
    }

    // Accesso ai campi della nested class Blueprint.BlueprintStructure
    public static Object getStructureServerLevelOrNull(Object structObj) {
        ensureLoaded();
        if (structObj == null) return null;
        // Returned untyped; the caller must know the field's type.
        Field f = F_STRUCT_SERVERLEVEL; if (f == null) return null;
        try { return f.get(structObj); } catch (Throwable ignored) { return null; }
    }

    public static Object getStructureOwnerOrNull(Object structObj) {
        ensureLoaded();
        if (structObj == null) return null;
        // Owner value returned untyped; null on a missing field or failure.
        Field f = F_STRUCT_OWNER; if (f == null) return null;
        try { return f.get(structObj); } catch (Throwable ignored) { return null; }
    }

    public static Object getStructureBdOrNull(Object structObj) {
        ensureLoaded();
        if (structObj == null) return null;
        // Returns the bd field untyped; it can be passed on to the BlueprintDatas accessors, which
        // take Object.
        Field f = F_STRUCT_BD; if (f == null) return null;
        try { return f.get(structObj); } catch (Throwable ignored) { return null; }
    }

    // BlueprintDatas (nome + offset)
    public static String getStructureBdNameOrNull(Object bdStructObj) {
        ensureLoaded();
        if (bdStructObj == null) return null;
        Field f = F_STRUCTBD_NOME; if (f == null) return null;
        // A null or non-String value gives null, the same as a missing field.
        try { Object v = f.get(bdStructObj); return (v instanceof String) ? (String) v : null; } catch (Throwable ignored) { return null; }
    }

    public static BlockPos getStructureBdOffsetOrNull(Object bdStructObj) {
        ensureLoaded();
        if (bdStructObj == null) return null;
        Field f = F_STRUCTBD_OFFSET; if (f == null) return null;
        // Reads the same field as getBlueprintOffset when both handles are bound.
        try { Object v = f.get(bdStructObj); return (v instanceof BlockPos) ? (BlockPos) v : null; } catch (Throwable ignored) { return null; }
    }

    // Cerca prima il campo dichiarato, poi quello pubblico (anche ereditato)
    private static Field getFieldAny(Class<?> cls, String name) throws NoSuchFieldException {
        // getDeclaredField finds a field of any access level declared directly on the class, but
        // not inherited ones; getField then finds a public one, inherited or not. If neither finds
        // it, the NoSuchFieldException from getField propagates, and an exception from
        // setAccessible also propagates to the caller's catch.
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException ignored) {
            Field f = cls.getField(name);
            f.setAccessible(true);
            return f;
        }
    }

    /**
     * Looks all three fields up into locals first and assigns them only after all are found, so a
     * missing one leaves the static handles as they were and returns false.
     */
    private static boolean bindStructureFieldsByClassName(String structClassName) {
        try {
            Class<?> clsStruct = Class.forName(structClassName);
            Field fLevel = getFieldAny(clsStruct, "serverLevel");
            Field fOwner = getFieldAny(clsStruct, "owner");
            Field fBd = getFieldAny(clsStruct, "bd");
            F_STRUCT_SERVERLEVEL = fLevel;
            F_STRUCT_OWNER = fOwner;
            F_STRUCT_BD = fBd;
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Double-checked locking: the volatile read of loaded skips the lock once loading is done, and
     * the second check inside the lock stops a thread that waited from loading again. Each lookup
     * has its own try/catch, so one missing member does not stop the others.
     */
    private static void ensureLoaded() {
        if (loaded) return;
        synchronized (LOCK) {
            if (loaded) return;

            // Class.forName with one argument also runs the class's static initializers, so the
            // first call here initializes every target class it can load, including those used
            // only on the client; any error this raises is caught as Throwable.
            try { CLS_BLUEPRINT = Class.forName("nimble.portable_blueprints.altro.Blueprint"); } catch (Throwable ignored) { CLS_BLUEPRINT = null; }
            try { CLS_BLUEPRINT_DATAS = Class.forName("nimble.portable_blueprints.altro.Blueprint$BlueprintDatas"); } catch (Throwable ignored) { CLS_BLUEPRINT_DATAS = null; }
            try { CLS_OPERAZIONI = Class.forName("nimble.portable_blueprints.robautile.Operazioni"); } catch (Throwable ignored) { CLS_OPERAZIONI = null; }
            try { CLS_PLACING_BLOCK_MANAGER = Class.forName("nimble.portable_blueprints.altro.PlacingBlockManager"); } catch (Throwable ignored) { CLS_PLACING_BLOCK_MANAGER = null; }
            try { CLS_RENDER_BLUEPRINTS_PREVIEW = Class.forName("nimble.portable_blueprints.Events.RenderBlueprintsPreview"); } catch (Throwable ignored) { CLS_RENDER_BLUEPRINTS_PREVIEW = null; }
            try { CLS_VISUALIZE_BLUEPRINT_DATAS = Class.forName("nimble.portable_blueprints.client.VisualizeBlueprintDatas"); } catch (Throwable ignored) { CLS_VISUALIZE_BLUEPRINT_DATAS = null; }
            try { CLS_PROGRESS_BAR_PLAYER = Class.forName("nimble.portable_blueprints.altro.ProgressBarBlueprintPlayer"); } catch (Throwable ignored) { CLS_PROGRESS_BAR_PLAYER = null; }
            try { CLS_MOD_SERVER_CONFIG = Class.forName("nimble.portable_blueprints.portable_blueprints.ModServerConfig"); } catch (Throwable ignored) { CLS_MOD_SERVER_CONFIG = null; }
            try { CLS_MOD_ITEMS = Class.forName("nimble.portable_blueprints.init.ModItems"); } catch (Throwable ignored) { CLS_MOD_ITEMS = null; }

            // getMethod needs an exact parameter list, so a boolean versus Boolean difference in
            // the target signature leaves the handle null.
            try { if (CLS_BLUEPRINT != null) M_GET_FILE_FOR_BLUEPRINTS = CLS_BLUEPRINT.getMethod("getFileForBlueprints", ServerLevel.class, UUID.class); } catch (Throwable ignored) { M_GET_FILE_FOR_BLUEPRINTS = null; }
            try { if (CLS_BLUEPRINT != null) M_BLUEPRINT_CREATE = CLS_BLUEPRINT.getMethod("CreateBlueprint", ServerLevel.class, BlockPos.class, BlockPos.class, String.class, UUID.class, boolean.class, List.class); } catch (Throwable ignored) { M_BLUEPRINT_CREATE = null; }
            try { if (CLS_BLUEPRINT != null) M_BLUEPRINT_EXISTS = CLS_BLUEPRINT.getMethod("BlueprintExist", ServerLevel.class, String.class, UUID.class); } catch (Throwable ignored) { M_BLUEPRINT_EXISTS = null; }
            try { if (CLS_BLUEPRINT != null) M_BLUEPRINT_REMOVE = CLS_BLUEPRINT.getMethod("RimuoviBlueprint", ServerLevel.class, ServerPlayer.class, String.class); } catch (Throwable ignored) { M_BLUEPRINT_REMOVE = null; }

            try { if (CLS_BLUEPRINT_DATAS != null) F_BD_OFFSET = getFieldAny(CLS_BLUEPRINT_DATAS, "offset"); } catch (Throwable ignored) { F_BD_OFFSET = null; }
            try { if (CLS_BLUEPRINT_DATAS != null) F_BD_BLOCKS_DATA = getFieldAny(CLS_BLUEPRINT_DATAS, "BlocksData"); } catch (Throwable ignored) { F_BD_BLOCKS_DATA = null; }
            try { if (CLS_BLUEPRINT_DATAS != null) F_BD_NOT_SOLID_BLOCKS_DATA = getFieldAny(CLS_BLUEPRINT_DATAS, "NotSolidBlocksData"); } catch (Throwable ignored) { F_BD_NOT_SOLID_BLOCKS_DATA = null; }
            try { if (CLS_BLUEPRINT_DATAS != null) M_BD_GET_ALL_BLOCKS_COUNT = CLS_BLUEPRINT_DATAS.getMethod("getAllBlocksCount"); } catch (Throwable ignored) { M_BD_GET_ALL_BLOCKS_COUNT = null; }

            // Needs both classes, because the BlueprintDatas class is one of the parameter types.
            try { if (CLS_BLUEPRINT != null && CLS_BLUEPRINT_DATAS != null) M_BLUEPRINT_ADD_STRUCTURE_TO_QUEUE = CLS_BLUEPRINT.getMethod("AggiungiStructureAllaCoda", ServerLevel.class, CLS_BLUEPRINT_DATAS, Player.class, List.class, boolean.class, short.class, boolean.class); } catch (Throwable ignored) { M_BLUEPRINT_ADD_STRUCTURE_TO_QUEUE = null; }

            try { if (CLS_OPERAZIONI != null) M_OP_VEC_FROM_STRING = CLS_OPERAZIONI.getMethod("getVec3iFromString", String.class); } catch (Throwable ignored) { M_OP_VEC_FROM_STRING = null; }
            try { if (CLS_OPERAZIONI != null) M_OP_VEC3I_STRING = CLS_OPERAZIONI.getMethod("getVec3iString", Vec3i.class); } catch (Throwable ignored) { M_OP_VEC3I_STRING = null; }
            try { if (CLS_OPERAZIONI != null) M_OP_GET_BLOCK_FROM_STRING = CLS_OPERAZIONI.getMethod("getBlockFromString", String.class); } catch (Throwable ignored) { M_OP_GET_BLOCK_FROM_STRING = null; }
            try { if (CLS_OPERAZIONI != null) M_OP_PROPS_TO_STATE = CLS_OPERAZIONI.getMethod("getPropertiesStringToBlock", Block.class, String.class); } catch (Throwable ignored) { M_OP_PROPS_TO_STATE = null; }
            try { if (CLS_OPERAZIONI != null) M_OP_CORRECT_STACK_FROM_ID = CLS_OPERAZIONI.getMethod("getCorrectItemStackFromId", Block.class); } catch (Throwable ignored) { M_OP_CORRECT_STACK_FROM_ID = null; }

            try { if (CLS_PLACING_BLOCK_MANAGER != null) M_PBM_IS_REPLACEABLE = CLS_PLACING_BLOCK_MANAGER.getMethod("isRimpiazzabile", BlockState.class); } catch (Throwable ignored) { M_PBM_IS_REPLACEABLE = null; }
            // Same method name as the next line; the two lookups differ only in the leading
            // ServerPlayer parameter.
            try { if (CLS_PLACING_BLOCK_MANAGER != null) M_PBM_ADD_PLACEBLOCK_7 = CLS_PLACING_BLOCK_MANAGER.getMethod("addNewPlaceBlock", ServerPlayer.class, ServerLevel.class, BlockPos.class, BlockState.class, String.class, short.class, long.class); } catch (Throwable ignored) { M_PBM_ADD_PLACEBLOCK_7 = null; }
            try { if (CLS_PLACING_BLOCK_MANAGER != null) M_PBM_ADD_PLACEBLOCK_6 = CLS_PLACING_BLOCK_MANAGER.getMethod("addNewPlaceBlock", ServerLevel.class, BlockPos.class, BlockState.class, String.class, short.class, long.class); } catch (Throwable ignored) { M_PBM_ADD_PLACEBLOCK_6 = null; }

            try { if (CLS_VISUALIZE_BLUEPRINT_DATAS != null) F_VBD_ORIGIN_POS = getFieldAny(CLS_VISUALIZE_BLUEPRINT_DATAS, "originPosVisualizeBlueprint"); } catch (Throwable ignored) { F_VBD_ORIGIN_POS = null; }
            try { if (CLS_VISUALIZE_BLUEPRINT_DATAS != null) F_VBD_VISUALIZE_BLUEPRINT = getFieldAny(CLS_VISUALIZE_BLUEPRINT_DATAS, "VisualizeBlueprint"); } catch (Throwable ignored) { F_VBD_VISUALIZE_BLUEPRINT = null; }

            try { if (CLS_RENDER_BLUEPRINTS_PREVIEW != null) F_RBP_BPD = getFieldAny(CLS_RENDER_BLUEPRINTS_PREVIEW, "BPD"); } catch (Throwable ignored) { F_RBP_BPD = null; }
            try { if (CLS_RENDER_BLUEPRINTS_PREVIEW != null) F_RBP_PREPARED = getFieldAny(CLS_RENDER_BLUEPRINTS_PREVIEW, "prepared"); } catch (Throwable ignored) { F_RBP_PREPARED = null; }

            // PB render origins (client) — Vec3
            try { if (CLS_RENDER_BLUEPRINTS_PREVIEW != null) F_RBP_ORIGIN_POS = getFieldAny(CLS_RENDER_BLUEPRINTS_PREVIEW, "originPos"); } catch (Throwable ignored) { F_RBP_ORIGIN_POS = null; }
            try { if (CLS_RENDER_BLUEPRINTS_PREVIEW != null) F_RBP_FINAL_ORIGIN_POS = getFieldAny(CLS_RENDER_BLUEPRINTS_PREVIEW, "finalOriginPos"); } catch (Throwable ignored) { F_RBP_FINAL_ORIGIN_POS = null; }

            try {
                // This class is only used to find the field and is not cached itself.
                Class<?> clsBpd = Class.forName("nimble.portable_blueprints.client.BlueprintsPreviewMethods$BlueprintPreviewData");
                F_BPD_VISUALIZE_BLUEPRINT_DATAS = getFieldAny(clsBpd, "visualizeBlueprintDatas");
            } catch (Throwable ignored) { F_BPD_VISUALIZE_BLUEPRINT_DATAS = null; }

            // ProgressBarBlueprintPlayer.Reset()
            try {
                if (CLS_PROGRESS_BAR_PLAYER != null) {
                    // getDeclaredMethod plus setAccessible reaches a non-public Reset, but only
                    // one declared on this class, not an inherited one.
                    Method m = CLS_PROGRESS_BAR_PLAYER.getDeclaredMethod("Reset");
                    m.setAccessible(true);
                    M_PB_PROGRESS_RESET = m;
                }
            } catch (Throwable ignored) { M_PB_PROGRESS_RESET = null; }

            // VisualizeBlueprintDatas.newVisualizeBlueprint(...) — versione client con 4 parametri
            try {
                if (CLS_VISUALIZE_BLUEPRINT_DATAS != null) {
                    // getMethod only matches a public method with exactly these parameter types.
                    M_VBD_NEW_VIS_4 = CLS_VISUALIZE_BLUEPRINT_DATAS.getMethod("newVisualizeBlueprint", UUID.class, String.class, boolean.class, boolean.class);
                }
            } catch (Throwable ignored) { M_VBD_NEW_VIS_4 = null; }

            // Fallback: versione con 6 parametri (origin ints + flag)
            try {
                if (CLS_VISUALIZE_BLUEPRINT_DATAS != null) {
                    M_VBD_NEW_VIS_6 = CLS_VISUALIZE_BLUEPRINT_DATAS.getMethod("newVisualizeBlueprint", UUID.class, String.class, int.class, int.class, int.class, boolean.class);
                }
            } catch (Throwable ignored) { M_VBD_NEW_VIS_6 = null; }

            // VisualizeBlueprintDatas.newVisualizeBlueprint(...) — versione server-side con 4 parametri
            try {
                if (CLS_VISUALIZE_BLUEPRINT_DATAS != null) {
                    // Same name as the two lookups above; only the leading boolean parameter sets
                    // it apart.
                    M_VBD_NEW_VIS_SERVER_4 = CLS_VISUALIZE_BLUEPRINT_DATAS.getMethod("newVisualizeBlueprint", boolean.class, String.class, boolean.class, boolean.class);
                }
            } catch (Throwable ignored) { M_VBD_NEW_VIS_SERVER_4 = null; }

            try {
                if (CLS_RENDER_BLUEPRINTS_PREVIEW != null) {
                    // Bound the same way as Reset, so a non-public method declared on this class
                    // is reachable.
                    Method m = CLS_RENDER_BLUEPRINTS_PREVIEW.getDeclaredMethod("doCleanupOnlyBlueprint");
                    m.setAccessible(true);
                    M_RBP_DO_CLEANUP_ONLY_BLUEPRINT = m;
                }
            } catch (Throwable ignored) { M_RBP_DO_CLEANUP_ONLY_BLUEPRINT = null; }

            // Public-only lookup, unlike the getFieldAny lookups, which also reach non-public
            // declared fields.
            try { if (CLS_MOD_SERVER_CONFIG != null) F_CFG_BLACKLIST_BLOCK = CLS_MOD_SERVER_CONFIG.getField("blacklistBlock"); } catch (Throwable ignored) { F_CFG_BLACKLIST_BLOCK = null; }
            try { if (CLS_MOD_ITEMS != null) M_MODITEMS_GET_BLUEPRINT_ITEMS = CLS_MOD_ITEMS.getMethod("getBlueprintItems"); } catch (Throwable ignored) { M_MODITEMS_GET_BLUEPRINT_ITEMS = null; }

            try { if (CLS_PLACING_BLOCK_MANAGER != null) F_PBM_PLACEBLOCKS = getFieldAny(CLS_PLACING_BLOCK_MANAGER, "PlaceBlocks"); } catch (Throwable ignored) { F_PBM_PLACEBLOCKS = null; }
            try {
                // Both fields share one try, so if blockPos is missing after serverLevel was
                // bound, the catch resets both to null.
                Class<?> clsPlaceBlock = Class.forName("nimble.portable_blueprints.altro.PlacingBlockManager$PlaceBlock");
                F_PLACEBLOCK_SERVERLEVEL = getFieldAny(clsPlaceBlock, "serverLevel");
                F_PLACEBLOCK_POS = getFieldAny(clsPlaceBlock, "blockPos");
            } catch (Throwable ignored) { F_PLACEBLOCK_SERVERLEVEL = null; F_PLACEBLOCK_POS = null; }

            // Leggi campi di Blueprint.BlueprintStructure (nested)
            if (!bindStructureFieldsByClassName("nimble.portable_blueprints.altro.Blueprint$BlueprintStructure")) {
                F_STRUCT_SERVERLEVEL = null; F_STRUCT_OWNER = null; F_STRUCT_BD = null;
            }

            // Leggi campi di BlueprintDatas — nome e offset
            try {
                // "nome" is looked up first and a failure on either name resets both, so
                // F_STRUCTBD_OFFSET can be null while F_BD_OFFSET is bound.
                if (CLS_BLUEPRINT_DATAS != null) {
                    F_STRUCTBD_NOME = getFieldAny(CLS_BLUEPRINT_DATAS, "nome");
                    F_STRUCTBD_OFFSET = getFieldAny(CLS_BLUEPRINT_DATAS, "offset");
                }
            } catch (Throwable ignored) { F_STRUCTBD_NOME = null; F_STRUCTBD_OFFSET = null; }

            // Written last, after all handle assignments, so a thread that sees true on the fast
            // path also sees every handle this load set.
            loaded = true;
        }
    }
}
