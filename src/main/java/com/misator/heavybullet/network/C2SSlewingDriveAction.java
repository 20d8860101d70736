/*
 * Carries a client's request to assemble or disassemble the slewing drive at a position, and
 * carries it out on the server thread. The handler first drops requests with no sending player or
 * from beyond reach, using the shared withinReach check in C2SSlewingDriveAdjustAreaParam, then
 * looks up the drive's block entity. Disassemble is passed straight to the block entity. Assemble
 * must first pass a world-assembly config gate and then an activation check; when either fails, an
 * S2COpenSlewingDriveGui reply with a status key is sent back to that player instead of
 * assembling.
 */
package com.misator.heavybullet.network;

import com.misator.heavybullet.slewingdrive.SlewingDriveBlockEntity;
import com.misator.heavybullet.slewingdrive.SlewingDriveRegistry;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class C2SSlewingDriveAction {
    public enum Action { ASSEMBLE, DISASSEMBLE }

    public final BlockPos pos;
    public final Action action;

    public C2SSlewingDriveAction(BlockPos pos, Action action) {
        this.pos = pos;
        this.action = action;
    }

    public static void encode(C2SSlewingDriveAction msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        // Action ids on the wire are 1 for ASSEMBLE, 2 for DISASSEMBLE and 0 when the action is
        // null.
        buf.writeByte(msg.action == null ? 0 : (msg.action == Action.ASSEMBLE ? 1 : 2));
    }

    public static C2SSlewingDriveAction decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.m_130135_();
        byte actionId = buf.readByte();
        // Only id 1 decodes as ASSEMBLE; id 2 decodes as DISASSEMBLE, and so do the 0 written for
        // a null action and any other byte.
        Action action = (actionId == 1) ? Action.ASSEMBLE : Action.DISASSEMBLE;
        return new C2SSlewingDriveAction(pos, action);
    }

    public static void handle(C2SSlewingDriveAction msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // The lambda runs later on the server thread through enqueueWork, so the sender is read
        // inside it, while setPacketHandled below runs at once.
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            if (sender == null) return;
            if (!C2SSlewingDriveAdjustAreaParam.withinReach(sender, msg.pos)) return;
            ServerLevel level = sender.m_284548_();
            BlockEntity be = level.m_7702_(msg.pos);
            if (be instanceof SlewingDriveBlockEntity sbe) {
                if (msg.action == Action.ASSEMBLE) {
                    // If planning to assemble in-world (not via on-ship path), enforce config gate and reply to GUI
                    long shipId = SlewingDriveRegistry.resolveShipIdAt(level, msg.pos);
                    // A ship id of 0 is taken to mean the drive is not on a ship; the config gate
                    // applies only then, so a drive on a ship skips it.
                    if (shipId == 0L && !SlewingDriveBlockEntity.isWorldAssembleAllowedByConfig()) {
                        int countdown;
                        // If reading the idle countdown throws, the reply carries 0 and is still
                        // sent.
                        try { countdown = sbe.getIdleCountdownSeconds(level); } catch (Throwable ignored) { countdown = 0; }
                        // The reply re-sends the drive's current area size and offsets along with
                        // false and a status key, so the GUI can show why assembly was refused.
                        S2COpenSlewingDriveGui reply = new S2COpenSlewingDriveGui(
                                msg.pos,
                                sbe.getAreaSizeX(), sbe.getAreaSizeY(), sbe.getAreaSizeZ(),
                                sbe.getAreaOffX(), sbe.getAreaOffY(), sbe.getAreaOffZ(),
                                countdown,
                                false,
                                "gui.heavybullet.slewing_drive.status.only_on_ship_allowed",
                                0xFFFF5555
                        );
                        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sender), reply);
                        return;
                    }
                    // Reached only when the drive is on a ship or world assembly is allowed; any
                    // reason other than OK cancels the request.
                    SlewingDriveBlockEntity.ActivationBlockReason reason = sbe.getActivationBlockReason();
                    if (reason != SlewingDriveBlockEntity.ActivationBlockReason.OK) {
                        String status;
                        // NO_ENERGY and COOLDOWN get their own status keys, and every other non-OK
                        // reason falls back to the generic cannot_assemble key.
                        switch (reason) {
                            case NO_ENERGY -> status = "gui.heavybullet.slewing_drive.status.no_energy";
                            case COOLDOWN  -> status = "gui.heavybullet.slewing_drive.status.cooldown";
                            default        -> status = "gui.heavybullet.slewing_drive.status.cannot_assemble";
                        }
                        int countdown;
                        try { countdown = sbe.getIdleCountdownSeconds(level); } catch (Throwable ignored) { countdown = 0; }
                        S2COpenSlewingDriveGui reply = new S2COpenSlewingDriveGui(
                                msg.pos,
                                sbe.getAreaSizeX(), sbe.getAreaSizeY(), sbe.getAreaSizeZ(),
                                sbe.getAreaOffX(), sbe.getAreaOffY(), sbe.getAreaOffZ(),
                                countdown,
                                false,
                                status,
                                0xFFFF5555
                        );
                        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sender), reply);
                        return;
                    }
                    // All checks have passed, so assembly is requested; no reply is sent from this
                    // handler on success.
                    sbe.requestAssembleFromUI(level);
                } else {
                    // Always allow disassemble
                    sbe.requestDisassembleFromUI(level);
                }
            }
        });
        ctx.setPacketHandled(true);
    }
}
