package com.misator.heavybullet.mixin.morered;

import commoble.morered.wire_post.WirePostBlockEntity;
import commoble.morered.wire_post.WireSpoolItem;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Ship-aware logic for morered WireSpoolItem:
 * - Keeps connections whose position lies in ship coordinates.
 * - Refuses connections between a post on a ship and a post in the world.
 * - Lets two posts on ships connect beyond the configured range, as long as they are at most 32 blocks apart.
 */
@Mixin(value = WireSpoolItem.class, remap = false)
public abstract class MixinWireSpoolItem
{
    // Prevent disconnection on ships.
    @Inject(
        method = "shouldRemoveConnection",
        at = @At("HEAD"),
        cancellable = true,
        remap = false
    )
    private void heavybullet_noRemoveConnectionOnShips(BlockPos connectionPos, Level world, Entity holder, CallbackInfoReturnable<Boolean> cir)
    {
        // Only ship-side positions are forced to stay connected; for world positions the original
        // check still decides.
        if (isShipCoord(connectionPos))
        {
            cir.setReturnValue(false);
        }
    }

    // Replace the spool logic when a post is used on the server.
    @Inject(
        method = "onUseOnPost",
        at = @At("HEAD"),
        cancellable = true,
        remap = false
    )
    private void heavybullet_allowShipWirePosts(Level level, BlockPos pos, WirePostBlockEntity post, ItemStack stack, Player player, CallbackInfoReturnable<InteractionResult> cir)
    {
        // With any of these null, or with that level flag set, this returns without cancelling and
        // the original method runs unchanged.
        if (level == null || level.f_46443_ || player == null || pos == null) return;

        // The start post is stored in the stack's "last_post_pos" tag; without one, this click
        // only records the start.
        CompoundTag nbt = stack.m_41737_("last_post_pos");
        if (nbt == null)
        {
            stack.m_41700_("last_post_pos", NbtUtils.m_129224_(pos));
            cir.setReturnValue(InteractionResult.SUCCESS);
            return;
        }

        BlockPos previousPos = NbtUtils.m_129239_(nbt);
        // Both ends are classified up front; the checks below run in order: same post, existing
        // link, ship/world mix, then distance.
        boolean currentOnShip = isShipCoord(pos);
        boolean lastOnShip = isShipCoord(previousPos);

        // Clicking the same post twice cancels the selection.
        if (previousPos.equals(pos))
        {
            stack.m_41749_("last_post_pos");
        }
        else if (post.hasRemoteConnection(previousPos))
        {
            // Remove connection if one exists
            WirePostBlockEntity.removeConnection(level, pos, previousPos);
            stack.m_41749_("last_post_pos");
        }
        else if (currentOnShip != lastOnShip)
        {
            // Mixed ship/world connection: clear the selection without connecting.
            stack.m_41749_("last_post_pos");
            // Pitch 1.6 to 2.0 marks a mixed ship/world refusal; the too-far refusal below uses
            // 1.2 to 1.6.
            level.m_5594_(null, pos, SoundEvents.f_12507_, SoundSource.BLOCKS, 0.5F, 1.6F + level.f_46441_.m_188501_() * 0.4F);
        }
        else if (currentOnShip && lastOnShip && !areShipBlocksNear(pos, previousPos, 32))
        {
            // Ship posts too far apart: clear the selection without connecting.
            stack.m_41749_("last_post_pos");
            level.m_5594_(null, pos, SoundEvents.f_12507_, SoundSource.BLOCKS, 0.5F, 1.2F + level.f_46441_.m_188501_() * 0.4F);
        }
        // Posts on ships connect regardless of the configured range.
        else
        {
            // The range is only consulted here; two ship posts ignore it because they already
            // passed the 32-block check.
            double maxDist = ServerConfigSafe.getMaxWirePostConnectionRange(level);
            boolean withinNormalRange = pos.m_123314_(previousPos, maxDist);

            boolean bothOnShip = currentOnShip && lastOnShip;
            // Out-of-range world posts restart the selection at the clicked post instead of
            // failing.
            if (bothOnShip || withinNormalRange)
            {
                stack.m_41749_("last_post_pos");
                // The link is made only if a post entity still exists at the stored position; the
                // selection is cleared and the call below runs either way.
                if (level.m_7702_(previousPos) instanceof WirePostBlockEntity lastPost)
                {
                    WirePostBlockEntity.addConnection(level, post, lastPost);
                }
                stack.m_41622_(1, player, thePlayer -> thePlayer.m_21166_(EquipmentSlot.MAINHAND));
            }
            else
            {
                // Set new starting post, don't connect yet
                stack.m_41700_("last_post_pos", NbtUtils.m_129224_(pos));
            }
        }

        // Play the attach sound.
        level.m_5594_(null, pos, SoundEvents.f_12444_, SoundSource.BLOCKS, 0.2F + level.f_46441_.m_188501_() * 0.1F, 0.7F + level.f_46441_.m_188501_() * 0.1F);
        // Always cancels with SUCCESS, so the original onUseOnPost never runs here, and the attach
        // sound plays even after a refusal.
        cir.setReturnValue(InteractionResult.SUCCESS);
    }

    // Positions beyond 10,000,000 on X or Z are treated as ship coordinates.
    private static boolean isShipCoord(BlockPos pos)
    {
        // Strictly greater and Y is ignored: X = 10_000_001 counts as ship, X = 10_000_000 does
        // not.
        return Math.abs(pos.m_123341_()) > 10_000_000 || Math.abs(pos.m_123343_()) > 10_000_000;
    }

    private static boolean areShipBlocksNear(BlockPos a, BlockPos b, int maxShipDist)
    {
        // Inclusive: posts exactly 32 blocks apart still count as near.
        return getShipDistance(a, b) <= maxShipDist;
    }

    private static double getShipDistance(BlockPos a, BlockPos b)
    {
        // Euclidean distance between the two block positions.
        int dx = a.m_123341_() - b.m_123341_();
        int dy = a.m_123342_() - b.m_123342_();
        int dz = a.m_123343_() - b.m_123343_();
        // Casting to double before multiplying keeps large offsets from overflowing int; dx = 3,
        // dy = 0, dz = 4 gives 5.0.
        return Math.sqrt((double) dx * dx + (double) dy * dy + (double) dz * dz);
    }

    // Reads morered's server config by reflection, falling back to 16.
    private static class ServerConfigSafe
    {
        public static double getMaxWirePostConnectionRange(Level level)
        {
            try
            {
                // Normal server, use the config value.
                if (!level.f_46443_)
                {
                    // Looked up by name, so a missing class, field or method lands in the catch
                    // and yields 16 instead of crashing.
                    Class<?> configClass = Class.forName("commoble.morered.ServerConfig");
                    Object instance = configClass.getField("INSTANCE").get(null);
                    Object getter = configClass.getMethod("maxWirePostConnectionRange").invoke(instance);
                    // The cast expects get() to return a boxed Double; any other type throws and
                    // falls back to 16.
                    return (double) getter.getClass().getMethod("get").invoke(getter);
                }
            }
            catch (Throwable ignored) {}
            // Fallback for client or when the config can't be read
            return 16.0D;
        }
    }
}
