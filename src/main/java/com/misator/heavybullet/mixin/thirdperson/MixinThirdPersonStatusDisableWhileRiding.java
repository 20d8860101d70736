/*
 * Makes ThirdPersonStatus.isRenderingInThirdPerson() report false while the client player's
 * m_20159_() returns true. Setting the return value at method head cancels the original body. In
 * every other case, including before a client or player exists, the original method decides.
 */
package com.misator.heavybullet.mixin.thirdperson;

import com.github.leawind.thirdperson.ThirdPersonStatus;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ThirdPersonStatus.class, remap = false)
public abstract class MixinThirdPersonStatusDisableWhileRiding {

  @Inject(method = "isRenderingInThirdPerson()Z", at = @At("HEAD"), cancellable = true, require = 0)
  private static void heavybullet$disableLeawindThirdPersonWhileRiding(CallbackInfoReturnable<Boolean> cir) {
    Minecraft mc = Minecraft.m_91087_();
    if (mc == null || mc.f_91074_ == null) {
      return;
    }

    if (mc.f_91074_.m_20159_()) {
      cir.setReturnValue(false);
    }
  }
}
