// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener f_108617_;

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.f_108617_ = connection;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
    }

    // removeVehicle: a stand-in entity rides nothing, so there is no vehicle to clear.
    public void m_6038_() {
    }

    @Override
    public boolean m_7578_() {
        return true;
    }

    // Not in Minecraft: the messages the game would show (chat or action bar), in order.
    public final java.util.List<net.minecraft.network.chat.Component> shownMessages = new java.util.ArrayList<>();

    @Override
    public void m_5661_(net.minecraft.network.chat.Component message, boolean actionBar) {
        shownMessages.add(message);
    }
}
