/*
 * Manages the ship template .nbt files kept for each owner and slot under the world's generated
 * structures folders, and reads slot slugs from dockyard data. Files are named
 * <owner>_slot<n>_<slug>.nbt, with backups as <base>.backup.nbt and <base>.backup_<N>.nbt, and
 * every folder scan covers both candidate folders from resolveStructuresDirs.
 * normalizeAndBackupLatestTemplateForSlot renames the newest template to the canonical name, first
 * pushing any existing canonical file into the backup chain through rotateToBackup, which prunes
 * to five via pruneBackups. The cleanup methods delete by filename prefix, and I/O errors are
 * swallowed throughout, so a failure stops only the current step or folder.
 */
package com.misator.heavybullet.backpack.dockyard;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

final class DockyardTemplatesAndMetaLogic {
    private DockyardTemplatesAndMetaLogic() {}

    /**
     * Returns two folders under the path m_129843_ gives for the "generated" resource:
     * generated/data/<ns>/structures/<sub> and generated/<ns>/structures/<sub>. Neither is checked
     * for existence, and an exception yields a shorter list.
     */
    private static List<Path> resolveStructuresDirs(ServerLevel level, String namespace, String subdir) {
        List<Path> res = new ArrayList<>();
        try {
            Path genRoot = level.m_7654_().m_129843_(new LevelResource("generated"));
            Path p1 = genRoot.resolve("data").resolve(namespace).resolve("structures").resolve(subdir);
            Path p2 = genRoot.resolve(namespace).resolve("structures").resolve(subdir);
            res.add(p1);
            res.add(p2);
        } catch (Exception ignored) { }
        return res;
    }

    private static String canonicalFileName(UUID owner, int slot, String slug) {
        return owner + "_slot" + slot + "_" + slug + ".nbt";
    }

    static void normalizeAndBackupLatestTemplateForSlot(ServerLevel level, UUID owner, int slotIndex, String slug) {
        String ns = "heavybullet";
        String sub = "ships";
        String prefixAny = owner + "_slot" + slotIndex + "_";
        String canonical = canonicalFileName(owner, slotIndex, slug);

        for (Path dir : resolveStructuresDirs(level, ns, sub)) {
            try {
                Files.createDirectories(dir);

                List<Path> all = new ArrayList<>();
                // The glob matches every file for this owner and slot whatever the slug, backups
                // included, so a template saved under an earlier slug is also a candidate.
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, prefixAny + "*.nbt")) {
                    for (Path p : ds) all.add(p);
                }
                if (all.isEmpty()) continue;

                // Sorts newest first by last-modified time; a file whose attributes can't be read
                // compares equal to its neighbour.
                all.sort((a, b) -> {
                    try {
                        BasicFileAttributes aa = Files.readAttributes(a, BasicFileAttributes.class);
                        BasicFileAttributes bb = Files.readAttributes(b, BasicFileAttributes.class);
                        return Long.compare(bb.lastModifiedTime().toMillis(), aa.lastModifiedTime().toMillis());
                    } catch (Exception e) { return 0; }
                });
                Path newest = all.get(0);
                Path currentPath = dir.resolve(canonical);

                // The existing canonical file is rotated into the backups before the newer file
                // overwrites it.
                if (Files.exists(currentPath) && !newest.getFileName().toString().equals(canonical)) {
                    rotateToBackup(dir, owner, slotIndex, slug);
                }

                if (!newest.getFileName().toString().equals(canonical)) {
                    Files.deleteIfExists(currentPath);
                    Files.move(newest, currentPath, StandardCopyOption.REPLACE_EXISTING);
                }

                // Everything except the newest file is deleted, apart from the canonical name and
                // backup names. Example: with A_slot0_old.nbt older than A_slot0_new.nbt and slug
                // "new", nothing is moved and A_slot0_old.nbt is deleted.
                for (int i = 1; i < all.size(); i++) {
                    Path p = all.get(i);
                    if (!p.getFileName().toString().equals(canonical)) {
                        if (!p.getFileName().toString().contains(".backup")) {
                            try { Files.deleteIfExists(p); } catch (Exception ignored) { }
                        }
                    }
                }
            } catch (Exception ignored) { }
        }
    }

    /**
     * Moves <base>.nbt to the next free backup name. The very first backup is <base>.backup.nbt;
     * after that the highest numbered index plus one is used. So with backup.nbt and backup_2.nbt
     * present the file becomes backup_3.nbt, and with only backup.nbt it becomes backup_1.nbt.
     */
    private static void rotateToBackup(Path dir, UUID owner, int slot, String slug) {
        try {
            String base = owner + "_slot" + slot + "_" + slug;
            Path current = dir.resolve(base + ".nbt");
            if (!Files.exists(current)) return;

            Path firstBackup = dir.resolve(base + ".backup.nbt");
            // The unnumbered name is used only when no backup of either form exists yet.
            if (!Files.exists(firstBackup) && !hasNumberedBackup(dir, base)) {
                Files.move(current, firstBackup, StandardCopyOption.REPLACE_EXISTING);
                pruneBackups(dir, base, 5);
                return;
            }

            int maxIdx = 0;
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, base + ".backup*.nbt")) {
                for (Path p : ds) {
                    String n = p.getFileName().toString();
                    if (n.equals(base + ".backup.nbt")) { maxIdx = Math.max(maxIdx, 0); continue; }
                    Matcher m = Pattern.compile("\\.backup_(\\d+)\\.nbt$").matcher(n);
                    if (m.find()) {
                        int i = Integer.parseInt(m.group(1));
                        if (i > maxIdx) maxIdx = i;
                    }
                }
            } catch (Exception ignored) { }

            Path next = dir.resolve(base + ".backup_" + (maxIdx + 1) + ".nbt");
            Files.move(current, next, StandardCopyOption.REPLACE_EXISTING);
            pruneBackups(dir, base, 5);
        } catch (Exception ignored) { }
    }

    /**
     * Keeps at most maxKeep backups, deleting the lowest indexes first, with backup.nbt counted as
     * index 0. Example: backup.nbt plus backup_1 to backup_5 makes six files, so backup.nbt is
     * deleted. Files matched by the glob whose suffix is not a number count toward the limit but
     * are never deleted.
     */
    private static void pruneBackups(Path dir, String base, int maxKeep) {
        try {
            List<Path> found = new ArrayList<>();
            Path firstBackup = dir.resolve(base + ".backup.nbt");
            if (Files.exists(firstBackup)) found.add(firstBackup);
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, base + ".backup_*.nbt")) {
                for (Path p : ds) found.add(p);
            }
            if (found.size() <= maxKeep) return;

            Pattern idxPattern = Pattern.compile(Pattern.quote(base) + "\\.backup_(\\d+)\\.nbt$");

            List<BackupEntry> entries = new ArrayList<>();
            for (Path p : found) {
                String name = p.getFileName().toString();
                int index = -1;
                if (name.equals(base + ".backup.nbt")) index = 0;
                else {
                    Matcher m = idxPattern.matcher(name);
                    if (m.find()) index = Integer.parseInt(m.group(1));
                }
                if (index >= 0) entries.add(new BackupEntry(index, p));
            }
            entries.sort(Comparator.comparingInt(a -> a.index));
            while (entries.size() > maxKeep) {
                BackupEntry oldest = entries.remove(0);
                try { Files.deleteIfExists(oldest.path); } catch (Exception ignored) { }
            }
        } catch (Exception ignored) { }
    }

    /**
     * True when any <base>.backup_*.nbt exists in the folder; a missing folder or other I/O error
     * gives false.
     */
    private static boolean hasNumberedBackup(Path dir, String base) {
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, base + ".backup_*.nbt")) {
            return ds.iterator().hasNext();
        } catch (Exception e) {
            return false;
        }
    }

    private static class BackupEntry {
        final int index; final Path path;
        BackupEntry(int i, Path p) { index = i; path = p; }
    }

    /**
     * Deletes every template and backup for the slot under any slug in both folders; a missing
     * folder is skipped through the swallowed exception.
     */
    static void deleteAllVersionsForSlot(ServerLevel level, UUID owner, int slot) {
        String ns = "heavybullet";
        String sub = "ships";
        String prefix = owner + "_slot" + slot + "_";

        for (Path dir : resolveStructuresDirs(level, ns, sub)) {
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, prefix + "*.nbt")) {
                for (Path p : ds) {
                    try { Files.deleteIfExists(p); } catch (Exception ignored) { }
                }
            } catch (Exception ignored) { }
        }
    }

    /**
     * Always starts with "current", whether or not a canonical file exists. It then adds "backup"
     * and "backup_<N>" labels for each existing folder in directory-stream order, which is
     * unsorted, so backups in both folders give repeated labels.
     */
    static List<String> listVersionsForSlot(ServerLevel level, UUID owner, int slot, String slug) {
        List<String> out = new ArrayList<>();
        String ns = "heavybullet";
        String sub = "ships";
        String base = owner + "_slot" + slot + "_" + slug;

        out.add("current");
        for (Path dir : resolveStructuresDirs(level, ns, sub)) {
            try {
                if (!Files.isDirectory(dir)) continue;
                Path first = dir.resolve(base + ".backup.nbt");
                if (Files.exists(first)) out.add("backup");
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, base + ".backup_*.nbt")) {
                    for (Path p : ds) {
                        String n = p.getFileName().toString();
                        Matcher m = Pattern.compile("\\.backup_(\\d+)\\.nbt$").matcher(n);
                        if (m.find()) out.add("backup_" + m.group(1));
                    }
                }
            } catch (Exception ignored) { }
        }
        return out;
    }

    /**
     * The slug comes first from slot_meta_<slot>'s slug, returned as stored, then from
     * ship<slot>'s vs_ship_name after sanitizeSlug, then from its vlib_path. vlib_path is read
     * only when vs_ship_name is absent, and "" is returned when nothing applies.
     */
    static String getSlotSlug(ServerLevel level, UUID owner, int slot, CompoundTag dockyardData) {
        String metaKey = "slot_meta_" + slot;
        if (dockyardData.m_128441_(metaKey)) {
            CompoundTag meta = dockyardData.m_128469_(metaKey);
            if (meta.m_128441_("slug")) return meta.m_128461_("slug");
        }
        String key = "ship" + slot;
        if (dockyardData.m_128441_(key)) {
            CompoundTag tag = dockyardData.m_128469_(key);
            if (tag.m_128441_("vs_ship_name")) {
                return sanitizeSlug(tag.m_128461_("vs_ship_name"));
            } else if (tag.m_128441_("vlib_path")) {
                String path = tag.m_128461_("vlib_path");
                String s = extractSlugFromPath(path);
                if (!s.isEmpty()) return s;
            }
        }
        return "";
    }

    /**
     * Strips folders and .nbt, then takes the text after _slot0_ or _slot1_ and an optional
     * number: "ships/abc_slot1_42_my-ship.nbt" gives "my-ship". Those two matches are returned
     * unsanitized; any other name goes through sanitizeSlug.
     */
    private static String extractSlugFromPath(String path) {
        if (path == null) return "";
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        if (slash >= 0) path = path.substring(slash + 1);
        if (path.endsWith(".nbt")) path = path.substring(0, path.length() - 4);
        Matcher m = Pattern.compile("_slot[01]_\\d+_(.*)$").matcher(path);
        if (m.find()) return m.group(1);
        m = Pattern.compile("_slot[01]_(.*)$").matcher(path);
        if (m.find()) return m.group(1);
        return sanitizeSlug(path);
    }

    /**
     * Checks only slots 0 and 1 and returns the first whose stored meta slug equals slug, or -1 if
     * none does; slug must be non-null.
     */
    static int findRegisteredSlotBySlug(ServerLevel level, UUID owner, String slug) {
        CompoundTag d = DockyardSavedData.get(level).getDockyardData(owner);
        for (int i = 0; i < 2; i++) {
            String metaKey = "slot_meta_" + i;
            if (d.m_128441_(metaKey)) {
                CompoundTag meta = d.m_128469_(metaKey);
                if (slug.equals(meta.m_128461_("slug"))) return i;
            }
        }
        return -1;
    }

    /**
     * Same deletion as deleteAllVersionsForSlot, but creates each folder first.
     */
    static void cleanupTemplatesForSlot(ServerLevel level, UUID owner, int slotIndex) {
        String ns = "heavybullet";
        String sub = "ships";
        String prefix = owner + "_slot" + slotIndex + "_";
        for (Path dir : resolveStructuresDirs(level, ns, sub)) {
            try {
                Files.createDirectories(dir);
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, prefix + "*.nbt")) {
                    for (Path p : ds) {
                        try { Files.deleteIfExists(p); } catch (Exception ignored) {}
                    }
                }
            } catch (Exception ignored) {}
        }
    }

    static void normalizeLatestTemplateForSlot(ServerLevel level, UUID owner, int slotIndex, String slug) {
        normalizeAndBackupLatestTemplateForSlot(level, owner, slotIndex, slug);
    }

    /**
     * Deletes the owner's templates for slot 0 or 1, backups included, when the dockyard data
     * holds neither ship<slot> nor slot_binding_<slot>. The data is read once before scanning, and
     * names that don't match the full pattern are left alone.
     */
    static void cleanupOwnerTemplatesForUnregisteredShips(ServerLevel level, UUID owner) {
        String ns = "heavybullet";
        String sub = "ships";
        Pattern filePattern = Pattern.compile("^(" + Pattern.quote(owner.toString()) + ")_slot([01])_(.+)\\.nbt$");
        CompoundTag dockyard = DockyardSavedData.get(level).getDockyardData(owner);

        for (Path dir : resolveStructuresDirs(level, ns, sub)) {
            try {
                if (!Files.isDirectory(dir)) continue;
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, owner + "_slot*.nbt")) {
                    for (Path p : ds) {
                        String name = p.getFileName().toString();
                        Matcher m = filePattern.matcher(name);
                        if (!m.matches()) continue;
                        int slot = Integer.parseInt(m.group(2));
                        boolean slotUsed = dockyard.m_128441_("ship" + slot) || dockyard.m_128441_("slot_binding_" + slot);
                        if (!slotUsed) {
                            try { Files.deleteIfExists(p); } catch (Exception ignored) { }
                        }
                    }
                }
            } catch (Exception ignored) { }
        }
    }

    static void cleanupOwnerTemplatesForUnboundShips(ServerLevel level, UUID owner) {
        cleanupOwnerTemplatesForUnregisteredShips(level, owner);
    }

    /**
     * Builds a filename-safe slug. The folder and .nbt are dropped, then leading
     * <owner>_slot<0|1>_ prefixes, each with an optional number_, are removed repeatedly until
     * none is left; a UUID has no underscores, so [^_]+ spans it. Spaces become '-', characters
     * other than A-Z, a-z, 0-9, '_' and '-' are dropped, and the result is at most 80 chars, or
     * "ship" when empty or null. Example: "id_slot0_12_My Ship!.nbt" gives "My-Ship".
     */
    static String sanitizeSlug(String raw) {
        if (raw == null) return "ship";
        String s = raw.trim();
        if (s.isEmpty()) return "ship";

        int slash = Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\'));
        if (slash >= 0) s = s.substring(slash + 1);
        if (s.endsWith(".nbt")) s = s.substring(0, s.length() - 4);

        Pattern LEADING = Pattern.compile("^[^_]+_slot[01]_(?:\\d+_)?");
        String prev;
        do { prev = s; s = LEADING.matcher(s).replaceFirst(""); } while (!s.equals(prev));

        s = s.replace(' ', '-');
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-') {
                sb.append(c);
            }
        }
        String out = sb.toString();
        if (out.isEmpty()) out = "ship";
        if (out.length() > 80) out = out.substring(0, 80);
        return out;
    }
}
