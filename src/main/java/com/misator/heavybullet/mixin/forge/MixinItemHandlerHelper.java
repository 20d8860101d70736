/*
 * Intercepts both static insert helpers of ItemHandlerHelper before their bodies run and, for a
 * recognised backpack stack, ends the call so the target handler receives nothing. Each hook runs
 * the same ordered checks: the stack must be non-null and not m_41619_, its item must be one of
 * six listed backpack IDs, and the handler must not be on the allow list. The allow list covers
 * player wrappers, Curios classes matched by name, and an InvWrapper around a CraftingContainer.
 * An exception inside a check makes that check answer false, which skips blocking for the item
 * test but forces blocking for the handler tests.
 */
package com.misator.heavybullet.mixin.forge;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.wrapper.CombinedInvWrapper;
import net.minecraftforge.items.wrapper.InvWrapper;
import net.minecraftforge.items.wrapper.PlayerArmorInvWrapper;
import net.minecraftforge.items.wrapper.PlayerMainInvWrapper;
import net.minecraftforge.items.wrapper.PlayerOffhandInvWrapper;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Blocks inserting Sophisticated Backpacks backpacks through ItemHandlerHelper.
 *
 * Notes:
 * - We cancel only BACKPACK inserts into handlers that are neither player/Curios handlers
 *   nor vanilla crafting handlers:
 *     insertItem(...) and insertItemStacked(...), at HEAD.
 * - A cancelled insert returns the whole stack as the remainder.
 */
@Mixin(value = ItemHandlerHelper.class, remap = false)
public abstract class MixinItemHandlerHelper {
    /**
     * Used only to report a failure to set the callback result.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    @Inject(method = "insertItem(Lnet/minecraftforge/items/IItemHandler;Lnet/minecraft/world/item/ItemStack;Z)Lnet/minecraft/world/item/ItemStack;", at = @At("HEAD"), cancellable = true)
    private static void heavybullet$blockBackpackInsert(IItemHandler handler, ItemStack stack, boolean simulate, CallbackInfoReturnable<ItemStack> cir) {
        // Null or m_41619_ stacks return before any registry lookup, so they are never blocked.
        if (stack == null || stack.m_41619_()) return;

        // Only target SBP backpacks; do not interfere with any other items/containers.
        if (!isSbpBackpack(stack)) {
            return; // allow normal behavior
        }

        // Allow player, Curios and crafting handlers. For anything else, block the call entirely.
        if (isPlayerOrCuriosHandler(handler) || isVanillaCraftingHandler(handler)) {
            return;
        }

        try {
            // On a cancellable callback, setting a return value skips the original method. Handing
            // back the same stack tells the caller that none of it was inserted, for simulated and
            // real calls alike.
            cir.setReturnValue(stack);
        } catch (Throwable t) {
            // A failure here is only logged and is not rethrown to the caller.
            LOGGER.info("[HB-MixinItemHandlerHelper] insertItem block failed: {}", t.toString());
        }
    }

    @Inject(method = "insertItemStacked(Lnet/minecraftforge/items/IItemHandler;Lnet/minecraft/world/item/ItemStack;Z)Lnet/minecraft/world/item/ItemStack;", at = @At("HEAD"), cancellable = true)
    private static void heavybullet$blockBackpackInsertStacked(IItemHandler handler, ItemStack stack, boolean simulate, CallbackInfoReturnable<ItemStack> cir) {
        if (stack == null || stack.m_41619_()) return;

        // Mirrors the insertItem guards, so both helper paths accept and block the same cases.
        if (!isSbpBackpack(stack)) {
            return;
        }

        if (isPlayerOrCuriosHandler(handler) || isVanillaCraftingHandler(handler)) {
            return;
        }

        try {
            cir.setReturnValue(stack);
        } catch (Throwable t) {
            LOGGER.info("[HB-MixinItemHandlerHelper] insertItemStacked block failed: {}", t.toString());
        }
    }

    private static boolean isSbpBackpack(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        try {
            // An item with no registry key yields null and counts as not a backpack.
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            if (id == null) return false;
            if (!"sophisticatedbackpacks".equals(id.m_135827_())) return false;
            String path = id.m_135815_();
            if (path == null) return false;
            // Only these six exact paths match, so any other item in that namespace is inserted
            // normally.
            return path.equals("backpack")
                || path.equals("copper_backpack")
                || path.equals("iron_backpack")
                || path.equals("gold_backpack")
                || path.equals("diamond_backpack")
                || path.equals("netherite_backpack");
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isPlayerOrCuriosHandler(IItemHandler handler) {
        if (handler == null) return false;

        if (handler instanceof PlayerMainInvWrapper) return true;
        if (handler instanceof PlayerArmorInvWrapper) return true;
        if (handler instanceof PlayerOffhandInvWrapper) return true;
        // Any CombinedInvWrapper is allowed by its type alone, whatever inventories it combines.
        if (handler instanceof CombinedInvWrapper) return true;

        try {
            // Lowercasing with Locale.ROOT makes the package test independent of the system locale
            // and of case. For example, a class under a package segment .Curios. still matches.
            String cn = handler.getClass().getName().toLowerCase(Locale.ROOT);
            if (cn.contains(".curios.")) return true;
            if (cn.startsWith("top.theillusivec4.curios")) return true;
        } catch (Throwable ignored) {}

        return false;
    }

    // safe detection of vanilla InvWrapper that wraps crafting containers (do not cancel those)
    private static boolean isVanillaCraftingHandler(IItemHandler handler) {
        try {
            // Subclasses of InvWrapper also pass this test, so their wrapped inventory is checked
            // too.
            if (!(handler instanceof InvWrapper)) return false;
            // The wrapped inventory is read by reflection from the field inv declared on
            // InvWrapper. If the lookup or access throws, the handler counts as non-crafting and
            // the backpack insert is blocked.
            Field f = InvWrapper.class.getDeclaredField("inv");
            f.setAccessible(true);
            Object inv = f.get(handler);
            return inv instanceof CraftingContainer;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
