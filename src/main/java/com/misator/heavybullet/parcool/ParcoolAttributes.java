/*
 * Adds and removes two fixed-UUID MULTIPLY_TOTAL modifiers on the ParCool max_stamina and
 * stamina_recovery attributes, found in the Forge attribute registry by id. applySpeedForceBoost
 * reads the multipliers from config, or 1.5 and 1.25 when reading throws, clamps them to 0..10 and
 * stores the multiplier minus one as the amount. removeSpeedForceBoost deletes the same UUIDs.
 * Both skip entities with no level or whose level has f_46443_ set. Reapplying replaces the
 * earlier modifier, so repeated calls never stack.
 */
package com.misator.heavybullet.parcool;

import com.misator.heavybullet.config.ModConfigHandler;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Helper for ParCool player attributes.
 * Used for the Speed Force effect to buff stamina related attributes.
 */
public final class ParcoolAttributes {

    private ParcoolAttributes() {}

    // Fixed UUIDs so we can find/update/remove our own modifiers reliably.
    private static final UUID SPEED_FORCE_MAX_STAMINA_UUID =
            UUID.fromString("c6c5b7c9-4063-4e97-8d8b-2a9b8f0879c4");
    /**
     * Separate from the max-stamina UUID so each modifier can be found and removed independently.
     */
    private static final UUID SPEED_FORCE_STAMINA_RECOVERY_UUID =
            UUID.fromString("a240b5d8-1f0f-4df1-b3b2-4491e125c0a6");

    // Lazy-resolved ParCool attributes (will be null if ParCool is not installed)
    private static volatile Attribute PARCOOL_MAX_STAMINA;
    /**
     * Volatile caches; a null lookup is not treated as cached, so resolution is retried on every
     * call until the attribute is registered.
     */
    private static volatile Attribute PARCOOL_STAMINA_RECOVERY;

    /**
     * Applies a multiplier to ParCool max stamina and stamina recovery.
     */
    public static void applySpeedForceBoost(LivingEntity entity) {
        if (entity == null) return;
        if (entity.m_9236_() == null) return;
        if (entity.m_9236_().f_46443_) return; // server side only

        final Attribute maxStamina = resolveParcoolMaxStamina();
        final Attribute staminaRecovery = resolveParcoolStaminaRecovery();
        // The two attributes are handled independently; if only one resolves, applyMultiplier's
        // null check skips the other.
        if (maxStamina == null && staminaRecovery == null) {
            // ParCool not present or attributes not registered yet - safely ignore.
            return;
        }

        final double maxMul = getCfgOrDefaultMaxMul();
        final double recMul = getCfgOrDefaultRecoveryMul();

        applyMultiplier(entity, maxStamina, SPEED_FORCE_MAX_STAMINA_UUID,
                "heavybullet:speed_force_parcool_max_stamina", maxMul);

        applyMultiplier(entity, staminaRecovery, SPEED_FORCE_STAMINA_RECOVERY_UUID,
                "heavybullet:speed_force_parcool_stamina_recovery", recMul);
    }

    /**
     * Removes Speed Force buff (if present).
     */
    public static void removeSpeedForceBoost(LivingEntity entity) {
        if (entity == null) return;
        if (entity.m_9236_() == null) return;
        if (entity.m_9236_().f_46443_) return; // server side only

        final Attribute maxStamina = resolveParcoolMaxStamina();
        final Attribute staminaRecovery = resolveParcoolStaminaRecovery();

        // Removal also tolerates null attributes, so it is a no-op when ParCool attributes are
        // absent.
        removeModifier(entity, maxStamina, SPEED_FORCE_MAX_STAMINA_UUID);
        removeModifier(entity, staminaRecovery, SPEED_FORCE_STAMINA_RECOVERY_UUID);
    }

    private static double getCfgOrDefaultMaxMul() {
        try {
            return ModConfigHandler.COMMON.speedForceParcoolMaxStaminaMultiplier.get();
        } catch (Throwable ignored) {
            // Fallback used only when reading the config throws.
            return 1.5d;
        }
    }

    private static double getCfgOrDefaultRecoveryMul() {
        try {
            return ModConfigHandler.COMMON.speedForceParcoolStaminaRecoveryMultiplier.get();
        } catch (Throwable ignored) {
            return 1.25d;
        }
    }

    private static Attribute resolveParcoolMaxStamina() {
        Attribute cached = PARCOOL_MAX_STAMINA;
        // Only a non-null cached value short-circuits; a null stored below leads to another
        // registry lookup next time.
        if (cached != null) return cached;

        PARCOOL_MAX_STAMINA = ForgeRegistries.ATTRIBUTES.getValue(
                new ResourceLocation("parcool", "max_stamina")
        );
        return PARCOOL_MAX_STAMINA;
    }

    private static Attribute resolveParcoolStaminaRecovery() {
        Attribute cached = PARCOOL_STAMINA_RECOVERY;
        if (cached != null) return cached;

        PARCOOL_STAMINA_RECOVERY = ForgeRegistries.ATTRIBUTES.getValue(
                new ResourceLocation("parcool", "stamina_recovery")
        );
        return PARCOOL_STAMINA_RECOVERY;
    }

    private static void applyMultiplier(LivingEntity entity,
                                        @Nullable Attribute attr,
                                        UUID uuid,
                                        String name,
                                        double multiplier) {
        if (entity == null || attr == null) return;

        // The clamp bounds the final factor. Example: 1.5 gives add 0.5, so MULTIPLY_TOTAL scales
        // the value by 1.5; 15 becomes 10 (add 9); 0 gives add -1, scaling it to 0.
        final double clampedMul = Math.max(0.0d, Math.min(10.0d, multiplier));
        final double add = clampedMul - 1.0d;

        AttributeInstance inst;
        try {
            inst = entity.m_21051_(attr);
        } catch (Throwable ignored) {
            return;
        }
        if (inst == null) return;

        try {
            // Ensure previous instance with same UUID is removed
            if (inst.m_22111_(uuid) != null) {
                inst.m_22120_(uuid);
            }

            // Avoid adding zero modifiers
            if (Math.abs(add) > 1e-6d) {
                AttributeModifier mod = new AttributeModifier(
                        uuid,
                        name,
                        add,
                        AttributeModifier.Operation.MULTIPLY_TOTAL
                );
                inst.m_22118_(mod);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Removes only the modifier with this UUID; other modifiers on the attribute are left alone.
     */
    private static void removeModifier(LivingEntity entity,
                                       @Nullable Attribute attr,
                                       UUID uuid) {
        if (entity == null || attr == null) return;

        AttributeInstance inst;
        try {
            inst = entity.m_21051_(attr);
        } catch (Throwable ignored) {
            return;
        }
        if (inst == null) return;

        try {
            if (inst.m_22111_(uuid) != null) {
                inst.m_22120_(uuid);
            }
        } catch (Throwable ignored) {
        }
    }
}
