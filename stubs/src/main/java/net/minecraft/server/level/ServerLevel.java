// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final Set<Long> forcedChunks = new HashSet<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        this.server = server;
        this.dimension = dimension;
        server.forgeGetWorldMap().put(dimension, this);
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    @Override
    public net.minecraft.core.RegistryAccess m_9598_() {
        return server.m_206579_();
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> players = (List<ServerPlayer>) super.m_6907_();
        players.removeIf(p -> p.m_9236_() != this);
        return players;
    }

    public List<ServerPlayer> players() {
        return m_6907_();
    }

    public List<ServerPlayer> m_8795_(Predicate<? super ServerPlayer> filter) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : m_6907_()) if (filter.test(p)) out.add(p);
        return out;
    }

    // addFreshEntity: Forge's join event may keep the entity out.
    @Override
    public boolean m_7967_(Entity entity) {
        return !MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)) && super.m_7967_(entity);
    }

    public Iterable<Entity> m_8583_() {
        entities.removeIf(e -> e.m_213877_() || e.m_9236_() != this);
        return new ArrayList<>(entities);
    }

    /**
     * Only tracks the chunk in a set; Minecraft also saves it and updates a chunk ticket.
     */
    public boolean m_8602_(int chunkX, int chunkZ, boolean add) {
        long key = ((long) chunkZ << 32) | (chunkX & 0xFFFFFFFFL);
        return add ? forcedChunks.add(key) : forcedChunks.remove(key);
    }

    /**
     * Sends nothing and returns 0; Minecraft sends to nearby players and returns how many got it.
     */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return 0;
    }

    public void m_8793_(BooleanSupplier hasTimeLeft) {
        gameTime++;
        // Advances every tick; Minecraft skips this when the daylight-cycle rule is off.
        dayTime++;
        m_46463_();
        for (Entity e : m_8583_()) {
            if (e.m_213877_() || e.m_9236_() != this) continue;
            e.f_19859_ = e.m_146908_();
            e.f_19797_++;
            e.m_8119_();
        }
    }
}
