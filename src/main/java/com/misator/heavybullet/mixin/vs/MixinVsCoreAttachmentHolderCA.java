/*
 * Hooks setAttachment on Valkyrien Skies' CA so that, when config option
 * vsAllowResetFailedAttachmentDeserializeGuard is on, the entry in map f for the incoming
 * attachment's key is removed before the original method runs. The key comes from the CD that a
 * returns for the attachment's class, read from that CD's field b by reflection. @Pseudo and
 * require = 0 keep a missing target from failing the mixin.
 */
package com.misator.heavybullet.mixin.vs;

import com.misator.heavybullet.config.ModConfigHandler;

import java.lang.reflect.Field;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.valkyrienskies.core.impl.shadow.CD;
import org.valkyrienskies.core.impl.shadow.CH;

@Pseudo
@Mixin(targets = "org.valkyrienskies.core.impl.shadow.CA", remap = false)
public abstract class MixinVsCoreAttachmentHolderCA {

  private static final Logger logger = LoggerFactory.getLogger("HeavyBullet|ValkyrienSkies");

  // Shadowed by name: resolves attachment classes to their descriptors
  @Shadow
  @Final
  private CH a;

  // Shadowed by name: guard entries for attachments that failed to deserialize
  @Shadow
  @Final
  private Map<String, String> f;

  /**
   * Reflective handle for field b, cached after the first lookup; concurrent first lookups at
   * worst resolve the same field twice.
   */
  private static volatile Field hb_cdKeyField;

  private static String hb_getCdKey(CD cd) {
    if (cd == null) return null;
    try {
      Field fld = hb_cdKeyField;
      if (fld == null) {
        fld = cd.getClass().getDeclaredField("b");
        fld.setAccessible(true);
        hb_cdKeyField = fld;
      }
      Object v = fld.get(cd);
      // A non-String value or any reflection failure yields null, which makes the caller skip the
      // removal.
      return (v instanceof String s) ? s : null;
    } catch (Throwable ignored) {
      return null;
    }
  }

  @Inject(
      method = "setAttachment(Ljava/lang/Object;)Ljava/lang/Object;",
      at = @At("HEAD"),
      remap = false,
      require = 0
  )
  private void heavybullet_clearFailedDeserializeGuard(Object attachment, CallbackInfoReturnable<Object> cir) {
    try {
      // An unloaded config or a missing option counts as off, leaving the map untouched.
      if (ModConfigHandler.COMMON == null || ModConfigHandler.COMMON.vsAllowResetFailedAttachmentDeserializeGuard == null) return;
      if (!ModConfigHandler.COMMON.vsAllowResetFailedAttachmentDeserializeGuard.get()) return;
    } catch (Throwable ignored) {
      return;
    }
    if (attachment == null || a == null) return;
    if (f == null || f.isEmpty()) return;

    final CD cd;
    try {
      cd = a.a(attachment.getClass());
    } catch (Throwable ignored) {
      return;
    }
    if (cd == null) return;

    final String key = hb_getCdKey(cd);
    if (key == null || key.isEmpty()) return;

    // The message is logged only when an entry was actually present.
    final String removed = f.remove(key);
    if (removed != null) {
      logger.info("VS attachment deserialization failed earlier for key='{}'; cleared guard to allow setting a fresh instance.", key);
    }
  }
}
