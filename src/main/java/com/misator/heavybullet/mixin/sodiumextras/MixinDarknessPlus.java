package com.misator.heavybullet.mixin.sodiumextras;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Forces the DarknessMode used by SodiumExtras' DarknessPlus to PITCH_BLACK.
 *
 * The pseudo-mixin targets the class "toni.sodiumextras.foundation.darkness.DarknessPlus" and performs
 * lazy reflection to:
 *  - read EmbyConfig.DarknessMode.PITCH_BLACK (enum constant)
 *  - find the holder stored in the EmbyConfig.darknessMode field (public or declared) and its get()/set(...) methods
 *  - set the mode to PITCH_BLACK whenever it differs
 *
 * We inject into DarknessPlus.updateLuminance to perform the check.
 * This avoids compile-time dependency on SodiumExtras internals.
 */
@Pseudo
@Mixin(targets = "toni.sodiumextras.foundation.darkness.DarknessPlus", remap = false)
public abstract class MixinDarknessPlus {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * initTried becomes true after the first attempt, whether it worked or not. Reflection is
     * never retried, so if SodiumExtras is absent, every later call stops at the null check.
     */
    private static volatile boolean initTried = false;
    private static Object darknessHolder;            // value of EmbyConfig.darknessMode
    private static Object pitchBlackEnumConstant;    // DarknessMode.PITCH_BLACK (enum constant)
    private static Method methodSet;                 // Holder.set(mode)
    private static Method methodGet;                 // Holder.get() -> current mode
    /**
     * Set by the first applySet attempt, whether it succeeds or fails. On the unreadable path this
     * limits forcing to that single attempt.
     */
    private static volatile boolean initialForcedLogged = false;
    /**
     * Once true it stays true. From then on the mode is written at most once and never compared
     * again.
     */
    private static volatile boolean holderUnreadable = false;

    /**
     * Inject into the update method; avoids adding new methods to the target class.
     * Signature: (F, Minecraft, GameRenderer, F, CallbackInfo)
     */
    @Inject(method = "updateLuminance", at = @At("HEAD"))
    private static void heavybullet_forcePitchBlack(float tickDelta, Minecraft client, GameRenderer gameRenderer, float prevFlicker, CallbackInfo ci) {
        // Runs on every updateLuminance call. After init, each call costs one reflective get, plus
        // one set only when the mode differs.
        ensurePitchBlack();
    }

    private static void ensurePitchBlack() {
        try {
            if (!initTried) {
                initReflection();
            }

            // Both stay null when any class, constant, field or setter lookup failed during init.
            if (darknessHolder == null || methodSet == null) {
                return;
            }

            if (holderUnreadable) {
                if (!initialForcedLogged) {
                    applySet();
                }
                return;
            }

            Object current = null;
            try {
                if (methodGet != null) {
                    current = methodGet.invoke(darknessHolder);
                } else {
                    holderUnreadable = true;
                }
            } catch (Throwable t) {
                holderUnreadable = true;
            }

            if (holderUnreadable) {
                if (!initialForcedLogged) {
                    applySet();
                }
                return;
            }

            // An identity comparison is enough because enum constants are singletons.
            if (current == pitchBlackEnumConstant) {
                return;
            }

            // Re-apply if something changed the mode
            applySet(true);
        } catch (Throwable ignored) {
            // swallow any unexpected errors to avoid crashing the game
        }
    }

    private static void initReflection() {
        // Double-checked locking: the volatile initTried check is the fast path, and the recheck
        // under the class lock lets only one thread run the reflection.
        if (initTried) return;
        synchronized (MixinDarknessPlus.class) {
            if (initTried) return;

            try {
                Class<?> cfgClass = Class.forName("toni.sodiumextras.EmbyConfig");
                Class<?> modeEnum = Class.forName("toni.sodiumextras.EmbyConfig$DarknessMode");

                // Get PITCH_BLACK
                Object pb = Enum.valueOf(modeEnum.asSubclass(Enum.class), "PITCH_BLACK");
                pitchBlackEnumConstant = pb;

                // Get the global darknessMode holder: public or declared
                Field darknessField;
                try {
                    // getField only finds public fields. The declared fallback reaches non-public
                    // fields, but only those declared on EmbyConfig itself.
                    darknessField = cfgClass.getField("darknessMode");
                } catch (NoSuchFieldException e) {
                    darknessField = cfgClass.getDeclaredField("darknessMode");
                    darknessField.setAccessible(true);
                }
                // The null receiver means darknessMode is read as a static field.
                darknessHolder = darknessField.get(null);

                if (darknessHolder != null) {
                    // Prefer API: get() and set(x)
                    try {
                        methodGet = darknessHolder.getClass().getMethod("get");
                        methodGet.setAccessible(true);
                    } catch (Throwable ignored) {
                        methodGet = null;
                    }
                    try {
                        // Setter lookup order: exact enum parameter, then Object, then the first
                        // public one-argument "set" of any type. A wrong parameter type only fails
                        // at invoke time, where applySet swallows it.
                        methodSet = darknessHolder.getClass().getMethod("set", modeEnum);
                    } catch (Throwable ignored1) {
                        try {
                            methodSet = darknessHolder.getClass().getMethod("set", Object.class);
                        } catch (Throwable ignored2) {
                            for (Method m : darknessHolder.getClass().getMethods()) {
                                if (m.getName().equals("set") && m.getParameterCount() == 1) {
                                    methodSet = m;
                                    break;
                                }
                            }
                        }
                    }
                    if (methodSet != null) methodSet.setAccessible(true);
                }
            } catch (Throwable ignored) {
                darknessHolder = null;
                methodSet = null;
                methodGet = null;
            } finally {
                // The finally block marks init as done even after an Error, so a broken setup is
                // never retried.
                initTried = true;
            }
        }
    }

    private static void applySet() {
        applySet(false);
    }

    private static void applySet(boolean isReapply) {
        try {
            if (darknessHolder == null || methodSet == null || pitchBlackEnumConstant == null) return;
            methodSet.invoke(darknessHolder, pitchBlackEnumConstant);
            // The first successful set is logged once. Later sets are logged only when they
            // re-apply after a detected change.
            if (!initialForcedLogged) {
                initialForcedLogged = true;
                LOGGER.info("[HeavyBullet] SodiumExtras: DarknessMode forced to PITCH_BLACK");
            } else if (isReapply) {
                LOGGER.info("[HeavyBullet] SodiumExtras: DarknessMode re-forced to PITCH_BLACK (user/other code changed it)");
            }
        } catch (Throwable ignored) {
            // A failed set also counts as logged, so the unreadable path stops retrying and the
            // first-force message is never printed.
            initialForcedLogged = true;
        }
    }
}
