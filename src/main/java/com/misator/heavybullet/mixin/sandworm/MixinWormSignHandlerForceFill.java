/*
 * Replaces the server-side worm sign tick with a reimplementation and adds a forced-fill countdown
 * stored in the player's persistent NBT. On each tick it drains the sign outside open-sky desert,
 * or resets it when a WormChainEntity is in the check box. Otherwise it grows or decays the sign
 * and spawns a worm once the sign reaches the config threshold. After that, if force fill is
 * enabled and a positive timer is stored, the timer counts down while the player stays eligible;
 * at zero it sets the sign to the threshold. Every server tick with a non-null player ends in
 * ci.cancel, so the original body runs only on the client.
 */
package com.misator.heavybullet.mixin.sandworm;

import com.misator.heavybullet.config.ModConfigHandler;

import net.jelly.sandworm_mod.capabilities.wormsign.WormSign;
import net.jelly.sandworm_mod.capabilities.wormsign.WormSignProvider;
import net.jelly.sandworm_mod.config.CommonConfigs;
import net.jelly.sandworm_mod.entity.IK.worm.WormChainEntity;
import net.jelly.sandworm_mod.event.WormSignHandler;
import net.jelly.sandworm_mod.helper.BiomeHelper;
import net.jelly.sandworm_mod.helper.WarningSpawnHelper;
import net.jelly.sandworm_mod.sound.ModSounds;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.LogicalSide;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sandworm Mod: WormSignHandler.
 *
 * На сервере полностью заменяет tickWS: повторяет логику знака червя и добавляет опциональное
 * принудительное заполнение по таймеру, пока игрок в пустыне под открытым небом и червей рядом нет.
 */
@Mixin(value = WormSignHandler.class, remap = false)
public abstract class MixinWormSignHandlerForceFill {

    /**
     * This class reads and counts down only the timer key; it merely removes the stage key.
     */
    private static final String KEY_FORCE_TIMER = "hb_sw_force_fill_timer";
    private static final String KEY_FORCE_STAGE = "hb_sw_force_fill_stage";

    // Полуразмеры бокса, в котором ищется WormChainEntity.
    private static final int WORM_CHECK_XZ = 600;
    /**
     * Together with WORM_CHECK_XZ, this gives a box of 1200 by 400 by 1200 blocks around the
     * player.
     */
    private static final int WORM_CHECK_Y = 200;

    @Inject(method = "tickWS(Lnet/minecraftforge/event/TickEvent$PlayerTickEvent;)V", at = @At("HEAD"), cancellable = true)
    private static void heavybullet$tickWS_override(TickEvent.PlayerTickEvent event, CallbackInfo ci) {
        if (event == null) return;

        if (event.side == LogicalSide.CLIENT) {
            // На клиенте оригинальная логика выполняется без изменений.
            return;
        }

        final Player player = event.player;
        if (player == null) return;
        // The threshold at which a worm spawns, which is also the base for the stage boundaries at
        // half and 0.8; for example, 100 gives 50 and 80.
        int spawnWorm = CommonConfigs.SPAWNWORM_WORMSIGN.get();

        // Outside desert, or with sky light 0 at the player's block, the sign only decays by 1 and
        // the rest of the tick is skipped. A stored force timer is left untouched rather than
        // cleared.
        if (!BiomeHelper.isDesertBiome(player.m_20194_().m_129880_(player.m_9236_().m_46472_()), player.m_20183_()) || player.m_9236_().m_45517_(LightLayer.SKY, player.m_20183_()) <= 0) {
            player.getCapability(WormSignProvider.WS).ifPresent(cap -> {
                WormSign ws = (WormSign) cap;
                decrementWormSign(1, ws);
            });
            ci.cancel();
            return;
        }
        // The box corners are the position plus and minus the half sizes. Any worm inside resets
        // stage and timers, subtracts twice the threshold and sets the respawn timer to 40 times
        // RESPAWN_DURATION.
        if(!player.m_9236_().m_45976_(WormChainEntity.class, new AABB(player.m_20182_().m_82520_(WORM_CHECK_XZ, WORM_CHECK_Y, WORM_CHECK_XZ), player.m_20182_().m_82492_(WORM_CHECK_XZ, WORM_CHECK_Y, WORM_CHECK_XZ))).isEmpty())
        {
            player.getCapability(WormSignProvider.WS).ifPresent(cap -> {
                WormSign ws = (WormSign) cap;
                ws.setStage(0);
                ws.setStageTimer(0);
                ws.subWS(spawnWorm * 2);
                ws.setMultiplier(0);
                ws.setRespawnTimer(CommonConfigs.RESPAWN_DURATION.get() * 40);
            });
            ci.cancel();
            return;
        }

        // Each level of f_44967_ on the feet item lowers the sprint gain by 1; for example, level
        // 2 adds 2 instead of 4.
        int softBoots = player.m_6844_(EquipmentSlot.FEET).getEnchantmentLevel(Enchantments.f_44967_);
        player.getCapability(WormSignProvider.WS).ifPresent(cap -> {
            WormSign ws = (WormSign) cap;
            // While respawn is blocked, only the respawn timer counts down and the sign timer is
            // left alone.
            if (!ws.canRespawn()) {
                ws.decrementRespawnTimer();
                return;
            }
            // Growth and decay happen only while the sign timer is below 200, but every tick that
            // passes the respawn gate decrements the timer.
            if (ws.getSignTimer() < 200) {
                if (player.m_20142_()) {
                    incrementWormSign(4 - softBoots, player, ws);
                }
                ws.addThisJumpTime(1);
                ws.addMultiplier(-0.01);
                // Passive decay of 1 happens only on the tick when the sign timer reads exactly 0.
                if (ws.getSignTimer() == 0) {
                    decrementWormSign(1, ws);
                }

                // Zeroing the sign before spawning means each fill gives one spawnWorm call, which
                // MixinWarningSpawnHelper may still cancel.
                if (ws.getWS() >= spawnWorm) {
                    ws.setWS(0);
                    WarningSpawnHelper.spawnWorm(player);
                }
            }
            ws.decrementSignTimer();
        });
        // When force fill is disabled, a stored timer is discarded so it cannot fire later.
        if(!ModConfigHandler.COMMON.sandwormForceFillEnabled.get())
        {
            clearForceFill(player);
            ci.cancel();
            return;
        }
        final CompoundTag pd = player.getPersistentData();

        int t = pd.m_128451_(KEY_FORCE_TIMER);

        // Таймер не запущен → ничего не делаем.
        if (t <= 0) {
            ci.cancel();
            return;
        }

        // Проверяем биом/свет в момент тика.
        // Если биом покинут или свет пропал → сбрасываем принудительное заполнение.
        if (!BiomeHelper.isDesertBiome(player.m_20194_().m_129880_(player.m_9236_().m_46472_()), player.m_20183_())) {
            clearForceFill(player);
            ci.cancel();
            return;
        }

        int skylight;
        try {
            // The sky light is read again from the server level of the player's dimension. A
            // failing lookup counts as 0, which clears the countdown.
            skylight = player.m_20194_().m_129880_(player.m_9236_().m_46472_()).m_45517_(LightLayer.SKY, player.m_20183_());
        } catch (Throwable ignored) {
            skylight = 0;
        }
        if (skylight <= 0) {
            clearForceFill(player);
            ci.cancel();
            return;
        }
        if (hasWormNearby(player)) {
            clearForceFill(player);
            ci.cancel();
            return;
        }
        // A one-element array lets the lambda report back; if the capability is absent, the
        // default of true keeps the countdown going.
        final boolean[] canRespawn = {true};
        player.getCapability(WormSignProvider.WS).ifPresent(cap -> {
            WormSign ws = (WormSign) cap;
            try {
                canRespawn[0] = ws.canRespawn();
            } catch (Throwable ignored) {
                canRespawn[0] = true;
            }
        });
        if (!canRespawn[0]) {
            clearForceFill(player);
            ci.cancel();
            return;
        }
        // For example, a stored 3 becomes 2 and is written back, while a stored 1 reaches 0 and
        // falls through to the fill. Any ineligible tick before that clears both keys instead.
        if (--t > 0) {
            pd.m_128405_(KEY_FORCE_TIMER, t);
            ci.cancel();
            return;
        }
        // Both keys are removed before filling, so each started timer fills the sign at most once.
        pd.m_128473_(KEY_FORCE_TIMER);
        pd.m_128473_(KEY_FORCE_STAGE);

        // Таймер истёк: заполняем знак червя до порога спавна.
        player.getCapability(WormSignProvider.WS).ifPresent(cap -> {
            WormSign ws = (WormSign) cap;
            try {
                // Setting the sign exactly to the threshold lets a later tick's getWS() >=
                // spawnWorm check zero it and spawn. That requires the respawn gate to pass and
                // the sign timer to be below 200.
                ws.setWS(spawnWorm);
            } catch (Throwable ignored) {
            }
        });

        // Сам спавн произойдёт на одном из следующих тиков.
        ci.cancel();
    }

    private static void clearForceFill(Player player) {
        if (player == null) return;
        CompoundTag pd = player.getPersistentData();
        pd.m_128473_(KEY_FORCE_STAGE);
        pd.m_128473_(KEY_FORCE_TIMER);
    }

    private static boolean hasWormNearby(Player player) {
        try {
            if (player == null || player.m_9236_() == null) return false;

            // The box spans the position minus to plus the half sizes, and any exception counts as
            // no worm.
            return !player.m_9236_().m_45976_(WormChainEntity.class, new AABB(
                    player.m_20182_().m_82520_(-WORM_CHECK_XZ, -WORM_CHECK_Y, -WORM_CHECK_XZ),
                    player.m_20182_().m_82520_(WORM_CHECK_XZ, WORM_CHECK_Y, WORM_CHECK_XZ)
            )).isEmpty();
        } catch (Throwable ignored) {
            return false;
        }
    }



    /**
     * A stage warning fires only on the addition that crosses half or 0.8 of the threshold, and
     * the checks use the value before adding. For example, with threshold 100, sign 48 and add 4,
     * the sign crosses 50: a warning plays, stage becomes 1, the stage timer becomes 600 and the
     * sign timer is reset. Because of the else, an addition that crosses both boundaries triggers
     * only the stage 1 branch.
     */
    private static void incrementWormSign(int add, Player player, WormSign ws) {
        int spawnWorm = CommonConfigs.SPAWNWORM_WORMSIGN.get();

        if (ws.getWS() < spawnWorm / 2 && (ws.getWS() + add) >= spawnWorm / 2) {
            WarningSpawnHelper.warningScreenshake(player, 0.5, ModSounds.WORM_WARNING_1.get(), ws.getStage(), ws.getWS());
            ws.setStage(1);
            ws.setStageTimer(600);
            ws.setSignTimer();
        } else if (ws.getWS() < spawnWorm * 0.8 && (ws.getWS() + add) >= spawnWorm * 0.8) {
            WarningSpawnHelper.warningScreenshake(player, 0.6, ModSounds.WORM_WARNING_2.get(), ws.getStage(), ws.getWS());
            ws.setStage(2);
            ws.setStageTimer(600);
            ws.setSignTimer();
        }
        ws.addWS(add);
    }

    /**
     * Decay respects the current stage floor: stage 0 subtracts freely, while stages 1 and 2 clamp
     * at half and at 0.8 of the threshold. For example, with threshold 100, stage 2, sign 81 and
     * decrement 2, the result is 80. In stages 1 and 2 the stage timer counts down, and the stage
     * steps down by one when dropStage returns true.
     */
    private static void decrementWormSign(int decrement, WormSign ws) {
        int spawnWorm = CommonConfigs.SPAWNWORM_WORMSIGN.get();

        if (ws.getStage() == 0) {
            ws.subWS(decrement);
            ws.setStageTimer(0);
        } else if (ws.getStage() == 1) {
            if (ws.getWS() - decrement >= spawnWorm / 2) {
                ws.subWS(decrement);
            } else {
                ws.setWS(spawnWorm / 2);
            }
            ws.decrementStageTimer();

            if (ws.dropStage()) {
                ws.setStage(0);
            }
        } else if (ws.getStage() == 2) {
            if (ws.getWS() - decrement >= spawnWorm * 0.8) {
                ws.subWS(decrement);
            } else {
                // The int cast truncates, so threshold 99 gives a floor of 79, while the
                // comparison above uses the unrounded 79.2.
                ws.setWS((int) (spawnWorm * 0.8));
            }
            ws.decrementStageTimer();

            if (ws.dropStage()) {
                ws.setStage(1);
            }
        }
    }
}
