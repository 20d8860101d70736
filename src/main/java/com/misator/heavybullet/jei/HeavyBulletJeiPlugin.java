package com.misator.heavybullet.jei;

import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.api.runtime.IRecipesGui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JEI plugin that keeps the JEI runtime so recipes can be opened for a given stack.
 */
@JeiPlugin
public final class HeavyBulletJeiPlugin implements IModPlugin {
    private static final Logger logger = LoggerFactory.getLogger(HeavyBulletJeiPlugin.class);
    private static final ResourceLocation PLUGIN_UID = new ResourceLocation("heavybullet", "jei_plugin");
    /**
     * Both stay null until JEI calls onRuntimeAvailable; until then openRecipesFor returns without
     * doing anything.
     */
    private static volatile IJeiRuntime runtime;
    private static volatile IJeiHelpers helpers;

    @Override
    public ResourceLocation getPluginUid() {
        return PLUGIN_UID;
    }

    /**
     * Overwritten on every call, so the latest runtime wins.
     */
    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        runtime = jeiRuntime;
        helpers = jeiRuntime.getJeiHelpers();
    }

    /**
     * Open JEI Recipes GUI focused on the given stack (input by default, or output if showOutput=true).
     */
    public static void openRecipesFor(ItemStack stack, boolean showOutput) {
        // A null or empty stack opens nothing.
        if (stack == null || stack.m_41619_()) return;
        // Read once into locals so the null check and the later use see the same instances.
        IJeiRuntime rt = runtime;
        IJeiHelpers hs = helpers;
        if (rt == null || hs == null) return;
        try {
            // Always use an exactly sized stack for focus matching
            ItemStack exact = stack.m_41777_();
            exact.m_41764_(1);
            // Normalize legacy/new NBT key (Barrels/Chests/ShulkerBoxes)
            normalizeSsbWoodTypeKey(exact);

            // If this is a Sophisticated Storage block missing woodType, JEI lookup may fail.
            // Fallback behavior: open recipes for the base stack, then for each common woodType variant.
            if (needsWoodTypeFallback(exact)) {
                openWithWoodTypeFallback(exact, showOutput);
                return;
            }

            openSingle(rt, hs, exact, showOutput);
        } catch (Throwable t) {
            // Swallow all errors to avoid crashing Forge event dispatch
            logger.info("HeavyBullet JEI open failed: {}", t.toString());
        }
    }

    /**
     * True when the call changed the screen; JEI opens one only for a focus that has recipes.
     */
    private static boolean openSingle(IJeiRuntime rt, IJeiHelpers hs, ItemStack stack, boolean showOutput) {
        IRecipesGui gui = rt.getRecipesGui();
        IFocusFactory focusFactory = hs.getFocusFactory();
        // OUTPUT focuses on recipes that produce the stack; INPUT focuses on recipes that consume
        // it.
        RecipeIngredientRole role = showOutput ? RecipeIngredientRole.OUTPUT : RecipeIngredientRole.INPUT;
        IFocus<ItemStack> focus = focusFactory.createFocus(role, VanillaTypes.ITEM_STACK, stack);
        Screen before = Minecraft.m_91087_().f_91080_;
        gui.show(List.of(focus));
        return Minecraft.m_91087_().f_91080_ != before;
    }

    /**
     * A failed registry lookup counts as a non-match, not an error.
     */
    private static boolean isNamespace(ItemStack s, String ns) {
        try {
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(s.m_41720_());
            return id != null && ns.equals(id.m_135827_());
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Matches only sophisticatedstorage items whose registry path ends in barrel, chest or
     * shulker_box.
     */
    private static boolean isSsbStorage(ItemStack s) {
        if (!isNamespace(s, "sophisticatedstorage")) return false;
        try {
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(s.m_41720_());
            if (id == null) return false;
            String p = id.m_135815_();
            return p.endsWith("_barrel") || p.endsWith("barrel")
                    || p.endsWith("_chest") || p.endsWith("chest")
                    || p.endsWith("_shulker_box") || p.endsWith("shulker_box");
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Ensure JEI-friendly NBT key for Sophisticated Storage: rename key woodtype -> woodType if present.
     */
    private static void normalizeSsbWoodTypeKey(ItemStack s) {
        if (!isSsbStorage(s)) return;
        CompoundTag tag = s.m_41783_();
        if (tag == null) return;
        // The key is renamed only when "woodType" is absent. If both keys exist, "woodtype" is
        // left as is and "woodType" keeps its value.
        if (tag.m_128441_("woodtype") && !tag.m_128441_("woodType")) {
            try {
                String wt = tag.m_128461_("woodtype");
                tag.m_128473_("woodtype");
                tag.m_128359_("woodType", wt);
                s.m_41751_(tag);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * True for storage stacks that have no tag, or whose tag lacks "woodType".
     */
    private static boolean needsWoodTypeFallback(ItemStack s) {
        if (!isSsbStorage(s)) return false;
        CompoundTag tag = s.m_41783_();
        return tag == null || !tag.m_128441_("woodType");
    }

    /**
     * Opens the base stack, then each of the 11 wood types in turn, and stops at the first that
     * opens a screen. Each attempt has its own try, so one failure does not stop the rest.
     */
    private static void openWithWoodTypeFallback(ItemStack base, boolean showOutput) {
        IJeiRuntime rt = runtime;
        IJeiHelpers hs = helpers;
        if (rt == null || hs == null) return;
        try {
            // First try as-is, then the variants
            ItemStack baseStack = base.m_41777_();
            baseStack.m_41764_(1);
            normalizeSsbWoodTypeKey(baseStack);
            if (openSingle(rt, hs, baseStack, showOutput)) return;
        } catch (Throwable t) {
            logger.info("HeavyBullet JEI open failed (ss base): {}", t.toString());
        }

        // Try common vanilla wood types
        final String[] woodTypes = {"oak","spruce","birch","jungle","acacia","dark_oak","mangrove","cherry","bamboo","crimson","warped"};
        for (String wt : woodTypes) {
            try {
                // Each variant is built from base, not from the previous variant.
                ItemStack with = base.m_41777_();
                with.m_41764_(1);
                CompoundTag tag = with.m_41784_();
                tag.m_128359_("woodType", wt);
                with.m_41751_(tag);
                if (openSingle(rt, hs, with, showOutput)) return;
            } catch (Throwable t) {
                logger.info("HeavyBullet JEI open failed (woodType={}): {}", wt, t.toString());
            }
        }
    }
}
