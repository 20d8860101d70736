/*
 * Reads energy settings from the common config, falling back to fixed defaults, and spends the
 * drive's stored energy on each active tick. When stored energy reaches zero, it starts the
 * reactivation cooldown and ends the assembly. It does this either through the registry's cascade
 * for the drive's branch or by disassembling this drive directly.
 */
package com.misator.heavybullet.slewingdrive.be;

import com.misator.heavybullet.config.ModConfigHandler;
import com.misator.heavybullet.slewingdrive.SlewingDriveRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

import org.valkyrienskies.core.api.ships.ServerShip;

public final class SlewingDriveEnergyLogic {

    private SlewingDriveEnergyLogic() {}

    public static int getEnergyCapacity() {
        try {
            // Floored at 1000, so a configured 500 gives 1000. If reading the config throws,
            // 200000 is returned.
            return Math.max(1_000, ModConfigHandler.COMMON.slewingDriveEnergyCapacity.get());
        } catch (Throwable ignot) {}
        return 200_000;
    }

    public static int getActiveEnergyPerTick() {
        try {
            // Negative values become 0, which makes consumeEnergyActiveTick spend nothing.
            return Math.max(0, ModConfigHandler.COMMON.slewingDriveActiveEnergyPerTick.get());
        } catch (Throwable ignot) {}
        return 40;
    }

    public static int getReactivationCooldownSeconds() {
        try {
            return Math.max(0, ModConfigHandler.COMMON.slewingDriveReactivationCooldownSeconds.get());
        } catch (Throwable ignot) {}
        return 5;
    }

    private static boolean isCreativeLike() {
        return false;
    }

    public static void consumeEnergyActiveTick(ServerLevel level,
                                               BlockPos pos,
                                               Direction face,
                                               SlewingDriveRuntime rt,
                                               SlewingDriveAssemblyLogic assemblyLogic,
                                               SlewingDriveDisassemblyLogic disassemblyLogic) {
        if (isCreativeLike()) return;
        int cost = getActiveEnergyPerTick();
        if (cost <= 0) return;
        // Energy already at zero goes straight to depletion handling without restarting the
        // cooldown.
        if (rt.energy <= 0) {
            onEnergyDepleted(level, pos, face, rt, assemblyLogic, disassemblyLogic, false);
            return;
        }
        // Clamped at zero: 30 stored with a cost of 40 leaves 0 and counts as just depleted.
        rt.energy = Math.max(0, rt.energy - cost);
        if (rt.energy == 0) {
            onEnergyDepleted(level, pos, face, rt, assemblyLogic, disassemblyLogic, true);
        }
    }

    private static void onEnergyDepleted(ServerLevel level,
                                         BlockPos pos,
                                         Direction face,
                                         SlewingDriveRuntime rt,
                                         SlewingDriveAssemblyLogic assemblyLogic,
                                         SlewingDriveDisassemblyLogic disassemblyLogic,
                                         boolean justDepleted) {
        if (justDepleted) {
            // With the default of 5 seconds, reactivation is allowed 5000 ms after depletion.
            rt.reactivateAllowedAtMs = System.currentTimeMillis() + getReactivationCooldownSeconds() * 1000L;
        }
        // Once disassembly is requested, later depleted ticks do nothing more.
        if (rt.disassemblyRequested) return;
        ServerShip pseudo = assemblyLogic.getPseudoForDisassembly(level);
        if (pseudo != null) {
            final long localShipId = SlewingDriveRegistry.resolveShipIdAt(level, pos);
            // The cascade is started for the id findRootParentId returns for the ship at this
            // drive's position, not for that ship itself.
            final long rootId = SlewingDriveRegistry.get().findRootParentId(localShipId);
            boolean deferred = SlewingDriveRegistry.get()
                    .beginCascadeForBranch(level, rootId, pseudo.getId());
            // When beginCascadeForBranch returns false, the drive disassembles itself here.
            if (!deferred) disassemblyLogic.beginDisassembly(level, pos, face);
        } else {
            disassemblyLogic.beginDisassembly(level, pos, face);
        }
    }
}
