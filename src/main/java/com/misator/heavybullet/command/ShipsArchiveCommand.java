/*
 * Builds the archive subcommand tree and carries out its four actions: list and prune report on
 * stored archives, while spawn and place rebuild an archive at the command source's position,
 * either as a ship or as plain blocks. Spawn and place share one name path. The typed word goes
 * through resolveArchiveNameOrEmpty, which maps an all-digit input to the newest archive for that
 * ship id, and the raw word is used whenever that yields nothing. Tab completion offers the ship
 * ids found inside archive names and also the names themselves.
 */
package com.misator.heavybullet.command;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.misator.heavybullet.shiparchive.ShipArchiveService;
import com.misator.heavybullet.slewingdrive.be.DisassemblyCoordinator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

import org.valkyrienskies.core.api.ships.ServerShip;

public final class ShipsArchiveCommand {
    private ShipsArchiveCommand() {}

    /**
     * The spawn node runs both with and without the trailing static flag, and when the flag is
     * left out the ship is spawned with makeStatic false. Names are word arguments, so they stop
     * at whitespace.
     */
    public static ArgumentBuilder<CommandSourceStack, ?> build() {
        return Commands.m_82127_("archive")
                .then(Commands.m_82127_("list")
                        .executes(ctx -> list(ctx.getSource())))
                .then(Commands.m_82127_("prune")
                        .executes(ctx -> prune(ctx.getSource())))
                .then(Commands.m_82127_("spawn")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .suggests(ShipsArchiveCommand::suggestArchiveShipIdsOrNames)
                                .then(Commands.m_82129_("static", BoolArgumentType.bool())
                                        .executes(ctx -> spawnAsShip(
                                                ctx.getSource(),
                                                StringArgumentType.getString(ctx, "name"),
                                                BoolArgumentType.getBool(ctx, "static")
                                        )))
                                .executes(ctx -> spawnAsShip(
                                        ctx.getSource(),
                                        StringArgumentType.getString(ctx, "name"),
                                        false
                                ))))
                .then(Commands.m_82127_("place")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .suggests(ShipsArchiveCommand::suggestArchiveShipIdsOrNames)
                                .executes(ctx -> placeToWorld(
                                        ctx.getSource(),
                                        StringArgumentType.getString(ctx, "name")
                                ))));
    }

    /**
     * Builds completions from the level's archive list, and a null or empty list yields no
     * suggestions.
     */
    private static CompletableFuture<Suggestions> suggestArchiveShipIdsOrNames(
            CommandContext<CommandSourceStack> ctx,
            SuggestionsBuilder builder
    ) {
        ServerLevel level = ctx.getSource().m_81372_();
        List<String> names = ShipArchiveService.listArchives(level);
        if (names == null || names.isEmpty()) return builder.buildFuture();

        // 1) Suggest extracted shipIds first (for autocomplete convenience)
        Set<String> ids = new HashSet<>();
        for (String n : names) {
            String id = extractShipIdFromArchiveName(n);
            if (id != null && !id.isEmpty()) ids.add(id);
        }
        for (String id : ids) builder.suggest(id);

        // 2) Also suggest full archive names
        for (String n : names) builder.suggest(n);

        return builder.buildFuture();
    }

    // Returns the all-digit segment between the first two '_' of the name, or null
    private static String extractShipIdFromArchiveName(String name) {
        // For "ship_42_a" the underscores sit at indexes 4 and 7, giving "42". An input of
        // "ship__a" has an empty middle and "ship_4b_a" fails the digit check, so both return
        // null.
        if (name == null) return null;
        int a = name.indexOf('_');
        if (a < 0) return null;

        int b = name.indexOf('_', a + 1);
        if (b < 0) return null;

        String mid = name.substring(a + 1, b);
        if (mid.isEmpty()) return null;

        for (int i = 0; i < mid.length(); i++) {
            char c = mid.charAt(i);
            if (c < '0' || c > '9') return null;
        }
        return mid;
    }

    /**
     * Returns the archive name to use, or an empty string when the input is empty or when an
     * all-digit id has no archive. Input that is not all digits passes through unchanged. For
     * input "42", the latest archive found for ship 42 is returned.
     */
    private static String resolveArchiveNameOrEmpty(ServerLevel level, String nameOrId) {
        if (level == null || nameOrId == null || nameOrId.isEmpty()) return "";

        // If input is numeric -> interpret as shipId -> find latest archive by shipId
        boolean allDigits = true;
        for (int i = 0; i < nameOrId.length(); i++) {
            char c = nameOrId.charAt(i);
            if (c < '0' || c > '9') { allDigits = false; break; }
        }

        if (!allDigits) return nameOrId;

        // An all-digit string can still exceed the long range, so parsing and lookup failures are
        // caught and also give an empty result.
        try {
            long shipId = Long.parseLong(nameOrId);
            String resolved = DisassemblyCoordinator.findLatestArchiveNameByShipId(level, shipId);
            return (resolved == null || resolved.isEmpty()) ? "" : resolved;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * All archive names go into one message, and the command result is the archive count, or 0
     * when there are none.
     */
    private static int list(CommandSourceStack src) {
        ServerLevel level = src.m_81372_();
        List<String> names = ShipArchiveService.listArchives(level);
        if (names.isEmpty()) {
            src.m_288197_(() -> Component.m_237113_("No archives."), false);
            return 0;
        }
        src.m_288197_(() -> Component.m_237113_("Archives (" + names.size() + "): " + String.join(", ", names)), false);
        return names.size();
    }

    private static int prune(CommandSourceStack src) {
        ServerLevel level = src.m_81372_();
        // The second argument is seven days in milliseconds (604,800,000). The command result is
        // the number of archives the service reports as removed.
        int removed = ShipArchiveService.pruneArchives(level, TimeUnit.DAYS.toMillis(7));
        src.m_288197_(() -> Component.m_237113_("Pruned archives: " + removed), true);
        return removed;
    }

    private static int spawnAsShip(CommandSourceStack src, String name, boolean makeStatic) {
        ServerLevel level = src.m_81372_();
        Vec3 pos = src.m_81371_();
        // Spawn and place both anchor the archive at the block position built from the source's
        // position.
        BlockPos origin = BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_);

        String resolved = resolveArchiveNameOrEmpty(level, name);
        // When resolution gives an empty string, the raw word is tried as an archive name, so a
        // numeric name with no matching ship id still reaches the service.
        String useName = resolved != null && !resolved.isEmpty() ? resolved : name;

        ServerShip ship = ShipArchiveService.spawnArchiveAsShip(level, useName, origin, makeStatic, "command_spawn");
        if (ship == null) {
            src.m_81352_(Component.m_237113_("Failed to spawn archive as ship: " + useName));
            return 0;
        }

        long shipId = ship.getId();
        src.m_288197_(() -> Component.m_237113_("Spawned archive '" + useName + "' as ship id=" + shipId + " at " + origin), true);
        return 1;
    }

    private static int placeToWorld(CommandSourceStack src, String name) {
        ServerLevel level = src.m_81372_();
        Vec3 pos = src.m_81371_();
        BlockPos origin = BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_);

        String resolved = resolveArchiveNameOrEmpty(level, name);
        String useName = resolved != null && !resolved.isEmpty() ? resolved : name;

        // Placement uses no rotation or mirroring, and the boolean result decides between the
        // error message and the success message.
        boolean ok = ShipArchiveService.placeArchiveToWorld(level, useName, origin, Rotation.NONE, Mirror.NONE, false, "command_place");
        if (!ok) {
            src.m_81352_(Component.m_237113_("Failed to place archive into world: " + useName));
            return 0;
        }

        src.m_288197_(() -> Component.m_237113_("Placed archive '" + useName + "' into world at " + origin), true);
        return 1;
    }
}
