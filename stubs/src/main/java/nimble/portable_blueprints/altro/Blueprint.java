// Stand-in for Portable Blueprints: only the members this mod calls.
package nimble.portable_blueprints.altro;

import com.google.gson.Gson;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraft.world.level.storage.LevelResource;

public class Blueprint {
    public static File getGlobalBlueprintDir() {
        return new File("blueprints");
    }

    public static File getServerBlueprintFile(ServerLevel level) {
        return level.m_7654_().m_129843_(new LevelResource("blueprints")).resolve("server").toFile();
    }

    public static File getFileForBlueprints(ServerLevel level, UUID owner) {
        return level.m_7654_().m_129843_(new LevelResource("blueprints")).resolve(owner.toString()).toFile();
    }

    public static final List<BlueprintStructure> structureDaFare = new ArrayList<>();

    // Writes <owner dir>/<nome>.bp: every non-air block of the box (not in ignored) as "x,y,z" (relative to the box min) -> "<bid>id</bid>k=v,...".
    public static void CreateBlueprint(ServerLevel level, BlockPos p1, BlockPos p2, String nome, UUID owner, boolean chunkBased, List<String> ignored) {
        BlockPos min = new BlockPos(Math.min(p1.m_123341_(), p2.m_123341_()), Math.min(p1.m_123342_(), p2.m_123342_()), Math.min(p1.m_123343_(), p2.m_123343_()));
        BlockPos max = new BlockPos(Math.max(p1.m_123341_(), p2.m_123341_()), Math.max(p1.m_123342_(), p2.m_123342_()), Math.max(p1.m_123343_(), p2.m_123343_()));
        BlueprintDatas bd = new BlueprintDatas();
        bd.nome = nome;
        Map<String, String> blocks = new HashMap<>();
        for (BlockPos p : BlockPos.m_121940_(min, max)) {
            BlockState state = level.m_8055_(p);
            ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
            if (state.m_60795_() || ignored != null && ignored.contains(id.toString())) continue;
            StringBuilder props = new StringBuilder();
            for (Property<?> prop : state.m_61147_()) {
                Object v = state.m_61143_(prop);
                props.append(props.length() == 0 ? "" : ",").append(prop.m_61708_()).append('=').append(v instanceof Enum<?> e ? e.name().toLowerCase(Locale.ROOT) : v);
            }
            blocks.put((p.m_123341_() - min.m_123341_()) + "," + (p.m_123342_() - min.m_123342_()) + "," + (p.m_123343_() - min.m_123343_()), "<bid>" + id + "</bid>" + props);
        }
        bd.BlocksData.put(0, blocks);
        File dir = getFileForBlueprints(level, owner);
        dir.mkdirs();
        try (FileWriter w = new FileWriter(new File(dir, nome + ".bp"))) {
            new Gson().toJson(bd, w);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static boolean BlueprintExist(ServerLevel level, String nome, UUID owner) {
        return new File(getFileForBlueprints(level, owner), nome + ".bp").isFile();
    }

    public static void RimuoviBlueprint(ServerLevel level, ServerPlayer player, String nome) {
        new File(getFileForBlueprints(level, player.m_20148_()), nome + ".bp").delete();
    }

    // Queues the structure; placing it block by block is Portable Blueprints' own work, which this stand-in does not do.
    public static void AggiungiStructureAllaCoda(ServerLevel level, BlueprintDatas bd, Player player, List<?> containers, boolean freeBuild, short allowNbt, boolean extra) {
        structureDaFare.add(new BlueprintStructure(level, player.m_20148_(), bd));
    }

    public static class BlueprintDatas {
        public String nome;
        public BlockPos offset;
        public Map<Integer, Map<String, String>> BlocksData = new HashMap<>();
        public Map<Integer, Map<String, String>> NotSolidBlocksData = new HashMap<>();

        public int getAllBlocksCount() {
            int n = 0;
            for (Map<String, String> m : BlocksData.values()) n += m.size();
            for (Map<String, String> m : NotSolidBlocksData.values()) n += m.size();
            return n;
        }
    }

    public static class BlueprintStructure {
        public final ServerLevel serverLevel;
        public final UUID owner;
        public final BlueprintDatas bd;

        public BlueprintStructure(ServerLevel serverLevel, UUID owner, BlueprintDatas bd) {
            this.serverLevel = serverLevel;
            this.owner = owner;
            this.bd = bd;
        }
    }
}
