/*
 * Tears down a pseudoship in one call and manages the archive files named after its id.
 * disassemble saves the ship to an archive named pseudo_<id>_<millis> and moves its blocks back
 * through PseudoRestorer, falling back to UnfillShipUtil. It then deletes the ship, and removes
 * the archive only when the move worked. Archive lookup splits names on underscores: the segment
 * between the first two must equal the ship id, and the leading digits after it act as a timestamp
 * for picking the newest. Exceptions from the archive service are caught and become empty or false
 * results.
 */
package com.misator.heavybullet.slewingdrive.be;

import com.misator.heavybullet.shiparchive.ShipArchiveService;
import com.misator.heavybullet.slewingdrive.move.PseudoRestorer;
import com.misator.heavybullet.slewingdrive.move.UnfillShipUtil;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.valkyrienskies.core.api.ships.ServerShip;

/**
 * Tiny coordinator to encapsulate disassemble flow primitives.
 *
 * Provides ONE-SHOT helpers:
 * - archive pseudoship
 * - move blocks
 * - delete pseudoship
 * - delete latest archive by shipId (robust parsing)
 */
public final class DisassemblyCoordinator {
    private static final Logger logger = LoggerFactory.getLogger(DisassemblyCoordinator.class);

    private DisassemblyCoordinator() {}

    /**
     * Returns the matching archive with the largest timestamp. It returns an empty string when the
     * level is null, the id is not positive, listing throws or nothing matches. The comparison is
     * strict, so among equal timestamps the first name listed wins. Example: with pseudo_42_1700
     * and pseudo_42_1800 listed, id 42 yields pseudo_42_1800.
     */
    public static String findLatestArchiveNameByShipId(ServerLevel level, long shipId) {
        if (level == null || shipId <= 0) return "";
        ArrayList<String> names;
        try {
            names = ShipArchiveService.listArchives(level);
        } catch (Throwable ignored) {
            return "";
        }
        if (names == null || names.isEmpty()) return "";
        String best = "";
        // Starting below zero lets a matching name whose timestamp reads as 0 still be chosen.
        long bestTs = -1;

        for (String n : names) {
            if (n == null || n.isEmpty()) continue;
            if (!archiveNameMatchesShipId(n, shipId)) continue;

            long ts = extractTimestampAfterShipIdOrZero(n, shipId);
            if (ts > bestTs) {
                bestTs = ts;
                best = n;
            } else if (ts == 0 && bestTs < 0) {
                // fallback if timestamp absent/unparseable
                best = n;
                bestTs = 0;
            }
        }
        return best == null ? "" : best;
    }

    /**
     * Deletes only the newest archive for the id, as chosen by findLatestArchiveNameByShipId.
     * Returns false when no name is found or the delete throws, otherwise whatever the archive
     * service reports.
     */
    public static boolean deleteLatestArchiveByShipId(ServerLevel level, long shipId, String reason) {
        if (level == null || shipId <= 0) return false;
        String name = findLatestArchiveNameByShipId(level, shipId);
        if (name == null || name.isEmpty()) return false;
        try {
            return ShipArchiveService.deleteArchiveFile(level, name, reason);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Matches when the text between the first and second underscores parses as a long equal to
     * shipId. So pseudo_42_x and pseudo_042_x both match 42, and a name with fewer than two
     * underscores never matches.
     */
    private static boolean archiveNameMatchesShipId(String name, long shipId) {
        int firstSep = name.indexOf('_');
        if (firstSep < 0) return false;
        int secondSep = name.indexOf('_', firstSep + 1);
        if (secondSep < 0) return false;
        String mid = name.substring(firstSep + 1, secondSep);
        if (mid.isEmpty()) return false;
        try {
            return Long.parseLong(mid) == shipId;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Reads the leading digits after the third underscore, so "pseudo_42_x_1700abc" gives 1700, or
     * after the second when there is no third, so "pseudo_42_1700" gives 1700; no digits gives 0.
     */
    private static long extractTimestampAfterShipIdOrZero(String name, long shipId) {
        // Expected: <prefix>_<shipId>_<...>_<timestamp>... or <prefix>_<shipId>_<timestamp>...
        int firstSep = name.indexOf('_');
        if (firstSep < 0) return 0L;
        int secondSep = name.indexOf('_', firstSep + 1);
        if (secondSep < 0) return 0L;
        int thirdSep = name.indexOf('_', secondSep + 1);
        // With no third underscore the timestamp is read right after the second one, which fits
        // the pseudo_<id>_<millis> names that disassemble creates.
        if (thirdSep < 0) thirdSep = secondSep;

        // ensure shipId matches (defensive)
        String mid = name.substring(firstSep + 1, secondSep);
        try {
            long parsedShip = Long.parseLong(mid);
            if (parsedShip != shipId) return 0L;
        } catch (Throwable ignored) {
            return 0L;
        }

        int i = thirdSep + 1;
        int n = name.length();
        if (i >= n) return 0L;

        long out = 0L;
        int digits = 0;
        while (i < n) {
            char ch = name.charAt(i);
            if (ch < '0' || ch > '9') break;
            out = out * 10L + (ch - '0');
            digits++;
            i++;
            if (digits > 20) break; // caps the number of digits read
        }
        return digits == 0 ? 0L : out;
    }

    /** Full one-shot: archive pseudoship -> move blocks -> delete pseudoship -> delete archive. */
    public static boolean disassemble(ServerLevel level,
                                      ServerShip pseudo,
                                      ServerShip parentOrNull,
                                      BlockPos drivePos,
                                      Direction face,
                                      Matrix4d parentFromPseudoOptional,
                                      Quaterniond lockRotationWorld,
                                      Vector3d lockCenterWorld,
                                      BlockPos originalWorldAnchor,
                                      BlockPos originalLocalAnchor) {

        // Rejects the call before anything is archived or moved if any required argument is null,
        // logging which ones were.
        if (level == null || pseudo == null || drivePos == null || face == null || originalWorldAnchor == null || originalLocalAnchor == null) {
            logger.info("DisassemblyCoordinator: disassemble invalid args levelNull={} pseudoNull={} drivePosNull={} faceNull={} origWorldAnchorNull={} origLocalAnchorNull={}",
                    level == null, pseudo == null, drivePos == null, face == null, originalWorldAnchor == null, originalLocalAnchor == null);
            return false;
        }

        long pseudoId;
        // An id that cannot be read becomes 0. findLatestArchiveNameByShipId finds nothing for 0,
        // so the later archive cleanup falls back to the name the archive service returned.
        try { pseudoId = pseudo.getId(); } catch (Throwable ignored) { pseudoId = 0L; }

        // Example name: pseudo_42_1700000000000, which the parsers above read back as ship 42 with
        // that millisecond value as timestamp.
        String archiveName = "pseudo_" + pseudoId + "_" + System.currentTimeMillis();
        ShipArchiveService.ArchiveResult ar = ShipArchiveService.archiveShipById(level, pseudoId, archiveName, "slewingdrive_disassemble");
        boolean archiveOk = (ar != null && ar.ok());
        if (!archiveOk) {
            logger.info("DisassemblyCoordinator: archiveShipById failed pseudoId={} archiveName={}", pseudoId, archiveName);
            // Still attempt move/delete (best-effort)
        }

        boolean moved = PseudoRestorer.moveAllBlocksFromPseudoUsingAnchors(
                level,
                pseudo,
                parentOrNull,
                drivePos,
                face,
                lockRotationWorld,
                lockCenterWorld,
                originalWorldAnchor,
                originalLocalAnchor
        );
        // ok is true when the blocks were moved or, failing that, when unfill succeeded. It
        // decides both whether the ship is deleted and the return value.
        boolean ok = moved;
        if (!ok) {
            ok = UnfillShipUtil.unfillShip(level, pseudo);
        }

        // The ship is deleted only after its blocks were moved or unfilled. A delete that throws
        // is ignored and does not change the result.
        if (ok) {
            try { ShipArchiveService.deleteShip(level, pseudo, "slewingdrive_disassemble_after_move"); } catch (Throwable ignored) {}
        }

        // The archive is removed only when the move succeeded; otherwise it is kept so the
        // pseudoship's contents are not lost.
        if (archiveOk && moved) {
            // Looks up the newest archive for this id first, and uses the name returned by the
            // archive service only when none is found.
            String realName = findLatestArchiveNameByShipId(level, pseudoId);
            if (realName == null || realName.isEmpty()) realName = ar.name();
            try {
                ShipArchiveService.deleteArchiveFile(level, realName, "slewingdrive_disassemble_one_shot");
            } catch (Throwable ignored) {}
        }

        return ok;
    }
}
