/*
 * Carries one ship-repairer GUI action from a client to the server, together with the repairer's
 * block position. On the wire it is an enum followed by a long. The static send helpers build and
 * dispatch it. On the server, handle queues the work, then checks that the sender's open menu is a
 * ShipRepairerMenu at the same position and that a ShipRepairerBlockEntity is there. It then
 * resolves the ship id and runs the chosen action. SCAN, START_REPAIR and DISABLE_SLEWING first
 * ask the registry whether the ship's chain is clear; if not, they start guard-and-disassemble and
 * park the action on the block entity with the player's UUID.
 */
package com.misator.heavybullet.shiprepairer;

import com.misator.heavybullet.network.NetworkHandler;
import com.misator.heavybullet.portableblueprints.PBBlueprintStackService;
import com.misator.heavybullet.slewingdrive.SlewingDriveRegistry;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

public class C2SShipRepairerActionPacket {

    /**
     * One constant per GUI request; the switch in handle has a case for each of the six.
     */
    public enum Action {
        SCAN,
        TOGGLE_PREVIEW,
        START_REPAIR,
        STOP_REPAIR,
        DISABLE_SLEWING,
        GET_BLUEPRINT,
    }

    private final Action action;
    /**
     * The position is kept as a long, and a null position is stored as 0L.
     */
    private final long posLong;

    public C2SShipRepairerActionPacket(Action action, BlockPos pos) {
        this.action = action;
        this.posLong = pos == null ? 0L : pos.m_121878_();
    }

    /**
     * decode must read fields in the order written here: the action first, then the long.
     */
    public static void encode(C2SShipRepairerActionPacket pkt, FriendlyByteBuf buf) {
        buf.m_130068_(pkt.action);
        buf.writeLong(pkt.posLong);
    }

    public static C2SShipRepairerActionPacket decode(FriendlyByteBuf buf) {
        Action action = buf.m_130066_(Action.class);
        long posValue = buf.readLong();
        // A BlockPos is rebuilt here only for the constructor to turn it back into a long.
        return new C2SShipRepairerActionPacket(action, BlockPos.m_122022_(posValue));
    }

    /**
     * The lambda given to enqueueWork runs later on the server thread; setPacketHandled at the end
     * is called as soon as the work is queued, not after it runs.
     */
    public static void handle(C2SShipRepairerActionPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer sp = context.getSender();
            // Without a sending player there is no menu to check, so the packet is dropped.
            if (sp == null) return;

            ServerLevel level = sp.m_284548_();
            BlockPos pos = BlockPos.m_122022_(pkt.posLong);
            // Only the player whose repairer menu is open at this position acts: the block opens it
            // for the ship's owner alone, and the menu closes once the player walks away.
            if (!(sp.f_36096_ instanceof ShipRepairerMenu menu) || !pos.equals(menu.getPos())) return;

            BlockEntity blockEntity = level.m_7702_(pos);
            // The menu may still match the position after the block there has changed; if it is no
            // longer a repairer, nothing happens.
            if (!(blockEntity instanceof ShipRepairerBlockEntity be)) {
                return;
            }

            // Resolved once for every action; DISABLE_SLEWING stops early when it is 0L.
            long shipId = SlewingDriveRegistry.resolveShipIdAt(level, pos);

            switch (pkt.action) {
                case SCAN -> {
                    // While the cooldown runs, the player only gets the remaining seconds and no
                    // scan starts.
                    if (ShipRepairerCooldowns.isActive(level, pos)) {
                        long sec = ShipRepairerCooldowns.getRemainingSeconds(level, pos);
                        sp.m_5661_(Component.m_237110_("gui.heavybullet.ship_repairer.cooldown_active", String.valueOf(sec)), true);
                        return;
                    }
                    // A scan request during a repair is ignored without a message.
                    if (be.isRepairing()) {
                        return;
                    }
                    // Clear chain: scanning starts now for this player. Otherwise disassembly
                    // begins, SCAN is stored as the pending action, and the player is told it is
                    // waiting.
                    boolean clear = SlewingDriveRegistry.get().isChainClear(level, shipId);
                    if (clear) {
                        be.startScanning(sp.m_20148_());
                    } else {
                        SlewingDriveRegistry.get().beginGuardAndDisassemble(level, shipId);
                        be.beginWaitingForSlewingClear(level, shipId, ShipRepairerBlockEntity.PendingAction.SCAN, sp.m_20148_());
                        sp.m_5661_(Component.m_237115_("gui.heavybullet.ship_repairer.status.waiting_slewing_clear"), true);
                    }
                }

                case TOGGLE_PREVIEW -> {
                    // The preview can't toggle during a scan or without a blueprint; a blocked
                    // chain sets the status on the block entity and also messages the player.
                    if (be.isScanning()) return;
                    if (!be.hasBlueprint()) return;

                    boolean clear = SlewingDriveRegistry.get().isChainClear(level, shipId);
                    if (!clear) {
                        be.setStatus("gui.heavybullet.ship_repairer.status.blocked_by_active_slewing");
                        sp.m_5661_(Component.m_237115_("gui.heavybullet.ship_repairer.status.blocked_by_active_slewing"), true);
                        return;
                    }

                    // enable is the inverse of the current state. For example, preview off gives
                    // enable true: a stack is built and synced to the player before
                    // applyPreviewToggle. Turning the preview off builds no stack. The 600L is
                    // passed through as it is.
                    boolean enable = !be.isPreviewEnabled();
                    if (enable) {
                        ItemStack stack = PBBlueprintStackService.createPortableBlueprintStack(
                                sp,
                                be.getOwner(),
                                be.getBlueprintName()
                        );
                        // An empty stack skips storing and syncing, but the toggle below still
                        // applies.
                        if (!stack.m_41619_()) {
                            be.setPreviewBlueprintStack(stack);
                            S2CSyncShipRepairerBlueprintSlotPacket.send(sp, stack);
                        }
                    }
                    ShipRepairerStatusService.applyPreviewToggle(level, pos, be, enable, 600L);
                }

                case START_REPAIR -> {
                    if (be.isScanning()) return;

                    // If blueprint exists and ship already matches it (0 missing) - do nothing and show message.
                    if (be.hasBlueprint()) {
                        // The missing count is taken against the anchor resolved for this block
                        // entity. Zero or fewer sets the healthy status and ends without a
                        // message. Without a blueprint this check is skipped.
                        BlockPos anchor = ShipRepairerStatusService.resolveAnchor(level, pos, be);
                        int missingCount = ShipRepairerStatusService.countMissing(level, be, anchor);
                        if (missingCount <= 0) {
                            be.setStatus("gui.heavybullet.ship_repairer.status.ship_healthy");
                            return;
                        }
                    }

                    boolean clear = SlewingDriveRegistry.get().isChainClear(level, shipId);
                    if (clear) {
                        // Starts the build at once, with the sender passed to ShipRepairerLogic.
                        ShipRepairerLogic.startBuild(level, pos, sp);
                    } else {
                        SlewingDriveRegistry.get().beginGuardAndDisassemble(level, shipId);
                        be.beginWaitingForSlewingClear(level, shipId, ShipRepairerBlockEntity.PendingAction.START_REPAIR, sp.m_20148_());
                        sp.m_5661_(Component.m_237115_("gui.heavybullet.ship_repairer.status.waiting_slewing_clear"), true);
                    }
                }

                case STOP_REPAIR -> {
                    // Only an active repair can be stopped; the status key and true are handed to
                    // stopRepair.
                    if (!be.isRepairing()) return;
                    be.stopRepair("gui.heavybullet.ship_repairer.status.repair_stopped", true);
                }

                case DISABLE_SLEWING -> {
                    if (shipId == 0L) return;

                    boolean clear = SlewingDriveRegistry.get().isChainClear(level, shipId);
                    // An already-clear chain reports the done status at once. Otherwise
                    // disassembly starts and DISABLE_GUARD is parked as the pending action.
                    if (clear) {
                        be.setStatus("gui.heavybullet.ship_repairer.status.slewing_disassembly_done");
                        sp.m_5661_(Component.m_237115_("gui.heavybullet.ship_repairer.status.slewing_disassembly_done"), true);
                    } else {
                        SlewingDriveRegistry.get().beginGuardAndDisassemble(level, shipId);
                        be.beginWaitingForSlewingClear(level, shipId, ShipRepairerBlockEntity.PendingAction.DISABLE_GUARD, sp.m_20148_());
                        be.setStatus("gui.heavybullet.ship_repairer.status.slewing_disassembly_started");
                        sp.m_5661_(Component.m_237115_("gui.heavybullet.ship_repairer.status.slewing_disassembly_started"), true);
                    }
                }

                case GET_BLUEPRINT -> {
                    // Builds the same stack as enabling the preview, but leaves the preview state
                    // alone; an empty stack stores and sends nothing.
                    if (!be.hasBlueprint()) return;
                    ItemStack stack = PBBlueprintStackService.createPortableBlueprintStack(
                            sp,
                            be.getOwner(),
                            be.getBlueprintName()
                    );
                    if (stack.m_41619_()) return;
                    be.setPreviewBlueprintStack(stack);
                    S2CSyncShipRepairerBlueprintSlotPacket.send(sp, stack);
                }
            }
        });
        context.setPacketHandled(true);
    }

    // Convenience senders
    public static void sendScan(BlockPos pos) {
        // Each send helper wraps one action and the given position and sends it over
        // NetworkHandler.CHANNEL to the server.
        NetworkHandler.CHANNEL.sendToServer(new C2SShipRepairerActionPacket(Action.SCAN, pos));
    }

    public static void sendTogglePreview(BlockPos pos) {
        NetworkHandler.CHANNEL.sendToServer(new C2SShipRepairerActionPacket(Action.TOGGLE_PREVIEW, pos));
    }

    public static void sendStartRepair(BlockPos pos) {
        NetworkHandler.CHANNEL.sendToServer(new C2SShipRepairerActionPacket(Action.START_REPAIR, pos));
    }

    public static void sendStopRepair(BlockPos pos) {
        NetworkHandler.CHANNEL.sendToServer(new C2SShipRepairerActionPacket(Action.STOP_REPAIR, pos));
    }

    public static void sendDisableSlewing(BlockPos pos) {
        NetworkHandler.CHANNEL.sendToServer(new C2SShipRepairerActionPacket(Action.DISABLE_SLEWING, pos));
    }

    public static void sendGetBlueprint(BlockPos pos) {
        NetworkHandler.CHANNEL.sendToServer(new C2SShipRepairerActionPacket(Action.GET_BLUEPRINT, pos));
    }
}
