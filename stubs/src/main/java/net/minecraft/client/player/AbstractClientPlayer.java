// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.bettercombat.api.AttackHand;
import net.bettercombat.api.EntityPlayer_BetterCombat;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

// Better Combat mixes EntityPlayer_BetterCombat into every Player (here only into the client one, whose attack range
// it computes, since Java 17 rejects the mod's instanceof test against Player itself); the held main-hand item is the attack.
public abstract class AbstractClientPlayer extends Player implements EntityPlayer_BetterCombat {
    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, BlockPos.f_121853_, 0, profile);
    }

    @Override
    public AttackHand getCurrentAttack() {
        return m_21205_().m_41619_() ? null : new AttackHand(m_21205_());
    }
}
