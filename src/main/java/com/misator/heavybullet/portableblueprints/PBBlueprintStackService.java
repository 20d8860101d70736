package com.misator.heavybullet.portableblueprints;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * High-level service that combines:
 * - dims reading (best effort)
 * - item stack creation (portable / server)
 */
public final class PBBlueprintStackService {

    private PBBlueprintStackService() {
    }

    /**
     * Creates a SERVER blueprint stack for a given server file name.
     * Dims are best-effort (may be 0).
     */
    public static ItemStack createServerBlueprintStack(ServerLevel level, String fileName) {
        // Returns ItemStack.f_41583_ for null or blank input. Missing or unreadable dims do not
        // fail the call.
        if (level == null || fileName == null || fileName.isBlank()) return ItemStack.f_41583_;

        int h, lx, lz;
        // A null owner limits the best-effort lookup to GLOBAL, then SERVER. The PERSONAL step is
        // skipped.
        PBBlueprintDimsReader.Dims dims = PBBlueprintDimsReader.readDimsBestEffort(level, null, fileName);
        // Falls back to 0x0x0 when the file cannot be found or parsed.
        if (dims == null) dims = PBBlueprintDimsReader.Dims.ZERO;

        h = dims.altezza();
        lx = dims.lunghezzaX();
        lz = dims.lunghezzaZ();

        return PBBlueprintStackFactory.createServerBlueprintStack(fileName, h, lx, lz);
    }

    /**
     * Creates a PORTABLE blueprint stack for the given owner (personal or shared).
     * Dims are left at 0.
     */
    public static ItemStack createPortableBlueprintStack(ServerPlayer player,
                                                        @Nullable UUID bpOwner,
                                                        String fileName) {
        if (player == null || fileName == null || fileName.isBlank()) return ItemStack.f_41583_;

        // Falls back to the player's own UUID when no owner is given.
        UUID ownerToWrite = (bpOwner != null) ? bpOwner : player.m_20148_();

        int h = 0, lx = 0, lz = 0;

        return PBBlueprintStackFactory.createBlueprintStack(player, ownerToWrite, fileName, h, lx, lz);
    }

    /**
     * Convenience: create stack from tablet mode + name.
     *
     * - SERVER => server blueprint stack
     * - SELF/SHARED => portable blueprint stack (caller decides bpOwner)
     */
    public static ItemStack createFromTabletMode(ServerPlayer player,
                                                 int modeScreen, // 0=PERSONAL,1=SHARED,2=SERVER
                                                 String fileName,
                                                 @Nullable UUID bpOwner) {
        if (player == null || fileName == null || fileName.isBlank()) return ItemStack.f_41583_;

        // Mode 2 ignores bpOwner and builds a server stack from player.m_284548_().
        if (modeScreen == 2) {
            return createServerBlueprintStack(player.m_284548_(), fileName);
        }

        UUID ownerToWrite;
        // Mode 0, mode 1 without an owner, and any unrecognised mode value all write
        // player.m_20148_() as the owner.
        if (modeScreen == 1 && bpOwner != null) {
            ownerToWrite = bpOwner;
        }else{
            ownerToWrite = player.m_20148_();
        }
        return PBBlueprintStackFactory.createBlueprintStack(player, ownerToWrite, fileName, 0, 0, 0);
    }

}
