/*
 * Replaces the upstream Tick trinket's player tick handler with a server-side drain. On the START
 * phase, for a ServerPlayer wearing the TICK curio, it finds living entities within
 * config.rangeToActivate that pass Tick.isValidTarget. For each target above the health
 * thresholds, it deals a percentage of that target's m_21233_() value and charges the owner health
 * or hunger. Player targets use the mod's configured percentage and skip teammates found in
 * TeamSavedData, while other entities use the upstream entityDamagePercentage.
 */
package com.misator.heavybullet.mixin.namelesstrinkets;

import com.cozary.nameless_trinkets.init.ModItems;
import com.cozary.nameless_trinkets.items.trinkets.Tick;
import com.misator.heavybullet.config.ModConfigHandler;
import com.misator.heavybullet.teams.TeamSavedData;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

@Pseudo
@Mixin(value = Tick.class, remap = false)
public abstract class MixinTick {

    /**
     * Cancel the original tick and perform our logic.
     */
    @Inject(method = "function(Lnet/minecraftforge/event/TickEvent$PlayerTickEvent;)V",
            at = @At("HEAD"), cancellable = true)
    private static void heavybullet$overrideTickLogic(TickEvent.PlayerTickEvent event, CallbackInfo ci) {
        // The cast through Object reads the upstream config as Tick.Stats. When isEnable is false
        // the method returns without cancelling, so the upstream handler runs.
        Tick.Stats config = (Tick.Stats) (Object) Tick.INSTANCE.getConfig();
        if (!config.isEnable) return;
        Player player = event.player;
        if (player == null) return;
        // Every phase other than START is cancelled, so only START ticks reach the drain below.
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.START) {
            ci.cancel();
            return;
        }

        Player owner = player;
        // Owners that are not a ServerPlayer fall through without cancelling, so the upstream
        // logic still runs for them. The same holds when m_5833_() is true or no TICK curio is
        // found.
        if (owner instanceof ServerPlayer sOwner) {
            if (owner.m_5833_()) return;
            Optional<SlotResult> stack = CuriosApi.getCuriosHelper().findFirstCurio(owner, ModItems.TICK.get());
            if (stack.isEmpty()) return;

            AABB box = new AABB(owner.m_20182_(), owner.m_20182_()).m_82400_(config.rangeToActivate);
            List<LivingEntity> foundTarget = owner.m_9236_().m_6443_(LivingEntity.class, box, Tick::isValidTarget);
            if (foundTarget.isEmpty()) {
                ci.cancel();
                return;
            }

            // compute team and player-vs-player percent from mod config if applicable
            ServerLevel serverLevel = sOwner.m_284548_();
            TeamSavedData teamData = TeamSavedData.get(serverLevel);
            UUID ownerId = sOwner.m_20148_();
            // The value falls back to 5 percent if reading tickTrinketPlayerDamagePercentage
            // throws.
            float playerVsPlayerPercent = 5.0f;
            try { playerVsPlayerPercent = ModConfigHandler.COMMON.tickTrinketPlayerDamagePercentage.get().floatValue(); } catch (Throwable ignored) {}

            for (LivingEntity livingEntity : foundTarget) {
                if (livingEntity == null || livingEntity.m_213877_()) continue;

                if (livingEntity instanceof Player targetPlayer) {
                    float targetMax = targetPlayer.m_21233_();
                    float targetHealth = targetPlayer.m_21223_();
                    // A player is only affected when targetMax exceeds 20 and targetHealth exceeds
                    // half of it, so with targetMax 40 the target needs more than 20.
                    if (targetMax > 20.0f && targetHealth > (targetMax / 2.0f)) {
                        // team-check
                        boolean sameTeam = false;
                        if (teamData != null) {
                            UUID targetId = targetPlayer.m_20148_();
                            if (targetId != null) {
                                TeamSavedData.Team ownerTeam = teamData.getTeamByPlayer(ownerId);
                                TeamSavedData.Team targetTeam = teamData.getTeamByPlayer(targetId);
                                // Teams are compared by reference and a null owner team never
                                // matches, so two players with no team still drain each other.
                                sameTeam = (ownerTeam != null && ownerTeam == targetTeam);
                            }
                        }
                        if (sameTeam) continue;

                        // Example: with the default 5 percent and targetMax 40, dmgToTarget is 40
                        // * 0.05 = 2.
                        float dmgToTarget = targetMax * (playerVsPlayerPercent / 100.0f);
                        // The owner takes dmgOwner while its m_21223_() is at least 5. Otherwise,
                        // if m_36324_().m_38702_() is at least 5, hungerExhaust is charged
                        // instead. With neither, this target takes nothing.
                        if (owner.m_21223_() >= 5.0f) {
                            float ownerMax = owner.m_21233_();
                            float dmgOwner = ownerMax * (config.playerDamagePercentage / 100.0f);
                            livingEntity.m_6469_(livingEntity.m_269291_().m_269264_(), dmgToTarget);
                            owner.m_6469_(livingEntity.m_269291_().m_269264_(), dmgOwner);
                        } else if (owner.m_36324_().m_38702_() >= 5) {
                            float hungerExhaust = owner.m_36324_().m_38702_() * (config.playerHungerPercentage / 100.0f);
                            livingEntity.m_6469_(livingEntity.m_269291_().m_269264_(), dmgToTarget);
                            owner.m_36324_().m_38703_(hungerExhaust);
                        }
                    }
                } else {
                    float max = livingEntity.m_21233_();
                    float cur = livingEntity.m_21223_();
                    // A non-player target needs max above 50 and cur above half of max. It is hit
                    // for entityDamagePercentage of max, so max 100 at 10 percent deals 10.
                    if (max > 50.0f && cur > (max / 2.0f)) {
                        if (owner.m_21223_() >= 5.0f) {
                            livingEntity.m_6469_(livingEntity.m_269291_().m_269264_(), max * (config.entityDamagePercentage / 100.0f));
                            owner.m_6469_(livingEntity.m_269291_().m_269264_(), owner.m_21233_() * (config.playerDamagePercentage / 100.0f));
                        } else if (owner.m_36324_().m_38702_() >= 5) {
                            livingEntity.m_6469_(livingEntity.m_269291_().m_269264_(), max * (config.entityDamagePercentage / 100.0f));
                            owner.m_36324_().m_38703_(owner.m_36324_().m_38702_() * (config.playerHungerPercentage / 100.0f));
                        }
                    }
                }
            }
            // This is reached after the loop even when no target was damaged, so the upstream Tick
            // logic is skipped for every wearer that got this far.
            ci.cancel();
        }
    }
}
