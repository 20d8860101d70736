/*
 * Registers /heavybullet protectslots with scan, list, add and remove subcommands, all behind a
 * requires check on the source. scan reports selectors for the executing player's occupied slots,
 * including curios slots found through CuriosReflectionHelper, so an operator can pick one to add.
 * add, remove and list go through ProtectedSlotsManager for the source's level. Selectors are
 * trimmed and lower-cased before add and remove. Handlers return 1 on success and 0 after
 * reporting an error to the source.
 */
package com.misator.heavybullet.backpack.protectedslots;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;

public class ProtectedSlotsCommand {

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("heavybullet")
                .then(Commands.m_82127_("protectslots")
                        .requires(src -> src.m_6761_(2))
                        .then(Commands.m_82127_("scan")
                                .executes(ctx -> scan(ctx.getSource())))
                        .then(Commands.m_82127_("list")
                                .executes(ctx -> list(ctx.getSource())))
                        .then(Commands.m_82127_("add")
                                .then(Commands.m_82129_("selector", StringArgumentType.greedyString())
                                        .executes(ctx -> add(
                                                ctx.getSource(),
                                                StringArgumentType.getString(ctx, "selector")
                                        ))))
                        .then(Commands.m_82127_("remove")
                                .then(Commands.m_82129_("selector", StringArgumentType.greedyString())
                                        .executes(ctx -> remove(
                                                ctx.getSource(),
                                                StringArgumentType.getString(ctx, "selector")
                                        ))))
                )
        );
    }

    private static int scan(CommandSourceStack src) {
        // A source that yields no ServerPlayer gets an error message and a result of 0.
        ServerPlayer p = src.m_230896_();
        if (p == null) {
            src.m_81352_(Component.m_237113_("Player required."));
            return 0;
        }
        // Main inventory 0..35
        for (int i = 0; i < 36; i++) {
            ItemStack s = p.m_150109_().m_8020_(i);
            if (!s.m_41619_()) {
                // Loop variables are copied into locals because the message lambdas may only
                // capture effectively final values.
                int idx = i;
                ItemStack stackCopy = s.m_41777_();
                src.m_288197_(() -> Component.m_237113_("main:" + idx + " -> " + stackCopy.m_41786_().getString() + " x" + stackCopy.m_41613_()), false);
            }
        }
        // Armor and offhand
        ItemStack head = p.m_6844_(EquipmentSlot.HEAD);
        if (!head.m_41619_()) {
            ItemStack sc = head.m_41777_();
            src.m_288197_(() -> Component.m_237113_("armor:head -> " + sc.m_41786_().getString()), false);
        }
        ItemStack chest = p.m_6844_(EquipmentSlot.CHEST);
        if (!chest.m_41619_()) {
            ItemStack sc = chest.m_41777_();
            src.m_288197_(() -> Component.m_237113_("armor:chest -> " + sc.m_41786_().getString()), false);
        }
        ItemStack legs = p.m_6844_(EquipmentSlot.LEGS);
        if (!legs.m_41619_()) {
            ItemStack sc = legs.m_41777_();
            src.m_288197_(() -> Component.m_237113_("armor:legs -> " + sc.m_41786_().getString()), false);
        }
        ItemStack feet = p.m_6844_(EquipmentSlot.FEET);
        if (!feet.m_41619_()) {
            ItemStack sc = feet.m_41777_();
            src.m_288197_(() -> Component.m_237113_("armor:feet -> " + sc.m_41786_().getString()), false);
        }
        ItemStack off = p.m_21206_();
        if (!off.m_41619_()) {
            ItemStack sc = off.m_41777_();
            src.m_288197_(() -> Component.m_237113_("offhand -> " + sc.m_41786_().getString() + " x" + sc.m_41613_()), false);
        }

        // Curios: if present, show both non-empty items and all slot indices (even empty)
        if (CuriosReflectionHelper.isCuriosPresent()) {
            // Occupied curios slots are listed first from this call; the sizes pass below then
            // adds the empty indices.
            List<CuriosReflectionHelper.CuriosEntry> entriesNonEmpty = CuriosReflectionHelper.listCuriosStacks(p, true);
            // Show discovered non-empty entries
            if (!entriesNonEmpty.isEmpty()) {
                src.m_288197_(() -> Component.m_237113_("Curios slots with items:"), false);
                for (CuriosReflectionHelper.CuriosEntry e : entriesNonEmpty) {
                    String selector = "curios:" + e.slotId + ":" + e.index;
                    ItemStack st = e.stack.m_41777_();
                    src.m_288197_(() -> Component.m_237113_(selector + " -> " + st.m_41786_().getString() + " x" + st.m_41613_()), false);
                }
            } else {
                src.m_288197_(() -> Component.m_237113_("Curios installed, items not detected via API \u2014 showing all slot IDs and indices (may be empty):"), false);
            }

            // Enumerate slot sizes and list each index individually
            Map<String, Integer> sizes = CuriosReflectionHelper.getPlayerCuriosSlotSizes(p);
            if (!sizes.isEmpty()) {
                // Also print empty slots for completeness
                for (Map.Entry<String, Integer> e : sizes.entrySet()) {
                    String id = e.getKey();
                    // A negative size is clamped to 0, and a size of 0 prints a single ":0 ->
                    // (size 0)" line so the slot id still shows.
                    int size = Math.max(0, e.getValue());
                    if (size == 0) {
                        // still show existence of slot ID
                        String line = "curios:" + id + ":0 -> (size 0)";
                        src.m_288197_(() -> Component.m_237113_(line), false);
                        continue;
                    }
                    // Empty indices are always printed, but occupied ones only when the first
                    // listing found nothing, so each occupied slot appears once. Example: sizes
                    // {ring=2}, with ring:0 already listed and ring:1 empty, print only
                    // "curios:ring:1 -> (empty)" here.
                    for (int i = 0; i < size; i++) {
                        // If we already printed from entriesNonEmpty, skip duplicates
                        ItemStack st = CuriosReflectionHelper.getCuriosStack(p, id, i);
                        if (st.m_41619_()) {
                            String line = "curios:" + id + ":" + i + " -> (empty)";
                            src.m_288197_(() -> Component.m_237113_(line), false);
                        } else if (entriesNonEmpty.isEmpty()) {
                            int idx = i;
                            ItemStack stCopy = st.m_41777_();
                            String selector = "curios:" + id + ":" + idx;
                            src.m_288197_(() -> Component.m_237113_(selector + " -> " + stCopy.m_41786_().getString() + " x" + stCopy.m_41613_()), false);
                        }
                    }
                }
            } else if (entriesNonEmpty.isEmpty()) {
                // Reached only when the sizes map is empty and the item listing also found
                // nothing.
                src.m_288197_(() -> Component.m_237113_("Curios is detected but slot IDs could not be enumerated."), false);
            }
        } else {
            src.m_288197_(() -> Component.m_237113_("Curios is not detected; skipping curios slots."), false);
        }

        src.m_288197_(() -> Component.m_237113_("Use /heavybullet protectslots add <selector> to protect a slot."), false);
        return 1;
    }

    private static int list(CommandSourceStack src) {
        ServerLevel level = src.m_81372_();
        ProtectedSlotsManager.init(level);
        Set<String> sels = ProtectedSlotsManager.getSelectors(level);
        if (sels.isEmpty()) {
            src.m_288197_(() -> Component.m_237113_("No protected slots."), false);
            return 1;
        }
        src.m_288197_(() -> Component.m_237113_("Protected slots (" + sels.size() + "):"), false);
        for (String s : sels) {
            String fs = s;
            src.m_288197_(() -> Component.m_237113_("- " + fs), false);
        }
        return 1;
    }

    private static int add(CommandSourceStack src, String selectorRaw) {
        String selector = selectorRaw.trim().toLowerCase(Locale.ROOT);
        ServerLevel level = src.m_81372_();
        // Validation happens before any change, so a malformed selector never reaches the manager;
        // the second error line shows sample selector shapes.
        if (!ProtectedSlotsManager.isValidSelector(selector)) {
            src.m_81352_(Component.m_237113_("Invalid selector: " + selector));
            src.m_81352_(Component.m_237113_("Examples: main:0, armor:head, offhand, curios:ring:0"));
            return 0;
        }
        // A false result means the selector was already stored; that case still returns 1.
        boolean ok = ProtectedSlotsManager.addSelector(level, selector);
        if (ok) {
            String fSel = selector;
            src.m_288197_(() -> Component.m_237113_("Added: " + fSel), true);
            return 1;
        } else {
            String fSel = selector;
            src.m_288197_(() -> Component.m_237113_("Already present: " + fSel), false);
            return 1;
        }
    }

    private static int remove(CommandSourceStack src, String selectorRaw) {
        String selector = selectorRaw.trim().toLowerCase(Locale.ROOT);
        ServerLevel level = src.m_81372_();
        // remove does not validate the selector, so an invalid one just reports "Not found" and
        // returns 0.
        boolean ok = ProtectedSlotsManager.removeSelector(level, selector);
        if (ok) {
            String fSel = selector;
            src.m_288197_(() -> Component.m_237113_("Removed: " + fSel), true);
            return 1;
        } else {
            String fSel = selector;
            src.m_81352_(Component.m_237113_("Not found: " + fSel));
            return 0;
        }
    }

    // --- Curios reflection caching ---
    private static class CuriosReflectionSizesCache {
        private static Map<String, Integer> last;
        private static UUID lastPlayer;
        /**
         * Keeps the sizes map of only the most recent player. A call with the same UUID returns
         * the stored map, another player's UUID recomputes and replaces it, and a null player gets
         * an empty map.
         */
        static Map<String, Integer> getOrCalc(ServerPlayer p) {
            if (p == null) return Collections.emptyMap();
            if (lastPlayer != null && lastPlayer.equals(p.m_20148_()) && last != null) return last;
            last = CuriosReflectionHelper.getPlayerCuriosSlotSizes(p);
            lastPlayer = p.m_20148_();
            return last;
        }
    }
}
