// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.multiplayer;

import java.util.UUID;
import net.minecraft.network.protocol.Packet;

public class ClientPacketListener {
    public PlayerInfo m_104949_(UUID uuid) {
        return null;
    }

    public void m_104955_(Packet<?> packet) {
    }
}
