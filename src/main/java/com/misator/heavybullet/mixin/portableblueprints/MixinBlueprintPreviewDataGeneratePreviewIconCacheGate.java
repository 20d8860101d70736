/*
 * Intercepts the Map.put that generatePreviewIcon uses to store an icon and decides whether a
 * portable_blueprints tablet icon may enter the preview cache, while every other put passes
 * straight through. A tablet icon is stored when PBIconGenerationGuard reports a recent single
 * render, or once the retries for its key are used up. Otherwise a retry is recorded, this
 * instance's icon fields are reset and nothing is stored.
 */
package com.misator.heavybullet.mixin.portableblueprints;

import com.misator.heavybullet.portableblueprints.PBIconGenerationGuard;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * PortableBlueprints:
 * generatePreviewIcon(headerCode) salva l'icona con Map.put.
 * Qui intercettiamo l'insert dell'icona PB nella preview cache.
 */
@Pseudo
@Mixin(targets = "nimble.portable_blueprints.client.BlueprintsPreviewMethods$BlueprintPreviewData", remap = false)
public abstract class MixinBlueprintPreviewDataGeneratePreviewIconCacheGate {

    @Shadow
    public ResourceLocation iconTexture;

    @Shadow
    private boolean inCreazioneIcon;

    @Redirect(
            method = "generatePreviewIcon(Ljava/lang/String;)V",
            at = @At(value = "INVOKE", target = "Ljava/util/Map;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", remap = false),
            require = 0, remap = false
    )
    private Object heavybullet_gateMapPut(Map<Object, Object> map, Object key, Object value) {
        // Key and value are narrowed by type; a put whose key or value has any other type is never
        // gated.
        final String nsID = (key instanceof String s) ? s : null;
        final ResourceLocation rl = (value instanceof ResourceLocation r) ? r : null;

        // Intercetta SOLO l'icona PB vera (quella in portable_blueprints:cache/tablet_icons/...)
        boolean isPbTabletIconPut = false;
        if (nsID != null && rl != null) {
            // Any failure while reading the location counts as not a tablet icon, so the put goes
            // through.
            try {
                isPbTabletIconPut = "portable_blueprints".equals(rl.m_135827_())
                        && rl.m_135815_() != null
                        && rl.m_135815_().startsWith("cache/tablet_icons/");
            } catch (Throwable ignored) {
                isPbTabletIconPut = false;
            }
        }

        if (!isPbTabletIconPut) {
            // NON è l'icona PB: lascia passare e basta
            return map.put(key, value);
        }

        final long now = PBIconGenerationGuard.nowMs();
        if (!PBIconGenerationGuard.wasSingleRenderRecently(now)) {
            // Without a recent single render, the store is refused while retries remain for this
            // key.
            if (PBIconGenerationGuard.canRetry(nsID)) {
                PBIconGenerationGuard.markRetry(nsID);
                try {
                    // Resetting both shadowed fields drops the refused texture from this instance
                    // and clears its in-progress flag.
                    iconTexture = null;
                    inCreazioneIcon = false;
                } catch (Throwable ignored) {}
                // The caller sees null, the same result as a put with no previous mapping,
                // although nothing was stored.
                return null; // blocca la cache
            }

            // retry finiti => “accetta” per non ciclare
            PBIconGenerationGuard.markSuccess(nsID);
            return map.put(key, value);
        }

        // single render recente → cache ok
        PBIconGenerationGuard.markSuccess(nsID);
        return map.put(key, value);
    }
}
