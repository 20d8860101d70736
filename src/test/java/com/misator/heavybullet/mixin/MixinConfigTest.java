package com.misator.heavybullet.mixin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MixinConfigTest {
    private static final Path CLASSES = Path.of("target", "classes");
    private static final Path MIXINS = CLASSES.resolve("com/misator/heavybullet/mixin");

    private static String bytes(Path classFile) throws Exception {
        String name = classFile.getFileName().toString().replace(".class", "");
        StringBuilder all = new StringBuilder();
        try (Stream<Path> files = Files.list(classFile.getParent())) {
            for (Path p : files.filter(p -> p.getFileName().toString().startsWith(name + "$") || p.equals(classFile)).toList()) {
                all.append(new String(Files.readAllBytes(p), StandardCharsets.ISO_8859_1));
            }
        }
        return all.toString();
    }

    @Test
    void theConfigListsEveryMixinOnceAndClientCodeOnlyInTheClientList() throws Exception {
        JsonObject cfg;
        try (var in = getClass().getResourceAsStream("/heavybullet.mixins.json")) {
            cfg = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        assertEquals("com.misator.heavybullet.mixin", cfg.get("package").getAsString());
        List<String> common = new ArrayList<>(), client = new ArrayList<>();
        cfg.getAsJsonArray("mixins").forEach(e -> common.add(e.getAsString()));
        cfg.getAsJsonArray("client").forEach(e -> client.add(e.getAsString()));

        Set<String> mixins = new HashSet<>();
        try (Stream<Path> files = Files.walk(MIXINS)) {
            for (Path p : files.filter(p -> p.toString().endsWith(".class") && !p.toString().contains("$")).toList()) {
                if (bytes(p).contains("Lorg/spongepowered/asm/mixin/Mixin;")) {
                    mixins.add(MIXINS.relativize(p).toString().replace(".class", "").replace('/', '.'));
                }
            }
        }
        List<String> listed = new ArrayList<>(common);
        listed.addAll(client);
        assertEquals(listed.size(), new HashSet<>(listed).size(), "a mixin is listed twice");
        assertEquals(mixins, new HashSet<>(listed));
        for (String name : common) {
            String code = bytes(MIXINS.resolve(name.replace('.', '/') + ".class"));
            assertFalse(code.contains("net/minecraft/client/") || code.contains("com/mojang/blaze3d/")
                    || code.contains("com/misator/heavybullet/client/"), name + " uses client code but is in the common list");
        }
        assertTrue(client.contains("MixinPlayerCustomDismountKey"));
    }
}
