/*
 * Reaches the Curios API only through reflection on class and method names, so every call degrades
 * to an empty stack, false, an empty collection or 0 when Curios is absent or a lookup fails. Each
 * public method first checks presence (cached once in curiosPresent). It then resolves the
 * entity's curios handler with getCuriosHandler and picks a stacks handler per slot id with
 * getStacksHandler. Slot contents are then read or written through the normal or cosmetic
 * inventory's getSlots, getStackInSlot and setStackInSlot. Slot ids come from getAllPlayerSlotIds,
 * and getPlayerCuriosSlotSizes also tries several aggregate-map methods on the handler as a
 * fallback.
 */
package com.misator.heavybullet.backpack.protectedslots;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Reflection helper for Curios API integration.
 * All access to Curios is done via reflection - zero compile-time dependency.
 */
public class CuriosReflectionHelper {

    /**
     * One slot entry as listed by listCuriosStacks. It has no flag for normal versus cosmetic, so
     * both kinds appear under the same slotId and index.
     */
    public static class CuriosEntry {
        public final String slotId;    // e.g., "belt"
        public final int index;        // 0..N-1 (index within the slot's stacks handler)
        public final ItemStack stack;  // ItemStack (never null, may be EMPTY)
        public CuriosEntry(String slotId, int index, ItemStack stack) {
            this.slotId = slotId;
            this.index = index;
            // A null stack becomes the empty-stack constant, so stack is never null.
            this.stack = stack == null ? ItemStack.f_41583_ : stack.m_41777_();
        }
    }

    /**
     * Null means presence has not been checked yet. After the first check the answer stays fixed
     * for the life of the class, and volatile makes the stored value visible to other threads.
     */
    private static volatile Boolean curiosPresent = null;

    public static boolean isCuriosPresent() {
        if (curiosPresent != null) return curiosPresent;
        try {
            // Any Throwable while loading the class, not only a missing class, is cached as
            // absent.
            Class.forName("top.theillusivec4.curios.api.CuriosApi");
            curiosPresent = true;
        } catch (Throwable t) {
            curiosPresent = false;
        }
        return curiosPresent;
    }

    /**
     * Returns ItemStack for given slotId/index (copy) or EMPTY if not present/Curios missing.
     */
    public static ItemStack getCuriosStack(Player player, String slotId, int index) {
        if (!isCuriosPresent() || player == null) return ItemStack.f_41583_;
        try {
            Object handler = getCuriosHandler(player);
            if (handler == null) return ItemStack.f_41583_;
            Object stacksHandler = getStacksHandler(handler, slotId);
            if (stacksHandler == null) return ItemStack.f_41583_;
            // The normal inventory is tried first, then the cosmetic one at the same index.
            // Example: empty normal slot 0 with a filled cosmetic slot 0 returns the cosmetic
            // stack; both empty gives the empty constant.
            ItemStack s = getStackFromStacksHandler(stacksHandler, index, false);
            if (s != null && !s.m_41619_()) return s.m_41777_();
            s = getStackFromStacksHandler(stacksHandler, index, true);
            if (s != null && !s.m_41619_()) return s.m_41777_();
        } catch (Throwable ignored) {}
        return ItemStack.f_41583_;
    }

    /**
     * Set ItemStack to slot/index. Returns true if operation likely succeeded (best-effort).
     */
    public static boolean setCuriosStack(Player player, String slotId, int index, ItemStack stack) {
        if (!isCuriosPresent() || player == null) return false;
        try {
            Object handler = getCuriosHandler(player);
            if (handler == null) return false;
            Object stacksHandler = getStacksHandler(handler, slotId);
            if (stacksHandler == null) return false;
            // Writes go only to the normal inventory, never the cosmetic one.
            Object inv = invokeNoArg(stacksHandler, "getStacks");
            if (inv == null) return false;
            Integer slots = (Integer) invokeNoArg(inv, "getSlots");
            if (slots == null) return false;
            // An index outside 0..getSlots-1 is rejected before any write.
            if (index < 0 || index >= slots) return false;
            // invoke swallows its own failures, so true means the call was made and the index was
            // in range, not that the slot changed.
            invoke(inv, "setStackInSlot", new Class[]{int.class, ItemStack.class}, index, stack == null ? ItemStack.f_41583_ : stack);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * List curios stacks for player. Optionally include empty slots (nonEmptyOnly=false).
     */
    public static List<CuriosEntry> listCuriosStacks(Player player, boolean nonEmptyOnly) {
        List<CuriosEntry> out = new ArrayList<>();
        if (!isCuriosPresent() || player == null) return out;
        try {
            Object handler = getCuriosHandler(player);
            if (handler == null) return out;
            Collection<String> slotIds = getAllPlayerSlotIds(player);
            // getPlayerCuriosSlotSizes starts with the same id lookup that just came back empty,
            // so only its aggregate-map branch can add ids here.
            if (slotIds.isEmpty()) {
                // Try to get slot sizes map (safely) and fall back to map keys
                Map<String, Integer> sizes = getPlayerCuriosSlotSizes(player);
                slotIds = sizes.keySet();
            }
            for (String id : slotIds) {
                Object stacksHandler = getStacksHandler(handler, id);
                if (stacksHandler == null) continue;
                // Normal entries for a slot id are added before its cosmetic ones, so order is the
                // only way to tell them apart.
                addStacksFromHandler(out, id, stacksHandler, nonEmptyOnly, false);
                addStacksFromHandler(out, id, stacksHandler, nonEmptyOnly, true);
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * Get sizes of Curios slots for a player.
     * Returns map slotId -> number of normal stack slots.
     */
    public static Map<String, Integer> getPlayerCuriosSlotSizes(Player player) {
        // LinkedHashMap keeps slot ids in the order they were found.
        Map<String, Integer> out = new LinkedHashMap<>();
        if (!isCuriosPresent() || player == null) return out;
        try {
            Object handler = getCuriosHandler(player);
            if (handler == null) return out;

            // Best-effort: first try to get slot ids from existing helpers
            Collection<String> ids = getAllPlayerSlotIds(player);
            if (ids.isEmpty()) {
                // If no ids found, try known aggregated accessors on the handler, if available
                Object curiosMapObj = tryInvokeFirst(handler, new String[]{"getCurios","getCurioMap","getCuriosHandlers","getCurioHandlers"}, new Class[][]{new Class[0],new Class[0],new Class[0],new Class[0]}, new Object[][]{new Object[0],new Object[0],new Object[0],new Object[0]});
                if (curiosMapObj instanceof Map<?,?>) {
                    Map<?,?> curiosMap = (Map<?,?>) curiosMapObj;
                    for (Map.Entry<?,?> e : curiosMap.entrySet()) {
                        String slotId = String.valueOf(e.getKey());
                        int size = getNormalStacksSize(e.getValue());
                        out.put(slotId, size);
                    }
                    // Returns straight from the aggregate map. If no map was found and ids is
                    // empty, the loop below adds nothing and the result is empty.
                    return out;
                }
            }

            // Otherwise, ask for stacks handler for each id and get its stacks handler size
            for (String id : ids) {
                Object stacksHandler = getStacksHandler(handler, id);
                // A missing stacks handler is recorded with size 0 rather than skipped, and only
                // normal slots are counted.
                int size = getNormalStacksSize(stacksHandler);
                out.put(id, size);
            }
        } catch (Throwable ignored) {}
        return out;
    }

    // -----------------------
    // Internal reflection helpers
    // -----------------------

    private static Object getCuriosHandler(LivingEntity entity) {
        try {
            Class<?> curiosApi = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Method getCuriosInventory = curiosApi.getMethod("getCuriosInventory", LivingEntity.class);
            // getCuriosInventory returns a wrapper that must be resolved to reach the handler
            // itself.
            Object lazyOpt = getCuriosInventory.invoke(null, entity);
            if (lazyOpt == null) return null;
            // Try resolve() method first
            Method resolve = lazyOpt.getClass().getMethod("resolve");
            Object opt = resolve.invoke(lazyOpt);
            if (opt instanceof java.util.Optional<?>) {
                java.util.Optional<?> optional = (java.util.Optional<?>) opt;
                if (optional.isPresent()) return optional.get();
            }
            // Fallback: try orElse(null) method if available
            try {
                // Reached only when resolve gave an empty or non-Optional result; orElse(null) may
                // itself return null.
                Method orElse = lazyOpt.getClass().getMethod("orElse", Object.class);
                Object val = orElse.invoke(lazyOpt, (Object) null);
                return val;
            } catch (Throwable ignored) {}
        } catch (Throwable ignored) {}
        return null;
    }

    private static Object getStacksHandler(Object curiosHandler, String slotId) {
        try {
            Method m = curiosHandler.getClass().getMethod("getStacksHandler", String.class);
            Object opt = m.invoke(curiosHandler, slotId);
            // A result that is not an Optional, or an empty Optional, is treated as no handler for
            // that slot id.
            if (!(opt instanceof java.util.Optional<?>)) return null;
            java.util.Optional<?> optional = (java.util.Optional<?>) opt;
            if (!optional.isPresent()) return null;
            return optional.get();
        } catch (Throwable ignored) {}
        return null;
    }

    private static int getNormalStacksSize(Object stacksHandler) {
        try {
            if (stacksHandler == null) return 0;
            Object inv = invokeNoArg(stacksHandler, "getStacks");
            if (inv == null) return 0;
            Integer slots = (Integer) invokeNoArg(inv, "getSlots");
            return slots == null ? 0 : slots;
        } catch (Throwable ignored) {}
        return 0;
    }

    /**
     * Appends entries in place, so a failure partway keeps the entries already added. Results that
     * are not ItemStack become the empty constant; with nonEmptyOnly false, empty slots are listed
     * too.
     */
    private static void addStacksFromHandler(List<CuriosEntry> out, String slotId, Object stacksHandler, boolean nonEmptyOnly, boolean cosmetic) {
        try {
            String methodName = cosmetic ? "getCosmeticStacks" : "getStacks";
            Object inv = invokeNoArg(stacksHandler, methodName);
            if (inv == null) return;
            Integer slots = (Integer) invokeNoArg(inv, "getSlots");
            if (slots == null || slots <= 0) return;
            // The Method is looked up once per inventory, then reused for every index.
            Method getStackInSlot = inv.getClass().getMethod("getStackInSlot", int.class);
            for (int i = 0; i < slots; i++) {
                Object res = getStackInSlot.invoke(inv, i);
                ItemStack st = res instanceof ItemStack ? (ItemStack) res : ItemStack.f_41583_;
                if (!nonEmptyOnly || (st != null && !st.m_41619_())) {
                    out.add(new CuriosEntry(slotId, i, st));
                }
            }
        } catch (Throwable ignored) {}
    }

    private static ItemStack getStackFromStacksHandler(Object stacksHandler, int index, boolean cosmetic) {
        try {
            String methodName = cosmetic ? "getCosmeticStacks" : "getStacks";
            Object inv = invokeNoArg(stacksHandler, methodName);
            if (inv == null) return ItemStack.f_41583_;
            Integer slots = (Integer) invokeNoArg(inv, "getSlots");
            if (slots == null) return ItemStack.f_41583_;
            // An out-of-range index returns the empty constant instead of calling into Curios.
            if (index < 0 || index >= slots) return ItemStack.f_41583_;
            Object result = invoke(inv, "getStackInSlot", new Class[]{int.class}, index);
            return result instanceof ItemStack ? (ItemStack) result : ItemStack.f_41583_;
        } catch (Throwable ignored) {}
        return ItemStack.f_41583_;
    }

    /**
     * Try to get the list of all Curios slot IDs for a player using several fallbacks:
     * CuriosApi.getPlayerSlots(Player), then CuriosApi.getSlots(Level).
     * Returns an empty list if neither yields any slot IDs.
     */
    private static Collection<String> getAllPlayerSlotIds(Player player) {
        // 1) Try CuriosApi.getPlayerSlots(Player)
        try {
            Class<?> curiosApi = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            // The first source whose map is non-empty wins, and its keys are turned into strings
            // with String.valueOf.
            Method getPlayerSlots = curiosApi.getMethod("getPlayerSlots", Class.forName("net.minecraft.world.entity.player.Player"));
            Object map = getPlayerSlots.invoke(null, player);
            if (map instanceof Map<?,?>) {
                Map<?,?> m = (Map<?,?>) map;
                if (!m.isEmpty()) {
                    List<String> ids = new ArrayList<>();
                    for (Object k : m.keySet()) ids.add(String.valueOf(k));
                    return ids;
                }
            }
        } catch (Throwable ignored) {}

        // 2) Try CuriosApi.getSlots(Level) style (defensive)
        try {
            Class<?> curiosApi = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Method getSlots = curiosApi.getMethod("getSlots", Class.forName("net.minecraft.world.level.Level"));
            // The second source takes the player's level from m_9236_() as its Level argument.
            Object map = getSlots.invoke(null, player.m_9236_());
            if (map instanceof Map<?,?>) {
                Map<?,?> m = (Map<?,?>) map;
                if (!m.isEmpty()) {
                    List<String> ids = new ArrayList<>();
                    for (Object k : m.keySet()) ids.add(String.valueOf(k));
                    return ids;
                }
            }
        } catch (Throwable ignored) {}

        return Collections.emptyList();
    }

    // ---------- tiny reflection helpers ----------
    private static Object invokeNoArg(Object target, String methodName) {
        try {
            // getMethod finds only public methods, inherited ones included. setAccessible allows
            // the call when the declaring class itself is not public.
            Method m = target.getClass().getMethod(methodName);
            m.setAccessible(true);
            return m.invoke(target);
        } catch (Throwable t) {
            // Any failure, including one thrown by the target method, gives null, which looks the
            // same as a real null result.
            return null;
        }
    }

    private static Object invoke(Object target, String methodName, Class<?>[] paramTypes, Object... args) {
        try {
            Method m = target.getClass().getMethod(methodName, paramTypes);
            m.setAccessible(true);
            return m.invoke(target, args);
        } catch (Throwable t) {
            return null;
        }
    }

    private static Object tryInvokeFirst(Object target, String[] names, Class<?>[][] sigs, Object[][] args) {
        for (int i = 0; i < names.length; i++) {
            try {
                Method m = target.getClass().getMethod(names[i], sigs[i]);
                m.setAccessible(true);
                return m.invoke(target, args[i]);
            } catch (Throwable ignored) {}
        }
        return null;
    }
}
