/*
 * When the disablePotionParticles config is on, replaces the particle providers of three particle
 * types with one that creates nothing. The work is queued onto the main thread during client
 * setup. A failure while reading the config or replacing the providers leaves the default
 * particles in place. The config is read only once here, so a later change takes effect only on
 * the next start.
 */
package com.misator.heavybullet.client;

import com.misator.heavybullet.config.ModConfigHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@OnlyIn(Dist.CLIENT)
public final class PotionParticlesDisabler {
    private PotionParticlesDisabler() {}

    public static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            try {
                if (!ModConfigHandler.COMMON.disablePotionParticles.get()) return;
            } catch (Throwable ignored) {
                return;
            }

            try {
                ParticleEngine engine = Minecraft.m_91087_().f_91061_;

                // Provider that creates no particle, so these types are never shown.
                ParticleProvider<SimpleParticleType> nullProvider = (type, level, x, y, z, vx, vy, vz) -> null;

                engine.m_107381_(ParticleTypes.f_123770_, nullProvider);
                engine.m_107381_(ParticleTypes.f_123811_, nullProvider);
                engine.m_107381_(ParticleTypes.f_123751_, nullProvider);
            } catch (Throwable ignored) {}
        });
    }
}
