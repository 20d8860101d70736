/*
 * Carries a drive position, three size and three offset values, a countdown, a stabilization flag
 * and an optional status key and color from server to client. On the client, handle passes it to
 * ClientPacketHandlers.onOpenSlewingDriveGui on the main thread. The buffer has no field tags, so
 * encode and decode must keep the same field order.
 */
package com.misator.heavybullet.network;

import com.misator.heavybullet.network.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/**
 * S2C: Open the Slewing Drive GUI on the client.
 *
 * Fields:
 * - pos: drive position
 * - sx, sy, sz / ox, oy, oz: size and offset values for the GUI
 * - countdownSec: countdown in seconds
 * - stabOn: whether stabilization is currently active
 * - statusKey: key for current status (may be empty)
 * - statusColor: color for status text
 */
public class S2COpenSlewingDriveGui {

    public final BlockPos pos;
    public final int sx, sy, sz, ox, oy, oz;
    public final int countdownSec;
    public final boolean stabOn;
    public final String statusKey;
    public final int statusColor;

    public S2COpenSlewingDriveGui(BlockPos pos, int sx, int sy, int sz, int ox, int oy, int oz, int countdownSec, boolean stabOn) {
        // Short form for callers with no status: an empty key and the color 0xFFFFFFFF.
        this(pos, sx, sy, sz, ox, oy, oz, countdownSec, stabOn, "", 0xFFFFFFFF);
    }

    public S2COpenSlewingDriveGui(BlockPos pos, int sx, int sy, int sz, int ox, int oy, int oz, int countdownSec, boolean stabOn, String statusKey, int statusColor) {
        this.pos = pos;
        this.sx = sx; this.sy = sy; this.sz = sz;
        this.ox = ox; this.oy = oy; this.oz = oz;
        this.countdownSec = countdownSec;
        this.stabOn = stabOn;
        // A null key becomes "", so instances always hold a non-null key.
        this.statusKey = statusKey != null ? statusKey : "";
        this.statusColor = statusColor;
    }

    public static void encode(S2COpenSlewingDriveGui msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        buf.m_130130_(msg.sx);
        buf.m_130130_(msg.sy);
        buf.m_130130_(msg.sz);
        buf.m_130130_(msg.ox);
        buf.m_130130_(msg.oy);
        buf.m_130130_(msg.oz);
        buf.m_130130_(msg.countdownSec);
        buf.writeBoolean(msg.stabOn);
        // The same 128 argument is passed to the read in decode, so change both together.
        buf.m_130072_(msg.statusKey != null ? msg.statusKey : "", 128);
        buf.writeInt(msg.statusColor);
    }

    public static S2COpenSlewingDriveGui decode(FriendlyByteBuf buf) {
        // Reads in exactly the order encode writes. For example, moving countdownSec before the
        // sizes would shift every later value by one slot.
        BlockPos p = buf.m_130135_();
        int sx = buf.m_130242_();
        int sy = buf.m_130242_();
        int sz = buf.m_130242_();
        int ox = buf.m_130242_();
        int oy = buf.m_130242_();
        int oz = buf.m_130242_();
        int c = buf.m_130242_();
        boolean on = buf.readBoolean();
        String key = buf.m_130136_(128);
        int color = buf.readInt();
        return new S2COpenSlewingDriveGui(p, sx, sy, sz, ox, oy, oz, c, on, key, color);
    }

    public static void handle(S2COpenSlewingDriveGui msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            // Only acts on packets travelling server to client, so a copy received on the server
            // is dropped.
            if (ctx.getDirection() != NetworkDirection.PLAY_TO_CLIENT) return;
            // The call is only made on the client dist, so the client handler class is not touched
            // on a dedicated server.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                ClientPacketHandlers.onOpenSlewingDriveGui(msg);
            });
        });
        // The packet is marked handled right away, while the queued work runs later on the main
        // thread.
        ctx.setPacketHandled(true);
    }
}
