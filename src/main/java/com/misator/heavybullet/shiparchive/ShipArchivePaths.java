package com.misator.heavybullet.shiparchive;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

final class ShipArchivePaths {

    private ShipArchivePaths() {}

    private static Path generatedRoot(ServerLevel level) {
        return level.m_7654_().m_129843_(new LevelResource("generated"));
    }

    // Returns both ships roots under generated/: data/heavybullet/... and heavybullet/...
    static List<Path> shipsRootDirs(ServerLevel level) {
        List<Path> out = new ArrayList<>();
        Path gen = generatedRoot(level);
        // Order matters: the data/ root comes first, and archiveDirs and archiveFiles keep that
        // order.
        out.add(gen.resolve("data").resolve("heavybullet").resolve("structures").resolve("ships"));
        out.add(gen.resolve("heavybullet").resolve("structures").resolve("ships"));
        return out;
    }

    // Returns the archive dir inside each ships root
    static List<Path> archiveDirs(ServerLevel level) {
        List<Path> out = new ArrayList<>();
        for (Path root : shipsRootDirs(level)) {
            out.add(root.resolve("archive"));
        }
        return out;
    }

    // Returns potential archive file paths for NAME, one per archive dir
    static List<Path> archiveFiles(ServerLevel level, String nameNoExt) {
        List<Path> out = new ArrayList<>();
        for (Path dir : archiveDirs(level)) {
            // The extension is appended as is, so a name already ending in .nbt becomes
            // NAME.nbt.nbt.
            out.add(dir.resolve(nameNoExt + ".nbt"));
        }
        return out;
    }

    // Archive dir under generated/heavybullet/structures/ships
    static Path archiveDir(ServerLevel level) {
        Path gen = generatedRoot(level);
        // Same path as the second entry of archiveDirs; the data/ root is never returned here.
        return gen.resolve("heavybullet").resolve("structures").resolve("ships").resolve("archive");
    }

    // Archive file inside archiveDir
    static Path archiveFile(ServerLevel level, String nameNoExt) {
        return archiveDir(level).resolve(nameNoExt + ".nbt");
    }

    // Resource location string of an archived ship structure
    static String archiveRl(String nameNoExt) {
        // For example, "hull" gives "heavybullet:ships/archive/hull", with no structures/ segment
        // and no extension.
        return "heavybullet:ships/archive/" + nameNoExt;
    }
}
