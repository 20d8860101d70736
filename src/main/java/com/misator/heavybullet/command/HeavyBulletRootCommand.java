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
     * Other classes register the same root literal, so the level-2 requirement sits on the ships
     * node rather than on the shared root.
     */
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(
            Commands.m_82127_("heavybullet")
                .then(ShipsCommand.build().requires(src -> src.m_6761_(2)))  // OP level 2+
        );
    }
}
