/*
 * Lets a per-material config replace the armor values of the target enum's materials. Each hooked
 * getter looks up an override by the constant's lowercased name and, when the relevant field is
 * set, returns the configured value in place of the original result. A missing override, or a null
 * field in it, leaves the original method untouched.
 */
package com.misator.heavybullet.mixin.marbledsarsenal;

import com.misator.heavybullet.marbled.MarbledArsenalMaterialConfig;

import java.util.Locale;

import net.marblednull.marbledsarsenal.util.MaArmorMaterials;
import net.minecraft.world.item.ArmorItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = MaArmorMaterials.class, remap = false)
public abstract class MixinMaArmorMaterials {

    // base durability per slot (helmet/chest/legs/boots)
    private static final int[] BASE_DURABILITY = {11, 16, 15, 13};

    /**
     * Lowercasing uses Locale.ROOT, so the lookup key does not depend on the system locale. On
     * failure the key is the empty string.
     */
    private String hb$selfKey() {
        try {
            return ((MaArmorMaterials) (Object) this).name().toLowerCase(Locale.ROOT);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Setting the return value at HEAD cancels the original method, so this replaces the
     * durability calculation entirely.
     */
    @Inject(method = "m_266425_(Lnet/minecraft/world/item/ArmorItem$Type;)I", at = @At("HEAD"), cancellable = true)
    private void hb$durability(ArmorItem.Type type, CallbackInfoReturnable<Integer> cir) {
        MarbledArsenalMaterialConfig.Override ov = MarbledArsenalMaterialConfig.find(hb$selfKey());
        if (ov == null || ov.durabilityMultiplier == null) return;
        int idx = type.ordinal();
        if (idx < 0 || idx >= BASE_DURABILITY.length) return;
        int mul = Math.max(0, ov.durabilityMultiplier.intValue());
        // The multiplier is truncated to an int and clamped at 0. For a chestplate (ordinal 1)
        // with multiplier 20.7 the result is 16 × 20 = 320, and a negative multiplier gives 0.
        cir.setReturnValue(BASE_DURABILITY[idx] * mul);
    }

    @Inject(method = "m_7366_(Lnet/minecraft/world/item/ArmorItem$Type;)I", at = @At("HEAD"), cancellable = true)
    private void hb$protection(ArmorItem.Type type, CallbackInfoReturnable<Integer> cir) {
        MarbledArsenalMaterialConfig.Override ov = MarbledArsenalMaterialConfig.find(hb$selfKey());
        if (ov == null || ov.prot == null) return;
        int idx = type.ordinal();
        // Protection is read straight from the override array at the slot's ordinal, and negative
        // entries become 0.
        if (idx < 0 || idx >= 4) return;
        cir.setReturnValue(Math.max(0, ov.prot[idx]));
    }

    @Inject(method = "m_6651_()F", at = @At("HEAD"), cancellable = true)
    private void hb$toughness(CallbackInfoReturnable<Float> cir) {
        MarbledArsenalMaterialConfig.Override ov = MarbledArsenalMaterialConfig.find(hb$selfKey());
        if (ov == null || ov.toughness == null) return;
        // Toughness is passed through without clamping, so a negative configured value is returned
        // as is.
        cir.setReturnValue(ov.toughness.floatValue());
    }

    @Inject(method = "m_6649_()F", at = @At("HEAD"), cancellable = true)
    private void hb$knockback(CallbackInfoReturnable<Float> cir) {
        MarbledArsenalMaterialConfig.Override ov = MarbledArsenalMaterialConfig.find(hb$selfKey());
        if (ov == null || ov.knockback == null) return;
        // Knockback resistance is likewise returned unclamped.
        cir.setReturnValue(ov.knockback.floatValue());
    }
}
