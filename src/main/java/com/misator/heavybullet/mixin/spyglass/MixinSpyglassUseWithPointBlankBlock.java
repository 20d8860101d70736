/*
 * Suppresses the client-side handlers of the spyglass_improvements mod while the local player
 * holds an item from the "pointblank" registry namespace in either of the two checked stacks. Both
 * HEAD injections, the client tick and the mouse scroll, perform the same check. When it matches,
 * each calls stopSpyglassIfActive and then cancels the handler body. The helper uses reflection to
 * release the mod's keybind and clear its force_spyglass flag, and it does so on every matching
 * call. Only when the player is currently using the vanilla spyglass does it go on to stop item
 * use. @Pseudo lets the mixin apply by class name, so it needs no compile-time reference to the
 * target mod.
 */
package com.misator.heavybullet.mixin.spyglass;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = {"me.juancarloscp52.spyglass_improvements.events.EventsHandler"}, remap = false)
@Pseudo
public abstract class MixinSpyglassUseWithPointBlankBlock {

    @Inject(method = "onClientTick(Lnet/minecraftforge/event/TickEvent$ClientTickEvent;)V", at = @At("HEAD"), cancellable = true, remap = false)
    private void heavybullet_blockSpyglassWhenHoldingPB(TickEvent.ClientTickEvent event, CallbackInfo ci) {
        // With no local player there is nothing to check, and the mod's tick handler runs
        // unchanged.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }

        boolean holdingPointBlank =
                isPointBlankItem(player.m_21205_()) ||
                isPointBlankItem(player.m_21206_());

        if (!holdingPointBlank) {
            return;
        }

        // Предотвращаем запуск подзорной трубы и гасим её, если вдруг уже активна
        stopSpyglassIfActive(player);
        // Cancelling skips the whole tick body of the mod for this tick, so it cannot start or
        // hold the zoom.
        ci.cancel();
    }

    @Inject(method = "onMouseScroll(Lnet/minecraftforge/client/event/InputEvent$MouseScrollingEvent;)V", at = @At("HEAD"), cancellable = true, remap = false)
    private void heavybullet_blockScrollZoomWithPB(InputEvent.MouseScrollingEvent event, CallbackInfo ci) {
        // The same guard as in the tick hook applies, so the checks stay consistent between the
        // two handlers.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }

        boolean holdingPointBlank =
                isPointBlankItem(player.m_21205_()) ||
                isPointBlankItem(player.m_21206_());

        if (!holdingPointBlank) {
            return;
        }

        // Не даём менять зум подзорной трубы скроллом мыши, если в руке предмет PointBlank
        stopSpyglassIfActive(player);
        // This cancels only the mod's handler method. The Forge scroll event itself is not marked
        // cancelled here, so other listeners still receive it.
        ci.cancel();
    }

    // The match uses only the registry namespace, so every item from that namespace counts. An
    // empty stack, a null stack or an unregistered item gives false.
    private static boolean isPointBlankItem(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        Item item = stack.m_41720_();
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
        if (key == null) {
            return false;
        }
        return "pointblank".equals(key.m_135827_());
    }

    // True only while the player is using an item and that item's key is exactly
    // minecraft:spyglass.
    private static boolean isUsingSpyglass(LocalPlayer player) {
        if (!player.m_6117_()) {
            return false;
        }
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(player.m_21211_().m_41720_());
        return key != null && "minecraft".equals(key.m_135827_()) && "spyglass".equals(key.m_135815_());
    }

    /**
     * Стараемся гасить логику spyglass_improvements максимально универсально:
     * - отпускаем keybind (нажатие на useSpyglass)
     * - сбрасываем force_spyglass (если он есть)
     * - принудительно останавливаем использование предмета
     */
    private static void stopSpyglassIfActive(LocalPlayer player) {
        // Отпускаем клавишу useSpyglass
        try {
            // Reflection avoids a compile-time dependency on the mod's client class. Any failure,
            // such as a missing class or field, is swallowed and the later steps still run.
            Class<?> clientCls = Class.forName("me.juancarloscp52.spyglass_improvements.client.SpyglassImprovementsClient");
            Object keyMapping = clientCls.getField("useSpyglass").get(null);
            if (keyMapping != null) {
                // сбрасываем нажатие кнопки
                try {
                    // The method is looked up by name on the runtime class of the key mapping. If
                    // it cannot be found, only this step is skipped.
                    keyMapping.getClass().getMethod("m_7249_", boolean.class).invoke(keyMapping, false);
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}

        // Сбрасываем возможное принудительное использование подзорной трубы
        try {
            Class<?> eventsCls = Class.forName("me.juancarloscp52.spyglass_improvements.events.EventsHandler");
            try {
                // getField finds only public fields, and setBoolean with a null instance requires
                // the field to be static. Otherwise the exception is ignored.
                Field f = eventsCls.getField("force_spyglass");
                f.setBoolean(null, false);
            } catch (Throwable ignored) {}
        } catch (Throwable ignored) {}

        // Остальное нужно только если сейчас используется подзорная труба
        if (!isUsingSpyglass(player)) {
            return;
        }

        // Останавливаем использование предмета на клиенте
        try {
            MultiPlayerGameMode gm = Minecraft.m_91087_().f_91072_;
            if (gm != null) {
                try {
                    // getMethod also finds public inherited methods, so the lookup works even if
                    // the runtime class is a subclass.
                    gm.getClass().getMethod("m_105277_", Player.class).invoke(gm, player);
                } catch (NoSuchMethodException ne) {
                    // ignore
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}

        // На всякий случай сбрасываем в самом игроке
        try {
            // This second stop is called directly on the player object and runs even if the
            // game-mode call failed or was absent.
            player.getClass().getMethod("m_5810_").invoke(player);
        } catch (Throwable ignored) {}
    }
}
