/*
 * Keeps the quoted modpackVersion value in config/bcc-common.toml equal to the version of the
 * loaded heavybullet mod. sync first resolves the version and stops if none is found. It then
 * scans the file for the first matching line, replaces only the quoted text while keeping the
 * surrounding spacing, and writes the file back only when that line changed. Any failure while
 * reading or writing is logged at info level and swallowed.
 */
package com.misator.heavybullet.compat.bcc;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Синк версии: проверяет config/bcc-common.toml и подставляет актуальную версию HeavyBullet
 * из текущего Forge ModList в modpackVersion.
 */
public final class BccCommonTomlVersionSync {
    private static final Logger LOGGER = LoggerFactory.getLogger("HB-BCC");
    private static final String MODID = "heavybullet";

    // Строка вида: modpackVersion = "<версия>"  (допускаем пробелы вокруг)
    private static final Pattern MODPACK_VERSION_LINE =
            Pattern.compile("^(\\s*modpackVersion\\s*=\\s*)\"([^\"]*)\"(\\s*)$");

    private BccCommonTomlVersionSync() {}

    public static void sync() {
        String version = resolveModVersionOrNull();
        if (version == null || version.isBlank()) {
            LOGGER.info("BCC sync skipped: cannot resolve mod version");
            return;
        }
        // The path is relative to the working directory; when the file is missing the method
        // returns without logging anything.
        Path file = Path.of("config", "bcc-common.toml");
        if (!Files.exists(file)) return;
        try {
            List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            boolean changed = false;

            for (int i = 0; i < lines.size(); i++) {
                String l = lines.get(i);
                Matcher m = MODPACK_VERSION_LINE.matcher(l);
                if (m.matches()) {
                    String current = m.group(2);
                    // версия уже актуальна — ничего не делаем
                    if (version.equals(current)) return;
                    String replaced = m.group(1) + "\"" + version + "\"" + m.group(3);
                    lines.set(i, replaced);
                    changed = true;
                    // Only the first matching line is updated; any later duplicates are left as
                    // they are.
                    break; // нашли нужную строку — достаточно
                }
            }

            if (changed) {
                Files.write(file, lines, StandardCharsets.UTF_8);
                LOGGER.info("BCC sync: updated modpackVersion to \"{}\" in {}", version, file.toString());
            } else {
                LOGGER.info("BCC sync: modpackVersion line not found in {}", file.toString());
            }
        } catch (Throwable t) {
            LOGGER.info("BCC sync failed: {}", t.toString());
        }
    }

    private static String resolveModVersionOrNull() {
        try {
            // An empty Optional, when no mod with this id is loaded, and any thrown error both
            // come back as null, which sync treats as "skip".
            return ModList.get().getModContainerById(MODID)
                    .map(mc -> mc.getModInfo().getVersion().toString())
                    .orElse(null);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
