/*
 * Intercepts each packet the hooked LocalPlayer method sends through ClientPacketListener. When
 * m_20159_() is true and the packet is a ServerboundPlayerInputPacket, it is rebuilt with its
 * first three values copied and the last replaced by KeybindHandler's virtual shift tick. Every
 * other packet passes through unchanged.
 */
package com.misator.heavybullet.mixin;

import com.misator.heavybullet.client.KeybindHandler;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundPlayerInputPacket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(net.minecraft.client.player.LocalPlayer.class)
public abstract class MixinLocalPlayerDismountInputRedirect {

    private static final Logger logger = LoggerFactory.getLogger("HeavyBulletDismount");

    @Redirect(
        method = "m_8119_()V",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/multiplayer/ClientPacketListener;m_104955_(Lnet/minecraft/network/protocol/Packet;)V"
        )
    )
    private void heavybullet$redirectSend(ClientPacketListener connection, Packet<?> packet) {
        LocalPlayer self = (LocalPlayer) (Object) this;

        if (!self.m_20159_() || !(packet instanceof ServerboundPlayerInputPacket in)) {
            connection.m_104955_(packet);
            return;
        }

        // The shift value in the incoming packet is discarded; only the consumed virtual tick
        // decides it, and one tick is consumed per rebuilt packet.
        boolean virtualShift = KeybindHandler.consumeServerDismountShiftTick();
        boolean newShift = virtualShift;

        if (newShift) {
            logger.info("[Dismount] Sending virtual shiftKeyDown=true to server (passenger)");
        }

        // The rebuilt packet is sent instead of the original, never in addition to it.
        ServerboundPlayerInputPacket out = new ServerboundPlayerInputPacket(
            in.m_134355_(),
            in.m_134358_(),
            in.m_134359_(),
            newShift
        );

        connection.m_104955_(out);
    }
}
