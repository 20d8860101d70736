/*
 * At the head of GunItem.getScopeOverlay, supplies a different overlay texture when the config
 * flag is on, the local player's main-hand item is or extends GunItem, and that item reports no
 * positive pip scope zoom. The overlay is taken from the PipFeature of the selected SCOPE
 * attachment and mapped from its pip texture file name to a gui overlay name. Any missing step or
 * failure returns without setting a value, so the gun's own method runs as usual.
 */
package com.misator.heavybullet.mixin.pointblank;

import com.mojang.datafixers.util.Pair;
import com.vicmatskiv.pointblank.attachment.AttachmentCategory;
import com.vicmatskiv.pointblank.attachment.Attachments;
import com.vicmatskiv.pointblank.feature.FeatureProvider;
import com.vicmatskiv.pointblank.feature.PipFeature;
import com.misator.heavybullet.config.ModConfigHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Attachment scope overlay resolver:
 * - Resolve overlay from SCOPE attachment -> PipFeature overlayTexture, remap *_pip.png -> gui overlay.
 * - Only applies when the gun itself has no pip scope zoom.
 */
@SuppressWarnings("rawtypes")
@Pseudo
@Mixin(targets = "com.vicmatskiv.pointblank.item.GunItem", remap = false)
public abstract class MixinGunItemGetScopeOverlay {

    @Inject(method = "getScopeOverlay()Lnet/minecraft/resources/ResourceLocation;", at = @At("HEAD"), cancellable = true)
    private void heavybullet_scopeOverlayFromAttachmentWhenNoPip(CallbackInfoReturnable<ResourceLocation> cir) {
        try {
            if (!ModConfigHandler.COMMON.pointBlankAimingMixinsEnabled.get()) {
                return;
            }

            Minecraft mc = Minecraft.m_91087_();
            if (mc == null || mc.f_91074_ == null) return;

            ItemStack root = mc.f_91074_.m_21205_();
            if (root == null || root.m_41619_()) return;

            Item item = root.m_41720_();
            // The main-hand item is inspected, not the GunItem instance the method was called on,
            // so the result follows what the player holds.
            if (!isPointBlankGun(item)) return;

            // Guns with their own pip scope zoom keep the default overlay.
            if (hasPipScopeZoom(item)) return;

            // Without a selected scope attachment, or without a PipFeature or overlay on it, the
            // default overlay stays.
            Pair<String, ItemStack> sel = Attachments.getSelectedAttachment(root, AttachmentCategory.SCOPE);
            if (sel == null) return;

            ItemStack scopeStack = sel.getSecond();
            if (scopeStack == null || scopeStack.m_41619_()) return;

            Item scopeItem = scopeStack.m_41720_();
            if (!(scopeItem instanceof FeatureProvider fp)) return;

            PipFeature pip = (PipFeature) fp.getFeature(PipFeature.class);
            if (pip == null) return;

            ResourceLocation pipOverlay = pip.getOverlayTexture();
            if (pipOverlay == null) return;

            ResourceLocation fovOverlay = remapPipToFovOverlay(pipOverlay);
            if (fovOverlay != null) {
                cir.setReturnValue(fovOverlay);
            }
        } catch (Throwable ignored) {
        }
    }

    private static boolean isPointBlankGun(Item item) {
        if (item == null) return false;

        String target = "com.vicmatskiv.pointblank.item.GunItem";
        try {
            // Compares class names up the superclass chain, so any subclass of GunItem also
            // matches.
            for (Class<?> c = item.getClass(); c != null; c = c.getSuperclass()) {
                if (target.equals(c.getName())) return true;
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean hasPipScopeZoom(Item item) {
        try {
            // Looked up by reflection on the runtime class.
            java.lang.reflect.Method m = item.getClass().getMethod("getPipScopeZoom");
            Object r = m.invoke(item);
            // A missing method, a non-number result, or a zoom of zero or below all count as no
            // pip zoom.
            if (!(r instanceof Number n)) return false;
            return n.doubleValue() > 0.0D;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static ResourceLocation remapPipToFovOverlay(ResourceLocation pipOverlay) {
        if (pipOverlay == null) return null;

        String ns = pipOverlay.m_135827_();
        String path = pipOverlay.m_135815_();

        // Splits at the last slash to keep the directory: for scopes/scope_pip.png, dir is scopes/
        // and file is scope_pip.png, giving scopes/scope.png in the same namespace.
        int idx = path.lastIndexOf('/');
        String dir;
        String file;
        if (idx >= 0) {
            dir = path.substring(0, idx + 1);
            file = path.substring(idx + 1);
        } else {
            dir = "";
            file = path;
        }

        // These two names map to fixed heavybullet gui textures, whatever the source namespace and
        // directory.
        if ("hi_redscope_pip.png".equals(file)) {
            return new ResourceLocation("heavybullet", "textures/gui/hi_redscope.png");
        }
        if ("hi_redscope2_pip.png".equals(file)) {
            return new ResourceLocation("heavybullet", "textures/gui/hi_redscope2.png");
        }

        // Any other file name, pip or not, falls back to acogscope.png in the source directory.
        String mapped;
        switch (file) {
            case "acog_pip.png" -> mapped = "acogscope.png";
            case "starscope_pip.png" -> mapped = "starscope.png";
            case "l96scope_pip.png" -> mapped = "l96scope.png";
            case "scope_pip.png" -> mapped = "scope.png";
            case "augscope_pip.png" -> mapped = "augscope.png";
            default -> mapped = "acogscope.png";
        }

        return new ResourceLocation(ns, dir + mapped);
    }
}
