/*
 * Carries an empty client-to-server request that, when the config switch is on, empties listed
 * upgrades in every backpack the sending player carries. The handler queues its work on the server
 * thread, then reads the on/off switch and the list of upgrade ids. It walks the player's
 * backpacks and hands each matching upgrade wrapper to UpgradeItemsDropper. A config read that
 * fails counts as disabled, and an empty or wholly unparsable list means nothing is done.
 */
package com.misator.heavybullet.backpack.upgradeitems;

import com.misator.heavybullet.config.ModConfigHandler;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.p3pp3rf1y.sophisticatedbackpacks.api.CapabilityBackpackWrapper;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.IBackpackWrapper;
import net.p3pp3rf1y.sophisticatedbackpacks.util.PlayerInventoryProvider;
import net.p3pp3rf1y.sophisticatedcore.upgrades.IUpgradeWrapper;

public class C2SBackpackUpgradeItemsCleanupRequestPacket {
    public C2SBackpackUpgradeItemsCleanupRequestPacket() {}

    /**
     * The packet has no fields, so encode writes nothing and decode just builds a fresh instance.
     */
    public static void encode(C2SBackpackUpgradeItemsCleanupRequestPacket pkt, FriendlyByteBuf buf) {}
    public static C2SBackpackUpgradeItemsCleanupRequestPacket decode(FriendlyByteBuf buf) { return new C2SBackpackUpgradeItemsCleanupRequestPacket(); }

    public static void handle(C2SBackpackUpgradeItemsCleanupRequestPacket pkt, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // Queued so backpack and inventory changes happen on the server's main thread rather than
        // the network thread.
        ctx.enqueueWork(() -> {
            // Requests arriving in any other direction, or without a sending player, are ignored.
            if (ctx.getDirection() != NetworkDirection.PLAY_TO_SERVER) return;
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;

            if (!isCleanupEnabled()) return;

            final Set<ResourceLocation> enabledUpgrades = getEnabledUpgradeIdsFromConfig();
            // Checked before walking the backpacks, so an empty list costs nothing.
            if (enabledUpgrades.isEmpty()) return;

            PlayerInventoryProvider.get().runOnBackpacks(sp, (backpackStack, invName, identifier, slot) -> {
                // Empty backpack stacks are skipped before the capability lookup.
                if (backpackStack == null || backpackStack.m_41619_()) return false;

                backpackStack.getCapability(CapabilityBackpackWrapper.getCapabilityInstance()).ifPresent(capability -> {
                    IBackpackWrapper backpackWrapper = (IBackpackWrapper) capability;
                    // An exception stops only the remaining upgrades of this backpack; other
                    // backpacks are still visited.
                    try {
                        for (IUpgradeWrapper uw : backpackWrapper.getUpgradeHandler().getSlotWrappers().values()) {
                            if (uw == null) continue;
                            ItemStack upgradeStack = uw.getUpgradeStack();
                            if (upgradeStack == null || upgradeStack.m_41619_()) continue;

                            ResourceLocation upgradeId = ForgeRegistries.ITEMS.getKey(upgradeStack.m_41720_());
                            if (upgradeId == null) continue;

                            // Ids must match exactly, since entries were parsed into
                            // ResourceLocations once before the walk.
                            if (!enabledUpgrades.contains(upgradeId)) continue;

                            // The dropper applies its own checks, so a listed upgrade it does not
                            // handle is left as it is.
                            UpgradeItemsDropper.dropUpgradeInternalItemsIfSupportedViaWrapper(sp, uw);
                        }
                    } catch (Throwable ignored) {}
                });

                return false;
            });
        });
        // The packet is marked handled at once, before the queued work has run.
        ctx.setPacketHandled(true);
    }

    private static boolean isCleanupEnabled() {
        try {
            return ModConfigHandler.COMMON.sbpDropUpgradeItemsOnGuiClose.get();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Turns config strings into ids: each entry is trimmed, blanks are skipped and entries that
     * fail to parse are dropped. For example, ' sophisticatedbackpacks:crafting_upgrade ' trims
     * and parses to that id, while an entry without a colon gets the default minecraft namespace.
     */
    private static Set<ResourceLocation> getEnabledUpgradeIdsFromConfig() {
        Set<ResourceLocation> out = new HashSet<>();
        List<? extends String> raw;
        try {
            raw = ModConfigHandler.COMMON.sbpDropUpgradeItemsList.get();
        } catch (Throwable ignored) {
            return out;
        }
        if (raw == null || raw.isEmpty()) return out;

        for (String s : raw) {
            if (s == null) continue;
            s = s.trim();
            if (s.isBlank()) continue;
            // Malformed text yields null here instead of an exception, hence the check.
            ResourceLocation rl = ResourceLocation.m_135820_(s);
            if (rl != null) out.add(rl);
        }
        return out;
    }
}
