// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.simple.SimpleChannel;

public class MultiPlayerGameMode {
    private GameType localPlayerMode = GameType.SURVIVAL;

    public GameType m_105295_() {
        return localPlayerMode;
    }

    public void m_105277_(Player player) {
    }

    // The use-item-on packet reaches the server player of this in-process client.
    public InteractionResult m_233732_(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        ServerPlayer sp = SimpleChannel.clientPlayer;
        return sp == null ? InteractionResult.PASS : sp.f_8941_.m_7179_(sp, sp.m_9236_(), sp.m_21120_(hand), hand, hit);
    }
}
