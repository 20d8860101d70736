// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;

/**
 * Joining and leaving post no Forge login or logout events, unlike Minecraft with Forge, and ops
 * are an in-memory id set without permission levels.
 */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final java.util.Set<UUID> ops = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public void m_11261_(Connection connection, ServerPlayer player) {
        server.m_129927_().m_11061_(player.m_36316_());
        new ServerGamePacketListenerImpl(server, connection, player);
        players.add(player);
        player.m_9236_().m_7967_(player);
    }

    public void m_11286_(ServerPlayer player) {
        player.m_142687_(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
    }

    public void m_5749_(com.mojang.authlib.GameProfile profile) {
        ops.add(profile.getId());
    }

    public boolean m_11303_(com.mojang.authlib.GameProfile profile) {
        return ops.contains(profile.getId());
    }

    public List<ServerPlayer> m_11314_() {
        return players;
    }

    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer p : players) if (p.m_20148_().equals(id)) return p;
        return null;
    }

}
