/*
 * Handles hoist input on the client. A use-key press while not attached, with no screen open and
 * no aim at a hoist entity position, casts the view ray against every reported segment. On a hit
 * within 4.5, it sends an attach packet with a rope length taken from the hit height and cancels
 * vanilla handling. Once setAttached records a position, each tick turns four key mappings into a
 * direction and a detach flag, and sends a control packet only when either of them changes.
 */
package com.misator.heavybullet.autohoist;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// Track the currently attached hoist BE (if any) and send only detach/direction updates.
@Mod.EventBusSubscriber(modid = "heavybullet", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class AutoHoistClient {
    /**
     * This value is subtracted from a segment's stored top Y to get the top of its clickable box
     * and the rope origin; report adds 1.0, so a reported top at y 70 gives a box top of 70.45.
     */
    private static final double TOP_OFFSET = 0.55;

    private static BlockPos attachedBePos = null;
    /**
     * These are the last values sent; both attach calls reset them to 0 and false, so right after
     * attaching the first pressed key is sent and an idle state is not.
     */
    private static int lastSentDir = 0;
    private static boolean lastSentDetach = false;

    static void setAttached(BlockPos bePos) {
        attachedBePos = bePos == null ? null : bePos.m_7949_();
        lastSentDir = 0;
        lastSentDetach = false;
    }

    static void clearAttached() {
        attachedBePos = null;
        lastSentDir = 0;
        lastSentDetach = false;
    }

    private static boolean isAttached() {
        return attachedBePos != null;
    }

    // Attach on USE with raycast against reported hoist segments; lets vanilla handle other uses
    @SubscribeEvent
    public static void onUseKey(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isUseItem()) return;
        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        if (player == null) return;
        if (mc.f_91080_ != null) return;
        if (mc.f_91073_ == null) return;
        if (isAttached()) return;

        // Do not intercept if aiming at any hoist block/BE
        if (mc.f_91077_ instanceof BlockHitResult bhr) {
            BlockPos aimedPos = bhr.m_82425_();
            var segsNow = AutoHoistActiveClient.snapshot();
            if (segsNow.containsKey(aimedPos)) {
                return;
            }
        }

        Vec3 ro = player.m_20299_(1.0f);
        Vec3 rd = player.m_20252_(1.0f).m_82541_();
        double maxT = 4.5; // reach

        Map<net.minecraft.core.BlockPos, AutoHoistActiveClient.Seg> segs = AutoHoistActiveClient.snapshot();
        if (segs.isEmpty()) return;

        AutoHoistActiveClient.Seg bestSeg = null;
        double bestT = Double.MAX_VALUE;
        Vec3 bestHitPos = null;

        for (AutoHoistActiveClient.Seg seg : segs.values()) {
            if (seg == null || seg.topWorld == null || seg.bottomWorld == null) continue;
            // Build an AABB around the segment using a square "beam" from top to bottom
            double half = 0.5;
            double minX = seg.topWorld.f_82479_ - half;
            double maxX = seg.topWorld.f_82479_ + half;
            double minZ = seg.topWorld.f_82481_ - half;
            double maxZ = seg.topWorld.f_82481_ + half;
            double topAdjY = seg.topWorld.f_82480_ - TOP_OFFSET;
            double minY = Math.min(topAdjY, seg.bottomWorld.f_82480_);
            double maxY = Math.max(topAdjY, seg.bottomWorld.f_82480_);

            RayHit hr = hitRayAABB(ro, rd, minX, minY, minZ, maxX, maxY, maxZ, maxT);
            if (hr != null && hr.t < bestT) {
                bestT = hr.t;
                bestSeg = seg;
                bestHitPos = hr.pos;
            }
        }

        if (bestSeg != null && bestHitPos != null) {
            // Compute desired immediate rope extension length T based on hit point
            double topAdjY = bestSeg.topWorld.f_82480_ - TOP_OFFSET;
            double totalLen = Math.abs(topAdjY - bestSeg.bottomWorld.f_82480_);
            // desiredT is the drop from the box top to the hit point, clamped to 0 .. totalLen -
            // 0.01. For example, a top at 70.45, a bottom at 60 and a hit at y 65 give totalLen
            // 10.45 and desiredT 5.45; a segment shorter than 0.01 yields 0.
            double desiredT = Math.max(0.0, Math.min(totalLen - 0.01, topAdjY - bestHitPos.f_82480_));

            // Send attach to server
            C2SAutoHoistAttachPacket.send(bestSeg.bePos, desiredT);
            // The use action is cancelled only when an attach was sent; a miss leaves it to
            // vanilla.
            event.setCanceled(true);
        }
    }

    private static class RayHit {
        final double t;
        final Vec3 pos;
        RayHit(double t, Vec3 pos) { this.t = t; this.pos = pos; }
    }

    /**
     * This is a slab test: each axis narrows [tMin, tMax], starting from [0, maxT], so hits behind
     * the eye or beyond reach fail. An axis whose direction component is smaller than 1e-9 counts
     * as parallel, so the origin must already lie inside that slab.
     */
    private static RayHit hitRayAABB(Vec3 ro, Vec3 rd, double minX, double minY, double minZ, double maxX, double maxY, double maxZ, double maxT) {
        double tMin = 0.0;
        double tMax = maxT;

        if (Math.abs(rd.f_82479_) < 1e-9) {
            if (ro.f_82479_ < minX || ro.f_82479_ > maxX) return null;
        } else {
            double inv = 1.0 / rd.f_82479_;
            double t1 = (minX - ro.f_82479_) * inv;
            double t2 = (maxX - ro.f_82479_) * inv;
            // The swap makes t1 the entry and t2 the exit when the ray runs toward decreasing
            // coordinates.
            if (t1 > t2) { double tmp = t1; t1 = t2; t2 = tmp; }
            tMin = Math.max(tMin, t1);
            tMax = Math.min(tMax, t2);
            if (tMin > tMax) return null;
        }

        if (Math.abs(rd.f_82480_) < 1e-9) {
            if (ro.f_82480_ < minY || ro.f_82480_ > maxY) return null;
        } else {
            double inv = 1.0 / rd.f_82480_;
            double t1 = (minY - ro.f_82480_) * inv;
            double t2 = (maxY - ro.f_82480_) * inv;
            if (t1 > t2) { double tmp = t1; t1 = t2; t2 = tmp; }
            tMin = Math.max(tMin, t1);
            tMax = Math.min(tMax, t2);
            if (tMin > tMax) return null;
        }

        if (Math.abs(rd.f_82481_) < 1e-9) {
            if (ro.f_82481_ < minZ || ro.f_82481_ > maxZ) return null;
        } else {
            double inv = 1.0 / rd.f_82481_;
            double t1 = (minZ - ro.f_82481_) * inv;
            double t2 = (maxZ - ro.f_82481_) * inv;
            if (t1 > t2) { double tmp = t1; t1 = t2; t2 = tmp; }
            tMin = Math.max(tMin, t1);
            tMax = Math.min(tMax, t2);
            if (tMin > tMax) return null;
        }

        if (tMax < 0.0) return null;
        // tMin never falls below 0, so an origin inside the box gives a hit at t 0, the origin
        // itself.
        double tHit = (tMin >= 0.0) ? tMin : tMax;
        if (tHit < 0.0 || tHit > maxT) return null;

        Vec3 hitPos = ro.m_82549_(rd.m_82490_(tHit));
        return new RayHit(tHit, hitPos);
    }

    // A lightweight tick to send detach/direction only when they change.
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        if (!isAttached()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        if (mc.f_91066_ == null) return;

        boolean w = mc.f_91066_.f_92085_.m_90857_();
        boolean s = mc.f_91066_.f_92087_.m_90857_();
        boolean crouch = mc.f_91066_.f_92090_.m_90857_();
        boolean jump = mc.f_91066_.f_92089_.m_90857_();
        // Crouch or jump means detach; w alone gives +1, s alone gives -1, and both or neither
        // give 0.
        boolean detach = crouch || jump;

        int dir = 0;
        if (w && !s) dir = +1;
        else if (s && !w) dir = -1;

        if (detach != lastSentDetach || dir != lastSentDir) {
            // While detaching, direction is sent and stored as 0; because the stored pair mirrors
            // what was sent, holding the same keys sends nothing further.
            C2SAutoHoistControlPacket.send(detach ? 0 : dir, detach);
            lastSentDir = detach ? 0 : dir;
            lastSentDetach = detach;
        }
    }
}
