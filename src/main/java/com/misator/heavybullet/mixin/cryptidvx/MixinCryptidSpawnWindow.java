/*
 * At the head of either execute overload of the cryptid spawn-check procedure, applyWindow reads
 * the guard config, finds the tick within the current day, and reads the cryptid mod's map and
 * world variables through reflection. When that tick lies in the configured window, the spawn
 * timer is between 1 and 10, and the spawn chance equals 1.0, it writes 0.0 into the chance field
 * and calls syncData. The static lastBlocked and lastLoggedDayTime fields are shared by all levels
 * and calls and only steer log messages. Each reflective helper swallows failures, so a missing
 * class, method or field skips the guard for that call.
 */
package com.misator.heavybullet.mixin.cryptidvx;

import com.misator.heavybullet.config.ModConfigHandler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.voxla.cryptidvx.procedures.CryptidCanSpawnProcedure", remap = false)
public class MixinCryptidSpawnWindow {
	private static final Logger logger = LoggerFactory.getLogger(MixinCryptidSpawnWindow.class);

	private static final String CRYPTID_MODID = "cryptid_vx";

	private static final String VARS_CLASS = "net.voxla.cryptidvx.network.CryptidVxModVariables";
	/**
	 * The $ separator is the binary name Class.forName needs for nested classes.
	 */
	private static final String MAP_VARS_CLASS = VARS_CLASS + "$MapVariables";
	private static final String WORLD_VARS_CLASS = VARS_CLASS + "$WorldVariables";

	/**
	 * The previous call's decision, compared with the new one to pick the "entering" or "leaving"
	 * log line.
	 */
	private static boolean lastBlocked = false;
	/**
	 * -1 means nothing logged yet; dayTicks is always 0..23999, so -1 never matches it.
	 */
	private static int lastLoggedDayTime = -1;

	@Inject(method = "execute(Lnet/minecraftforge/eventbus/api/Event;Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), require = 0)
	private static void heavybullet$guardSpawn(Event event, LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		applyWindow(world);
	}
	/**
	 * A second injection covers the overload without the Event parameter; with require = 0 neither
	 * fails if its overload is missing.
	 */
	@Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), require = 0)
	private static void heavybullet$guardSpawnOverload(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		applyWindow(world);
	}

	private static void applyWindow(LevelAccessor world) {
		if (!isCryptidLoaded()) {
			if (lastBlocked) {
				lastBlocked = false;
				lastLoggedDayTime = -1;
			}
			return;
		}

		boolean enabled;
		boolean debug;
		int dayCutoff;
		int eveningStart;

		try {
			enabled = ModConfigHandler.COMMON.cryptidGuardEnabled.get();
			debug = ModConfigHandler.COMMON.cryptidGuardDebugLogs.get();
			dayCutoff = ModConfigHandler.COMMON.cryptidNoSpawnAfterDayTime.get();
			eveningStart = ModConfigHandler.COMMON.cryptidAllowSpawnAfterEveningTime.get();
		} catch (Throwable t) {
			// Any config read failure returns before lastBlocked is touched.
			return;
		}

		if (!enabled) {
			if (lastBlocked) {
				lastBlocked = false;
				lastLoggedDayTime = -1;
			}
			return;
		}

		// Both bounds are clamped to 0..24000 so the window test below works on one day.
		if (dayCutoff < 0) dayCutoff = 0;
		if (dayCutoff > 24000) dayCutoff = 24000;
		if (eveningStart < 0) eveningStart = 0;
		if (eveningStart > 24000) eveningStart = 24000;

		if (!(world instanceof Level lvl)) return;

		long full = lvl.m_46468_();
		int dayTicks = (int) (full % 24000L);
		// Java's % keeps the sign, so a time of -100 gives -100 and is shifted to 23900.
		if (dayTicks < 0) dayTicks += 24000;

		boolean inForbiddenWindow;
		// With cutoff 1000 and evening 13000 the window is [1000, 13000); with cutoff 13000 and
		// evening 1000 it wraps midnight, so 20000 and 500 are inside but 5000 is not. Equal
		// bounds give an empty window.
		if (dayCutoff <= eveningStart) {
			inForbiddenWindow = dayTicks >= dayCutoff && dayTicks < eveningStart;
		} else {
			inForbiddenWindow = dayTicks >= dayCutoff || dayTicks < eveningStart;
		}

		Object mapVars = getMapVariables(world);
		Object worldVars = getWorldVariables(world);
		if (mapVars == null || worldVars == null) return;

		Double spawnTimer = getDoubleField(mapVars, "CryptidSpawnTimer");
		Double spawnChance = getDoubleField(worldVars, "CryptidSpawnChance");
		if (spawnTimer == null || spawnChance == null) return;

		// Both ends are inclusive: 1.0 and 10.0 both count.
		boolean spawnAttemptPhase = spawnTimer >= 1.0 && spawnTimer <= 10.0;
		// Exact equality, so a chance of 0.99 is never blocked.
		boolean readyChance = spawnChance == 1.0;

		boolean willBlock = inForbiddenWindow && spawnAttemptPhase && readyChance;

		if (willBlock && !lastBlocked) {
			logger.info("HeavyBullet CryptidGuard: entering block window at dayTicks={} (window [{}, {}))",
					dayTicks, dayCutoff, eveningStart);
			lastLoggedDayTime = dayTicks;
		} else if (!willBlock && lastBlocked) {
			logger.info("HeavyBullet CryptidGuard: leaving block window at dayTicks={}", dayTicks);
			lastLoggedDayTime = dayTicks;
		} else if (willBlock && debug) {
			// With debug on, one line per distinct dayTicks value, not one per call.
			if (dayTicks != lastLoggedDayTime) {
				logger.info("HeavyBullet CryptidGuard: blocking spawn tick dayTicks={}", dayTicks);
				lastLoggedDayTime = dayTicks;
			}
		}

		// Stored before the write so the next call compares against this decision.
		lastBlocked = willBlock;

		if (willBlock) {
			setDoubleField(worldVars, "CryptidSpawnChance", 0.0D);
			// syncData runs only after the chance has been set to 0.0.
			invokeSyncData(worldVars, world);
		}
	}

	private static boolean isCryptidLoaded() {
		try {
			return ModList.get().isLoaded(CRYPTID_MODID);
		} catch (Throwable t) {
			return false;
		}
	}

	private static Object getMapVariables(LevelAccessor world) {
		try {
			Class<?> cls = Class.forName(MAP_VARS_CLASS);
			Method m = cls.getMethod("get", LevelAccessor.class);
			return m.invoke(null, world);
		} catch (Throwable t) {
			return null;
		}
	}

	private static Object getWorldVariables(LevelAccessor world) {
		try {
			Class<?> cls = Class.forName(WORLD_VARS_CLASS);
			Method m = cls.getMethod("get", LevelAccessor.class);
			return m.invoke(null, world);
		} catch (Throwable t) {
			return null;
		}
	}

	private static Double getDoubleField(Object target, String fieldName) {
		if (target == null || fieldName == null) return null;
		try {
			// getField finds only public fields, inherited ones included.
			Field f = target.getClass().getField(fieldName);
			Object v = f.get(target);
			if (v instanceof Double d) return d;
			// Other numeric types are widened, e.g. an Integer 1 becomes 1.0.
			if (v instanceof Number n) return n.doubleValue();
			return null;
		} catch (Throwable t) {
			return null;
		}
	}

	private static void setDoubleField(Object target, String fieldName, double value) {
		if (target == null || fieldName == null) return;
		try {
			Field f = target.getClass().getField(fieldName);
			// The double is boxed; Field.set throws if the field cannot take it, and that is
			// swallowed.
			f.set(target, value);
		} catch (Throwable ignored) {
			// не критично
		}
	}

	private static void invokeSyncData(Object worldVars, LevelAccessor world) {
		if (worldVars == null) return;
		try {
			// getMethod finds only a public syncData taking a LevelAccessor.
			Method m = worldVars.getClass().getMethod("syncData", LevelAccessor.class);
			m.invoke(worldVars, world);
		} catch (Throwable ignored) {
			// не критично
		}
	}
}
