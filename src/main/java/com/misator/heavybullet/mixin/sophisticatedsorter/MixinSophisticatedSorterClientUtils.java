/*
 * Intercepts the client's serverSort request while a Curios screen is open, sends a
 * ServerSortPacket that names "inventory" as its target, and cancels the original method. The open
 * screen's class name is compared against two fixed Curios class names; on any other screen, the
 * original serverSort runs unchanged.
 */
package com.misator.heavybullet.mixin.sophisticatedsorter;

import com.sighs.sophisticatedsorter.network.NetworkHandler;
import com.sighs.sophisticatedsorter.network.ServerSortPacket;
import com.sighs.sophisticatedsorter.utils.ClientUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ClientUtils.class, remap = false)
public class MixinSophisticatedSorterClientUtils {

    private static final Logger logger = LoggerFactory.getLogger("HBProtectedRestrictedSort");

    /**
     * For Curios screens, send the sort request with target "inventory" instead of the default handling.
     */
    @Inject(method = "serverSort", at = @At("HEAD"), cancellable = true)
    private static void hb_serverSort_curios_forceInventoryTarget(CallbackInfo ci) {
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (screen == null) return;

        String cn = screen.getClass().getName();
        // This is exact name equality, so subclasses of these screens do not match.
        boolean isCurios = CURIOS_SCREEN_CLASS_1.equals(cn) || CURIOS_SCREEN_CLASS_2.equals(cn);
        if (!isCurios) return;

        try {
            String sortBy = ClientUtils.getSortBy().m_7912_();
            boolean zh = ClientUtils.isZhLang();
            // The sortBy string comes from m_7912_ on ClientUtils.getSortBy(), and the language
            // flag is passed through as given.
            NetworkHandler.CHANNEL.sendToServer(new ServerSortPacket(sortBy, "inventory", zh));
        } catch (Throwable t) {
            logger.info("[HBSort] Curios serverSort override failed: err={}", t.toString());
            return;
        }

        ci.cancel();
    }

    @Unique
    private static final String CURIOS_SCREEN_CLASS_1 = "top.theillusivec4.curios.client.gui.CuriosScreen";
    @Unique
    private static final String CURIOS_SCREEN_CLASS_2 = "top.theillusivec4.curios.client.gui.CuriosScreenV2";
}
