/*
 * Redirects a server player's main-inventory sort to ProtectedRestrictedSortBridge.sortPlayerMain
 * and cancels the original sortInventory; a Player that is not a ServerPlayer falls through to the
 * original. The second hook, on sortContainer, never cancels, so container sorting keeps its
 * original behaviour.
 */
package com.misator.heavybullet.mixin.sophisticatedsorter;

import com.sighs.sophisticatedsorter.utils.CoreUtils;
import com.misator.heavybullet.sort.ProtectedRestrictedSortBridge;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.p3pp3rf1y.sophisticatedcore.common.gui.SortBy;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CoreUtils.class, remap = false)
public class MixinSophisticatedSorterCoreUtils {

    /**
     * Sorts a server player's main inventory through the bridge instead of the original implementation.
     */
    @Inject(method = "sortInventory", at = @At("HEAD"), cancellable = true)
    private static void hb_sortInventory(Player player, SortBy sortBy, boolean zh, CallbackInfo ci) {
        if (!(player instanceof ServerPlayer sp)) return;
        // Only sortBy is forwarded; the zh flag has no effect on this path.
        ProtectedRestrictedSortBridge.sortPlayerMain(sp, sortBy);
        ci.cancel();
    }

    /**
     * Currently does nothing.
     */
    @Inject(method = "sortContainer", at = @At("HEAD"))
    private static void hb_sortContainer(Player player, SortBy sortBy, boolean zh, CallbackInfo ci) {
        // This check only returns early; both outcomes leave sortContainer to run unchanged.
        if (!(player instanceof ServerPlayer)) return;
    }
}
