/*
 * Saves Valkyrien Skies ships as structure template files, records each ship's corner position
 * beside the template, and later restores archives as plain blocks or as new ships. Every entry
 * point first runs names through sanitizeName, so lookups, deletions and listings all use the same
 * lowercase form. Files are shared through the directory list from ShipArchivePaths.archiveDirs,
 * and the finders and the pruner scan each of those directories for ".nbt" files. archiveAndDelete
 * calls archiveShipById and then deleteShip in that order, so the live ship is only removed once
 * the save has succeeded. Failures are logged and reported as false, empty or null results, never
 * thrown.
 */
package com.misator.heavybullet.shiparchive;

import g_mungus.vlib.api.VLibGameUtils;
import g_mungus.vlib.v2.api.VLibAPI;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.joml.primitives.AABBic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.core.internal.world.VsiServerShipWorld;
import org.valkyrienskies.mod.common.IShipObjectWorldServerProvider;

public final class ShipArchiveService {
    /**
     * Every outcome in this class is logged at info level, including failures.
     */
    private static final Logger logger = LoggerFactory.getLogger(ShipArchiveService.class);

    /**
     * Private so the class is only used through its static methods.
     */
    private ShipArchiveService() {}

    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000, a ready TTL value for
     * pruneArchives.
     */
    public static final long ARCHIVE_TTL_MS = 7L * 24L * 60L * 60L * 1000L;

    /**
     * Chooses whether archiveAndDelete removes the archive again when deleting the live ship
     * fails: ONE_SHOT removes it, while KEEP_7_DAYS or null keeps it.
     */
    public enum Retention {
        ONE_SHOT,
        KEEP_7_DAYS
    }

    /**
     * ok tells whether the operation succeeded; name is the sanitized archive name and rl comes
     * from ShipArchivePaths.archiveRl. Every result built in this class passes null for file.
     */
    public record ArchiveResult(boolean ok, String name, String rl, Path file) {}

    /**
     * Trims, lowercases with Locale.ROOT and keeps only a–z, 0–9, '_', '-' and '.', dropping all
     * other characters. For example, "  My Ship#1 " becomes "myship1". Null, blank or all-dropped
     * input such as "!!!" yields "", which callers treat as invalid.
     */
    public static String sanitizeName(String raw) {
        if (raw == null) return "";
        String s = raw.trim().toLowerCase(Locale.ROOT);
        if (s.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * A null level or a shipId of 0 fails at once with an empty name and rl.
     */
    public static ArchiveResult archiveShipById(ServerLevel level, long shipId, String name, String reason) {
        if (level == null || shipId == 0L) return new ArchiveResult(false, "", "", null);

        String n = sanitizeName(name);
        // A name that is empty after sanitizing becomes "ship_<id>_<millis>", for example
        // "ship_42_<millis>". This matches the shape that archiveNameContainsShipId recognises, so
        // findLatestArchiveNameByShipId can find the file later.
        if (n.isEmpty()) n = "ship_" + shipId + "_" + System.currentTimeMillis();
        String rl = ShipArchivePaths.archiveRl(n);

        // Failures for a single directory are swallowed and the loop goes on; the outer catch only
        // fires if obtaining or iterating the directory list throws.
        try {
            for (Path dir : ShipArchivePaths.archiveDirs(level)) {
                try {
                    Files.createDirectories(dir);
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable t) {
            logger.info("ShipArchive: mkdirs failed name={} err={}", n, t.toString());
            return new ArchiveResult(false, n, rl, null);
        }

        // The corner stays null if the ship or its AABB cannot be found, and then no corner is
        // written after the save.
        BlockPos cornerShipLocal = null;

        try {
            // Precompute the in-ship corner from the ship AABB (min - 1).
            ServerShip ship = null;
            // Searches all loaded ships for the id. An exception while iterating leaves ship null
            // instead of aborting the archive.
            if (level instanceof IShipObjectWorldServerProvider provider) {
                VsiServerShipWorld shipWorld = provider.getShipObjectWorld();
                if (shipWorld != null) {
                    try {
                        for (ServerShip s : shipWorld.getAllShips()) {
                            if (s != null && s.getId() == shipId) {
                                ship = s;
                                break;
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }

            if (ship != null) {
                AABBic aabb = null;
                try {
                    aabb = ship.getShipAABB();
                } catch (Throwable ignored) {
                    aabb = null;
                }

                if (aabb != null) {
                    // The corner is one block below the AABB minimum on every axis, e.g. a min of
                    // (10, 64, -5) gives (9, 63, -6).
                    cornerShipLocal = new BlockPos(aabb.minX() - 1, aabb.minY() - 1, aabb.minZ() - 1);
                }
            }
        } catch (Throwable t) {
            cornerShipLocal = null;
            logger.info("ShipArchive: corner precompute failed shipId={} name={} err={}", shipId, n, t.toString());
        }

        // Only this save can fail the archive as a whole. The corner step before it and the corner
        // write after it only log their errors.
        try {
            String basePath = "heavybullet:ships/archive/" + n;
            VLibGameUtils.INSTANCE.saveShipToTemplate(basePath, level, shipId, true, true);

            logger.info("ShipArchive: archived shipId={} name={} rl={} reason={}", shipId, n, rl, safe(reason));
        } catch (Throwable t) {
            logger.info("ShipArchive: archive failed shipId={} name={} reason={} err={}", shipId, n, safe(reason), t.toString());
            return new ArchiveResult(false, n, rl, null);
        }

        try {
            if (cornerShipLocal != null) {
                // The saved file is located by newest file matching the name prefix, and the
                // corner is then written into that file.
                Path real = ShipTemplatePivotTag.findLatestArchiveFileByPrefix(level, n);
                if (real != null) {
                    boolean ok = ShipTemplatePivotTag.writeCornerShipLocalToFile(real, cornerShipLocal);
                    logger.info("ShipTemplatePivotTag: wrote corner by resolved file ok={} prefix={} file={} corner={}", ok, n, real, cornerShipLocal);
                } else {
                    logger.info("ShipTemplatePivotTag: corner NOT written (real file not found) prefix={} corner={}", n, cornerShipLocal);
                }
            } else {
                logger.info("ShipArchive: corner missing (not written) shipId={} name={}", shipId, n);
            }
        } catch (Throwable t) {
            logger.info("ShipArchive: corner write failed shipId={} name={} err={}", shipId, n, t.toString());
        }

        // Reports success even when the corner was not written.
        return new ArchiveResult(true, n, rl, null);
    }

    /**
     * Returns true only when the level provides a ship world and deleteShip on it did not throw. A
     * level without a ship world, or a null ship world, returns false.
     */
    public static boolean deleteShip(ServerLevel level, ServerShip ship, String reason) {
        if (level == null || ship == null) return false;

        try {
            if (level instanceof IShipObjectWorldServerProvider provider) {
                VsiServerShipWorld shipWorld = provider.getShipObjectWorld();
                if (shipWorld == null) return false;
                shipWorld.deleteShip(ship);
                logger.info("ShipArchive: deleted shipId={} reason={}", safeId(ship), safe(reason));
                return true;
            }
            return false;
        } catch (Throwable t) {
            logger.info("ShipArchive: delete failed shipId={} reason={} err={}", safeId(ship), safe(reason), t.toString());
            return false;
        }
    }

    /**
     * Archives first and deletes second, so the ship is never removed unless its archive was
     * saved. A ship whose safeId is 0 is rejected before any file work.
     */
    public static ArchiveResult archiveAndDelete(ServerLevel level, ServerShip ship, String archiveName, String reason, Retention retention) {
        if (level == null || ship == null) return new ArchiveResult(false, "", "", null);

        long shipId = safeId(ship);
        if (shipId == 0L) return new ArchiveResult(false, "", "", null);

        ArchiveResult ar = archiveShipById(level, shipId, archiveName, reason);
        if (!ar.ok) return ar;

        // The reason is prefixed so the delete log shows it came from this combined call.
        boolean delOk = deleteShip(level, ship, "archive_and_delete:" + safe(reason));
        if (!delOk) {
            // If delete failed, keep archive if KEEP; else cleanup archive
            if (retention == Retention.ONE_SHOT) {
                // Only ONE_SHOT removes the new archive. Any other retention keeps the files, and
                // the failed result below still carries name and rl so a caller can reach them.
                deleteArchiveFile(level, ar.name, "archiveAndDelete_delete_failed:" + safe(reason));
            }
            // A delete failure reports ok false even though the archive may still exist on disk.
            return new ArchiveResult(false, ar.name, ar.rl, null);
        }

        return ar;
    }

    /**
     * Returns the sanitized base name of the newest ".nbt" file whose name starts with the
     * sanitized prefix, searched across every archive directory, or "" if none qualifies.
     */
    public static String findLatestArchiveNameByPrefix(ServerLevel level, String prefixRaw) {
        if (level == null || prefixRaw == null) return "";
        String prefix = sanitizeName(prefixRaw);
        if (prefix.isEmpty()) return "";

        Path best = null;
        long bestLm = -1L;

        // Directories that do not exist or cannot be checked are skipped rather than created.
        for (Path dir : ShipArchivePaths.archiveDirs(level)) {
            try {
                if (!Files.isDirectory(dir)) continue;
            } catch (Throwable ignored) {
                continue;
            }

            // Because sanitizing has already removed '*' and other glob symbols from the prefix,
            // the prefix matches literally apart from the trailing "*.nbt".
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, prefix + "*.nbt")) {
                for (Path p : ds) {
                    if (p == null) continue;
                    long lm = 0L;
                    try {
                        BasicFileAttributes attrs = Files.readAttributes(p, BasicFileAttributes.class);
                        lm = attrs.lastModifiedTime().toMillis();
                    } catch (Throwable ignored) {
                        lm = 0L;
                    }
                    // Files whose modification time cannot be read, or is not positive, are never
                    // chosen.
                    if (lm <= 0) continue;
                    // The comparison is strict, so when two files share the newest time the first
                    // one found wins.
                    if (lm > bestLm) {
                        bestLm = lm;
                        best = p;
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        if (best == null) return "";
        try {
            // The ".nbt" suffix is removed case-insensitively, e.g. "Boat_7.NBT" → "Boat_7" →
            // "boat_7".
            String fn = best.getFileName().toString();
            if (fn.toLowerCase(Locale.ROOT).endsWith(".nbt")) {
                fn = fn.substring(0, fn.length() - 4);
            }
            return sanitizeName(fn);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Like the prefix finder, but it scans every ".nbt" file and keeps only names whose second
     * underscore-separated segment equals the id. Ids of 0 or below return "".
     */
    public static String findLatestArchiveNameByShipId(ServerLevel level, long shipId) {
        if (level == null || shipId <= 0L) return "";

        final String idStr = Long.toString(shipId);

        Path best = null;
        long bestLm = -1L;

        for (Path dir : ShipArchivePaths.archiveDirs(level)) {
            try {
                if (!Files.isDirectory(dir)) continue;
            } catch (Throwable ignored) {
                continue;
            }

            // Each name is sanitized before matching, so the check runs on the same form that this
            // method returns.
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.nbt")) {
                for (Path p : ds) {
                    if (p == null) continue;

                    String fn;
                    try {
                        fn = p.getFileName().toString();
                    } catch (Throwable ignored) {
                        continue;
                    }

                    if (fn == null || fn.isEmpty()) continue;
                    String base = fn;
                    if (base.toLowerCase(Locale.ROOT).endsWith(".nbt")) {
                        base = base.substring(0, base.length() - 4);
                    }
                    // Names that sanitize to "" are skipped before the id check.
                    base = sanitizeName(base);
                    if (base.isEmpty()) continue;

                    // Names have format: prefix_<shipId>_<timestamp>
                    if (!archiveNameContainsShipId(base, idStr)) continue;

                    long lm = 0L;
                    try {
                        BasicFileAttributes attrs = Files.readAttributes(p, BasicFileAttributes.class);
                        lm = attrs.lastModifiedTime().toMillis();
                    } catch (Throwable ignored) {
                        lm = 0L;
                    }
                    if (lm <= 0) continue;
                    if (lm > bestLm) {
                        bestLm = lm;
                        best = p;
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        if (best == null) return "";
        try {
            String fn = best.getFileName().toString();
            if (fn.toLowerCase(Locale.ROOT).endsWith(".nbt")) {
                fn = fn.substring(0, fn.length() - 4);
            }
            String out = sanitizeName(fn);
            if (!out.isEmpty()) {
                logger.info("ShipArchive: resolved latest archive by shipId={} -> {}", shipId, out);
            }
            return out;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Checks only the segment between the first and second underscore. It must be all digits, have
     * the same length as idStr, and equal idStr.
     */
    private static boolean archiveNameContainsShipId(String name, String idStr) {
        if (name == null || idStr == null) return false;

        // Accept: <anything>_<digits>_<...>
        int firstSep = name.indexOf('_');
        // Names with fewer than two underscores can never match.
        if (firstSep < 0) return false;
        int secondSep = name.indexOf('_', firstSep + 1);
        if (secondSep < 0) return false;

        // Checking the length first rejects prefixes such as "ship_420_x" when searching for id
        // 42: midLen is 3 and idStr has length 2.
        int midLen = secondSep - (firstSep + 1);
        if (midLen != idStr.length()) return false;

        // For "ship_42_x" and id "42", firstSep is 4 and secondSep is 7, so the digits at
        // positions 5–6 are checked and then compared to "42", which matches. For "my_ship_42_x"
        // the checked segment is "ship", so it does not match.
        for (int i = 0; i < midLen; i++) {
            char c = name.charAt(firstSep + 1 + i);
            if (c < '0' || c > '9') return false;
        }

        // Exact match on the proposed shipId segment
        return name.regionMatches(firstSep + 1, idStr, 0, idStr.length());
    }

    /**
     * Deletes every candidate path that ShipArchivePaths.archiveFiles gives for the sanitized
     * name. It returns true if at least one file was actually removed.
     */
    public static boolean deleteArchiveFile(ServerLevel level, String archiveName, String reason) {
        if (level == null || archiveName == null) return false;
        String n = sanitizeName(archiveName);
        if (n.isEmpty()) return false;

        boolean anyExisted = false;
        boolean anyDeleted = false;

        // An error on one path is logged and the loop moves on, so the remaining candidates are
        // still tried.
        for (Path p : ShipArchivePaths.archiveFiles(level, n)) {
            try {
                boolean existed = Files.exists(p);
                boolean deleted = Files.deleteIfExists(p);
                anyExisted |= existed;
                anyDeleted |= deleted;
            } catch (Throwable t) {
                logger.info("ShipArchive: deleteArchiveFile failed name={} path={} reason={} err={}", n, p, safe(reason), t.toString());
            }
        }

        logger.info("ShipArchive: deleteArchiveFile name={} existedAny={} deletedAny={} reason={}", n, anyExisted, anyDeleted, safe(reason));
        // existedAny is only logged. A name with no files returns false just like a failed
        // deletion.
        return anyDeleted;
    }

    /**
     * Loads the archived template through the level's structure lookup and places it at placePos
     * with the given rotation and mirror, which default to NONE when null. It returns false on any
     * failure.
     */
    public static boolean placeArchiveToWorld(
            ServerLevel level,
            String archiveName,
            BlockPos placePos,
            Rotation rotation,
            Mirror mirror,
            boolean deleteArchiveAfter,
            String reason
    ) {
        if (level == null || archiveName == null || placePos == null) return false;

        String n = sanitizeName(archiveName);
        if (n.isEmpty()) return false;

        // The lookup key comes from ShipArchivePaths.archiveRl, so it must name the same template
        // that the save step wrote.
        String rlStr = ShipArchivePaths.archiveRl(n);
        StructureTemplate template;
        try {
            ResourceLocation rl = ResourceLocation.m_135820_(rlStr);
            if (rl == null) return false;

            Optional<StructureTemplate> opt = level.m_7654_().m_236738_().m_230407_(rl);
            if (opt.isEmpty()) {
                logger.info("ShipArchive: place failed (template not found) name={} rl={} at {} reason={}", n, rlStr, placePos, safe(reason));
                return false;
            }
            template = opt.get();
        } catch (Throwable t) {
            logger.info("ShipArchive: place failed (load) name={} rl={} err={}", n, rlStr, t.toString());
            return false;
        }

        boolean ok;
        try {
            // Every placement call builds these settings the same way, so the anchored variant can
            // transform its anchor consistently with the real placement.
            StructurePlaceSettings settings = new StructurePlaceSettings()
                    .m_74392_(true)
                    .m_74377_(mirror == null ? Mirror.NONE : mirror)
                    .m_74379_(rotation == null ? Rotation.NONE : rotation);

            // Placement is considered successful only when this call returns true. Exceptions and
            // false both end in a false result.
            ok = template.m_230328_(level, placePos, placePos, settings, level.f_46441_, 2);
        } catch (Throwable t) {
            logger.info("ShipArchive: place failed (placeInWorld) name={} rl={} err={}", n, rlStr, t.toString());
            return false;
        }

        if (!ok) {
            logger.info("ShipArchive: place failed (returned false) name={} rl={} at {} reason={}", n, rlStr, placePos, safe(reason));
            return false;
        }

        logger.info("ShipArchive: placed name={} rl={} at {} deleteAfter={} reason={}", n, rlStr, placePos, deleteArchiveAfter, safe(reason));

        // The archive is deleted only after a successful placement. The result of that delete does
        // not change the returned true.
        if (deleteArchiveAfter) {
            deleteArchiveFile(level, n, "placeArchiveToWorld:" + safe(reason));
        }

        return true;
    }

    /**
     * Place a previously archived structure so that its template-local anchor block
     * is aligned at the given world anchor.
     *
     * <p>templateAnchorLocal is the anchor position in the *unrotated* template-local
     * coordinate space.
     */
    public static boolean placeArchiveToWorldAnchored(
            ServerLevel level,
            String archiveName,
            BlockPos worldAnchor,
            BlockPos templateAnchorLocal,
            Rotation rotation,
            Mirror mirror,
            boolean deleteArchiveAfter,
            String reason
    ) {
        // Any null among level, name or the two anchors fails before the template is touched.
        if (level == null || archiveName == null || worldAnchor == null || templateAnchorLocal == null) return false;

        Rotation rot = rotation == null ? Rotation.NONE : rotation;
        Mirror mir = mirror == null ? Mirror.NONE : mirror;

        // These settings are used only to transform the anchor. They use the same mirror and
        // rotation that placeArchiveToWorld later applies; if the two differed, the anchor would
        // not land on worldAnchor.
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .m_74392_(true)
                .m_74377_(mir)
                .m_74379_(rot);

        BlockPos transformedAnchor;
        try {
            // Maps the anchor from unrotated template space into rotated and mirrored template
            // space.
            transformedAnchor = StructureTemplate.m_74563_(settings, templateAnchorLocal);
        } catch (Throwable t) {
            logger.info("ShipArchive: placeAnchored failed (transform anchor) name={} worldAnchor={} templateAnchorLocal={} err={}",
                    sanitizeName(archiveName), worldAnchor, templateAnchorLocal, t.toString());
            return false;
        }

        // The placement origin is derived from worldAnchor and the transformed anchor, so the
        // anchor block ends up at worldAnchor once the template is placed.
        BlockPos placePos = worldAnchor.m_121996_(transformedAnchor);

        logger.info("ShipArchive: placeAnchored name={} worldAnchor={} templateAnchorLocal={} transformedAnchor={} placePos={} rot={} mirror={} reason={}",
                sanitizeName(archiveName), worldAnchor, templateAnchorLocal, transformedAnchor, placePos, rot, mir, safe(reason));

        // Already-defaulted rot and mir are passed on, so the callee applies exactly the values
        // used for the anchor transform.
        return placeArchiveToWorld(level, archiveName, placePos, rot, mir, deleteArchiveAfter, reason);
    }

    // Spawn archive as real Valkyrien ship object
    public static ServerShip spawnArchiveAsShip(ServerLevel level, String archiveName, BlockPos origin, boolean makeStatic, String reason) {
        // Returns null on bad input, on a missing template, or on any exception. A non-null result
        // is the newly created ship.
        if (level == null || archiveName == null || origin == null) return null;

        String n = sanitizeName(archiveName);
        if (n.isEmpty()) return null;

        String rlStr = ShipArchivePaths.archiveRl(n);
        try {
            ResourceLocation rl = ResourceLocation.m_135820_(rlStr);
            if (rl == null) return null;

            Optional<StructureTemplate> opt = level.m_7654_().m_236738_().m_230407_(rl);
            if (opt.isEmpty()) {
                logger.info("ShipArchive: spawn failed (template not found) name={} rl={} at {} reason={}", n, rlStr, origin, safe(reason));
                return null;
            }

            // The template is turned into a new ship at origin; makeStatic is passed through
            // unchanged.
            ServerShip ship = VLibAPI.placeTemplateAsShip(opt.get(), level, origin, makeStatic);
            if (ship != null) {
                logger.info("ShipArchive: spawnAsShip ok name={} rl={} shipId={} at {} static={} reason={}",
                        n, rlStr, ship.getId(), origin, makeStatic, safe(reason));
            } else {
                logger.info("ShipArchive: spawnAsShip failed (null ship) name={} rl={} at {} reason={}", n, rlStr, origin, safe(reason));
            }
            return ship;
        } catch (Throwable t) {
            logger.info("ShipArchive: spawn failed name={} err={}", n, t.toString());
            return null;
        }
    }

    /**
     * Returns each sanitized archive name once, in the order first seen across the directories.
     */
    public static ArrayList<String> listArchives(ServerLevel level) {
        ArrayList<String> out = new ArrayList<>();
        if (level == null) return out;

        // Names that differ only in case or in dropped characters collapse to a single entry, e.g.
        // "Boat.nbt" and "boat.nbt" both give "boat".
        Set<String> dedup = new HashSet<>();
        for (Path dir : ShipArchivePaths.archiveDirs(level)) {
            try {
                // Unlike the finders, listing creates missing directories and skips any directory
                // that cannot be created.
                Files.createDirectories(dir);
            } catch (Throwable ignored) {
                continue;
            }

            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.nbt")) {
                for (Path p : ds) {
                    if (p == null) continue;
                    String name = p.getFileName().toString();
                    if (name.endsWith(".nbt")) {
                        name = name.substring(0, name.length() - 4);
                    }
                    name = sanitizeName(name);
                    // dedup.add returns false for repeats, so the first directory that contains a
                    // name decides its position in the list.
                    if (!name.isEmpty() && dedup.add(name)) {
                        out.add(name);
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return out;
    }

    /**
     * Deletes ".nbt" files whose last modification lies at least ttlMs in the past and returns how
     * many deletions were attempted without an exception.
     */
    public static int pruneArchives(ServerLevel level, long ttlMs) {
        if (level == null) return 0;
        // A single timestamp is taken for the whole run, so every file is judged against the same
        // moment.
        long now = System.currentTimeMillis();
        int removed = 0;

        for (Path dir : ShipArchivePaths.archiveDirs(level)) {
            try {
                Files.createDirectories(dir);
            } catch (Throwable ignored) {
                continue;
            }

            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.nbt")) {
                for (Path p : ds) {
                    if (p == null) continue;
                    long lm = 0L;
                    try {
                        BasicFileAttributes attrs = Files.readAttributes(p, BasicFileAttributes.class);
                        lm = attrs.lastModifiedTime().toMillis();
                    } catch (Throwable ignored) {
                        lm = 0L;
                    }
                    // Files whose time could not be read count as 0 and are kept.
                    if (lm == 0L) continue;
                    // With ARCHIVE_TTL_MS, a file modified eight days ago has an age of about
                    // 691,200,000 ms ≥ 604,800,000 and is deleted. A file modified six days ago is
                    // kept.
                    if (now - lm < ttlMs) continue;

                    try {
                        Files.deleteIfExists(p);
                        removed++;
                    } catch (Throwable ignored) {
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        // Only runs that removed something are logged.
        if (removed > 0) {
            logger.info("ShipArchive: pruned removed={} ttlMs={}", removed, ttlMs);
        }
        return removed;
    }

    /**
     * Maps a null ship, or a getId that throws, to 0. archiveAndDelete treats 0 as an invalid id.
     */
    private static long safeId(ServerShip ship) {
        try {
            return ship == null ? 0L : ship.getId();
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * Turns a null reason into "" so log lines and prefixed reasons never contain "null".
     */
    private static String safe(String s) {
        return s == null ? "" : s;
    }

}
