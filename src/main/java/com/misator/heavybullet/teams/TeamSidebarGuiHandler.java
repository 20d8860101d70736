/*
 * Draws the team sidebar overlay on the client after the other GUI layers, and while the sidebar
 * flag is set, periodically asks the server for a fresh team state.
 */
package com.misator.heavybullet.teams;

import com.misator.heavybullet.network.TeamNetHandler;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

@OnlyIn(Dist.CLIENT)
public class TeamSidebarGuiHandler {

    // Флаг активности сайдбара
    private static boolean sidebarActive = false;

    // Вызвать, чтобы "принудительно показать" сайдбар
    public static void forceSidebarUpdate() {
        sidebarActive = true;
    }

    public TeamSidebarGuiHandler() {
        MinecraftForge.EVENT_BUS.register(this);

        // Сайдбар активен сразу после регистрации обработчика
        sidebarActive = true;
    }

    /**
     * Рендер сайдбара ПОСЛЕ всех vanilla GUI-элементов.
     */
    @SubscribeEvent
    public void onRenderGui(RenderGuiEvent.Post event) {
        // Rendering is skipped until a level and a local player exist, such as on the title
        // screen.
        if (!sidebarActive) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91073_ == null || mc.f_91074_ == null) return;
        int sw = mc.m_91268_().m_85445_();
        int sh = mc.m_91268_().m_85446_();
        TeamSidebarOverlay.render(event.getGuiGraphics(), sw, sh);
    }

    /**
     * Примерно раз в 2 секунды (по системным часам) шлём запрос на актуальное состояние.
     */
    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null || mc.f_91073_ == null) return;

        if (sidebarActive) {
            // Milliseconds are divided into 50 ms steps, taken modulo 40, so the request fires
            // only on END ticks that fall where the value is 0, giving about one request every 2
            // seconds.
            int tick = (int)(System.currentTimeMillis() / 50) % 40;
            if (tick == 0) {
                TeamNetHandler.sendRequestTeamState();
            }
        }
    }
}
