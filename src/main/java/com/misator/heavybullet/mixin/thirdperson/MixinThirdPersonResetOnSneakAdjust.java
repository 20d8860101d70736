/*
 * Resets the third-person player view through ThirdPersonEvents.resetPlayer() when the
 * ADJUST_POSITION key mapping is pressed while option key f_92090_ reports m_90857_() true. The
 * hook runs at the head of the mapping's m_7249_(Z)V handler and never cancels it, so the key's
 * normal press handling still follows.
 */
package com.misator.heavybullet.mixin.thirdperson;

import com.github.leawind.thirdperson.ThirdPersonEvents;
import com.github.leawind.thirdperson.ThirdPersonKeys;
import com.github.leawind.thirdperson.util.modkeymapping.ModKeyMappingImpl;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ModKeyMappingImpl.class, remap = false)
public abstract class MixinThirdPersonResetOnSneakAdjust {

  private static final Logger LOGGER = LogUtils.getLogger();

  @Inject(
      method = "m_7249_(Z)V",
      at = @At("HEAD"),
      require = 0
  )
  private void heavybullet$resetThirdPersonOnSneakAdjust(boolean pressed, CallbackInfo ci) {
    if (!pressed) {
      return;
    }

    // Every ModKeyMappingImpl instance shares this handler, so the identity check keeps presses of
    // other mappings from triggering the reset.
    if ((Object) this != ThirdPersonKeys.ADJUST_POSITION) {
      return;
    }

    Minecraft mc = Minecraft.m_91087_();
    if (mc == null || mc.f_91066_ == null) {
      return;
    }

    if (!mc.f_91066_.f_92090_.m_90857_()) {
      return;
    }

    LOGGER.info("[HeavyBullet][ThirdPerson] resetPlayer() via Sneak + AdjustPosition");

    // Errors from resetPlayer are logged and swallowed so they never reach the key handler.
    try {
      ThirdPersonEvents.resetPlayer();
    } catch (Throwable t) {
      LOGGER.info("[HeavyBullet][ThirdPerson] resetPlayer() failed: {}", t.toString());
    }
  }
}
