/*
 * Loads the common config spec from target/config/heavybullet-common.toml and checks how the file
 * is read. A missing file is written out with defaults, and an edited in-range value is read back.
 * An out-of-range number or a list of the wrong element type falls back to its default, both in
 * memory and in the file.
 */
package com.misator.heavybullet.config;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModConfigHandlerTest {
    /** A fresh file; the spec stays bound to it and saves every later set() there, so it outlives the test. */
    static Path freshConfig() throws Exception {
        Path file = Path.of("target", "config", "heavybullet-common.toml");
        Files.createDirectories(file.getParent());
        // Deleting first makes load write a default file, so each test starts from defaults
        // whatever earlier tests changed.
        Files.deleteIfExists(file);
        ModConfigHandler.COMMON_SPEC.load(file);
        return file;
    }

    @Test
    void defaultsAreWrittenAndFileValuesAreRead() throws Exception {
        Path file = freshConfig();
        assertEquals(5, ModConfigHandler.COMMON.teamsTeamSize.get());
        assertTrue(Files.readString(file).contains("teamSize = 5"));

        Files.writeString(file, Files.readString(file).replace("teamSize = 5", "teamSize = 7"));
        // Loading again is what brings the hand-edited value of 7 into memory.
        ModConfigHandler.COMMON_SPEC.load(file);
        assertEquals(7, ModConfigHandler.COMMON.teamsTeamSize.get());
    }

    @Test
    void valuesOutOfRangeOrOfTheWrongTypeFallBackToTheirDefaults() throws Exception {
        Path file = freshConfig();
        String text = Files.readString(file)
                .replace("teamSize = 5", "teamSize = 50")
                .replaceFirst("protectedSlotsDefaults = \\[[^\\]]*\\]", "protectedSlotsDefaults = [1, 2]");
        Files.writeString(file, text);
        ModConfigHandler.COMMON_SPEC.load(file);
        assertEquals(5, ModConfigHandler.COMMON.teamsTeamSize.get());
        List<? extends String> slots = ModConfigHandler.COMMON.protectedSlotsDefaults.get();
        assertEquals("curios:back_weapon:0", slots.get(0));
        // The default is written back to the file, not only used in memory.
        assertTrue(Files.readString(file).contains("teamSize = 5"));
    }
}
