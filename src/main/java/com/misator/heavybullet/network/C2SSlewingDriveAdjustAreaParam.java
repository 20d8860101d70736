/*
 * Carries a request to change one named area parameter of a slewing drive by a signed step, and
 * applies it on the server. It also hosts withinReach, the distance check that the other
 * slewing-drive packets in this package call before they touch a block entity. The handler reads
 * the block's FACING from its state and passes it, with the key and delta, to
 * adjustAreaParamServer.
 */
package com.misator.heavybullet.network;

import com.misator.heavybullet.slewingdrive.SlewingDriveBlock;
import com.misator.heavybullet.slewingdrive.SlewingDriveBlockEntity;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.joml.Vector3d;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

public class C2SSlewingDriveAdjustAreaParam {
    public final BlockPos pos;
    public final String key;
    public final int delta;

    public C2SSlewingDriveAdjustAreaParam(BlockPos pos, String key, int delta) {
        this.pos = pos; this.key = key; this.delta = delta;
    }

    public static void encode(C2SSlewingDriveAdjustAreaParam msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        // A null key is sent as an empty string, so the receiver always reads a string.
        buf.m_130070_(msg.key == null ? "" : msg.key);
        buf.writeInt(msg.delta);
    }

    public static C2SSlewingDriveAdjustAreaParam decode(FriendlyByteBuf buf) {
        return new C2SSlewingDriveAdjustAreaParam(buf.m_130135_(), buf.m_130136_(32), buf.readInt());
    }

    /**
     * True within 8 blocks of the block centre in world space; a drive on a ship is moved out of
     * shipyard coordinates first.
     */
    static boolean withinReach(ServerPlayer player, BlockPos pos) {
        // This is the centre of the block; for example, pos (10, 64, -3) gives (10.5, 64.5, -2.5).
        Vector3d c = new Vector3d(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D);
        try {
            ServerShip ship = VSGameUtilsKt.getShipManagingPos(player.m_284548_(), pos);
            // transformPosition updates c in place; if the ship lookup throws, the untransformed
            // centre is used.
            if (ship != null) ship.getTransform().getShipToWorld().transformPosition(c);
        } catch (Throwable ignored) {
        }
        // 64 is 8 squared, and the test is inclusive, so a distance of exactly 8 blocks still
        // passes.
        return player.m_20275_(c.x, c.y, c.z) <= 64.0D;
    }

    public static void handle(C2SSlewingDriveAdjustAreaParam msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender(); if (sender == null) return;
            var level = sender.m_284548_();
            // Reach is checked before the block entity is looked up, so an out-of-reach request
            // reads nothing.
            if (!withinReach(sender, msg.pos)) return;
            var be = level.m_7702_(msg.pos);
            if (be instanceof SlewingDriveBlockEntity sbe) {
                try {
                    var st = level.m_8055_(msg.pos);
                    // Any throwable from reading FACING or from the adjustment is swallowed, and
                    // nothing is sent back.
                    sbe.adjustAreaParamServer(st.m_61143_(SlewingDriveBlock.FACING), msg.key, msg.delta);
                } catch (Throwable ignored) {}
            }
        });
        ctx.setPacketHandled(true);
    }
}
