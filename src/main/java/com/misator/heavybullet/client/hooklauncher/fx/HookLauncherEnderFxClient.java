/*
 * Queues endpoint pairs and plays one effect at a time on the client tick. The head of the queue
 * first gets a single burst of node particles at both ends and a thin line between them, then 26
 * ticks of spiral points, and it is removed on the tick after the last spiral tick. queue()
 * registers one listener instance on the Forge event bus on first use, so callers need not call
 * register() themselves. The static queue is shared by queue() and the tick handler, and only its
 * head is processed, so a later effect waits until every earlier one has finished.
 */
package com.misator.heavybullet.client.hooklauncher.fx;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class HookLauncherEnderFxClient {
	private HookLauncherEnderFxClient() {
	}

	private static final Deque<EnderFx> QUEUE = new ArrayDeque<>();
	/**
	 * Keeps register() to a single listener; a second listener would run the head effect twice per
	 * tick.
	 */
	private static boolean registered = false;

	private static final int NODE_PARTICLES_START = 80;
	private static final int NODE_PARTICLES_END = 110;

	private static final double LINE_STEP = 0.22;
	private static final int LINE_PARTICLES_PER_POINT = 1;

	private static final int SPIRAL_LIFETIME_TICKS = 26;
	private static final double SPIRAL_RADIUS = 0.22;
	private static final int SPIRAL_POINTS_PER_TICK = 26;
	private static final double SPIRAL_TWISTS = 5.0;

	public static void register() {
		if (registered)
			return;
		registered = true;
		MinecraftForge.EVENT_BUS.register(new HookLauncherEnderFxClient());
	}

	public static void queue(Vec3 from, Vec3 to) {
		if (from == null || to == null)
			return;
		register();
		QUEUE.addLast(new EnderFx(from, to));
	}

	@SubscribeEvent
	public void onClientTick(TickEvent.ClientTickEvent evt) {
		// Handles only the END phase, so the work runs once per tick.
		if (evt.phase != TickEvent.Phase.END)
			return;

		Minecraft mc = Minecraft.m_91087_();
		if (mc == null)
			return;
		ClientLevel level = mc.f_91073_;
		if (level == null)
			return;

		// Only the head is touched; effects behind it neither start nor age.
		EnderFx fx = QUEUE.peekFirst();
		if (fx == null)
			return;

		// The started flag makes the nodes and line a one-off burst instead of repeating on every
		// spiral tick.
		if (!fx.started) {
			fx.started = true;
			HookLauncherEnderFxParticles.spawnNode(level, fx.from, NODE_PARTICLES_START);
			HookLauncherEnderFxParticles.spawnNode(level, fx.to, NODE_PARTICLES_END);
			HookLauncherEnderFxParticles.spawnThinLine(level, fx.from, fx.to, LINE_STEP, LINE_PARTICLES_PER_POINT);
		}

		if (fx.ageTicks < SPIRAL_LIFETIME_TICKS) {
			// progress0 and progress1 bound this tick's slice of the spiral, e.g. at ageTicks 0
			// they are 0 and 1/26, and at ageTicks 25 they are 25/26 and 1.
			double progress0 = (double) fx.ageTicks / (double) SPIRAL_LIFETIME_TICKS;
			double progress1 = (double) (fx.ageTicks + 1) / (double) SPIRAL_LIFETIME_TICKS;
			int points = SPIRAL_POINTS_PER_TICK;
			for (int i = 0; i < points; i++) {
				// fraction runs 0 to 1 over the 26 points (i/25), so the first and last points sit
				// on the slice bounds; Math.max avoids dividing by zero if points were 1.
				double fraction = (double) i / (double) Math.max(1, points - 1);
				double t = Mth.m_14139_(fraction, progress0, progress1);
				HookLauncherEnderFxParticles.spawnSpiralPoint(level, fx.from, fx.to, t, SPIRAL_RADIUS, SPIRAL_TWISTS);
			}

			fx.ageTicks++;
			// Returning here keeps the effect at the head until ageTicks reaches 26.
			return;
		}

		// Reached on the tick after the spiral ends, which frees the queue for the next effect.
		QUEUE.removeFirst();
	}

	private static final class EnderFx {
		final Vec3 from;
		final Vec3 to;
		boolean started = false;
		int ageTicks = 0;

		EnderFx(Vec3 from, Vec3 to) {
			this.from = from;
			this.to = to;
		}
	}
}
