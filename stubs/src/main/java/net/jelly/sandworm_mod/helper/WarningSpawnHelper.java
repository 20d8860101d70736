// Stand-in for Sandworm Mod: only the members this mod calls.
package net.jelly.sandworm_mod.helper;

import net.jelly.sandworm_mod.entity.IK.worm.WormChainEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class WarningSpawnHelper {
    public static void spawnWorm(Player player) {
    }

    public static WormChainEntity spawnWormThumper(Level level, BlockPos pos) {
        return null;
    }

    public static void warningScreenshake(Player player, double strength, SoundEvent sound, int stage, int wormSign) {
    }
}
