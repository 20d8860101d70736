// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.RelativeMovement;

/**
 * Packets are only recorded in a list, not written to the connection, and teleport sets the
 * position directly, ignoring the relative flags.
 */
public class ServerGamePacketListenerImpl {
    public final Connection f_9742_;
    public ServerPlayer f_9743_;
    // Not in Minecraft: the packets sent to this player, in order.
    public final List<Packet<?>> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.f_9742_ = connection;
        this.f_9743_ = player;
        player.f_8906_ = this;
    }

    public void m_9829_(Packet<?> packet) {
        sent.add(packet);
    }

    public void m_9780_(double x, double y, double z, float yRot, float xRot, Set<RelativeMovement> relative) {
        f_9743_.m_6034_(x, y, z);
        f_9743_.m_146922_(yRot);
        f_9743_.m_146926_(xRot);
    }
}
