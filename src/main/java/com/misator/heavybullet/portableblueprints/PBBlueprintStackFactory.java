/*
 * Builds one-item blueprint stacks and writes owner, file name and dimensions onto them through
 * the Blueprint item's own setters. Player-owned stacks use the global item when the file name
 * contains "[Global]" and the regular item otherwise, while server stacks use the server item.
 * Invalid input, or an item that isn't a Blueprint, returns ItemStack.f_41583_ instead of null.
 */
package com.misator.heavybullet.portableblueprints;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import nimble.portable_blueprints.init.ModItems;
import nimble.portable_blueprints.items.Blueprint;

/**
 * Centralized factory for creating PortableBlueprints blueprint item stacks.
 */
public final class PBBlueprintStackFactory {

    private PBBlueprintStackFactory() {
    }

    public static ItemStack createBlueprintStack(ServerPlayer player, UUID owner, String fileName,
                                                int height, int lengthX, int lengthZ) {
        if (player == null) return ItemStack.f_41583_;
        if (owner == null) return ItemStack.f_41583_;
        if (fileName == null || fileName.isBlank()) return ItemStack.f_41583_;

        ItemStack stack;
        // This is a case-sensitive substring test anywhere in the name, so "[Global] House"
        // selects the global item.
        if (fileName.contains("[Global]")) {
            stack = new ItemStack(ModItems.GLOBAL_BLUEPRINT.get(), 1);
        } else {
            stack = new ItemStack(ModItems.BLUEPRINT.get(), 1);
        }

        Item item = stack.m_41720_();
        // If the registered item isn't the Blueprint class, the new stack is dropped and the
        // fallback returned.
        if (item instanceof Blueprint blueprintItem) {
            blueprintItem.setBlueprint(stack, player, owner, fileName, height, lengthX, lengthZ);
            return stack;
        }

        return ItemStack.f_41583_;
    }

    /**
     * No player or owner is taken, because server blueprints carry only the file name and
     * dimensions.
     */
    public static ItemStack createServerBlueprintStack(String fileName,
                                                       int height, int lengthX, int lengthZ) {
        if (fileName == null || fileName.isBlank()) return ItemStack.f_41583_;

        ItemStack stack = new ItemStack(ModItems.SERVER_BLUEPRINT.get(), 1);
        Item item = stack.m_41720_();

        if (item instanceof Blueprint blueprintItem) {
            blueprintItem.setServerBlueprint(stack, fileName, height, lengthX, lengthZ);
            return stack;
        }

        return ItemStack.f_41583_;
    }
}
