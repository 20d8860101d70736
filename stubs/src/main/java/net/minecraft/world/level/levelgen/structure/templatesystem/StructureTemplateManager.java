// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public class StructureTemplateManager {
    private final MinecraftServer server;
    private final Map<ResourceLocation, StructureTemplate> cache = new HashMap<>();

    public StructureTemplateManager(MinecraftServer server) {
        this.server = server;
    }

    public Optional<StructureTemplate> m_230407_(ResourceLocation id) {
        StructureTemplate cached = cache.get(id);
        if (cached != null) return Optional.of(cached);
        // Only the world's generated structures folder is searched; the game also loads templates
        // from data-pack resources when none is saved there.
        File file = server.m_129843_(new LevelResource("generated")).resolve(id.m_135827_()).resolve("structures").resolve(id.m_135815_() + ".nbt").toFile();
        if (!file.isFile()) return Optional.empty();
        try {
            StructureTemplate t = new StructureTemplate();
            t.load(NbtIo.m_128937_(file));
            cache.put(id, t);
            return Optional.of(t);
        } catch (Exception e) {
            return Optional.empty();
        }
    }
}
