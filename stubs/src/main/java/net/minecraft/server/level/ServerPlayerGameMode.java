// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.server.level;

public class ServerPlayerGameMode {
    protected final ServerPlayer f_9245_;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.f_9245_ = player;
    }

    public boolean m_9295_() {
        return false;
    }
}
