/*
 * Restarts the portable blueprint hand preview through PBPreviewArbiterClient when the main-hand
 * item is a blueprint and the player either changes hotbar slot or right-clicks. All five handlers
 * go through activateHand, which lets through at most one request every 150 ms. The slot and
 * timestamp are instance fields, so the object is registered as an instance, as HeavyBulletClient
 * does. An item counts as a blueprint when it has an NBT tag with non-blank "nome" and "owner"
 * strings and a registry path in the fixed set.
 */
package com.misator.heavybullet.client;

import com.misator.heavybullet.portableblueprints.PBPreviewArbiterClient;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

public final class PBItemPreviewRefresherClient {
    /**
     * One right-click can raise the key-mapping event and a RightClickItem, Block or Empty event
     * together. With a key event at 1000 ms and an item event at 1003 ms, 3 < 150, so the second
     * is dropped.
     */
    private static final long RESTART_COOLDOWN_MS = 150L;

    /**
     * Only the registry path is compared, not the namespace, so an item from any namespace with
     * one of these paths matches.
     */
    private static final Set<String> PB_BLUEPRINT_ITEM_PATHS = Set.of(
            "blueprint",
            "server_blueprint",
            "global_blueprint",
            "worn_blueprint"
    );

    /**
     * -1 never equals a real hotbar index, so the first tick with a player always counts as a slot
     * change.
     */
    private int lastSelectedSlot = -1;
    private long lastRestartMs = 0L;

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        if (player == null) return;

        int selected = player.m_150109_().f_35977_;
        if (selected == lastSelectedSlot) return;
        // The slot is stored before the blueprint check, so moving away from a blueprint and back
        // still counts as a change.
        lastSelectedSlot = selected;

        if (!isPortableBlueprintItem(player.m_21205_())) return;
        activateHand(player, "slot_changed");
    }

    @SubscribeEvent
    public void onRightClickKey(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isUseItem()) return;

        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        if (player == null) return;

        if (!isPortableBlueprintItem(player.m_21205_())) return;
        activateHand(player, "rc_key");
    }

    @SubscribeEvent
    public void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        Player player = event == null ? null : event.getEntity();
        if (player == null || !player.m_9236_().f_46443_) return;

        if (!isPortableBlueprintItem(player.m_21205_())) return;
        activateHand(player, "rc_item");
    }

    @SubscribeEvent
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Player player = event == null ? null : event.getEntity();
        if (player == null || !player.m_9236_().f_46443_) return;

        if (!isPortableBlueprintItem(player.m_21205_())) return;
        activateHand(player, "rc_block");
    }

    @SubscribeEvent
    public void onRightClickEmpty(PlayerInteractEvent.RightClickEmpty event) {
        Player player = event == null ? null : event.getEntity();
        if (player == null || !player.m_9236_().f_46443_) return;

        if (!isPortableBlueprintItem(player.m_21205_())) return;
        activateHand(player, "rc_empty");
    }

    private void activateHand(Player player, String reason) {
        if (player == null) return;

        long now = System.currentTimeMillis();
        if (now - lastRestartMs < RESTART_COOLDOWN_MS) return;
        lastRestartMs = now;

        PBPreviewArbiterClient.activateHand(player, reason);
    }

    private static boolean isPortableBlueprintItem(ItemStack s) {
        if (s == null || s.m_41619_()) return false;
        CompoundTag tag = s.m_41783_();
        if (tag == null) return false;

        String nome = tag.m_128461_("nome");
        String ownerKey = tag.m_128461_("owner");
        // A missing, null or blank value for either key rejects the stack.
        if (nome == null || nome.isBlank()) return false;
        if (ownerKey == null || ownerKey.isBlank()) return false;

        // Any failure during the registry lookup makes the stack count as not a blueprint.
        try {
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(s.m_41720_());
            return id != null && PB_BLUEPRINT_ITEM_PATHS.contains(id.m_135815_());
        } catch (Throwable ignored) {
            return false;
        }
    }
}
