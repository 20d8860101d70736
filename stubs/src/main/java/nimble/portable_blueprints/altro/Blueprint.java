// Stand-in for Portable Blueprints: only the members this mod calls.
package nimble.portable_blueprints.altro;

import java.io.File;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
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
}
