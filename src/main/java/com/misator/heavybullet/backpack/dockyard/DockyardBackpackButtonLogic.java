/*
 * Handles the server side of the Dockyard backpack button, which either places an open item
 * backpack into the world as a block or picks an open backpack block back into the player's
 * inventory. handle throttles the click, picks the branch from the action and the client's
 * blockMode flag, and passes to placeFromItemMode or pickFromBlockMode. Placing decodes the open
 * item context into a handler and slot, puts that stack in the main hand for the placement call,
 * clears the source slot and asks the client to open the placed block. Picking inserts a copy of
 * the block's backpack into the Curios back slot, the empty main hand or the first free slot, then
 * removes the block, clears Player Binding markers and asks the client to reopen the backpack from
 * its new slot.
 */
package com.misator.heavybullet.backpack.dockyard;

import com.misator.heavybullet.backpack.playerbinding.PlayerBindingBackpackBlockTracker;
import com.misator.heavybullet.backpack.playerbinding.PlayerBindingS2CMarkerPacket;
import com.misator.heavybullet.backpack.protectedslots.CuriosReflectionHelper;
import com.misator.heavybullet.network.C2SDockyardBackpackButtonPacket;
import com.misator.heavybullet.network.NetworkHandler;
import com.misator.heavybullet.network.S2COpenSbpBackpackPacket;
import com.misator.heavybullet.network.S2CUseBackpackBlockPacket;

import io.netty.buffer.Unpooled;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.network.PacketDistributor;
import net.p3pp3rf1y.sophisticatedbackpacks.api.CapabilityBackpackWrapper;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackBlockEntity;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackItem;
import net.p3pp3rf1y.sophisticatedbackpacks.common.gui.BackpackContainer;
import net.p3pp3rf1y.sophisticatedbackpacks.common.gui.BackpackContext;
import net.p3pp3rf1y.sophisticatedcore.api.IStorageWrapper;

import org.jetbrains.annotations.Nullable;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/**
 * SERVER-side логика кнопки Dockyard.
 *
 * Правила:
 * - ITEM_MODE: ставит сбэп блоком через BackpackItem#tryPlace(...), закрывает контейнер
 *   и отправляет клиенту S2C_USE_BACKPACK_BLOCK, чтобы он открыл экран блока.
 * - BLOCK_MODE: поднимает сбэп обратно в инвентарь и отправляет клиенту S2C_OPEN_SBP_BACKPACK.
 */
public final class DockyardBackpackButtonLogic {

    private static final String CURIOS_HANDLER_NAME = "curios";
    private static final String CURIOS_BACK_IDENTIFIER = "back";
    /**
     * Squared distance limit, so the pick range is 8 blocks from the block's centre.
     */
    private static final double MAX_BLOCK_INTERACT_DISTANCE_SQR = 64.0D;

    private DockyardBackpackButtonLogic() {}

    /**
     * Each branch is guarded on the client's blockMode flag, so a PLACE sent while in block mode
     * or a PICK sent while in item mode does nothing.
     */
    public static void handle(ServerPlayer player, C2SDockyardBackpackButtonPacket.Action action, boolean blockMode, long blockPos) {
        if (player == null) return;
        if (!(player.m_9236_() instanceof ServerLevel level)) return;

        // Throttle
        if (!DockyardUiCooldowns.tryBeginAnyClick(player, "")) return;

        // Returns right after placing so control never falls through to the PICK branch.
        if (action == C2SDockyardBackpackButtonPacket.Action.PLACE) {
            if (blockMode) return;
            placeFromItemMode(player, level);
            return;
        }

        if (action == C2SDockyardBackpackButtonPacket.Action.PICK) {
            if (!blockMode) return;
            // A packed position of 0 is rejected before it is unpacked into a BlockPos.
            if (blockPos == 0L) return;

            BlockPos pos = BlockPos.m_122022_(blockPos);
            pickFromBlockMode(player, level, pos);
        }
    }

    /**
     * Ссылка на слот item-сбэпа, декодированная из ItemBackpackContext (Type=2/3) через toBuffer().
     * Порядок полей в буфере:
     *   - readShort typeId
     *   - readUtf handlerName
     *   - readUtf slotIdentifier
     *   - readInt slotIndex
     *   - readBoolean isOpenedInsideAnotherItem
     */
    private record ItemSlotRef(String handlerName, String identifier, int slotIndex) {}

    /**
     * Reads back the fields that ctx writes into a fresh buffer, in the order given in the
     * record's doc. It returns null when the type id is neither 2 nor 3, when the handler name is
     * blank, or when any read or write throws. A null identifier is stored as "".
     */
    @Nullable
    private static ItemSlotRef decodeItemBackpackRef(BackpackContext ctx) {
        if (ctx == null) return null;
        try {
            FriendlyByteBuf out = new FriendlyByteBuf(Unpooled.buffer());
            ctx.toBuffer(out);

            int typeId = out.readShort();
            if (typeId != 2 && typeId != 3) {
                return null;
            }

            String handlerName = out.m_130277_();
            String identifier = out.m_130277_();
            int slotIndex = out.readInt();
            // isOpenedInsideAnotherItem — не используется
            out.readBoolean();

            if (handlerName == null || handlerName.isBlank()) return null;
            return new ItemSlotRef(handlerName, identifier == null ? "" : identifier, slotIndex);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Resolves the decoded slot reference to the live stack and returns the empty stack on any
     * miss. "main" and "offhand" are bounds-checked against their lists, so slot 40 in a 36-slot
     * list gives the empty stack. "armor" ignores slotIndex and always returns the chest slot.
     */
    private static ItemStack getStackFromSupportedHandler(ServerPlayer player, ItemSlotRef ref) {
        if (player == null || ref == null) return ItemStack.f_41583_;

        if ("main".equals(ref.handlerName)) {
            int i = ref.slotIndex;
            if (i >= 0 && i < player.m_150109_().f_35974_.size()) return player.m_150109_().f_35974_.get(i);
            return ItemStack.f_41583_;
        }

        if ("offhand".equals(ref.handlerName)) {
            int i = ref.slotIndex;
            if (i >= 0 && i < player.m_150109_().f_35976_.size()) return player.m_150109_().f_35976_.get(i);
            return ItemStack.f_41583_;
        }

        if ("armor".equals(ref.handlerName)) {
            return player.m_6844_(EquipmentSlot.CHEST);
        }

        // Curios first tries the stored identifier and index. If that gives nothing, it looks up
        // which slot id holds a backpack at the same index and reads from there.
        if ("curios".equals(ref.handlerName)) {
            // сначала по identifier + slotIndex
            if (ref.identifier != null && !ref.identifier.isBlank()) {
                ItemStack byKey = CuriosReflectionHelper.getCuriosStack(player, ref.identifier, ref.slotIndex);
                if (byKey != null && !byKey.m_41619_()) {
                    return byKey;
                }
            }

            // фоллбек: ищем slotId по slotIndex
            String slotId = resolveCuriosSlotIdForIndex(player, ref.slotIndex);
            if (slotId == null || slotId.isBlank()) return ItemStack.f_41583_;
            ItemStack got = CuriosReflectionHelper.getCuriosStack(player, slotId, ref.slotIndex);
            return got == null ? ItemStack.f_41583_ : got;
        }

        return ItemStack.f_41583_;
    }

    /**
     * Mirrors getStackFromSupportedHandler slot for slot, so the stack that is cleared is the
     * stack that was read. It returns false when the index is out of range or the Curios write
     * fails, and "armor" always reports true.
     */
    private static boolean clearStackInSupportedHandler(ServerPlayer player, ItemSlotRef ref) {
        if (player == null || ref == null) return false;

        if ("main".equals(ref.handlerName)) {
            int i = ref.slotIndex;
            if (i >= 0 && i < player.m_150109_().f_35974_.size()) {
                player.m_150109_().f_35974_.set(i, ItemStack.f_41583_);
                return true;
            }
            return false;
        }

        if ("offhand".equals(ref.handlerName)) {
            int i = ref.slotIndex;
            if (i >= 0 && i < player.m_150109_().f_35976_.size()) {
                player.m_150109_().f_35976_.set(i, ItemStack.f_41583_);
                return true;
            }
            return false;
        }

        if ("armor".equals(ref.handlerName)) {
            player.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
            return true;
        }

        if ("curios".equals(ref.handlerName)) {
            if (ref.identifier != null && !ref.identifier.isBlank()) {
                boolean ok = CuriosReflectionHelper.setCuriosStack(player, ref.identifier, ref.slotIndex, ItemStack.f_41583_);
                if (ok) return true;
            }

            String slotId = resolveCuriosSlotIdForIndex(player, ref.slotIndex);
            if (slotId == null || slotId.isBlank()) return false;
            return CuriosReflectionHelper.setCuriosStack(player, slotId, ref.slotIndex, ItemStack.f_41583_);
        }

        return false;
    }

    /**
     * Находим identifier curios-слота с таким индексом, в котором лежит сбэп.
     */
    @Nullable
    private static String resolveCuriosSlotIdForIndex(ServerPlayer player, int slotIndex) {
        if (player == null || slotIndex < 0) return null;

        try {
            var all = CuriosReflectionHelper.listCuriosStacks(player, false);
            if (all == null || all.isEmpty()) return null;

            for (var e : all) {
                if (e == null) continue;
                if (e.index != slotIndex) continue;

                ItemStack st = e.stack;
                if (st == null || st.m_41619_() || (!(st.m_41720_() instanceof BackpackItem))) continue;

                return e.slotId;
            }
        } catch (Throwable ignored) {}

        return null;
    }

    private static void placeFromItemMode(ServerPlayer player, ServerLevel level) {
        // Only runs while the player has a backpack container open, and only for an item-backpack
        // context, since only that context can be decoded into a slot.
        if (!(player.f_36096_ instanceof BackpackContainer sbpContainer)) return;

        BackpackContext ctx = sbpContainer.getBackpackContext();
        if (ctx.getType() != BackpackContext.ContextType.ITEM_BACKPACK) return;

        ItemSlotRef ref = decodeItemBackpackRef(ctx);
        if (ref == null) return;

        ItemStack srcStack = getStackFromSupportedHandler(player, ref);
        if (srcStack.m_41619_() || !(srcStack.m_41720_() instanceof BackpackItem backpackItem)) return;

        // For a backpack in the Curios "back" slot, a copy of the slot is saved before placement
        // so that after clearing the code can check the slot really became empty.
        ItemStack curiosBefore = ItemStack.f_41583_;
        if ("curios".equals(ref.handlerName) && CURIOS_BACK_IDENTIFIER.equals(ref.identifier)) {
            try {
                ItemStack got = CuriosReflectionHelper.getCuriosStack(player, CURIOS_BACK_IDENTIFIER, ref.slotIndex);
                curiosBefore = (got == null) ? ItemStack.f_41583_ : got.m_41777_();
            } catch (Throwable ignored) {
                curiosBefore = ItemStack.f_41583_;
            }
        }

        // Uses a 6-block ray, shorter than the 8-block pick limit. A miss or a non-block hit
        // aborts before the hand is touched.
        BlockHitResult hit = rayTraceBlock(player, level, 6.0D);
        if (hit.m_6662_() != HitResult.Type.BLOCK) return;

        final Direction direction = player.m_6350_().m_122424_();
        // Saved before the swap so the finally block can put the original main-hand stack back on
        // every path, including the early returns inside try.
        final ItemStack prevHand = player.m_21205_();

        try {
            // Временно кладём сбэп в главную руку для BlockPlaceContext.
            player.m_21008_(InteractionHand.MAIN_HAND, srcStack);

            UseOnContext useCtx = new UseOnContext(player, InteractionHand.MAIN_HAND, hit);
            BlockPlaceContext placeCtx = new BlockPlaceContext(useCtx);
            BlockPos clickedPos = placeCtx.m_8083_();

            // The slot is cleared only after tryPlace returns SUCCESS, so a failed placement
            // leaves the inventory untouched.
            InteractionResult res = backpackItem.tryPlace(null, direction, placeCtx);
            if (res != InteractionResult.SUCCESS) return;

            if (!clearStackInSupportedHandler(player, ref)) {
                return;
            }

            // Принудительно помечаем инвентарь изменённым и рассылаем изменения открытого контейнера.
            try {
                // Each sync step has its own try, so a failure in one does not skip the other.
                player.m_150109_().m_6596_();
            } catch (Throwable ignored) {}

            try {
                if (player.f_36096_ != null) {
                    player.f_36096_.m_38946_();
                }
            } catch (Throwable ignored) {}

            // Проверка: реально ли сбэп вытянулся из Curios-слота
            if (CURIOS_HANDLER_NAME.equals(ref.handlerName) && CURIOS_BACK_IDENTIFIER.equals(ref.identifier) && !curiosBefore.m_41619_()) {
                try {
                    ItemStack curiosAfter = CuriosReflectionHelper.getCuriosStack(player, CURIOS_BACK_IDENTIFIER, ref.slotIndex);
                    curiosAfter = (curiosAfter == null) ? ItemStack.f_41583_ : curiosAfter.m_41777_();
                    if (!curiosAfter.m_41619_()) {
                        return;
                    }
                } catch (Throwable ignored) {
                    return;
                }
            }

            // Надо найти реально поставленный backpack, БЕЗ повторного tryPlace().
            // Проверяем: clickedPos, clickedPos.relative(hitDir), и все 6 соседей.
            BlockPos placedPos = findPlacedBackpackPos(level, clickedPos, hit.m_82434_());
            // If no backpack block entity is found around the placement, the client gets no open
            // request.
            if (placedPos == null) {
                return;
            }

            // Закрываем текущий контейнер и просим клиента открыть экран поставленного блока.
            player.m_6915_();
            // The container is closed before the packet is sent, so the client's next screen is
            // the placed block's screen.
            NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new S2CUseBackpackBlockPacket(placedPos));

        } catch (Throwable ignored) {
        } finally {
            // В любом случае возвращаем руку как было.
            try {
                player.m_21008_(InteractionHand.MAIN_HAND, prevHand);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Searches the clicked position first, then the position one step along the hit face, then all
     * six neighbours of the clicked position. It returns the first position that holds a
     * BackpackBlockEntity, or null.
     */
    @Nullable
    private static BlockPos findPlacedBackpackPos(ServerLevel level, BlockPos clickedPos, Direction hitDir) {
        // 1) То самое место, куда по логике должен был встать
        if (getBackpackBE(level, clickedPos) != null) return clickedPos;

        // 2) Смещённая позиция: clicked + face
        BlockPos maybe = clickedPos.m_121945_(hitDir);
        if (getBackpackBE(level, maybe) != null) return maybe;

        // 3) На всякий случай — любой сосед вокруг
        for (Direction d : Direction.values()) {
            BlockPos p = clickedPos.m_121945_(d);
            if (getBackpackBE(level, p) != null) return p;
        }

        return null;
    }

    /**
     * Returns empty for a null or empty stack. Otherwise it resolves the backpack wrapper
     * capability and maps it to its contents UUID, which stays empty if the capability or the UUID
     * is absent.
     */
    private static java.util.Optional<UUID> getBackpackContentsUuid(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return java.util.Optional.empty();
        return stack.getCapability(CapabilityBackpackWrapper.getCapabilityInstance()).resolve().flatMap(IStorageWrapper::getContentsUuid);
    }

    /**
     * Returns null both when there is no block entity and when the block entity is of another
     * type.
     */
    @Nullable
    private static BackpackBlockEntity getBackpackBE(ServerLevel level, BlockPos pos) {
        BlockEntity be = level.m_7702_(pos);
        return (be instanceof BackpackBlockEntity bp) ? bp : null;
    }

    /**
     * Стандартный raytrace (OUTLINE, без жидкостей) от глаз игрока на заданную дистанцию.
     */
    private static BlockHitResult rayTraceBlock(ServerPlayer player, ServerLevel level, double distance) {
        // The end point is eye plus the normalised look vector times distance, so looking straight
        // along +Z with distance 6 ends 6 blocks ahead on Z. The result can be a miss, which the
        // caller checks.
        Vec3 eye = player.m_20299_(1.0F);
        Vec3 look = player.m_20154_().m_82541_();
        Vec3 end = eye.m_82520_(look.f_82479_ * distance, look.f_82480_ * distance, look.f_82481_ * distance);

        ClipContext ctx = new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player);
        BlockHitResult hit = level.m_45547_(ctx);

        return hit;
    }


    // ---------------- PICK MODE ----------------

    private static final class PickupTarget {
        /**
         * Ranked outcomes of findPickupTarget, which tries them in the order Curios back, active
         * slot, empty slot. NONE means no slot can take the backpack.
         */
        static final int NONE = 0;
        static final int CURIOS_BACK = 1;
        static final int ACTIVE_SLOT = 2;
        static final int EMPTY_SLOT = 3;
    }

    /**
     * fail() carries "" and -1, so callers must check success before using handlerName or
     * slotIndex.
     */
    private record PickupResult(boolean success, String handlerName, int slotIndex) {
        static PickupResult fail() {
            return new PickupResult(false, "", -1);
        }

        static PickupResult ok(String handlerName, int slotIndex) {
            return new PickupResult(true, handlerName, slotIndex);
        }
    }

    private static boolean isWithinInteractDistance(ServerPlayer player, BlockPos pos) {
        // Measures from the block's centre, so the limit is 8 blocks. A player at (10.5, 64, 10.5)
        // and a block at (14, 64, 14) give 16 + 0.25 + 16 = 32.25, which is within 64.
        double dx = player.m_20185_() - (pos.m_123341_() + 0.5D);
        double dy = player.m_20186_() - (pos.m_123342_() + 0.5D);
        double dz = player.m_20189_() - (pos.m_123343_() + 0.5D);
        return dx * dx + dy * dy + dz * dz <= MAX_BLOCK_INTERACT_DISTANCE_SQR;
    }

    private static void pickFromBlockMode(ServerPlayer player, ServerLevel level, BlockPos pos) {
        if (!isWithinInteractDistance(player, pos)) return;
        BackpackBlockEntity be = getBackpackBE(level, pos);
        if (be == null) return;

        // Only the backpack block that this player currently has open may be picked up.
        if (!(player.f_36096_ instanceof BackpackContainer sbpContainer)) return;
        BackpackContext ctx = sbpContainer.getBackpackContext();
        BackpackContext.ContextType type = ctx.getType();
        if (type != BackpackContext.ContextType.BLOCK_BACKPACK && type != BackpackContext.ContextType.BLOCK_SUB_BACKPACK) return;
        if (!pos.equals(ctx.getBackpackPosition(player))) return;

        // A copy of the block's backpack is taken, and each insert path copies it again, so the
        // item given out does not share state with the block entity's stack.
        ItemStack backpack = be.getBackpackWrapper().getBackpack().m_41777_();
        if (backpack.m_41619_()) return;

        // The target is chosen first and the insert rechecks it, so a slot that filled in between
        // makes the pickup fail with the block left standing.
        int target = findPickupTarget(player, backpack);
        if (target == PickupTarget.NONE) {
            return;
        }

        PickupResult inserted = switch (target) {
            case PickupTarget.CURIOS_BACK -> tryInsertIntoCuriosBack(player, backpack);
            case PickupTarget.ACTIVE_SLOT -> insertIntoActiveSlot(player, backpack);
            case PickupTarget.EMPTY_SLOT -> insertIntoFirstEmptySlot(player, backpack);
            default -> PickupResult.fail();
        };

        if (!inserted.success) {
            return;
        }

        // The sound type is read before the world change below, while the backpack block is still
        // at pos.
        BlockState state = level.m_8055_(pos);
        SoundType soundType = state.m_60827_();

        // Если блок привязан через Player Binding, запоминаем владельца, чтобы снять у него маркер.
        java.util.UUID pbOwner = null;
        // The binding id is read from be and the owner is looked up before the position is
        // changed, because the lookup needs the block entity's data.
        try {
            java.util.UUID bindingId = com.misator.heavybullet.backpack.playerbinding.PlayerBindingAccessGuard.findPlayerBindingIdFromBackpackBlock(be);
            if (bindingId != null) {
                pbOwner = com.misator.heavybullet.backpack.playerbinding.PlayerBindingSavedData.getOwnerByBackpack(level, bindingId);
            }
        } catch (Throwable ignored) {}

        // Reached only after insertion succeeded, so a failed insert never loses the block.
        level.m_7471_(pos, false);

        // Снимаем блок с учёта трекера
        try {
            PlayerBindingBackpackBlockTracker.unregister(level.m_46472_(), pos);
        } catch (Throwable ignored) {}

        // Отправляем marker=false владельцу
        try {
            if (pbOwner != null) {
                ServerPlayer ownerPlayer = level.m_7654_().m_6846_().m_11259_(pbOwner);
                if (ownerPlayer != null) {
                    PlayerBindingS2CMarkerPacket.send(ownerPlayer, pbOwner, null, false, level.m_46472_());
                }
            }
            // Подбирающему (если он не владелец) тоже отправляем marker=false
            UUID picker = player.m_20148_();
            // The marker reset is sent to the picker only when the picker is not the owner, so an
            // owner who picks up their own backpack gets a single packet.
            if (picker != null && (pbOwner == null || !picker.equals(pbOwner))) {
                PlayerBindingS2CMarkerPacket.send(player, picker, null, false, level.m_46472_());
            }
        } catch (Throwable ignored) {}

        // The volume is averaged with 1 (1.0 stays 1.0, 0.5 becomes 0.75) and the pitch is scaled
        // by 0.8.
        level.m_5594_(null, pos,
                soundType.m_56775_(),
                SoundSource.BLOCKS,
                (soundType.m_56773_() + 1.0F) / 2.0F,
                soundType.m_56774_() * 0.8F);

        player.m_36335_().m_41524_(backpack.m_41720_(), 5);

        // The "back" identifier goes with Curios insertions, because only the Curios back slot is
        // used. Main-inventory slots send "".
        String identifier = CURIOS_HANDLER_NAME.equals(inserted.handlerName) ? CURIOS_BACK_IDENTIFIER : "";
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new S2COpenSbpBackpackPacket(inserted.handlerName, identifier, inserted.slotIndex));
    }

    /**
     * The Curios check is a simulated insert, so choosing a target changes nothing. The active
     * slot is chosen only when the main hand is empty, and the free-slot search is used only after
     * that.
     */
    private static int findPickupTarget(ServerPlayer player, ItemStack backpack) {
        if (canInsertIntoCuriosBack(player, backpack)) return PickupTarget.CURIOS_BACK;
        if (player.m_21205_().m_41619_()) return PickupTarget.ACTIVE_SLOT;
        if (player.m_150109_().m_36062_() >= 0) return PickupTarget.EMPTY_SLOT;
        return PickupTarget.NONE;
    }

    private static PickupResult insertIntoActiveSlot(ServerPlayer player, ItemStack backpack) {
        // Rechecks the empty hand. It reports the slot with the inventory's selected index, so the
        // client can reopen the backpack from that main slot.
        if (!player.m_21205_().m_41619_()) return PickupResult.fail();
        player.m_21008_(InteractionHand.MAIN_HAND, backpack.m_41777_());
        return PickupResult.ok("main", player.m_150109_().f_35977_);
    }

    private static PickupResult insertIntoFirstEmptySlot(ServerPlayer player, ItemStack backpack) {
        // Takes the free slot again instead of reusing findPickupTarget's result, and fails if
        // none is left.
        int freeSlot = player.m_150109_().m_36062_();
        if (freeSlot < 0) return PickupResult.fail();
        player.m_150109_().m_6836_(freeSlot, backpack.m_41777_());
        return PickupResult.ok("main", freeSlot);
    }

    private static boolean canInsertIntoCuriosBack(ServerPlayer player, ItemStack backpack) {
        return tryCuriosBackInsert(player, backpack, true).success;
    }

    private static PickupResult tryInsertIntoCuriosBack(ServerPlayer player, ItemStack backpack) {
        return tryCuriosBackInsert(player, backpack, false);
    }

    /**
     * Gets the Curios "back" stacks handler and reaches its inventory through a reflective
     * getStacks call, failing if the result is not modifiable. Only empty slots are tried, and the
     * whole copy must fit (an empty remainder). With slots [backpack, empty] it skips 0 and
     * returns ok("curios", 1). When simulate is true, nothing is changed.
     */
    private static PickupResult tryCuriosBackInsert(ServerPlayer player, ItemStack backpack, boolean simulate) {
        var opt = CuriosApi.getCuriosInventory(player);
        if (!opt.isPresent()) return PickupResult.fail();

        ICuriosItemHandler handler = opt.orElse(null);
        if (handler == null) return PickupResult.fail();

        var stacksOpt = handler.getStacksHandler("back");
        if (stacksOpt.isEmpty()) return PickupResult.fail();

        ICurioStacksHandler stacksHandler = stacksOpt.get();

        try {
            Object stacksInvObj = stacksHandler.getClass().getMethod("getStacks").invoke(stacksHandler);
            if (!(stacksInvObj instanceof IItemHandlerModifiable stacksInv)) return PickupResult.fail();

            for (int i = 0; i < stacksInv.getSlots(); i++) {
                if (!stacksInv.getStackInSlot(i).m_41619_()) continue;
                ItemStack remainder = stacksInv.insertItem(i, backpack.m_41777_(), simulate);
                if (remainder.m_41619_()) {
                    return PickupResult.ok("curios", i);
                }
            }
        } catch (Throwable ignored) {
            return PickupResult.fail();
        }

        return PickupResult.fail();
    }
}
