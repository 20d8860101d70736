/*
 * When a CoFH menu's block entity sits on a Valkyrien Skies ship, the injected Player-to-Boolean
 * check is answered with the player's distance to the block's centre, transformed into world
 * coordinates. Otherwise the hook sets no return value and the original check runs. The same
 * fallback happens on any failure: no block entity, no ship, or any Throwable along the way. The
 * block entity is found by reflection on a field named baseTile, so this class reads no CoFH type
 * directly. @Pseudo lets the mixin be skipped when the target class is absent.
 */
package com.misator.heavybullet.mixin.CoFH;

import java.lang.reflect.Field;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

@Pseudo
@Mixin(targets = "cofh.core.common.inventory.BlockEntityCoFHMenu", remap = false)
public abstract class MixinTileCoFH {

    @Inject(method = "m_6875_", at = @At("HEAD"), cancellable = true)
    private void heavybullet_prePlayerWithinDistance(Player player, CallbackInfoReturnable<Boolean> cir) {
        try {
            // The menu instance itself is searched, since the mixin is merged into the menu class.
            BlockEntity blockEntity = getBaseTileSafely(this);
            if (blockEntity == null) return;

            BlockPos pos = blockEntity.m_58899_();
            if (pos == null) return;

            Ship ship;
            try {
                // A failing ship lookup leaves the original check in charge rather than denying
                // access.
                ship = VSGameUtilsKt.getShipManagingPos((Level) player.m_9236_(), pos);
            } catch (Throwable ignored) {
                return;
            }

            // Positions with no ship, or a ship that is not a ServerShip, fall through without a
            // return value.
            if (ship instanceof ServerShip serverShip) {
                // Adding 0.5 targets the block's centre, e.g. position (10, 64, -3) becomes (10.5,
                // 64.5, -2.5) in ship space before the transform.
                Vector3d localPos = new Vector3d(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D);
                Vector3d worldPos = serverShip.getTransform().getShipToWorld().transformPosition(localPos, new Vector3d());

                double dx = player.m_20185_() - worldPos.x;
                double dy = player.m_20186_() - worldPos.y;
                double dz = player.m_20189_() - worldPos.z;
                double distSq = dx * dx + dy * dy + dz * dz;

                // 64 is 8 squared, so the limit is 8 blocks: dx=6, dy=4, dz=3 gives 36+16+9=61,
                // which is allowed.
                cir.setReturnValue(distSq <= 64.0D);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Walks from the runtime class up through its superclasses, using the first baseTile field
     * found. A value that is not a BlockEntity, or any error other than a missing field, yields
     * null.
     */
    private static BlockEntity getBaseTileSafely(Object menu) {
        if (menu == null) return null;
        Class<?> c = menu.getClass();

        while (c != null) {
            try {
                Field f = c.getDeclaredField("baseTile");
                f.setAccessible(true);
                Object be = f.get(menu);
                return (be instanceof BlockEntity blockEntity) ? blockEntity : null;
            } catch (NoSuchFieldException ignored) {
                c = c.getSuperclass();
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }
}
