/*
 * Clears the dockyard cooldown stored for each player, either for every player at once or for one
 * player found by name. For one player, the UUID is looked up among online players and then by
 * name through the server. The cooldown key is then removed from that player's dockyard tag and
 * the tag is written back. If that player is online, the dockyard state is synced to them so the
 * client sees the change. Tab completion offers "all" plus the names of players currently online.
 */
package com.misator.heavybullet.command;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.misator.heavybullet.backpack.dockyard.DockyardSavedData;
import com.misator.heavybullet.backpack.dockyard.DockyardUpgradeLogic;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ShipsCooldownResetCommand {
    private static final Logger logger = LoggerFactory.getLogger(ShipsCooldownResetCommand.class);

    private ShipsCooldownResetCommand() {}

    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        // The argument is a string rather than a word, so quoted names are accepted. Because "all"
        // is matched ignoring case, a player whose name is any casing of "all" cannot be targeted
        // alone.
        return Commands.m_82127_("cooldownreset")
                .then(Commands.m_82129_("playername", StringArgumentType.string())
                        .suggests(ShipsCooldownResetCommand::suggestCooldownTargets)
                        .executes(ctx -> cooldownReset(
                                ctx.getSource(),
                                StringArgumentType.getString(ctx, "playername")
                        )));
    }

    private static int cooldownReset(CommandSourceStack source, String target) {
        ServerLevel level = source.m_81372_();
        // Blank input fails with result 0 before any data is touched.
        if (target == null || target.isBlank()) {
            source.m_81352_(Component.m_237113_("Specify a player name or 'all'."));
            return 0;
        }

        if ("all".equalsIgnoreCase(target)) {
            DockyardSavedData.get(level).clearCooldownForAll();
            String msg = "Dockyard cooldown cleared for all players.";
            logger.info(msg);
            source.m_288197_(() -> Component.m_237113_(msg), true);
            return 1;
        } else {
            UUID targetUuid = resolveUuidByNickname(level, target);
            if (targetUuid == null) {
                source.m_81352_(Component.m_237113_("Player not found: " + target));
                return 0;
            }
            DockyardSavedData data = DockyardSavedData.get(level);
            // The tag is edited and then stored back with setDockyardData. A player with no
            // cooldown key still gets success and result 1, because the removal and the write are
            // both skipped.
            CompoundTag dockyard = data.getDockyardData(targetUuid);
            if (dockyard.m_128441_("dockyard_cooldown_until")) {
                dockyard.m_128473_("dockyard_cooldown_until");
                data.setDockyardData(targetUuid, dockyard);
            }
            // Client sync if player is online
            var server = level.m_7654_();
            ServerPlayer online = server.m_6846_().m_11259_(targetUuid);
            if (online != null) {
                DockyardUpgradeLogic.syncDockyardToClient(online);
            }
            String msg = "Dockyard cooldown cleared for player " + target + ".";
            logger.info(msg);
            source.m_288197_(() -> Component.m_237113_(msg), true);
            return 1;
        }
    }

    private static CompletableFuture<Suggestions> suggestCooldownTargets(CommandContext<CommandSourceStack> ctx, SuggestionsBuilder builder) {
        builder.suggest("all");
        ServerLevel level = ctx.getSource().m_81372_();
        for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
            builder.suggest(p.m_7755_().getString());
        }
        return builder.buildFuture();
    }

    /**
     * Returns null when neither source knows the name. The online match compares display names
     * ignoring case and is tried first, so it wins over the later lookup.
     */
    private static UUID resolveUuidByNickname(ServerLevel level, String nickname) {
        // Online players first
        for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
            if (p.m_7755_() != null && p.m_7755_().getString().equalsIgnoreCase(nickname)) {
                return p.m_20148_();
            }
        }
        // Fall back to the profile cache
        Optional<GameProfile> gp = level.m_7654_().m_129927_().m_10996_(nickname);
        return gp.map(GameProfile::getId).orElse(null);
    }
}
