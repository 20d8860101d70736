/*
 * At the END phase of every server tick, after block entities have registered in serverTick, lets
 * GyroStabilizerManager settle drains, POWERED states and per-ship gyro counts.
 */
package com.misator.heavybullet.gyrostabilizer;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class GyroStabilizerTickHandler {
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            // Вызываем метод для опроса и обновления энергии/состояния
            GyroStabilizerManager.getInstance().flushActiveGyrosAndNotifyAttachments();
        }
    }
}
