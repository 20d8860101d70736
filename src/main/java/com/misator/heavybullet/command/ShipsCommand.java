/*
 * Assembles the ships command root by attaching the list, teleport, delete, spawn, unregister,
 * cooldown reset and archive subtrees. Each subtree's build method supplies its own nodes, so this
 * root only fixes their order under one literal.
 */
package com.misator.heavybullet.command;

import com.mojang.brigadier.builder.ArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

public final class ShipsCommand {
    private ShipsCommand() {}

    public static ArgumentBuilder<CommandSourceStack, ?> build() {
        return Commands.m_82127_("ships")
                .then(ShipsListCommand.build())
                .then(ShipsTeleportCommand.build())
                .then(ShipsDeleteCommand.build())
                .then(ShipsSpawnCommand.build())
                .then(ShipsUnregisterCommand.build())
                .then(ShipsCooldownResetCommand.build())
                .then(ShipsArchiveCommand.build());
    }
}
