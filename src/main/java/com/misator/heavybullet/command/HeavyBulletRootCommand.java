package com.misator.heavybullet.command;

import net.minecraft.commands.Commands;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * Root /heavybullet with subcommands:
 *  - ships ...
 */
public final class HeavyBulletRootCommand {

    private HeavyBulletRootCommand() {}

    /**
     * Puts the level-2 requirement on the root node; the biome commands register the same root
     * literal separately.
     */
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(
            Commands.m_82127_("heavybullet")
                .requires(src -> src.m_6761_(2))  // OP level 2+
                .then(ShipsCommand.build())
        );
    }
}
