/*
 * Registers tp_ship with a long shipId argument whose minimum is 1, so zero and negative ids are
 * rejected while parsing. Only a ServerPlayer sender gets past the check. The helper is called
 * with that player's level, the id and the player, and a false result becomes a
 * CommandRuntimeException so the command reports the message.
 */
package com.misator.heavybullet.command;

import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.misator.heavybullet.backpack.dockyard.VModSchematicJavaHelper;

import net.minecraft.commands.CommandRuntimeException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * VS command:
 *   tp_ship <shipId>
 *
 * Teleports a ship (by VS numerical id) to the command sender (player).
 */
public final class ShipsTeleportCommand {
    private ShipsTeleportCommand() {}

    public static ArgumentBuilder<CommandSourceStack, ?> build() {
        return Commands.m_82127_("tp_ship")
                .then(Commands.m_82129_("shipId", LongArgumentType.longArg(1L))
                        .executes(ctx -> {
                            CommandSourceStack src = ctx.getSource();
                            Entity sender = src.m_81373_();
                            // Console and non-player entity senders go to the else branch and get
                            // an error rather than a 0 result.
                            if (sender instanceof ServerPlayer player) {
                                long shipId = LongArgumentType.getLong(ctx, "shipId");
                                boolean ok = VModSchematicJavaHelper.teleportShipToPlayer(player.m_284548_(), shipId, player);
                                if (!ok) throw new CommandRuntimeException(Component.m_237113_("Ship not found or teleport failed."));
                                return 1;
                            } else {
                                throw new CommandRuntimeException(Component.m_237113_("Only players can use this command."));
                            }
                        })
                );
    }
}
