// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.multiplayer;

import java.util.UUID;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;

public class ClientPacketListener {
    // The players logged in to the in-process server, as its player-info packets would list them.
    public PlayerInfo m_104949_(UUID uuid) {
        net.minecraft.server.MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        net.minecraft.server.level.ServerPlayer p = server == null ? null : server.m_6846_().m_11259_(uuid);
        return p == null ? null : new PlayerInfo(p.m_36316_(), false);
    }

    public void m_104955_(Packet<?> packet) {
    }

    public void m_6403_(ClientboundSetPassengersPacket packet) {
    }
}
