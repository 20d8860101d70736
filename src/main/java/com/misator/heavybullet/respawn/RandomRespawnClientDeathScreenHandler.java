/*
 * Runs a client-side respawn cooldown on the death screen and on its title-confirm screen. A
 * session starts the first time either screen initializes while a player exists. At that point it
 * reads a primary cooldown from the common config, tells the server once, and finds the respawn
 * button by its label. While the primary cooldown runs, clicks and Space/Enter presses on the
 * button are cancelled and the label counts down. The first accepted press then starts a 10-second
 * secondary cooldown that blocks repeat presses. The screen events, the end-of-tick poll and
 * updateButton all share the static fields, and the session resets once the screens have stayed
 * closed for two ticks and m_21224_ on the player is false.
 */
package com.misator.heavybullet.respawn;

import com.misator.heavybullet.config.ModConfigHandler;
import com.misator.heavybullet.network.NetworkHandler;
import com.misator.heavybullet.respawn.network.C2SRandomRespawnUiStartPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subscribed on the Forge bus for the client only, and all state lives in static fields, so there
 * is at most one session at a time.
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RandomRespawnClientDeathScreenHandler {

	/**
	 * Holds only static event handlers, so it is never instantiated.
	 */
	private RandomRespawnClientDeathScreenHandler() {}

    private static final Logger logger = LoggerFactory.getLogger("HeavyBulletRandomRespawnClient");
    /**
     * Length of the secondary cooldown, which secondRemain counts down from after each accepted
     * press.
     */
    private static final int SECOND_COOLDOWN_SECONDS = 10;

    // Текущая сессия Death/Confirm
    private static boolean sessionActive = false;

    // Таймеры
    private static long primaryStartMillis = -1L;
    /**
     * Primary cooldown read at session start; a value of zero or below turns the primary cooldown
     * off in primaryRemain.
     */
    private static int  primarySeconds     = 0;

    private static boolean secondActive       = false;
    private static long    secondStartMillis  = -1L;

    // В кадре "старта" вторичной задержки кнопка ещё активна; на следующем тике блокируется
    private static int secondStartupGraceTicks = -1;

    /**
     * Set on every Init event and may be null if no button label matches, in which case the click
     * and key handlers do nothing.
     */
    private static Button respawnButton;

    // Тики после закрытия Death/Confirm: если игрок жив и прошло 2 тика — сбрасываем сессию
    private static int ticksSinceClose = 0;

    // Прошлое состояние мыши и клавиатуры для детекта нажатий
    private static boolean lastMouseDown = false;
    private static boolean lastEnterDown = false;
    private static boolean lastSpaceDown = false;

    // Флаг уведомления сервера, чтобы слать один раз за сессию
    private static boolean rrUiNotifiedServer = false;

    @SubscribeEvent
    public static void onInit(ScreenEvent.Init.Post event) {
        if (!isDeathOrConfirm(event.getScreen())) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        // Timers are set only when a session opens, so later Init events in the same session, such
        // as moving to the confirm screen, keep the countdown already running.
        if (!sessionActive) {
            sessionActive = true;

            // Читаем Common-конфиг напрямую
            primarySeconds = readPrimaryCooldown();
            primaryStartMillis = nowMs();

            secondActive = false;
            secondStartMillis = -1L;
            secondStartupGraceTicks = -1;

            ticksSinceClose = 0;
            rrUiNotifiedServer = false; // новый сеанс
        }

        // Уведомляем сервер о показе DeathScreen для сессии (один раз)
        if (!rrUiNotifiedServer) {
            // The flag is set before sending, so a failed send is only logged and not retried
            // within this session.
            rrUiNotifiedServer = true;
            try {
                NetworkHandler.CHANNEL.sendToServer(new C2SRandomRespawnUiStartPacket());
            } catch (Throwable t) {
                logger.info("[RR-Client] Failed to notify server about DeathScreen: err={}", t.toString());
            }
        }

        // Looked up again on each Init because the new screen has its own widgets and the old
        // reference would be stale.
        respawnButton = findRespawnButton(event.getScreen());
        updateButton();
    }

    @SubscribeEvent
    public static void onMouseClickPre(ScreenEvent.MouseButtonPressed.Pre event) {
        if (!isDeathOrConfirm(event.getScreen())) return;
        if (!sessionActive || respawnButton == null) return;
        // Clicks that miss the button pass through untouched, even during a cooldown.
        if (!isOverRespawnButton(event, respawnButton)) return;

        final int primRemain = primaryRemain();
        if (primRemain > 0) {
            event.setCanceled(true); // первичная идёт — клики запрещены
            return;
        }

        if (secondActive) {
            event.setCanceled(true); // вторичная идёт — запрещаем повторные клики
            return;
        }

        // Первичная 0 и вторичная не активна — стартуем вторичную уже из Pre
        startSecondCooldown();
    }

    @SubscribeEvent
    public static void onMouseClickPost(ScreenEvent.MouseButtonPressed.Post event) {
        if (!isDeathOrConfirm(event.getScreen())) return;
        if (!sessionActive || respawnButton == null) return;
        if (!isOverRespawnButton(event, respawnButton)) return;

        // Резерв: если Pre не запустил вторичную
        if (primaryRemain() == 0 && !secondActive) startSecondCooldown();
    }

    @SubscribeEvent
    public static void onKeyPre(ScreenEvent.KeyPressed.Pre event) {
        if (!isDeathOrConfirm(event.getScreen())) return;
        if (!sessionActive || respawnButton == null) return;

        // Space, Enter and keypad Enter count as pressing the button regardless of cursor position
        // or focus.
        boolean trigger = false;
        int key = event.getKeyCode();
        if (key == GLFW.GLFW_KEY_SPACE) trigger = true;
        else if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) trigger = true;
        if (!trigger) return;

        if (primaryRemain() > 0) {
            event.setCanceled(true);
            return;
        }
        // The first accepted key press starts the secondary cooldown but is not cancelled, so the
        // screen still handles it as a press.
        if (!secondActive) {
            startSecondCooldown();
        } else {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Works only in the END phase, so each tick is handled once.
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        // The confirm screen is matched by class name because it is a nested class of the death
        // screen.
        boolean deathOpen = mc.f_91080_ instanceof DeathScreen || isConfirmScreen(mc.f_91080_);

        if (!deathOpen) {
            if (sessionActive) {
                // Counts only while a session is open; if the player is still dead the count keeps
                // rising and the session stays open, so reopening the screen does not restart the
                // timers.
                ticksSinceClose++;
                // Игрок уже жив и экран закрыт не меньше 2 тиков — конец сеанса
                if (!mc.f_91074_.m_21224_() && ticksSinceClose >= 2) {
                    resetSession();
                }
            }
            return;
        }

        // Any tick with the screen open cancels a pending close count.
        ticksSinceClose = 0;

        // Опрос мыши и клавиатуры для старта вторичной задержки
        pollInputStartSecondIfNeeded();

        // Runs every tick so the label's seconds refresh and an expired secondary cooldown gets
        // cleared.
        updateButton();

        // Кадр старта вторичной прошёл — дальше кнопка заблокирована
        if (secondActive && secondStartupGraceTicks == 0) {
            // Moving the grace value from 0 to 1 only after this tick's updateButton keeps the
            // button active for the tick the cooldown started, so the press that started it can
            // still act. The next updateButton then disables it.
            secondStartupGraceTicks = 1;
        }
    }

    /**
     * Shared by the Pre, Post, key and polling paths, and each checks secondActive first, so one
     * press starts the cooldown only once.
     */
    private static void startSecondCooldown() {
        secondActive = true;
        secondStartMillis = nowMs();
        secondStartupGraceTicks = 0; // кадр старта, кнопка ещё активна
        updateButton();
    }

    /**
     * Catches presses that arrive by polling GLFW and not as screen events, by comparing the
     * current state with the last. The last-state fields are kept up to date even during a
     * cooldown, so a key held through it does not count as a new press when it ends.
     */
    private static void pollInputStartSecondIfNeeded() {
        if (respawnButton == null) return;

        // если какая-то задержка идёт — состояние кнопки не меняем, но обновим "lastDown"
        if (primaryRemain() > 0 || secondActive) {
            lastMouseDown = isMouseDown();
            lastEnterDown = isKeyDownEnter();
            lastSpaceDown = isKeyDownSpace();
            return;
        }

        boolean mouseNow = isMouseDown();
        boolean enterNow = isKeyDownEnter();
        boolean spaceNow = isKeyDownSpace();

        // A mouse press counts only if the button is active and the cursor is over it, while the
        // keys need neither.
        boolean mouseEdge = mouseNow && !lastMouseDown && respawnButton.f_93623_ && isCursorOverRespawn(respawnButton);
        boolean enterEdge = enterNow && !lastEnterDown;
        boolean spaceEdge = spaceNow && !lastSpaceDown;

        if (mouseEdge || enterEdge || spaceEdge) {
            startSecondCooldown();
        }

        lastMouseDown = mouseNow;
        lastEnterDown = enterNow;
        lastSpaceDown = spaceNow;
    }

    /**
     * Primary takes priority over secondary, and the ready label shows only when both are idle.
     */
    private static void updateButton() {
        if (respawnButton == null) return;

        int remainPrimary = primaryRemain();

        if (remainPrimary > 0) {
            respawnButton.f_93623_ = false;
            respawnButton.m_93666_(Component.m_237110_("heavybullet.client.respawn.primary", remainPrimary));
            return;
        }

        if (secondActive) {
            int remainSecond = secondRemain();
            if (remainSecond > 0) {
                // Active only in the start tick, while the grace value is 0, so the button is
                // disabled for the rest of the secondary countdown.
                boolean inGrace = (secondStartupGraceTicks == 0);
                respawnButton.f_93623_ = inGrace;
                respawnButton.m_93666_(Component.m_237110_("heavybullet.client.respawn.second", remainSecond));
            } else {
                // Вторичная закончилась — восстанавливаем обычную кнопку
                secondActive = false;
                // Expiry is detected only here, so secondActive stays true until updateButton runs
                // after the ten seconds have passed.
                secondStartMillis = -1L;
                secondStartupGraceTicks = -1;
                respawnButton.f_93623_ = true;
                respawnButton.m_93666_(Component.m_237115_("heavybullet.client.respawn.ready"));
            }
            return;
        }

        // Обе задержки не активны — обычная кнопка
        respawnButton.f_93623_ = true;
        respawnButton.m_93666_(Component.m_237115_("heavybullet.client.respawn.ready"));
    }

    /**
     * Elapsed time is truncated to whole seconds. For example, with 5 seconds configured and 2.7
     * seconds elapsed this gives 5 - 2 = 3, and it reaches 0 once 5.0 seconds have passed.
     */
    private static int primaryRemain() {
        if (!sessionActive || primaryStartMillis < 0L) return 0;
        if (primarySeconds <= 0) return 0;
        long elapsedSec = (nowMs() - primaryStartMillis) / 1000L;
        return Math.max(0, primarySeconds - (int) elapsedSec);
    }

    /**
     * The same truncation as primaryRemain: at 9.99 seconds elapsed it still returns 1, and it
     * returns 0 from 10.0 seconds.
     */
    private static int secondRemain() {
        if (!secondActive || secondStartMillis < 0L) return 0;
        long elapsedSec = (nowMs() - secondStartMillis) / 1000L;
        return Math.max(0, SECOND_COOLDOWN_SECONDS - (int) elapsedSec);
    }

    /**
     * Clears the button reference and the last input states, so the next Init starts a fresh
     * session and sends a new server notice.
     */
    private static void resetSession() {
        sessionActive = false;

        primaryStartMillis = -1L;
        primarySeconds = 0;

        secondActive = false;
        secondStartMillis = -1L;
        secondStartupGraceTicks = -1;

        respawnButton = null;
        ticksSinceClose = 0;

        lastMouseDown = false;
        lastEnterDown = false;
        lastSpaceDown = false;
        rrUiNotifiedServer = false;
    }

    private static long nowMs() { return System.currentTimeMillis(); }

    /**
     * If reading the config throws, the primary cooldown is 0, so presses go straight to the
     * secondary cooldown.
     */
    private static int readPrimaryCooldown() {
        try {
            return ModConfigHandler.COMMON.randomRespawnRespawnCooldownSeconds.get();
        } catch (Throwable ignored) {
            logger.info("[RR-Client] Read primary cooldown failed, defaulting to 0");
            return 0;
        }
    }

    private static boolean isDeathOrConfirm(Object screen) {
        return screen instanceof DeathScreen || isConfirmScreen(screen);
    }

    private static boolean isConfirmScreen(Object screen) {
        if (screen == null) return false;
        // Matched by a substring of the class name, because the nested screen class is not
        // referenced directly here.
        return screen.getClass().getName().contains("DeathScreen$TitleConfirmScreen");
    }

    /**
     * Returns the first Button whose lower-cased label contains one of the listed substrings, so
     * whether it matches depends on the current language's text.
     */
    private static Button findRespawnButton(Object screen) {
        if (!(screen instanceof Screen sc)) return null;
        for (GuiEventListener child : sc.m_6702_()) {
            if (child instanceof Button b) {
                String txt = b.m_6035_().getString().toLowerCase();
                if (txt.contains("respawn") || txt.contains("возрод") || txt.contains("респавн")) return b;
            }
        }
        return null;
    }

    /**
     * Uses the event's own mouse coordinates, which m_5953_ tests against the button bounds.
     */
    private static boolean isOverRespawnButton(ScreenEvent.MouseButtonPressed event, Button btn) {
        return btn.m_5953_(event.getMouseX(), event.getMouseY());
    }

    // Helpers: проверки ввода через GLFW
    private static boolean isMouseDown() {
        try {
            // Window handle needed by the GLFW polling calls; any failure here counts as not
            // pressed.
            long win = Minecraft.m_91087_().m_91268_().m_85439_();
            return GLFW.glfwGetMouseButton(win, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
        } catch (Throwable ignored) { return false; }
    }
    private static boolean isKeyDownEnter() {
        try {
            long win = Minecraft.m_91087_().m_91268_().m_85439_();
            return GLFW.glfwGetKey(win, GLFW.GLFW_KEY_ENTER) == GLFW.GLFW_PRESS
                    || GLFW.glfwGetKey(win, GLFW.GLFW_KEY_KP_ENTER) == GLFW.GLFW_PRESS;
        } catch (Throwable ignored) { return false; }
    }
    private static boolean isKeyDownSpace() {
        try {
            long win = Minecraft.m_91087_().m_91268_().m_85439_();
            return GLFW.glfwGetKey(win, GLFW.GLFW_KEY_SPACE) == GLFW.GLFW_PRESS;
        } catch (Throwable ignored) { return false; }
    }

    private static boolean isCursorOverRespawn(Button btn) {
        try {
            Minecraft mc = Minecraft.m_91087_();
            // Rescales the raw cursor position by a ratio of window sizes on each axis, so the
            // polled position is in the same coordinates the event path passes to m_5953_.
            double mx = mc.f_91067_.m_91589_() * mc.m_91268_().m_85445_() / mc.m_91268_().m_85441_();
            double my = mc.f_91067_.m_91594_() * mc.m_91268_().m_85446_() / mc.m_91268_().m_85442_();
            return btn.m_5953_(mx, my);
        } catch (Throwable ignored) { return false; }
    }
}
