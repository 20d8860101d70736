/*
 * Rewrites the first Component stored in the hooked passenger-packet handler. A translatable with
 * key mount.onboard is replaced by a new mount.onboard translatable whose only argument is the
 * dismount key's m_90863_() text. Any other component, a null one, or a missing dismount key
 * leaves the value as it was.
 */
package com.misator.heavybullet.mixin;

import com.misator.heavybullet.client.KeybindHandler;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(ClientPacketListener.class)
public abstract class MixinClientPacketListenerMountOnboardHint {

    /**
     * Replaces the "mount.onboard" hint with a translatable whose argument is our dismount key.
     */
    @ModifyVariable(
        method = "m_6403_(Lnet/minecraft/network/protocol/game/ClientboundSetPassengersPacket;)V",
        at = @At("STORE"),
        ordinal = 0
    )
    private Component heavybullet$replaceMountOnboardHint(Component original) {
        if (original == null) return null;

        String key = original.m_214077_() instanceof TranslatableContents tc ? tc.m_237508_() : null;
        if (!"mount.onboard".equals(key)) return original;

        KeyMapping km = KeybindHandler.dismountKey;
        if (km == null) return original;

        // Pending dismount clicks are flushed only on this path, each time the hint is rewritten.
        KeybindHandler.flushDismountClicks();

        return Component.m_237110_("mount.onboard", km.m_90863_());
    }
}
