/*
 * Stores a ship's corner position inside the saved NBT archive files for a ship and reads it back,
 * and finds the newest archive file whose name starts with a given prefix. The file locations come
 * from ShipArchivePaths: archiveDirs for the prefix search, and archiveFiles for the read and
 * write by name. Writing rewrites the whole root tag of each file with the corner added. Reading
 * takes the first file that holds the corner key, or the legacy pivot key when the corner key is
 * absent. Every I/O or tag failure is logged or swallowed and becomes false or null rather than an
 * exception.
 */
package com.misator.heavybullet.shiparchive;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ShipTemplatePivotTag {
    private static final Logger logger = LoggerFactory.getLogger(ShipTemplatePivotTag.class);

    private ShipTemplatePivotTag() {}

    /**
     * Writers set only this key and leave any legacy TAG_PIVOT_SHIP_LOCAL entry in place; readers
     * check this key first, so a written corner always wins over an old pivot in the same file.
     */
    public static final String TAG_CORNER_SHIP_LOCAL = "hb_sd_cornerShipLocal";
    public static final String TAG_PIVOT_SHIP_LOCAL   = "hb_sd_pivotShipLocal";  // backcompat only (read)

    /**
     * Searches every archive directory for "<prefix>*.nbt" files and returns the one with the
     * latest modification time, or null when no file has a readable positive time; bad input also
     * returns null.
     */
    public static Path findLatestArchiveFileByPrefix(ServerLevel level, String prefixNoExtSanitized) {
        if (level == null || prefixNoExtSanitized == null || prefixNoExtSanitized.isEmpty()) return null;

        // The glob is built from the lowercased prefix, so on a case-sensitive file system only
        // file names with a lowercase prefix match.
        String prefix = prefixNoExtSanitized.toLowerCase(Locale.ROOT);
        Path best = null;
        // Starting at -1 lets any positive modification time beat it on the first file seen.
        long bestLm = -1L;
        for (Path dir : ShipArchivePaths.archiveDirs(level)) {
            if (dir == null) continue;

            try {
                // Creating the directory is a side effect of searching; a failure here is ignored,
                // and the isDirectory check below decides whether the directory is scanned.
                Files.createDirectories(dir);
            } catch (Throwable ignored) {
            }

            try {
                if (!Files.isDirectory(dir)) continue;
            } catch (Throwable ignored) {
                continue;
            }

            // A directory that cannot be listed is skipped as a whole, and the search goes on with
            // the next directory.
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, prefix + "*.nbt")) {
                for (Path p : ds) {
                    if (p == null) continue;
                    long lm = 0L;
                    try {
                        BasicFileAttributes attrs = Files.readAttributes(p, BasicFileAttributes.class);
                        lm = attrs.lastModifiedTime().toMillis();
                    } catch (Throwable ignored) {}

                    // files without a readable modification time are skipped
                    if (lm > 0L && lm > bestLm) {
                        // The strict comparison keeps the first file seen on a tie, in archiveDirs
                        // and listing order; with times of 1000 and 2000 ms, the 2000 ms file ends
                        // up in best.
                        bestLm = lm;
                        best = p;
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return best;
    }

    /**
     * Writes cornerShipLocal into all existing archive files of a name.
     */
    public static boolean writeCornerShipLocal(ServerLevel level, String archiveNameNoExt, BlockPos cornerShipLocal) {
        if (level == null || archiveNameNoExt == null || archiveNameNoExt.isEmpty() || cornerShipLocal == null) return false;

        boolean wroteAny = false;
        // Tries every existing file for the name, so the result is true if at least one write
        // succeeded even when others failed; those failures show only in the log.
        for (Path p : ShipArchivePaths.archiveFiles(level, archiveNameNoExt)) {
            if (p == null || !Files.exists(p)) continue;
            if (writeCornerShipLocalToFile(p, cornerShipLocal)) wroteAny = true;
        }

        if (wroteAny) {
            logger.info("ShipTemplatePivotTag: wrote corner name={} corner={}", archiveNameNoExt, cornerShipLocal);
        } else {
            logger.info("ShipTemplatePivotTag: corner NOT written (no files?) name={} corner={}", archiveNameNoExt, cornerShipLocal);
        }
        return wroteAny;
    }

    /**
     * Reads cornerShipLocal from the first archive file for the name that has it.
     * If missing but legacy hb_sd_pivotShipLocal exists, that value is used instead (backcompat).
     */
    public static BlockPos readCornerShipLocal(ServerLevel level, String archiveNameNoExt) {
        if (level == null || archiveNameNoExt == null || archiveNameNoExt.isEmpty()) return null;

        // Files are tried in archiveFiles order; a file that cannot be read or has neither key is
        // passed over and the next one is tried.
        for (Path p : ShipArchivePaths.archiveFiles(level, archiveNameNoExt)) {
            if (p == null || !Files.exists(p)) continue;
            BlockPos corner = readCornerShipLocalFromFile(p);
            if (corner != null) return corner;
        }

        return null;
    }

    /**
     * Read-modify-write of the whole root tag at the same path; each stage logs and returns false
     * on failure, and a failure in the read or put stage leaves the file unwritten.
     */
    static boolean writeCornerShipLocalToFile(Path path, BlockPos cornerShipLocal) {
        if (path == null || cornerShipLocal == null) return false;

        CompoundTag root;
        try {
            root = NbtIo.m_128937_(path.toFile());
        } catch (Throwable t) {
            logger.info("ShipTemplatePivotTag: readCompressed failed path={} err={}", path, t.toString());
            return false;
        }
        if (root == null) return false;

        try {
            // The position is stored in the form produced by m_121878_, which
            // readCornerShipLocalFromFile turns back into a position with BlockPos.m_122022_.
            root.m_128356_(TAG_CORNER_SHIP_LOCAL, cornerShipLocal.m_121878_());
        } catch (Throwable t) {
            logger.info("ShipTemplatePivotTag: putLong failed path={} err={}", path, t.toString());
            return false;
        }

        try {
            NbtIo.m_128944_(root, path.toFile());
            return true;
        } catch (Throwable t) {
            logger.info("ShipTemplatePivotTag: writeCompressed failed path={} err={}", path, t.toString());
            return false;
        }
    }

    /**
     * Prefers TAG_CORNER_SHIP_LOCAL; if that key is present but cannot be parsed, it returns null
     * at once without falling back to the legacy pivot key.
     */
    private static BlockPos readCornerShipLocalFromFile(Path path) {
        if (path == null) return null;

        CompoundTag root;
        try {
            root = NbtIo.m_128937_(path.toFile());
        } catch (Throwable t) {
            logger.info("ShipTemplatePivotTag: readCompressed(read) failed path={} err={}", path, t.toString());
            return null;
        }
        if (root == null) return null;

        if (root.m_128441_(TAG_CORNER_SHIP_LOCAL)) {
            try {
                return BlockPos.m_122022_(root.m_128454_(TAG_CORNER_SHIP_LOCAL));
            } catch (Throwable t) {
                logger.info("ShipTemplatePivotTag: parse corner failed path={} err={}", path, t.toString());
                return null;
            }
        }

        // Legacy fallback: it is reached only when the corner key is absent, and the pivot value
        // is returned as if it were a corner.
        if (root.m_128441_(TAG_PIVOT_SHIP_LOCAL)) {
            try {
                return BlockPos.m_122022_(root.m_128454_(TAG_PIVOT_SHIP_LOCAL));
            } catch (Throwable t) {
                logger.info("ShipTemplatePivotTag: parse pivot(backcompat) failed path={} err={}", path, t.toString());
                return null;
            }
        }
        return null;
    }
}
