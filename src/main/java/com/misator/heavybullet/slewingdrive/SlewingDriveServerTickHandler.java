/*
 * At the end of each server tick, makes sure the physics hook is installed, then runs the registry
 * tick followed by the collision-gate tick for every level. At most once per 100 ms of wall time,
 * it also sends each loaded ship's accumulated drive angle to clients in each dimension.
 */
package com.misator.heavybullet.slewingdrive;

import com.misator.heavybullet.network.NetworkHandler;
import com.misator.heavybullet.network.S2CSlewingDriveTorqueAnglePacket;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.valkyrienskies.core.api.ships.LoadedServerShip;
import org.valkyrienskies.core.api.world.ServerShipWorld;
import org.valkyrienskies.mod.common.ValkyrienSkiesMod;

@Mod.EventBusSubscriber
public class SlewingDriveServerTickHandler {

    // Periodically sync the latest VS-side accumulated drive angle to clients.
    // IMPORTANT: never spam the network at 20 TPS. Send at fixed rate.
    private static final long SEND_PERIOD_MS = 100L;
    /**
     * Shared across all ticks and levels. Starting at 0 makes the first tick send.
     */
    private static long nextSendAtMs = 0L;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase does work, so each server tick is handled once.
        if (event.phase != TickEvent.Phase.END) return;

        // Ensure VS physics hook is installed.
        SlewingDrivePhysTickHook.init();

        MinecraftServer srv = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        if (srv == null) return;

        long nowMs = System.currentTimeMillis();
        // Example: a send at 1000 sets the next send to 1100, so a tick at 1050 skips sending and
        // one at 1100 sends. The decision is made once per tick and applied to every level.
        boolean doSend = (nowMs >= nextSendAtMs);
        if (doSend) nextSendAtMs = nowMs + SEND_PERIOD_MS;

        for (ServerLevel sl : srv.m_129785_()) {
            // Registry state machines run in the server-tick phase.
            try { SlewingDriveRegistry.get().tick(sl); } catch (Throwable ignored) {}
            // Pending collision gate - runs after registry tick so gate considers
            // any reassembly that the registry just completed this tick.
            try { SlewingDriveCollisionGate.tick(sl); } catch (Throwable ignored) {}

            if (doSend) sendAnglesForLevel(sl);
        }
    }

    private static void sendAnglesForLevel(ServerLevel sl) {
        if (sl == null) return;

        ServerShipWorld serverShipWorld;
        try {
            // The ship world comes from the global API, not from sl, so every level's call sends
            // all loaded ships, addressed to that level's dimension.
            serverShipWorld = ValkyrienSkiesMod.getApi().getServerShipWorld();
        } catch (Throwable ignored) {
            return;
        }
        if (serverShipWorld == null) return;

        LoadedServerShip[] ships;
        try {
            ships = serverShipWorld.getLoadedShips().toArray(new LoadedServerShip[0]);
        } catch (Throwable ignored) {
            return;
        }

        for (LoadedServerShip loadedShip : ships) {
            if (loadedShip == null) continue;

            long shipId;
            try { shipId = loadedShip.getId(); } catch (Throwable ignored) { continue; }
            if (shipId == 0L) continue;

            // NaN marks "no angle yet". Double.isFinite rejects both NaN and infinities, which
            // triggers the torque-attachment fallback.
            double ang = Double.NaN;

            // Prefer the angle from SlewingDriveAttachment.
            try {
                SlewingDriveAttachment kin = SlewingDriveAttachment.getAttachmentIfLoaded(shipId);
                if (kin != null) {
                    ang = kin.getDriveAngleAccumRadForReparent();
                }
            } catch (Throwable ignored) {
                ang = Double.NaN;
            }

            if (!Double.isFinite(ang)) {
                // Fallback: read angle from torque attachment.
                try {
                    SlewingDriveTorqueAttachment att = loadedShip.getAttachment(SlewingDriveTorqueAttachment.class);
                    if (att != null) ang = att.getDriveAngleAccumRadForRender();
                } catch (Throwable ignored) {
                    ang = Double.NaN;
                }
            }

            // Ships without a finite angle from either source are not sent.
            if (!Double.isFinite(ang)) continue;

            NetworkHandler.CHANNEL.send(
                    PacketDistributor.DIMENSION.with(sl::m_46472_),
                    new S2CSlewingDriveTorqueAnglePacket(shipId, ang)
            );
        }
    }
}
