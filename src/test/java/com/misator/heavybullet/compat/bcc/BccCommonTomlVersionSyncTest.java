/*
 * Checks that the version rewrite of config/bcc-common.toml happens during host startup and not
 * through a direct sync call. After startup, only the quoted value on the first modpackVersion
 * line changes, its leading and trailing spaces stay, and the later modpackVersion line is left as
 * it was.
 */
package com.misator.heavybullet.compat.bcc;

import com.misator.heavybullet.TestHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BccCommonTomlVersionSyncTest {
    @Test
    void theFirstModpackVersionLineTakesTheModVersionWhenSetupRuns() throws Exception {
        Path dir = Path.of("config");
        Path file = dir.resolve("bcc-common.toml");
        // Records whether the config directory already existed, so the finally block only removes
        // a directory this test created.
        boolean made = !Files.exists(dir);
        List<String> old = List.of("[general]", "\tmodpackName = \"HB\"", "  modpackVersion = \"1.0\"  ", "modpackVersion = \"2.0\"");
        try {
            Files.createDirectories(dir);
            Files.write(file, old);
            BccCommonTomlVersionSync.sync();
            // Called directly, outside host startup, sync leaves every line as it was.
            assertEquals(old, Files.readAllLines(file));

            TestHost.start(Dist.DEDICATED_SERVER);
            assertEquals(List.of("[general]", "\tmodpackName = \"HB\"", "  modpackVersion = \"1.0.0\"  ", "modpackVersion = \"2.0\""),
                    Files.readAllLines(file));
        } finally {
            Files.deleteIfExists(file);
            if (made) Files.deleteIfExists(dir);
        }
    }
}
