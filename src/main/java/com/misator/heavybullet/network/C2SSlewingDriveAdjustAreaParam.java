package com.misator.heavybullet.network;

import com.misator.heavybullet.slewingdrive.SlewingDriveBlock;
import com.misator.heavybullet.slewingdrive.SlewingDriveBlockEntity;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class C2SSlewingDriveAdjustAreaParam {
    public final BlockPos pos;
    public final String key;
    public final int delta;

    public C2SSlewingDriveAdjustAreaParam(BlockPos pos, String key, int delta) {
        this.pos = pos; this.key = key; this.delta = delta;
    }

    public static void encode(C2SSlewingDriveAdjustAreaParam msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        buf.m_130070_(msg.key == null ? "" : msg.key);
        buf.writeInt(msg.delta);
    }

    public static C2SSlewingDriveAdjustAreaParam decode(FriendlyByteBuf buf) {
        return new C2SSlewingDriveAdjustAreaParam(buf.m_130135_(), buf.m_130136_(32), buf.readInt());
    }

    public static void handle(C2SSlewingDriveAdjustAreaParam msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender(); if (sender == null) return;
            var level = sender.m_284548_();
            var be = level.m_7702_(msg.pos);
            if (be instanceof SlewingDriveBlockEntity sbe) {
                try {
                    var st = level.m_8055_(msg.pos);
                    sbe.adjustAreaParamServer(st.m_61143_(SlewingDriveBlock.FACING), msg.key, msg.delta);
                } catch (Throwable ignored) {}
            }
        });
        ctx.setPacketHandled(true);
    }
}
