package com.misator.heavybullet.teams;

import invoker54.invocore.client.util.ClientUtil;
import invoker54.invocore.client.util.InvoText;
import invoker54.invocore.client.util.InvoZone;
import invoker54.invocore.client.util.TextUtil;
import invoker54.reviveme.client.gui.render.CircleRender;
import invoker54.reviveme.common.InvoTextFormat;
import invoker54.reviveme.common.capability.FallenCapability;

import java.awt.Color;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.ModList;

/**
 * Клиент: если установлен ReviveMe и тиммейт в состоянии "fallen",
 * рисуем таймер в заданной точке.
 *
 * Основная попытка — найти игрока в клиентском мире и использовать
 * FallenCapability напрямую. Если не удалось — fallback на ReviveMeTeamStatusClient.
 */
public final class ReviveMeRenderSupport {
    private ReviveMeRenderSupport() {}

    private static final String MOD_ID = "revive_me";
    private static final int GREEN_COLOR = new Color(39, 235, 86, 255).getRGB();
    private static final int GOLD_PROG_CIRCLE = new Color(227, 175, 7, 244).getRGB();
    private static final ResourceLocation TIMER_TEXTURE =
            new ResourceLocation(MOD_ID, "textures/screens/timer_background.png");
    private static final ClientUtil.Image TIMER_IMG =
            new ClientUtil.Image(TIMER_TEXTURE, 0, 64, 0, 64, 64);

    private static boolean checked = false;
    private static boolean present = false;

    private static boolean isPresent() {
        // The mod lookup is done once and then cached.
        if (!checked) {
            present = ModList.get().isLoaded(MOD_ID);
            checked = true;
        }
        return present;
    }

    /**
     * Главный метод рендера.
     *
     * @param gg GuiGraphics
     * @param x центр X таймера
     * @param y центр Y таймера
     * @param radius радиус круга времени (36 соответствует стандартному размеру таймера)
     * @param teammateUUID UUID тиммейта
     */
    public static void renderIfNeeded(GuiGraphics gg, int x, int y, int radius, UUID teammateUUID) {
        if (!isPresent() || teammateUUID == null) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91073_ == null) return;

        // 1) Попытка получить FallenCapability напрямую
        Player p = mc.f_91073_.m_46003_(teammateUUID);
        // When the teammate entity is present locally, its capability decides alone. The status
        // cache is not consulted even when the player is not fallen.
        if (p != null) {
            FallenCapability cap = FallenCapability.get(p);
            if (!cap.isFallen()) return; // не в режиме падения
            if (cap.getOtherPlayer() != null) return; // с ним взаимодействует другой игрок - не показывать
            renderTimerAt(gg, cap.getOverhealPercentage(), cap.getTimeLeft(true), cap.getTimeLeft(false), x, y, radius);
            return;
        }

        // 2) Fallback: кеш статусов ReviveMeTeamStatusClient
        ReviveMeTeamStatusClient.Entry e = ReviveMeTeamStatusClient.get(teammateUUID);
        // isFresh returns false for null, so e.fallen below is only read on an entry at most 1500
        // ms old.
        if (!ReviveMeTeamStatusClient.isFresh(e)) return;
        if (!e.fallen) return;
        if (e.beingRevived) return; // не показываем, если его поднимают

        renderTimerAt(gg, e.overhealPercentage, e.timeLeftFraction, e.timeLeftSeconds, x, y, radius);
    }

    private static void renderTimerAt(GuiGraphics gg, double overhealPercentage, float timeLeftFraction,
                                      float timeLeftSeconds, int centerX, int centerY, int radius) {
        float scale = radius / 36f; // радиус 36 соответствует стандартному размеру таймера
        // Radius 18 gives scale 0.5 and a 32-pixel image. Radius 4 gives round(7.1) = 7, which is
        // raised to 8.
        int imageSize = Math.max(8, Math.round(64 * scale));
        InvoZone timerZone = TIMER_IMG.getRenderZone()
                .setWidth(imageSize)
                .setHeight(imageSize)
                .centerX(centerX)
                .centerY(centerY);

        // Прогресс оверхила (золотой круг)
        double goldRadius = radius + 2;
        // The overheal ring sits 2 pixels outside the time ring. Its sweep is at least 0.001
        // degrees, so zero overheal still passes a nonzero angle.
        CircleRender.drawArc(gg.m_280168_(), timerZone.middleX(), timerZone.middleY(),
                goldRadius, 0, Math.max(0.001, overhealPercentage * 360d), GOLD_PROG_CIRCLE);

        // Прогресс времени (circle shrinking)
        float fraction = Math.max(0f, Math.min(1f, timeLeftFraction));
        // The fraction is clamped to 0..1. Exactly 0 draws a full 360-degree ring rather than
        // none.
        float endAngle = fraction <= 0f ? 360f : fraction * 360f;
        CircleRender.drawArc(gg.m_280168_(), timerZone.middleX(), timerZone.middleY(),
                radius, 0, endAngle, GREEN_COLOR);

        // Фон таймера
        TIMER_IMG.render(gg.m_280168_());

        // Текст секунд: +1, пока время не вышло
        float seconds = timeLeftSeconds;
        // 2.3 seconds becomes 3.3 and shows as 3 after the cast truncates it. 0 stays 0.
        seconds += (seconds > 0f ? 1 : 0);
        InvoText timeLeftTxt = InvoText.literal(Integer.toString((int) seconds));
        timeLeftTxt.withStyle(true, InvoTextFormat.filter(
                ChatFormatting.RED, ChatFormatting.BOLD));
        // The text area is inflated by minus a quarter of imageSize on each axis.
        TextUtil.renderText(gg.m_280168_(), timeLeftTxt.getText(), false, 1,
                timerZone.copy().inflate(-imageSize / 4f, -imageSize / 4f), TextUtil.txtAlignment.MIDDLE);
    }
}
