/*
 * Registers /heavybullet starterkit with give and info subcommands for sources that pass the
 * level-2 requires check. Forge calls onRegisterCommands through the class's event-bus
 * subscription. give finds an online player by name, checks that the parsed kit config is not
 * empty, and then passes the player to StarterKitHandler's non-replacing grant. info lists the
 * configured entries ordered by slot.
 */
package com.misator.heavybullet.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.misator.heavybullet.starter.StarterKitHandler;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Administrative commands to work with the starter kit.
 *
 * Usage:
 * - /heavybullet starterkit info
 * - /heavybullet starterkit give <playername>    — non-replacing fill
 */
@Mod.EventBusSubscriber
public final class StarterKitCommand {
    private StarterKitCommand() {}

    /**
     * Static and annotated, so the class-level subscriber receives RegisterCommandsEvent. register
     * can also be called directly with an event.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event);
    }

    public static void register(RegisterCommandsEvent event) {
        // The requires predicate sits on the starterkit node, so it applies to both give and info.
        event.getDispatcher().register(Commands.m_82127_("heavybullet")
                .then(Commands.m_82127_("starterkit")
                        .requires(src -> src.m_6761_(2))
                        .then(Commands.m_82127_("give")
                                .then(Commands.m_82129_("playername", StringArgumentType.string())
                                        .suggests(StarterKitCommand::suggestOnlinePlayers)
                                        .executes(ctx -> {
                                            String name = StringArgumentType.getString(ctx, "playername");
                                            return giveToPlayer(ctx.getSource(), name);
                                        })
                                )
                        )
                        .then(Commands.m_82127_("info")
                                .executes(ctx -> showInfo(ctx.getSource()))
                        )
                )
        );
    }

    /**
     * Returns 0 when the player is not online or the parsed kit is empty, and nothing is granted
     * in those cases. Otherwise it returns 1, whatever the non-replacing grant actually placed.
     */
    private static int giveToPlayer(CommandSourceStack src, String playerName) {
        ServerLevel level = src.m_81372_();
        ServerPlayer target = findOnlinePlayerByName(level, playerName);
        if (target == null) {
            src.m_81352_(Component.m_237113_("Player not found: " + playerName));
            return 0;
        }
        List<StarterKitHandler.KitEntry> entries = StarterKitHandler.getConfiguredKitParsed();
        if (entries.isEmpty()) {
            src.m_81352_(Component.m_237113_("Starter kit is empty or disabled in config."));
            return 0;
        }
        StarterKitHandler.giveKitNonReplacing(target);
        // The feedback uses the target's own name text, not the typed argument, so the
        // capitalization shown is the player's.
        src.m_288197_(() -> Component.m_237113_("Starter kit (non-replacing) granted to " + target.m_7755_().getString()), true);
        return 1;
    }

    /**
     * Entries are sorted by slot into a new list for display. The return value is the entry count,
     * for example 3 for three configured entries, and an empty kit gives 0.
     */
    private static int showInfo(CommandSourceStack src) {
        List<StarterKitHandler.KitEntry> entries = StarterKitHandler.getConfiguredKitParsed();
        if (entries.isEmpty()) {
            src.m_288197_(() -> Component.m_237113_("Starter kit is empty or disabled."), false);
            return 0;
        }
        for (StarterKitHandler.KitEntry e : entries.stream().sorted(Comparator.comparingInt(StarterKitHandler.KitEntry::slot)).toList()) {
            // Each entry gives one line in the form "slot N: id xCOUNT".
            src.m_288197_(() -> Component.m_237113_(String.format("slot %d: %s x%d", e.slot(), e.itemId(), e.count())), false);
        }
        return entries.size();
    }

    private static CompletableFuture<Suggestions> suggestOnlinePlayers(CommandContext<CommandSourceStack> ctx, SuggestionsBuilder builder) {
        ServerLevel level = ctx.getSource().m_81372_();
        for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
            builder.suggest(p.m_7755_().getString());
        }
        return builder.buildFuture();
    }

    /**
     * Matches online players only, ignoring case. A null level or name returns null, the same as
     * no match.
     */
    private static ServerPlayer findOnlinePlayerByName(ServerLevel level, String name) {
        if (level == null || name == null) return null;
        for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
            if (p.m_7755_() != null && p.m_7755_().getString().equalsIgnoreCase(name)) return p;
        }
        return null;
    }
}
