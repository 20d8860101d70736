/*
 * Finds the hook launcher stack an entity visibly wears in Curios: it resolves the entity's Curios
 * inventory, takes the stacks handler for SLOT_ID, checks that slot's render toggle, reads slot 0
 * and requires the item to be HOOK_LAUNCHER. Every failure or absence returns the empty stack
 * instead of null, so callers only need an emptiness test.
 */
package com.misator.heavybullet.client.curios;

import com.misator.heavybullet.ModItems;

import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public final class HookLauncherCuriosAccess {
    /**
     * Must equal the id of the registered Curios slot; any other value makes getStacksHandler
     * empty and getRenderedStack return the empty stack.
     */
    public static final String SLOT_ID = "hooklauncher";

    private HookLauncherCuriosAccess() {}

    /**
     * Возвращает ItemStack, который считается "надет в Curios" (с учетом visibility toggle),
     * либо пустой ItemStack.
     */
    public static ItemStack getRenderedStack(LivingEntity entity) {
        if (entity == null) return ItemStack.f_41583_;

        Optional<ICuriosItemHandler> invOpt;
        try {
            // resolve() turns the capability into an Optional, which is empty when the entity has
            // no Curios inventory.
            invOpt = CuriosApi.getCuriosInventory(entity).resolve();
        } catch (Throwable ignored) {
            return ItemStack.f_41583_;
        }

        if (invOpt == null || invOpt.isEmpty()) return ItemStack.f_41583_;

        ICuriosItemHandler inv = invOpt.get();

        Optional<ICurioStacksHandler> handlerOpt;
        try {
            handlerOpt = inv.getStacksHandler(SLOT_ID);
        } catch (Throwable ignored) {
            return ItemStack.f_41583_;
        }

        if (handlerOpt == null || handlerOpt.isEmpty()) return ItemStack.f_41583_;
        ICurioStacksHandler handler = handlerOpt.get();

        // 1) Visibility toggle (toggle render)
        boolean renderEnabled = true;
        try {
            // Only the first render flag is read; a null or empty list leaves rendering on, while
            // a null entry counts as hidden because Boolean.TRUE.equals(null) is false.
            if (handler.getRenders() != null && !handler.getRenders().isEmpty()) {
                renderEnabled = Boolean.TRUE.equals(handler.getRenders().get(0));
            }
        } catch (Throwable ignored) {}

        if (!renderEnabled) return ItemStack.f_41583_;

        // 2) Stack in slot 0
        ItemStack stack;
        try {
            // Only slot 0 is read; any further slots in the handler are ignored.
            stack = handler.getStacks().getStackInSlot(0);
        } catch (Throwable ignored) {
            return ItemStack.f_41583_;
        }

        if (stack == null || stack.m_41619_()) return ItemStack.f_41583_;
        // The item check rejects any other item placed in this slot.
        if (stack.m_41720_() != ModItems.HOOK_LAUNCHER.get()) return ItemStack.f_41583_;

        return stack;
    }
}
