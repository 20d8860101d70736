/*
 * Debug logging for oversized entity queries on Level. Both getEntities overloads are watched at
 * their head. When config flag vsCollisionDbgEnabled is on and BugFixUtil judges the query box too
 * big, the hook logs the box size, whether a ship manages the block at its center, and a stack
 * trace. The hooks only observe and never alter the query or its result. One shared timestamp
 * throttles both hooks together to at most one report every five seconds.
 */
package com.misator.heavybullet.mixin.vs;

import com.misator.heavybullet.config.ModConfigHandler;

import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.mod.common.VSGameUtilsKt;
import org.valkyrienskies.mod.util.BugFixUtil;

@Mixin(Level.class)
public class MixinVSGetEntitiesCollisionDebug {

  @Unique
  private static final Logger logger = LoggerFactory.getLogger("HB VS CollisionDbg");

  /**
   * Wall-clock time of the last accepted report, shared by both hooks; starting at zero lets the
   * first qualifying call log at once.
   */
  @Unique
  private static long hb_lastLogMs = 0L;

  @Unique
  private static boolean hb_enabled() {
    // A config not yet loaded, or any failure reading it, counts as disabled.
    try {
      return ModConfigHandler.COMMON != null
          && ModConfigHandler.COMMON.vsCollisionDbgEnabled.get();
    } catch (Throwable ignored) {
      return false;
    }
  }

  @Unique
  private static boolean hb_shouldLogNow() {
    long now = System.currentTimeMillis();
    // Example: a call at 12000 ms after a report at 9000 ms sees a 3000 ms gap and is dropped; one
    // at 14000 ms sees 5000 ms, logs, and moves the mark forward.
    if (now - hb_lastLogMs < 5000L) {
      return false;
    }
    hb_lastLogMs = now;
    return true;
  }

  @Unique
  private static String hb_entityInfo(@Nullable Entity e) {
    if (e == null) {
      return "null";
    }
    try {
      String veh = (e.m_20202_() == null) ? "null" : e.m_20202_().m_6095_().toString();
      return e.getClass().getName()
          + " uuid=" + e.m_20148_()
          + " id=" + e.m_19879_()
          + " pos=" + e.m_20182_()
          + " veh=" + veh;
    } catch (Throwable t) {
      return "err:" + t;
    }
  }

  @Unique
  private static String hb_aabbInfo(AABB aabb) {
    try {
      // Each extent is one field minus its paired field. For example, pairs 2 and 0, 3 and 0, and
      // 4 and 0 give size=(2.00, 3.00, 4.00) and vol=24.00.
      double dx = aabb.f_82291_ - aabb.f_82288_;
      double dy = aabb.f_82292_ - aabb.f_82289_;
      double dz = aabb.f_82293_ - aabb.f_82290_;
      double vol = dx * dy * dz;
      return aabb
          + " size=(" + String.format("%.2f", dx) + ", " + String.format("%.2f", dy) + ", " + String.format("%.2f", dz) + ")"
          + " vol=" + String.format("%.2f", vol);
    } catch (Throwable t) {
      return String.valueOf(aabb);
    }
  }

  @Unique
  private static String hb_shipNear(Level level, AABB aabb) {
    try {
      // Each axis of the center is the mean of a field pair, so 0 and 10 give 5.0;
      // BlockPos.m_274561_ turns the three values into the block position probed for a managing
      // ship.
      double cx = (aabb.f_82288_ + aabb.f_82291_) * 0.5;
      double cy = (aabb.f_82289_ + aabb.f_82292_) * 0.5;
      double cz = (aabb.f_82290_ + aabb.f_82293_) * 0.5;
      BlockPos center = BlockPos.m_274561_(cx, cy, cz);
      Ship ship = VSGameUtilsKt.getShipManagingPos(level, center);
      if (ship == null) {
        return "ship=null @center=" + center;
      }
      return "ship=present @center=" + center;
    } catch (Throwable t) {
      return "shipErr:" + t;
    }
  }

  // Typed generic: getEntities(EntityTypeTest<Entity, T>, AABB, Predicate)
  @Inject(
      method = "m_142425_(Lnet/minecraft/world/level/entity/EntityTypeTest;Lnet/minecraft/world/phys/AABB;Ljava/util/function/Predicate;)Ljava/util/List;",
      at = @At("HEAD")
  )
  private <T extends Entity> void hb_dbg_getEntities1(
      EntityTypeTest<Entity, T> entityTypeTest,
      AABB area,
      Predicate<? super T> predicate,
      CallbackInfoReturnable<List<T>> cir
  ) {
    if (!hb_enabled()) return;
    if (area == null) return;
    // The cheap filters run first and the throttle runs last, so queries that are filtered out
    // never use up the five-second window.
    if (!BugFixUtil.INSTANCE.isCollisionBoxTooBig(area)) return;
    if (!hb_shouldLogNow()) return;

    Level level = (Level) (Object) this;
    logger.info("HB VS CollisionDbg: getEntities(typeTest) tooBig area={} shipInfo={}", hb_aabbInfo(area), hb_shipNear(level, area));
    // The Exception is created only to carry the current call stack into the log and is never
    // thrown.
    logger.info("HB VS CollisionDbg: stacktrace", new Exception("HB VS CollisionDbg stacktrace"));
  }

  // getEntities(Entity, AABB, Predicate<Entity>)
  @Inject(
      method = "m_6249_(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/AABB;Ljava/util/function/Predicate;)Ljava/util/List;",
      at = @At("HEAD")
  )
  private void hb_dbg_getEntities2(
      @Nullable Entity entity,
      AABB area,
      Predicate<? super Entity> predicate,
      CallbackInfoReturnable<List<Entity>> cir
  ) {
    if (!hb_enabled()) return;
    if (area == null) return;
    if (!BugFixUtil.INSTANCE.isCollisionBoxTooBig(area)) return;
    if (!hb_shouldLogNow()) return;

    Level level = (Level) (Object) this;
    logger.info("HB VS CollisionDbg: getEntities(entity) tooBig entity={} area={} shipInfo={}",
        hb_entityInfo(entity), hb_aabbInfo(area), hb_shipNear(level, area));
    logger.info("HB VS CollisionDbg: stacktrace", new Exception("HB VS CollisionDbg stacktrace"));
  }
}
