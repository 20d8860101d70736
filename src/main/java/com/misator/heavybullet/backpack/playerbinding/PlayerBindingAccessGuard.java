/*
 * Decides whether a player may pick up, right-click or break a bound backpack, working server-side
 * only on items and blocks whose registry namespace is SBP_NAMESPACE and whose path contains
 * "backpack". Each handler reads a binding UUID from NBT with findPlayerBindingId or
 * findPlayerBindingIdFromBackpackBlock and asks PlayerBindingSavedData for the owner. A missing
 * binding or owner lets the action through. Non-owner pickups are canceled either always or until
 * a config cooldown runs out. Non-owner right-clicks are always canceled, and breaks clear the
 * owner's marker and the PlayerBindingBackpackBlockTracker entry.
 */
package com.misator.heavybullet.backpack.playerbinding;

import com.misator.heavybullet.config.ModConfigHandler;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Перехватывает подбор и клики по блоку рюкзака (SBP).
 * Если рюкзак привязан к (player UUID) и это не владелец:
 *  - при cooldownEnabled: блокируем подбор только до окончания кулдауна (по BOUND_DROP_TIME),
 *  - без cooldownEnabled: блокируем всегда.
 */
@Mod.EventBusSubscriber(modid = "heavybullet", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PlayerBindingAccessGuard {

    /**
     * Used by isSbpBackpack and by both block handlers; together with a path containing "backpack"
     * it decides which items and blocks are handled at all.
     */
    private static final String SBP_NAMESPACE = "sophisticatedbackpacks";
    /**
     * Its string form must equal a compound's "id" exactly for findPlayerBindingId to read the
     * binding from that compound's "tag".
     */
    private static final ResourceLocation PLAYERBINDING_UPGRADE_ID =
            new ResourceLocation("heavybullet", "playerbinding_upgrade");

    /**
     * Compared with level.m_46467_() to measure the cooldown; a stored value of zero or less
     * switches to the item entity's age instead.
     */
    private static final String DROP_TIME_TAG = "HB_BoundDropTime";

    // --- Подбор рюкзака
    @SubscribeEvent
    public static void onEntityItemPickup(EntityItemPickupEvent event) {
        Player player = event.getEntity();
        if (player == null) return;

        // Server-side only.
        if (player.m_9236_().f_46443_) return;

        // The ServerLevel binding is what PlayerBindingSavedData needs for the owner lookup.
        if (!(player.m_9236_() instanceof ServerLevel level)) return;

        ItemEntity itemEntity = event.getItem();
        if (itemEntity == null) return; // NPE guard
        ItemStack stack = itemEntity.m_32055_();
        if (stack.m_41619_() || !isSbpBackpack(stack)) return;

        // The whole item tag is searched, so a backpack without a binding upgrade is picked up
        // normally.
        UUID bindingId = findPlayerBindingId(stack.m_41783_());
        if (bindingId == null) return;

        // A binding with no recorded owner counts as unbound and the pickup proceeds.
        UUID owner = PlayerBindingSavedData.getOwnerByBackpack(level, bindingId);
        if (owner == null) return;

        if (owner.equals(player.m_20148_())) {
            // владелец — всё ок
            if (player instanceof ServerPlayer sp) {
                // Sends the same arguments (null, false) that the break handler sends to the owner
                // on removal.
                PlayerBindingS2CMarkerPacket.send(sp, owner, null, false, level.m_46472_());
            }
            return;
        }

        // Не владелец: читаем конфиг кулдауна
        boolean enabled = ModConfigHandler.COMMON.playerBindingPickupCooldownEnabled.get();
        // The cooldown is cast to int here but compared as a long below.
        int cooldownSec = (int) ModConfigHandler.COMMON.playerBindingPickupCooldownSeconds.get();

        if (!enabled) {
            // без кулдауна — всегда блокируем
            event.setCanceled(true);
            player.m_5661_(Component.m_237113_("Этот рюкзак привязан к другому игроку."), true);
            // Called after each cancel; any Throwable is swallowed, so the cancel and message
            // still stand.
            try { itemEntity.m_32010_(20); } catch (Throwable ignored) {}
            return;
        }

        // с кулдауном — считаем по BOUND_DROP_TIME
        long now = level.m_46467_();
        long dropGameTime = stack.m_41784_().m_128454_(DROP_TIME_TAG);
        if (dropGameTime <= 0L) {
            // Fallback when the stack has no usable drop time: the age from m_32059_ is used, and
            // it stays 0 if that call throws, leaving the full cooldown in place.
            int ageTicks = 0;
            try { ageTicks = itemEntity.m_32059_(); } catch (Throwable ignored) {}
            // Integer division happens before the cast, so 39 ticks gives 1 second.
            long elapsedSec = Math.max(0L, (long)(ageTicks / 20));
            if (elapsedSec >= cooldownSec) {
                return; // кулдаун вышел — разрешаем
            }
                long remaining = (long)cooldownSec - elapsedSec;
                player.m_5661_(
                    Component.m_237113_("Этот рюкзак привязан к другому игроку. Осталось: " + formatSeconds(remaining)),
                    true
                );
                event.setCanceled(true);
                try { itemEntity.m_32010_(20); } catch (Throwable ignored) {}
            return;
        }

        // Example with cooldownSec 30 and a drop time of 1000: at now 1300, 15 seconds have
        // passed, so 15 remain, "00:15" is shown and pickup is canceled. At now 1700, 35 is at
        // least 30 and pickup is allowed. A drop time later than now clamps to 0.
        long elapsedSec = Math.max(0L, (now - dropGameTime) / 20L);
        if (elapsedSec >= cooldownSec) {
            return; // кулдаун закончился — разрешаем
        }

        long remaining = (long)cooldownSec - elapsedSec;
        player.m_5661_(
                Component.m_237113_("Этот рюкзак привязан к другому игроку. Осталось: " + formatSeconds(remaining)),
                true
        );
        event.setCanceled(true);
        try { itemEntity.m_32010_(20); } catch (Throwable ignored) {}
    }

    // --- Клик по блоку рюкзака
    @SubscribeEvent
    public static void onRightClickBackpack(PlayerInteractEvent.RightClickBlock event) {
        // Ignore client-side events
        if (event.getLevel().f_46443_) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        BlockPos pos = event.getPos();
        Player player = event.getEntity();
        if (player == null) return;

        BlockState state = level.m_8055_(pos);
        ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        if (blockId == null || !SBP_NAMESPACE.equals(blockId.m_135827_())) return;
        // The same namespace and path test as isSbpBackpack, applied to the block's registry id.
        if (!blockId.m_135815_().contains("backpack")) return;

        BlockEntity be = level.m_7702_(pos);
        if (be == null) return; // NPE guard for block entity
        UUID bindingId = findPlayerBindingIdFromBackpackBlock(be);
        if (bindingId == null) return;

        UUID owner = PlayerBindingSavedData.getOwnerByBackpack(level, bindingId);
        if (owner == null) return;

        // Unlike pickup, the cooldown config is not consulted here. Owner clicks pass untouched.
        if (!owner.equals(player.m_20148_())) {
            // Не владелец: блокируем независимо от конфига
            event.setCanceled(true);
            // Both the cancel and a FAIL result are set, so the interaction is reported as failed
            // rather than unhandled.
            event.setCancellationResult(InteractionResult.FAIL);
            player.m_5661_(Component.m_237113_("Этот рюкзак привязан к другому игроку."), true);
        }
    }

    // Ломание блока рюкзака: снимаем трекинг и маркер у владельца
    @SubscribeEvent
    public static void onBackpackBlockBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel() == null || event.getLevel().m_5776_()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        BlockState state = level.m_8055_(event.getPos());
        ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        if (blockId == null || !SBP_NAMESPACE.equals(blockId.m_135827_())) return;
        if (!blockId.m_135815_().contains("backpack")) return;

    BlockEntity be = level.m_7702_(event.getPos());
    // A position without a block entity returns before unregistering, so the tracker's own tick
    // check handles that case.
    if (be == null) return;
        UUID bindingId = findPlayerBindingIdFromBackpackBlock(be);
        // Unregistering here stops the tracker from polling a block that has no binding.
        if (bindingId == null) {
            // Привязка в блоке не найдена — убираем трекинг
            PlayerBindingBackpackBlockTracker.unregister(level.m_46472_(), event.getPos());
            return;
        }

        UUID owner = PlayerBindingSavedData.getOwnerByBackpack(level, bindingId);
        if (owner == null) {
            // Привязка больше не существует — убираем трекинг
            PlayerBindingBackpackBlockTracker.unregister(level.m_46472_(), event.getPos());
            return;
        }

        // Рюкзак ломают — удаляем маркер у клиента владельца
        ServerPlayer ownerPlayer = level.m_7654_().m_6846_().m_11259_(owner);
        if (ownerPlayer != null) {
            PlayerBindingS2CMarkerPacket.send(ownerPlayer, owner, null, false, level.m_46472_());
        }
        // Runs after the packet, so the tracker cannot send a second removal for this position.
        PlayerBindingBackpackBlockTracker.unregister(level.m_46472_(), event.getPos());
    }

    // --- Helpers

    public static boolean isSbpBackpack(ItemStack stack) {
        // A stack whose item has no registry key returns false.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && SBP_NAMESPACE.equals(id.m_135827_()) && id.m_135815_().contains("backpack");
    }

    /**
     * Depth-first search that returns the first binding found anywhere in the tag tree, or null
     * when there is none.
     */
    public static UUID findPlayerBindingId(Tag tag) {
        if (tag == null) return null;

        if (tag instanceof CompoundTag compound) {
            if (compound.m_128425_("id", 8)) {
                String idStr = compound.m_128461_("id");
                if (PLAYERBINDING_UPGRADE_ID.toString().equals(idStr) && compound.m_128425_("tag", 10)) {
                    CompoundTag inner = compound.m_128469_("tag");
                    try {
                        // Only if this read throws does the catch try the other encodings: a
                        // Most/Least long pair, then a UUID string.
                        if (inner.m_128403_("PlayerBindingId")) {
                            return inner.m_128342_("PlayerBindingId");
                        }
                    } catch (Throwable ignored) {
                        if (inner.m_128441_("PlayerBindingIdMost") && inner.m_128441_("PlayerBindingIdLeast")) {
                            long most  = inner.m_128454_("PlayerBindingIdMost");
                            long least = inner.m_128454_("PlayerBindingIdLeast");
                            return new UUID(most, least);
                        }
                        if (inner.m_128425_("PlayerBindingId", 8)) {
                            try { return UUID.fromString(inner.m_128461_("PlayerBindingId")); } catch (Exception ignored2) {}
                        }
                    }
                }
            }
            // Recursion continues into every child, including "tag", when a matching compound gave
            // no id. The first non-null result wins, in the order m_128431_ yields keys.
            for (String key : compound.m_128431_()) {
                UUID r = findPlayerBindingId(compound.m_128423_(key));
                if (r != null) return r;
            }
        } else if (tag instanceof ListTag list) {
            // Lists are searched by index, and each element gets the same compound handling.
            for (int i = 0; i < list.size(); i++) {
                UUID r = findPlayerBindingId(list.get(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    /**
     * Tries the block entity tag's "backpackData" compound first, then the whole tag. Any
     * Throwable during the read or search gives null, which callers treat as unbound.
     */
    public static UUID findPlayerBindingIdFromBackpackBlock(BlockEntity be) {
    try {
        CompoundTag beTag = be.m_187480_();
        if (beTag == null) return null;

        // 1) Часто SBP кладёт содержимое предмета под "backpackData"
        if (beTag.m_128425_("backpackData", 10)) {
            CompoundTag backpackData = beTag.m_128469_("backpackData");
            // а) Основной путь — через общий рекурсивный поиск
            UUID direct = findPlayerBindingId(backpackData);
            if (direct != null) return direct;

            // б) Запасной путь — явно заглянуть в backpackData.tag
            if (backpackData.m_128425_("tag", 10)) {
                CompoundTag itemTag = backpackData.m_128469_("tag");
                UUID fromTag = findPlayerBindingId(itemTag);
                if (fromTag != null) return fromTag;
            }
        }

        // 2) Подстраховка — иногда кладут прямо в корень BE-тега
        return findPlayerBindingId(beTag);
    } catch (Throwable t) {
        return null;
    }
}

    /**
     * Formats as minutes and seconds padded to two digits, so 75 gives "01:15" and 605 gives
     * "10:05". Minutes above 99 are printed in full, so 7200 gives "120:00".
     */
    private static String formatSeconds(long sec) {
        long m = sec / 60;
        long s = sec % 60;
        String mm = (m < 10) ? "0" + m : String.valueOf(m);
        String ss = (s < 10) ? "0" + s : String.valueOf(s);
        return mm + ":" + ss;
    }
}
