/*
 * Carries one of two GUI commands for a slewing drive, either setting the stabilisation override
 * or giving a manual spin step, and applies it on the server thread. Each packet holds a position,
 * a Kind and one int whose meaning depends on the Kind. Before dispatching, the handler requires a
 * sending player, reach via withinReach, a SlewingDriveBlockEntity at the position and a
 * SlewingDriveBlock in the block state.
 */
package com.misator.heavybullet.network;

import com.misator.heavybullet.slewingdrive.SlewingDriveBlock;
import com.misator.heavybullet.slewingdrive.SlewingDriveBlockEntity;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.network.NetworkEvent;

public class C2SSlewingDriveControlPacket {
    public enum Kind {
        SET_STAB_OVERRIDE,
        MANUAL_SPIN
    }

    private final BlockPos pos;
    private final Kind kind;
    private final int value; // boolean for stab on/off, dir int for manual spin

    public C2SSlewingDriveControlPacket(BlockPos pos, Kind kind, int value) {
        this.pos = pos;
        this.kind = kind;
        this.value = value;
    }

    public static void encode(C2SSlewingDriveControlPacket pkt, FriendlyByteBuf buf) {
        buf.m_130064_(pkt.pos);
        buf.writeByte(pkt.kind.ordinal());
        buf.writeInt(pkt.value);
    }

    public static C2SSlewingDriveControlPacket decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.m_130135_();
        int kindOrdinal = buf.readByte();
        // An out-of-range ordinal is clamped instead of rejected: a byte of 5 becomes 1
        // (MANUAL_SPIN), and a negative byte becomes 0 (SET_STAB_OVERRIDE).
        Kind kind = Kind.values()[Math.max(0, Math.min(Kind.values().length - 1, kindOrdinal))];
        int value = buf.readInt();
        return new C2SSlewingDriveControlPacket(pos, kind, value);
    }

    public static void handle(C2SSlewingDriveControlPacket pkt, Supplier<?> ctx) {
        NetworkEvent.Context context = (NetworkEvent.Context) ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null || pkt == null || pkt.pos == null || pkt.kind == null) return;
            if (!C2SSlewingDriveAdjustAreaParam.withinReach(player, pkt.pos)) return;
            var be = player.m_284548_().m_7702_(pkt.pos);
            if (!(be instanceof SlewingDriveBlockEntity)) return;
            SlewingDriveBlockEntity drive = (SlewingDriveBlockEntity) be;
            BlockState st = player.m_284548_().m_8055_(pkt.pos);
            // Both the block entity and the block itself must be a slewing drive before any
            // command runs.
            if (!(st.m_60734_() instanceof SlewingDriveBlock)) return;

            switch (pkt.kind) {
                case SET_STAB_OVERRIDE -> {
                    // Only a value of exactly 1 enables the override; 0, 2 or -1 all disable it.
                    boolean enabled = (pkt.value == 1);
                    drive.setGuiStabEnabled(enabled);
                }
                case MANUAL_SPIN -> {
                    // The value is reduced to its sign, so 37 becomes 1, -4 becomes -1, and 0
                    // stays 0.
                    int dir = Integer.compare(pkt.value, 0);
                    drive.applyManualSpinCommand(dir);
                }
            }
        });
        context.setPacketHandled(true);
    }
}
