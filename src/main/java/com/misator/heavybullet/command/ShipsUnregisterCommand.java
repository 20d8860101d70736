/*
 * Implements unregister, which clears one or both dockyard slots of a player. The nickname is
 * resolved to a UUID from online players first and then from the server's profile cache, so an
 * offline player with a cached profile can be targeted. For each cleared slot, the ship0 or ship1
 * entry is removed from the dockyard tag, the registry binding and slot metadata are cleared, and
 * all stored template versions are deleted. The tag is then written back, and an online target's
 * client is resynced.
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
import com.misator.heavybullet.shipregistry.ShipRegistryService;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ShipsUnregisterCommand {
    private static final Logger logger = LoggerFactory.getLogger(ShipsUnregisterCommand.class);

    private ShipsUnregisterCommand() {}

    /**
     * Both arguments are required. The slot is a plain string, so "1", "2" and "all" are parsed by
     * hand in the executor.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.m_82127_("unregister")
            .then(Commands.m_82129_("nickname", StringArgumentType.string())
                .suggests(ShipsUnregisterCommand::suggestNicknames)
                .then(Commands.m_82129_("slot", StringArgumentType.string())
                    .suggests(ShipsUnregisterCommand::suggestSlotIds)
                    .executes(ctx -> unregisterCommand(ctx.getSource(),
                            StringArgumentType.getString(ctx, "nickname"),
                            StringArgumentType.getString(ctx, "slot")))
                )
            );
    }

    private static int unregisterCommand(CommandSourceStack src, String nickname, String slotIdRaw) {
        ServerLevel overworld = src.m_81372_();
        MinecraftServer server = overworld.m_7654_();

        UUID targetUuid = resolveUuidByNickname(overworld, nickname);
        if (targetUuid == null) {
            src.m_81352_(Component.m_237113_("Player not found: " + nickname));
            return 0;
        }

        DockyardSavedData saved = DockyardSavedData.get(overworld);
        // The tag is edited and then handed back through setDockyardData once per command.
        CompoundTag dock = saved.getDockyardData(targetUuid);

        // If slot is "all", unregister all slots for this player
        if ("all".equalsIgnoreCase(slotIdRaw)) {
            // The "all" keyword ignores case and clears slots 0 and 1 in turn. Each slot is
            // cleared even if it is already empty, so the command returns 1 for a player with no
            // ships.
            for (int slot = 0; slot < 2; slot++) {
                String key = "ship" + slot;
                dock.m_128473_(key); // clear dockyard entry
                // Unbind from ShipRegistry
                ShipRegistryService.unbindSlot(overworld, targetUuid, slot);
                // The metadata is overwritten with three empty strings after the binding is
                // removed.
                ShipRegistryService.setSlotMeta(overworld, targetUuid, slot, "", "", "");
                // Remove all stored versions for the slot
                com.misator.heavybullet.backpack.dockyard.DockyardUpgradeLogic.deleteAllVersionsForSlot(overworld, targetUuid, slot);
            }
            saved.setDockyardData(targetUuid, dock);
            // Sync to online player, if any
            ServerPlayer online = server.m_6846_().m_11259_(targetUuid);
            if (online != null) {
                DockyardUpgradeLogic.syncDockyardToClient(online);
            }
            String msg = "Unregistered all ships for player " + nickname + ". Slots cleared.";
            logger.info(msg);
            src.m_288197_(() -> Component.m_237113_(msg), true);
            return 1;
        }

        int slotIndex = -1;
        // Only an exact "1" or "2" is accepted, mapped to index 0 or 1. Input such as "01" or "3"
        // leaves -1 and is rejected.
        if ("1".equals(slotIdRaw)) slotIndex = 0;
        else if ("2".equals(slotIdRaw)) slotIndex = 1;

        if (slotIndex < 0) {
            src.m_81352_(Component.m_237113_("Slot must be 1, 2 or all"));
            return 0;
        }

        String key = "ship" + slotIndex;
        dock.m_128473_(key);
        // Unbind from ShipRegistry and clear the slot meta
        ShipRegistryService.unbindSlot(overworld, targetUuid, slotIndex);
        ShipRegistryService.setSlotMeta(overworld, targetUuid, slotIndex, "", "", "");
        // In this branch the tag is saved before the stored versions are deleted, while the "all"
        // branch saves after its loop.
        saved.setDockyardData(targetUuid, dock);
        // Also remove all stored versions for the slot
        com.misator.heavybullet.backpack.dockyard.DockyardUpgradeLogic.deleteAllVersionsForSlot(overworld, targetUuid, slotIndex);

        ServerPlayer online = server.m_6846_().m_11259_(targetUuid);
        if (online != null) {
            DockyardUpgradeLogic.syncDockyardToClient(online);
        }

        String msg = "Unregistered and cleared slot " + (slotIndex + 1) + " for player " + nickname;
        logger.info(msg);
        src.m_288197_(() -> Component.m_237113_(msg), true);
        return 1;
    }

    /**
     * Suggests online players only, although the executor also accepts offline names that the
     * profile cache can resolve.
     */
    private static CompletableFuture<Suggestions> suggestNicknames(CommandContext<CommandSourceStack> ctx, SuggestionsBuilder builder) {
        ServerLevel overworld = ctx.getSource().m_81372_();
        MinecraftServer server = overworld.m_7654_();

        // Online players
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            builder.suggest(p.m_7755_().getString());
        }
        return builder.buildFuture();
    }

    private static CompletableFuture<Suggestions> suggestSlotIds(CommandContext<CommandSourceStack> ctx, SuggestionsBuilder builder) {
        builder.suggest("1").suggest("2").suggest("all");
        return builder.buildFuture();
    }

    /**
     * The online match ignores case. The profile-cache lookup gets the nickname as typed, and an
     * empty Optional gives null.
     */
    private static UUID resolveUuidByNickname(ServerLevel level, String nickname) {
        // Prefer online players
        MinecraftServer server = level.m_7654_();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (p.m_7755_() != null && p.m_7755_().getString().equalsIgnoreCase(nickname)) {
                return p.m_20148_();
            }
        }
        // Fallback: try to resolve by name via profile cache
        Optional<GameProfile> gp = server.m_129927_().m_10996_(nickname);
        return gp.map(GameProfile::getId).orElse(null);
    }
}
