package com.misator.heavybullet.config;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModConfigHandlerTest {
    @TempDir
    Path dir;

    @Test
    void defaultsAreWrittenAndFileValuesAreRead() throws Exception {
        Path file = dir.resolve("heavybullet-common.toml");
        ModConfigHandler.COMMON_SPEC.load(file);
        assertEquals(5, ModConfigHandler.COMMON.teamsTeamSize.get());
        assertTrue(Files.readString(file).contains("teamSize = 5"));

        Files.writeString(file, Files.readString(file).replace("teamSize = 5", "teamSize = 7"));
        ModConfigHandler.COMMON_SPEC.load(file);
        assertEquals(7, ModConfigHandler.COMMON.teamsTeamSize.get());
    }

    @Test
    void valuesOutOfRangeOrOfTheWrongTypeFallBackToTheirDefaults() throws Exception {
        Path file = dir.resolve("heavybullet-common.toml");
        ModConfigHandler.COMMON_SPEC.load(file);
        String text = Files.readString(file)
                .replace("teamSize = 5", "teamSize = 50")
                .replaceFirst("protectedSlotsDefaults = \\[[^\\]]*\\]", "protectedSlotsDefaults = [1, 2]");
        Files.writeString(file, text);
        ModConfigHandler.COMMON_SPEC.load(file);
        assertEquals(5, ModConfigHandler.COMMON.teamsTeamSize.get());
        List<? extends String> slots = ModConfigHandler.COMMON.protectedSlotsDefaults.get();
        assertEquals("curios:back_weapon:0", slots.get(0));
        assertTrue(Files.readString(file).contains("teamSize = 5"));
    }
}
