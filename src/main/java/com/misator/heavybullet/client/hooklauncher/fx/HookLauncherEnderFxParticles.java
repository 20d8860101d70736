/*
 * Particle helpers for the hook-launcher effect, each drawing one particle type onto a client
 * level. spawnPoof and spawnNode scatter a fixed or given number of particles around a point,
 * spawnThinLine spaces particles evenly from one point to another, and spawnSpiralPoint places one
 * particle on a helix wound around that segment. All of them return early on a null level or null
 * points, and every particle is lifted by PARTICLES_Y_OFFSET.
 */
package com.misator.heavybullet.client.hooklauncher.fx;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class HookLauncherEnderFxParticles {
	private static final double PARTICLES_Y_OFFSET = 0.60;
	private static final double LINE_END_Y_OFFSET = 0.50;
	private static final int POOF_PARTICLES = 80;

	private HookLauncherEnderFxParticles() {
	}

	public static void spawnPoof(ClientLevel level, Vec3 pos) {
		if (level == null || pos == null)
			return;

		for (int i = 0; i < POOF_PARTICLES; i++) {
			// dy and speedY use the random value without subtracting 0.5, so the poof only spreads
			// and drifts upward, while x and z spread to ±0.9.
			double dx = (level.f_46441_.m_188500_() - 0.5) * 1.8;
			double dy = (level.f_46441_.m_188500_()) * 1.6;
			double dz = (level.f_46441_.m_188500_() - 0.5) * 1.8;

			double speedX = (level.f_46441_.m_188500_() - 0.5) * 0.25;
			double speedY = (level.f_46441_.m_188500_()) * 0.25;
			double speedZ = (level.f_46441_.m_188500_() - 0.5) * 0.25;

			level.m_7106_(ParticleTypes.f_123760_, pos.f_82479_ + dx, pos.f_82480_ + PARTICLES_Y_OFFSET + dy,
					pos.f_82481_ + dz, speedX, speedY, speedZ);
		}
	}

	public static void spawnNode(ClientLevel level, Vec3 pos, int count) {
		if (level == null || pos == null || count <= 0)
			return;

		for (int i = 0; i < count; i++) {
			// Unlike the poof, all three offsets are symmetric, giving a cube of ±0.8 around the
			// lifted point with velocities up to ±0.075.
			double dx = (level.f_46441_.m_188500_() - 0.5) * 1.6;
			double dy = (level.f_46441_.m_188500_() - 0.5) * 1.6;
			double dz = (level.f_46441_.m_188500_() - 0.5) * 1.6;

			double vx = (level.f_46441_.m_188500_() - 0.5) * 0.15;
			double vy = (level.f_46441_.m_188500_() - 0.5) * 0.15;
			double vz = (level.f_46441_.m_188500_() - 0.5) * 0.15;

			level.m_7106_(ParticleTypes.f_123760_, pos.f_82479_ + dx, pos.f_82480_ + PARTICLES_Y_OFFSET + dy,
					pos.f_82481_ + dz, vx, vy, vz);
		}
	}

	public static void spawnThinLine(ClientLevel level, Vec3 from, Vec3 to, double step, int perPoint) {
		if (level == null || from == null || to == null)
			return;
		// Non-positive step or perPoint fall back to 0.25 and 1 rather than dividing by zero or
		// drawing nothing.
		if (step <= 1.0E-6)
			step = 0.25;
		if (perPoint <= 0)
			perPoint = 1;

		Vec3 d = to.m_82546_(from);
		double len = d.m_82553_();
		if (len < 1.0E-6)
			return;

		// Forces at least two segments; e.g. a length of 1.0 with step 0.22 gives ceil(4.55) = 5
		// segments, and the loop below runs i from 0 to 5, drawing 6 points that include both
		// ends.
		int steps = Math.max(2, (int) Math.ceil(len / step));
		Vec3 inc = d.m_82490_(1.0 / steps);
		Vec3 p = from;

		for (int i = 0; i <= steps; i++) {
			double t = (double) i / (double) steps;
			// Height rises along the line towards the end point
			double yOff = PARTICLES_Y_OFFSET + Mth.m_14139_(t, 0.0, LINE_END_Y_OFFSET);

			for (int k = 0; k < perPoint; k++) {
				level.m_7106_(ParticleTypes.f_123760_, p.f_82479_, p.f_82480_ + yOff, p.f_82481_, 0.0, 0.0, 0.0);
			}

			p = p.m_82549_(inc);
		}
	}

	public static void spawnSpiralPoint(ClientLevel level, Vec3 from, Vec3 to, double t01, double radius,
			double twists) {
		if (level == null || from == null || to == null)
			return;
		Vec3 d = to.m_82546_(from);
		double len = d.m_82553_();
		if (len < 1.0E-6)
			return;

		Vec3 dir = d.m_82490_(1.0 / len);

		// The reference axis is switched to x when dir's y part is 0.95 or more in size, so it is
		// never nearly parallel to the direction.
		Vec3 up = Math.abs(dir.f_82480_) < 0.95 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
		Vec3 u = dir.m_82537_(up);
		double uLen2 = u.m_82556_();
		// Each of u and v falls back to a fixed axis when its squared length is below 1e-12
		// instead of being divided by a near-zero root.
		if (uLen2 < 1e-12) {
			u = new Vec3(1, 0, 0);
		} else {
			u = u.m_82490_(1.0 / Math.sqrt(uLen2));
		}

		Vec3 v = dir.m_82537_(u);
		double vLen2 = v.m_82556_();
		if (vLen2 < 1e-12) {
			v = new Vec3(0, 1, 0);
		} else {
			v = v.m_82490_(1.0 / Math.sqrt(vLen2));
		}

		// twists full turns over t01 from 0 to 1; with 5 twists, t01 = 0.1 gives an angle of π,
		// half a turn.
		double angle = t01 * twists * (Math.PI * 2.0);
		Vec3 center = from.m_82549_(d.m_82490_(t01));
		Vec3 offset = u.m_82490_(Math.cos(angle) * radius).m_82549_(v.m_82490_(Math.sin(angle) * radius));
		Vec3 p = center.m_82549_(offset);

		// flow adds a small drift along dir, so every spiral particle moves toward the end point.
		double flow = 0.02;

		// About 35% of points get extra random velocity of at most ±0.03 per axis; a failure in
		// that draw leaves the extra velocity at zero.
		double sprayChance = 0.35;
		double sx = 0.0, sy = 0.0, sz = 0.0;
		try {
			if (level.f_46441_.m_188500_() < sprayChance) {
				double mag = 0.06;
				sx = (level.f_46441_.m_188500_() - 0.5) * mag;
				sy = (level.f_46441_.m_188500_() - 0.5) * mag;
				sz = (level.f_46441_.m_188500_() - 0.5) * mag;
			}
		} catch (Throwable ignored) {
		}
		level.m_7106_(ParticleTypes.f_123760_, p.f_82479_, p.f_82480_ + PARTICLES_Y_OFFSET, p.f_82481_,
				dir.f_82479_ * flow + sx, dir.f_82480_ * flow + sy, dir.f_82481_ * flow + sz);
	}
}
