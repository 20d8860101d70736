/*
 * Replaces the health-distribution routine at its start and spends a heal amount on body parts in
 * a fixed priority. The head is filled first, then the body, then the six limbs and feet in a
 * shuffled order. Each part takes at most what it is missing, and the remainder carries on to the
 * next part. Afterwards a resync is scheduled when changes should be sent from the server. Both
 * exit paths cancel the original method, so its own distribution does not run.
 */
package com.misator.heavybullet.mixin.firstaid;

import ichttt.mods.firstaid.api.damagesystem.AbstractDamageablePart;
import ichttt.mods.firstaid.api.damagesystem.AbstractPlayerDamageModel;
import ichttt.mods.firstaid.api.enums.EnumPlayerPart;

import java.util.Random;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "ichttt.mods.firstaid.common.damagesystem.distribution.HealthDistribution", remap = false)
public abstract class MixinHealthDistributionRevivePriority {

    @Unique
    private static final Logger logger = LoggerFactory.getLogger("HeavyBulletFirstAidReviveHeal");

    /**
     * Limits the activation message to the first overridden call rather than every heal.
     */
    @Unique
    private static boolean heavybullet$loggedOnce = false;

    @Inject(method = "manageHealth(FLichttt/mods/firstaid/api/damagesystem/AbstractPlayerDamageModel;Lnet/minecraft/world/entity/player/Player;ZZ)V",
            at = @At("HEAD"),
            cancellable = true)
    private static void heavybullet$manageHealthRevivePriority(float health,
                                                              AbstractPlayerDamageModel damageModel,
                                                              Player player,
                                                              boolean sendChanges,
                                                              boolean distribute,
                                                              CallbackInfo ci) {
        // only sync from the server side and for server players
        boolean effectiveSendChanges = sendChanges;
        // A resync is requested only on the server side with a ServerPlayer, and the later cast to
        // ServerPlayer relies on this check.
        if (effectiveSendChanges && player.m_9236_().f_46443_) {
            effectiveSendChanges = false;
        } else if (effectiveSendChanges && !(player instanceof ServerPlayer)) {
            effectiveSendChanges = false;
        }

        float remaining = health;
        // A zero or negative amount cancels the original without touching any part or scheduling a
        // resync.
        if (remaining <= 0.0F) {
            ci.cancel();
            return;
        }

        // Priority: head > body
        remaining = heavybullet$healPartUpToMax(remaining, damageModel.getFromEnum(EnumPlayerPart.HEAD), player);
        if (remaining > 0.0F) {
            remaining = heavybullet$healPartUpToMax(remaining, damageModel.getFromEnum(EnumPlayerPart.BODY), player);
        }

        // Remaining: random order among limbs
        if (remaining > 0.0F) {
            EnumPlayerPart[] limbs = new EnumPlayerPart[] {
                    EnumPlayerPart.LEFT_ARM,
                    EnumPlayerPart.RIGHT_ARM,
                    EnumPlayerPart.LEFT_LEG,
                    EnumPlayerPart.RIGHT_LEG,
                    EnumPlayerPart.LEFT_FOOT,
                    EnumPlayerPart.RIGHT_FOOT
            };
            // The shuffle is seeded with a long obtained from the player on each call, so the limb
            // order can differ from one heal to the next.
            heavybullet$shuffle(limbs, player.m_217043_().m_188505_());
            for (EnumPlayerPart limb : limbs) {
                // The loop stops once the amount is used up, so limbs later in the shuffled order
                // get nothing.
                if (remaining <= 0.0F) break;
                remaining = heavybullet$healPartUpToMax(remaining, damageModel.getFromEnum(limb), player);
            }
        }

        if (effectiveSendChanges) {
            ServerPlayer sp = (ServerPlayer) player;
            if (sp.f_8906_ != null && sp.f_8906_.f_9742_ != null) {
                damageModel.scheduleResync();
            } else {
                damageModel.scheduleResync();
            }
        }

        if (!heavybullet$loggedOnce) {
            heavybullet$loggedOnce = true;
            logger.info("[HB] FirstAid heal distribution override active (HEAD/BODY prioritized, limbs random).");
        }

        ci.cancel();
    }

    @Unique
    private static float heavybullet$healPartUpToMax(float amount, AbstractDamageablePart part, Player player) {
        // Returns the unspent amount. Example: with max 4, current 1.5 and amount 5, need is 2.5
        // and toHeal is 2.5; if heal reports 0 not fitting, 2.5 is returned for the next part.
        if (amount <= 0.0F || part == null) return amount;
        float max = part.getMaxHealth();
        float cur = part.currentHealth;
        float need = Math.max(0.0F, max - cur);
        // Full or overfull parts pass the amount on unchanged.
        if (need <= 0.0F) return amount;
        float toHeal = Math.min(amount, need);
        // heal returns the share it could not absorb, and a negative result is treated as zero so
        // that applied never exceeds toHeal.
        float notFitting = part.heal(toHeal, player, !player.m_9236_().f_46443_);
        float applied = toHeal - Math.max(0.0F, notFitting);
        return amount - applied;
    }

    @Unique
    private static void heavybullet$shuffle(EnumPlayerPart[] arr, long seed) {
        // Fisher–Yates: walking i down from the end, each step swaps arr[i] with a random index in
        // 0..i, which makes every order equally likely; the same seed always yields the same
        // order.
        Random r = new Random(seed);
        for (int i = arr.length - 1; i > 0; i--) {
            int j = r.nextInt(i + 1);
            EnumPlayerPart tmp = arr[i];
            arr[i] = arr[j];
            arr[j] = tmp;
        }
    }
}
