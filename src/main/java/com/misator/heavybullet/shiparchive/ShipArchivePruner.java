/*
 * Deletes archived ship .nbt files older than a time-to-live from both archive directories that
 * ShipArchivePaths derives for a level. pruneAllWorlds runs pruneLevel on each ServerLevel the
 * server yields, logging and swallowing any failure so one level cannot stop the rest. pruneLevel
 * makes sure each directory exists, scans its .nbt files and removes those whose modification age
 * reaches the TTL.
 */
package com.misator.heavybullet.shiparchive;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ShipArchivePruner {

    private static final Logger logger = LoggerFactory.getLogger(ShipArchivePruner.class);

    private ShipArchivePruner() {}

    static void pruneAllWorlds(MinecraftServer server, long ttlMs) {
        if (server == null) return;
        for (ServerLevel level : server.m_129785_()) {
            try {
                pruneLevel(level, ttlMs);
            } catch (Throwable ex) {
                logger.info("ShipArchivePruner: prune failed dim={} err={}", level.m_46472_().m_135782_(), ex.toString());
            }
        }
    }

    static void pruneLevel(ServerLevel level, long ttlMs) {
        if (level == null) return;
        // A zero or negative TTL turns pruning off rather than deleting everything.
        if (ttlMs <= 0L) return;

        // One timestamp taken before scanning gives every file in this call the same cutoff.
        final long now = System.currentTimeMillis();
        int scanned = 0;
        int removed = 0;

        for (Path dir : ShipArchivePaths.archiveDirs(level)) {
            try {
                // Creating the directory first means a missing directory gives an empty scan; if
                // creation fails, that root is skipped.
                Files.createDirectories(dir);
            } catch (Throwable ex) {
                logger.info("ShipArchivePruner: createDirectories failed dir={} err={}", dir, ex.toString());
                continue;
            }

            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.nbt")) {
                for (Path p : ds) {
                    if (p == null) continue;
                    scanned++;

                    long lastModified = 0L;
                    try {
                        BasicFileAttributes attrs = Files.readAttributes(p, BasicFileAttributes.class);
                        lastModified = attrs.lastModifiedTime().toMillis();
                    } catch (Throwable ignored) {}

                    // Files whose modification time could not be read are kept
                    if (lastModified == 0L) continue;
                    // A file is deleted once its age is at least ttlMs: with ttlMs 60000, a file
                    // modified 60000 ms before now goes, while one modified 59999 ms before stays.
                    if (now - lastModified < ttlMs) continue;

                    try {
                        Files.deleteIfExists(p);
                        // This counts any call that returns without error, including when the file
                        // was already gone.
                        removed++;
                    } catch (Throwable ignored) {
                    }
                }
            } catch (Throwable ex) {
                logger.info("ShipArchivePruner: scan failed dir={} err={}", dir, ex.toString());
            }
        }

        // Only runs that deleted something are logged.
        if (removed > 0) {
            logger.info("ShipArchivePruner: pruned dim={} scanned={} removed={} ttlMs={}",
                    level.m_46472_().m_135782_(), scanned, removed, ttlMs);
        }
    }
}
