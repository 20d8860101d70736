package com.misator.heavybullet.mixin.parcool;

import com.alrex.parcool.common.capability.IStamina;
import com.alrex.parcool.common.capability.capabilities.Capabilities;
import com.alrex.parcool.common.capability.provider.StaminaProvider;
import com.alrex.parcool.common.capability.stamina.ParCoolStamina;
import com.mojang.logging.LogUtils;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Override ParCool's capability provider to ensure we can control stamina semantics
 * for specific players. This replaces the provider's instance when needed.
 *
 * The override is installed for non-creative players that are either the local client
 * player or on the server side; remote players on the client keep ParCool's own stamina.
 */
@Mixin(value = StaminaProvider.class, remap = false)
public abstract class StaminaProviderOverrideMixin {
    @Unique private static final Logger HB_LOGGER = LogUtils.getLogger();
    @Unique private LazyOptional<IStamina> heavybullet_overrideOptional;
    @Unique private IStamina heavybullet_overrideInstance;
    /**
     * This flag is static and shared by every provider instance, so the info line is logged once
     * across all players.
     */
    @Unique private static boolean heavybullet_loggedOnce = false;

    @Inject(method = "<init>(Lnet/minecraft/world/entity/player/Player;)V", at = @At("TAIL"))
    private void heavybullet_initOverride(Player player, CallbackInfo ci) {
        // On any failure both override fields stay null, so getCapability falls through to
        // ParCool's own provider.
        try {
            if (player == null) return;
            // Do not touch creative players
            if (player.m_7500_()) return;

            // Both flags depend on f_46443_ and cannot both be true. A player with no level gets
            // neither and keeps ParCool's stamina.
            boolean clientLocal = player.m_9236_() != null && player.m_9236_().f_46443_ && player.m_7578_();
            boolean serverSide = player.m_9236_() != null && !player.m_9236_().f_46443_;

            if (!clientLocal && !serverSide) {
                // Client remote player: always leave original ParCool stamina
                return;
            }

            // Server player or local client: install override provider
            this.heavybullet_overrideInstance = new ParCoolStamina(player);
            // The supplier reads the field each time it resolves, so it returns the instance
            // stored on the line above.
            this.heavybullet_overrideOptional = LazyOptional.of(() -> this.heavybullet_overrideInstance);

            if (!heavybullet_loggedOnce) {
                heavybullet_loggedOnce = true;
                HB_LOGGER.info("[HeavyBullet] ParCool: override provider \u2014 using ParCoolStamina for local client player and server survival players.");
            }
        } catch (Throwable ignored) {
        }
    }

    @Inject(method = "getCapability", at = @At("HEAD"), cancellable = true)
    private <T> void heavybullet_getCapability(Capability<T> capability, Direction direction, CallbackInfoReturnable<LazyOptional<T>> cir) {
        try {
            // Only the stamina capability is redirected, and only when the constructor hook
            // installed an override. Everything else goes to ParCool's getCapability.
            if (capability == Capabilities.STAMINA_CAPABILITY && this.heavybullet_overrideOptional != null) {
                @SuppressWarnings("unchecked")
                LazyOptional<T> casted = (LazyOptional<T>) this.heavybullet_overrideOptional;
                cir.setReturnValue(casted);
                cir.cancel();
            }
        } catch (Throwable ignored) {
        }
    }
}
