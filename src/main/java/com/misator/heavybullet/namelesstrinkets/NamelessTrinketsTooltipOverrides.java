/*
 * Rewrites client tooltips for items whose registry namespace is nameless_trinkets, choosing a
 * patch method by the item's registry path. Each patch method edits the event's tooltip list in
 * place. It finds lines by a lowercase substring match on their text, then replaces, inserts,
 * moves or removes lines. Text is read through safeString, so a null component, a throwing
 * getString or a null result all count as an empty line. Most insert paths first check
 * containsSubstring, so patching a list that is already patched adds no duplicate line. The
 * creeper sense and what magnet texts are built from config values read when the tooltip is shown.
 */
package com.misator.heavybullet.namelesstrinkets;

import com.cozary.nameless_trinkets.items.trinkets.WhatMagnet;
import com.mojang.logging.LogUtils;
import com.misator.heavybullet.config.ModConfigHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Subscribes on the FORGE bus for Dist.CLIENT only, so onTooltip is registered only on the client
 * side.
 */
@Mod.EventBusSubscriber(modid = "heavybullet", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NamelessTrinketsTooltipOverrides {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Set before the log call, so the message is attempted at most once per run even if logging
     * throws.
     */
    private static volatile boolean loggedOnce = false;

    private NamelessTrinketsTooltipOverrides() {}

    /**
     * Filters in order and returns before touching the tooltip for a null stack or one where
     * m_41619_ is true, an unregistered item, any namespace other than nameless_trinkets, or a
     * null path. A path with no case falls to the empty default and leaves the list unchanged.
     */
    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        if (stack == null || stack.m_41619_()) return;

        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id == null) return;

        if (!Objects.equals(id.m_135827_(), "nameless_trinkets")) return;

        String path = id.m_135815_();
        if (path == null) return;

        if (!loggedOnce) {
            loggedOnce = true;
            try {
                LOGGER.info("[HeavyBullet][NT-tooltips] Active for item {}", id);
            } catch (Throwable ignored) {}
        }

        // Patches receive the event's own list rather than a copy, so their edits change the
        // tooltip the event carries.
        List<Component> tips = event.getToolTip();

        switch (path) {
            case "creeper_sense" -> patchCreeperSense(tips);
            case "blindfold" -> patchBlindfold(tips);
            case "dragons_eye" -> patchDragonsEye(tips);
            case "blaze_nucleus" -> patchBlazeNucleus(tips);
            case "explosion_proof_jacket" -> patchExplosionProofJacket(tips);
            case "ethereal_wings" -> patchEtherealWings(tips);
            case "wooden_stick" -> patchWoodenStick(tips);
            case "tick" -> patchTick(tips);
            case "what_magnet" -> patchWhatMagnet(tips);
            default -> {}
        }
    }

    /**
     * Anchors on the first line containing "you explode" and overwrites it and the next three
     * lines with three fixed lines and a cooldown line. If no line matches, the tooltip is left as
     * is.
     */
    private static void patchCreeperSense(List<Component> tips) {
        int firstIdx = -1;

        for (int i = 0; i < tips.size(); i++) {
            String s = safeString(tips.get(i)).toLowerCase(Locale.ROOT);
            if (s.contains("you explode")) {
                firstIdx = i;
                break;
            }
        }

        if (firstIdx < 0) return;

        // Make sure the four lines to be replaced exist
        while (tips.size() <= firstIdx + 3) {
            tips.add(Component.m_237119_());
        }

        tips.set(firstIdx, Component.m_237113_("YOU EXPLODE when you do a charged jump")
                .m_130940_(ChatFormatting.GOLD));

        tips.set(firstIdx + 1, Component.m_237113_("(While standing in place, squat down and jump from this position after a few seconds)")
                .m_130940_(ChatFormatting.GOLD));

        tips.set(firstIdx + 2, Component.m_237113_("Yes, the BIG explosion does a LOT of damage to you.")
                .m_130940_(ChatFormatting.GOLD));

        // 300 seconds is used when reading the config throws.
        int seconds = 300;
        try {
            seconds = ModConfigHandler.COMMON.creeperSenseCooldownSeconds.get();
        } catch (Throwable ignored) {}

        // Rounds up to whole minutes: 300 s gives 5, 90 s gives ceil(1.5) = 2, and 30 s gives 1. A
        // negative setting such as -90 gives -1, which is clamped to 0.
        int minutes = (int) Math.ceil(seconds / 60.0);
        if (minutes < 0) minutes = 0;

        // Drops the plural only for exactly one: 1 gives "1 minute", and 0 gives "0 minutes".
        String cdText = "Cooldown: " + minutes + " minute" + (minutes == 1 ? "" : "s");
        tips.set(firstIdx + 3, Component.m_237113_(cdText).m_130940_(ChatFormatting.GOLD));
    }

    /**
     * Ensures a "But you don't see either" line exists. It goes right after the invisibility line
     * if there is one, otherwise at the end. The mob detection line is then moved to follow the
     * last of the blindfold lines.
     */
    private static void patchBlindfold(List<Component> tips) {
        final String invisible = "you're invisible.";
        final String mobsDetect = "mobs detect you from very close.";
        final String youDontSeeEither = "but you don't see either";

        int invisibleIdx = -1;
        int mobsDetectIdx = -1;

        for (int i = 0; i < tips.size(); i++) {
            String s = safeString(tips.get(i)).toLowerCase(Locale.ROOT);
            if (invisibleIdx < 0 && s.contains(invisible)) invisibleIdx = i;
            if (mobsDetectIdx < 0 && s.contains(mobsDetect)) mobsDetectIdx = i;
        }

        boolean hasYouDontSee = containsSubstring(tips, youDontSeeEither);

        if (invisibleIdx >= 0 && !hasYouDontSee) {
            tips.add(invisibleIdx + 1, Component.m_237113_("But you don't see either")
                    .m_130940_(ChatFormatting.GOLD));
        } else if (!hasYouDontSee) {
            tips.add(Component.m_237113_("But you don't see either")
                    .m_130940_(ChatFormatting.GOLD));
        }

        // Works on a copy and writes it back only when a mob detection line exists. Without one,
        // the list keeps only the insertion above.
        List<Component> newTips = new ArrayList<>(tips);

        // Move the mob detection line after the other blindfold lines
        mobsDetectIdx = -1;
        for (int i = 0; i < newTips.size(); i++) {
            String s = safeString(newTips.get(i)).toLowerCase(Locale.ROOT);
            if (s.contains(mobsDetect)) {
                mobsDetectIdx = i;
                break;
            }
        }

        if (mobsDetectIdx >= 0) {
            Component mobsLine = newTips.remove(mobsDetectIdx);

            // Searches the list after the mob line is removed, so the indexes are the shifted
            // ones. For example, [mobs, invisible, dontsee] becomes [invisible, dontsee], lastIdx
            // is 1, and the mob line lands at index 2, last.
            int lastIdx = -1;
            for (int i = 0; i < newTips.size(); i++) {
                String s = safeString(newTips.get(i)).toLowerCase(Locale.ROOT);
                if (s.contains(invisible) || s.contains(youDontSeeEither) || s.contains(mobsDetect)) {
                    lastIdx = i;
                }
            }

            if (lastIdx >= 0) newTips.add(lastIdx + 1, mobsLine);
            else newTips.add(mobsLine);

            tips.clear();
            tips.addAll(newTips);
        }
    }

    /**
     * Returns if the extra line is already present. Otherwise it inserts the line right after the
     * first "you spot hostile mobs" line, or appends it when there is no such line.
     */
    private static void patchDragonsEye(List<Component> tips) {
        String seeMobs = "you spot hostile mobs";
        String second = "but you don't see anything but them";

        if (containsSubstring(tips, second)) return;

        int idx = -1;
        for (int i = 0; i < tips.size(); i++) {
            String s = safeString(tips.get(i)).toLowerCase(Locale.ROOT);
            if (s.contains(seeMobs)) {
                idx = i;
                break;
            }
        }

        Component line = Component.m_237113_("But you don't see anything but them")
                .m_130940_(ChatFormatting.GOLD);

        if (idx >= 0) tips.add(idx + 1, line);
        else tips.add(line);
    }

    /**
     * Replaces the first line that mentions both "ignite" and "attack" but not "melee" with the
     * melee wording. When nothing matches, the line is appended only if no line mentions "ignite"
     * at all. An already patched line contains "melee", so it is neither replaced again nor
     * duplicated.
     */
    private static void patchBlazeNucleus(List<Component> tips) {
        int idx = -1;

        for (int i = 0; i < tips.size(); i++) {
            Component c = tips.get(i);
            if (c == null) continue;

            String s = safeString(c).toLowerCase(Locale.ROOT);
            if (s.contains("ignite") && s.contains("attack") && !s.contains("melee")) {
                idx = i;
                break;
            }
        }

        Component line = Component.m_237113_("Your melee attacks ignite.")
                .m_130940_(ChatFormatting.GOLD);

        if (idx >= 0) tips.set(idx, line);
        else if (!containsSubstring(tips, "ignite")) tips.add(line);
    }

    private static void patchExplosionProofJacket(List<Component> tips) {
        String tnt = "tnt";
        String explosion = "explosion";

        // Walks backwards so that each removal does not shift the lines still to be checked. Every
        // line mentioning both "tnt" and "explosion" is removed.
        for (int i = tips.size() - 1; i >= 0; i--) {
            String s = safeString(tips.get(i)).toLowerCase(Locale.ROOT);
            if (s.contains(tnt) && s.contains(explosion)) {
                tips.remove(i);
            }
        }
    }

    /**
     * Applies the same skip, insert-after or append rule as patchDragonsEye, anchored on the first
     * "you can fly." line.
     */
    private static void patchEtherealWings(List<Component> tips) {
        String fly = "you can fly.";
        String extra = "until you run out of health";

        if (containsSubstring(tips, extra)) return;

        int idx = -1;
        for (int i = 0; i < tips.size(); i++) {
            String s = safeString(tips.get(i)).toLowerCase(Locale.ROOT);
            if (s.contains(fly)) {
                idx = i;
                break;
            }
        }

        Component line = Component.m_237113_("Until you run out of health")
                .m_130940_(ChatFormatting.GOLD);

        if (idx >= 0) tips.add(idx + 1, line);
        else tips.add(line);
    }

    private static void patchWoodenStick(List<Component> tips) {
        String lore = "my destiny protects me.";

        int loreIdx = -1;
        for (int i = 0; i < tips.size(); i++) {
            String s = safeString(tips.get(i)).toLowerCase(Locale.ROOT);
            if (s.contains(lore)) {
                loreIdx = i;
                break;
            }
        }

        // With no "my destiny protects me." line, both new lines go at the end.
        int insertPos = (loreIdx >= 0) ? loreIdx + 1 : tips.size();

        boolean hasFirst = containsSubstring(tips, "blocks any amount of damage received once.");
        boolean hasSecond = containsSubstring(tips, "every 1hp damage +10s cooldown");

        if (!hasFirst) {
            tips.add(insertPos, Component.m_237113_("Blocks any amount of damage received once.").m_130940_(ChatFormatting.GOLD));
            // Advances past the first inserted line so the second lands below it. For example,
            // lore at index 2 puts the new lines at 3 and 4. If only the second line is missing,
            // it takes index 3.
            insertPos++;
        }
        if (!hasSecond) {
            tips.add(insertPos, Component.m_237113_("Every 1HP damage +10s cooldown").m_130940_(ChatFormatting.GOLD));
        }
    }

    /**
     * Replaces the first line containing the needle with the full text, or appends the full text.
     * The full text itself contains the needle, so a repeat pass replaces the line instead of
     * adding another.
     */
    private static void patchTick(List<Component> tips) {
        String needle = "the mob's hp is only reduced by 50%.";
        String full = "The mob's HP is only reduced by 50%. (For players it starts working if they have more than 10 HP)";

        for (int i = 0; i < tips.size(); i++) {
            String s = safeString(tips.get(i)).toLowerCase(Locale.ROOT);
            if (s.contains(needle)) {
                tips.set(i, Component.m_237113_(full).m_130940_(ChatFormatting.GOLD));
                return;
            }
        }

        tips.add(Component.m_237113_(full).m_130940_(ChatFormatting.GOLD));
    }

    /**
     * Same replace-or-append rule as patchTick. The radius is the trinket's configured range.
     */
    private static void patchWhatMagnet(List<Component> tips) {
        // The replacement also contains this needle, so a repeat pass finds and overwrites its own
        // line. The range value is inserted through %1$s in its string form.
        String needle = "attracts entities within";
        String replacement = String.format("Crouching attracts entities within a %1$s block radius.", WhatMagnet.INSTANCE.getConfig().range);

        for (int i = 0; i < tips.size(); i++) {
            String s = safeString(tips.get(i)).toLowerCase(Locale.ROOT);
            if (s.contains(needle)) {
                tips.set(i, Component.m_237113_(replacement).m_130940_(ChatFormatting.GOLD));
                return;
            }
        }

        tips.add(Component.m_237113_(replacement).m_130940_(ChatFormatting.GOLD));
    }

    /**
     * Returns false for a null or empty list or needle. The needle is lowercased as well, so
     * mixed-case arguments still match, and null components are skipped.
     */
    private static boolean containsSubstring(List<Component> tips, String needleLower) {
        if (tips == null || tips.isEmpty() || needleLower == null || needleLower.isEmpty()) return false;
        String n = needleLower.toLowerCase(Locale.ROOT);

        for (Component c : tips) {
            if (c == null) continue;
            String s = safeString(c).toLowerCase(Locale.ROOT);
            if (s.contains(n)) return true;
        }
        return false;
    }

    /**
     * Any component whose text cannot be read, including a null one, becomes "". That empty string
     * matches none of the non-empty needles used above.
     */
    private static String safeString(Component c) {
        try {
            String s = c.getString();
            return s == null ? "" : s;
        } catch (Throwable ignored) {
            return "";
        }
    }
}
