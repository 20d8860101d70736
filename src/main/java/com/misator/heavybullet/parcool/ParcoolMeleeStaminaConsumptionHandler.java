/*
 * On the client dist only, charges the local player ParCool stamina when they attack a living
 * entity. The cost is baseCost plus damageMultiplier times the attack damage attribute plus
 * cooldown ticks times the cooldown multiplier, rounded up and capped at current stamina. If
 * reading config throws, the values fall back to 10, 0 and 0. The attack event is never cancelled,
 * so low stamina never prevents a hit.
 */
package com.misator.heavybullet.parcool;

import com.alrex.parcool.common.capability.IStamina;
import com.misator.heavybullet.config.ModConfigHandler;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side ParCool stamina consumption for melee hits.
 * All tuning is driven by ModConfigHandler.COMMON (parcoolMeleeStamina*).
 */
@Mod.EventBusSubscriber(modid = "heavybullet", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ParcoolMeleeStaminaConsumptionHandler {

    private ParcoolMeleeStaminaConsumptionHandler() {
    }

    @SubscribeEvent
    public static void onPlayerMeleeAttack(AttackEntityEvent event) {
        Player player = event.getEntity();

        if (player == null) return;
        // Только на клиенте
        if (!player.m_9236_().f_46443_) return;
        if (!player.m_7578_()) return; // только локальный игрок
        if (player.m_5833_()) return; // наблюдатель

        Entity target = event.getTarget();
        // Non-living targets cost nothing.
        if (!(target instanceof LivingEntity)) return;

        // Берём значения из конфига
        int baseCost;
        double damageMultiplier;
        double cooldownMultiplier;
        try {
            baseCost = ModConfigHandler.COMMON.parcoolMeleeStaminaBaseCost.get();
            damageMultiplier = ModConfigHandler.COMMON.parcoolMeleeStaminaDamageMultiplier.get();
            cooldownMultiplier = ModConfigHandler.COMMON.parcoolMeleeStaminaCooldownTicksMultiplier.get();
        } catch (Throwable ignored) {
            // если конфиг недоступен — значения по умолчанию
            baseCost = 10;
            damageMultiplier = 0.0D;
            cooldownMultiplier = 0.0D;
        }

        // Returns early only when all three are off; a negative baseCost with a non-zero
        // multiplier still goes on to compute a cost.
        if (baseCost <= 0 && damageMultiplier == 0.0D && cooldownMultiplier == 0.0D) {
            return; // всё выключено
        }

        IStamina stamina = IStamina.get(player);
        if (stamina == null) return;

        int current = stamina.get();
        // At zero stamina, nothing is consumed and the attack still goes through.
        if (current <= 0) return;

        double damage = player.m_21133_(Attributes.f_22281_);
        // Время перезарядки атаки в тиках
        double cooldownTicks = player.m_36333_();

        // Example: base 10, damage multiplier 0.3, damage 6, cooldown 12.5 ticks, cooldown
        // multiplier 0.2 gives 10 + 1.8 + 2.5 = 14.3, which ceil turns into 15.
        double raw = baseCost + damageMultiplier * damage + cooldownTicks * cooldownMultiplier;
        int cost = (int) Math.ceil(raw);

        // Negative multipliers can push the cost to zero or below, and then nothing is charged.
        if (cost <= 0) return;

        // Чтоб не уходить в минус
        int toConsume = Math.min(cost, current);
        if (toConsume > 0) {
            stamina.consume(toConsume);
        }
    }
}
