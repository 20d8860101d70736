/*
 * Implements the spawn subcommand, which rebuilds a ship stored in a dockyard slot from its saved
 * structure template and assembles it into a ship. The suggestion providers and the executor
 * follow the same lookup chain: the registered name gives an owner UUID, then a slot index of 0 or
 * 1, then that slot's slug, and the slug plus a version keyword gives the template resource
 * location. The executor places the template centered 12 blocks along the player's view and starts
 * connectivity-based assembly. When the ship exists, it gets a slug that no ship in the world
 * already uses.
 */
package com.misator.heavybullet.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.misator.heavybullet.backpack.dockyard.DockyardSavedData;
import com.misator.heavybullet.backpack.dockyard.DockyardUpgradeLogic;
import com.misator.heavybullet.shipregistry.ShipRegistryService;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.mod.common.IShipObjectWorldServerProvider;

/**
 * Server command to spawn registered VS ships.
 *
 * Syntax:
 * - spawn <registeredName> [version]
 *   - registeredName: the registered name of a dockyard slot
 *   - version: one of: "current" | "backup" | "backup_N" (default: current)
 *
 * Behavior:
 * - Resolves owner + slot by registered name.
 * - Picks the selected version (current or selected backup).
 * - Places the template in front of the player and assembles it into a ship.
 */
public final class ShipsSpawnCommand {
    /**
     * Returns 1 when the template is placed and assembly starts, and 0 on every early exit. The
     * checks run in this order: name, slot, slug, player, version, line of sight, template load,
     * placement, assembly start. Ship assembly finishes asynchronously, so the success message is
     * sent before the ship exists. An assembly failure after it has started only reaches the log.
     */
    private static final Logger logger = LoggerFactory.getLogger(ShipsSpawnCommand.class);

    private ShipsSpawnCommand() {}

    /**
     * Builds the literal with a required registeredName and an optional version. The shorter form
     * runs the same executor with "current". Both arguments are StringArgumentType.string(), so
     * names containing spaces must be quoted.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.m_82127_("spawn")
                .then(Commands.m_82129_("registeredName", StringArgumentType.string())
                        .suggests(ShipsSpawnCommand::suggestRegisteredNames)
                        .then(Commands.m_82129_("version", StringArgumentType.string())
                                .suggests(ShipsSpawnCommand::suggestVersions)
                                .executes(ctx -> spawnFromRegistered(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "registeredName"),
                                        StringArgumentType.getString(ctx, "version")))
                        )
                        .executes(ctx -> spawnFromRegistered(ctx.getSource(),
                                StringArgumentType.getString(ctx, "registeredName"),
                                "current"))
                );
    }

    /**
     * The level taken from the source is used for every lookup, the ray check, template placement
     * and assembly.
     */
    private static int spawnFromRegistered(CommandSourceStack src, String registeredName, String version) {
        ServerLevel overworld = src.m_81372_();
        // Resolve owner and slot by registered name
        UUID ownerId = findOwnerByRegisteredName(overworld, registeredName);
        if (ownerId == null) {
            src.m_81352_(Component.m_237113_("Registered ship not found: " + registeredName));
            return 0;
        }
        // The slot is looked up again for the owner that was found. A result of -1 means no slot
        // of that owner matches any more, and the user is told the slot was not found.
        int slotIndex = findOwnerSlotByRegisteredName(overworld, ownerId, registeredName);
        if (slotIndex < 0) {
            src.m_81352_(Component.m_237113_("Slot not found for registered ship: " + registeredName));
            return 0;
        }
        // Resolve target schematic RL by selected version
        String slug = DockyardUpgradeLogic.getSlotSlug(overworld, ownerId, slotIndex, DockyardSavedData.get(overworld).getDockyardData(ownerId));
        if (slug == null || slug.isEmpty()) {
            src.m_81352_(Component.m_237113_("No template slug for slot " + (slotIndex + 1)));
            return 0;
        }
        // A player is needed only from here on, for the eye position, the view direction and as
        // the entity in the clip context.
        ServerPlayer player = src.m_230896_();
        if (player == null) {
            src.m_81352_(Component.m_237113_("Player context required."));
            return 0;
        }
        // Only an unknown version keyword gives null here. A valid keyword whose template does not
        // exist passes this check and fails later at template load.
        String rl = selectVersionRL(ownerId, slotIndex, slug, version);
        if (rl == null) {
            src.m_81352_(Component.m_237113_("Version not found: " + version));
            return 0;
        }

        // Spawn point lies along the player's view direction
        Vec3 eye = player.m_20299_(1.0f);
        Vec3 look = player.m_20154_().m_82541_();
        double maxDist = 12.0;
        // target = eye + 12 × unit view vector. For example, looking straight along +X from an eye
        // at (0, 65.6, 0) gives a target of (12, 65.6, 0).
        Vec3 target = eye.m_82520_(look.f_82479_ * maxDist, look.f_82480_ * maxDist, look.f_82481_ * maxDist);

        // Simple solid check (avoid placing into blocks)
        HitResult hit = overworld.m_45547_(new net.minecraft.world.level.ClipContext(
                eye, target,
                net.minecraft.world.level.ClipContext.Block.OUTLINE,
                net.minecraft.world.level.ClipContext.Fluid.NONE,
                player
        ));
        // Any block outline hit along the whole 12-block ray rejects the spawn, and a null result
        // counts as a miss. Fluids are ignored, and only the ray is tested, not the volume the
        // template will fill.
        if (hit != null && hit.m_6662_() != HitResult.Type.MISS) {
            src.m_81352_(Component.m_237113_("Spawn blocked by terrain."));
            return 0;
        }

        // Load schematic/template by RL and place at computed origin
        net.minecraft.resources.ResourceLocation rlLoc = new net.minecraft.resources.ResourceLocation(rl);
        net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager mgr = overworld.m_7654_().m_236738_();
        // The lookup yields an Optional. An empty one means no template could be loaded under that
        // location, for example a backup_N that was never stored.
        var optTpl = mgr.m_230407_(rlLoc);
        if (!optTpl.isPresent()) {
            src.m_81352_(Component.m_237113_("Failed to load template by RL: " + rl));
            return 0;
        }

        net.minecraft.core.BlockPos origin = net.minecraft.core.BlockPos.m_274561_(target.f_82479_, target.f_82480_, target.f_82481_);
        var tpl = optTpl.get();
        // Center the template on the origin
        net.minecraft.core.Vec3i s = tpl.m_163801_();
        int tx = s.m_123341_() / 2;
        int ty = s.m_123342_() / 2;
        int tz = s.m_123343_() / 2;
        net.minecraft.core.BlockPos placePos = origin.m_7918_(-tx, -ty, -tz);

        // No mirror and no rotation, so template coordinates map directly onto world offsets from
        // placePos.
        net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings settings =
                new net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings()
                        .m_74392_(false)
                        .m_74377_(Mirror.NONE)
                        .m_74379_(Rotation.NONE);
        // placePos is passed for both position arguments. A false result ends the command with 0
        // and no assembly is started.
        boolean ok = tpl.m_230328_(overworld, placePos, placePos, settings, net.minecraft.util.RandomSource.m_216327_(), 2);
        if (!ok) {
            src.m_81352_(Component.m_237113_("Template placement failed."));
            return 0;
        }

        // Assemble ship by connectivity from origin and assign a unique slug
        try {
            // Assembly starts at origin, the template's center. The blocks reached by connectivity
            // from there form the ship. Any throwable while starting assembly is logged and
            // reported, and the command returns 0.
            var fut = g_mungus.vlib.api.VLibGameUtils.INSTANCE
                    .assembleByConnectivity(overworld, origin);

            // The future may complete on another thread, so its body is queued on the server
            // executor before it touches the ship or the level. A failure or a null ship is only
            // logged, because the sender has already been told the spawn succeeded.
            fut.whenComplete((ship, thr) -> overworld.m_7654_().execute(() -> {
                if (thr != null || ship == null) {
                    logger.info("ships spawn assemble failed for '{}': {}", registeredName, thr != null ? thr.getMessage() : "null ship");
                    return;
                }

                // Only a ServerShip result gets a new slug. Any other result is left as assembled.
                if (ship instanceof ServerShip serverShip) {
                    // Prefer provided registeredName; if absent, sanitize current ship slug
                    String base = DockyardUpgradeLogic.sanitizeSlug(registeredName);
                    // A sanitized registered name that comes out null, blank or equal to the
                    // placeholder SET SHIP NAME (any case) is replaced by the ship's own slug. If
                    // that slug cannot be read or is null, "ship" is used.
                    if (base == null || base.isBlank() || "SET SHIP NAME".equalsIgnoreCase(base)) {
                        String current = null;
                        try { current = serverShip.getSlug(); } catch (Throwable ignored) {}
                        base = DockyardUpgradeLogic.sanitizeSlug(current != null ? current : "ship");
                    }
                    String unique = makeUniqueSlug(overworld, base);
                    // If setting the slug throws, the ship keeps the slug assembly gave it, and
                    // the failure is only logged.
                    try {
                        serverShip.setSlug(unique);
                        logger.info("ships spawn assigned unique signame '{}' for spawned ship id={}", unique, serverShip.getId());
                    } catch (Throwable t) {
                        logger.info("ships spawn failed to set unique signame for spawned ship id={}", serverShip.getId());
                    }
                }
            }));
        } catch (Throwable t) {
            logger.warn("ships spawn assemble failed to start for '{}'", registeredName, t);
            src.m_81352_(Component.m_237113_("Ship assembly failed."));
            return 0;
        }

        // Reported as soon as assembly starts. Assembly may still be pending or fail later.
        String msg = "Spawned '" + registeredName + "' (" + version + ") at " + origin.m_123341_() + " " + origin.m_123342_() + " " + origin.m_123343_();
        logger.info(msg);
        src.m_288197_(() -> Component.m_237113_(msg), true);
        return 1;
    }

    /**
     * Builds <owner>_slot<index>_<slug> under heavybullet:ships/, with a zero-based slot index.
     * Null, blank or "current" selects the plain name, and "backup" appends .backup. Any "backup_"
     * prefix appends the whole version lowercased, so slot 1, slug frigate and version Backup_2
     * give heavybullet:ships/<owner>_slot1_frigate.backup_2. Every other value gives null.
     */
    private static String selectVersionRL(UUID owner, int slotIndex, String slug, String version) {
        String base = owner + "_slot" + slotIndex + "_" + slug;
        if (version == null || version.isBlank() || "current".equalsIgnoreCase(version)) {
            return "heavybullet:ships/" + base;
        }
        if ("backup".equalsIgnoreCase(version)) {
            return "heavybullet:ships/" + base + ".backup";
        }
        if (version.toLowerCase(Locale.ROOT).startsWith("backup_")) {
            return "heavybullet:ships/" + base + "." + version.toLowerCase(Locale.ROOT);
        }
        return null;
    }

    /**
     * Gathers the registered names of slots 0 and 1 for every owner key that is a UUID. The
     * HashSet removes exact duplicates, so two owners with the same name give one suggestion, but
     * names differing only in case are both kept and their order is unspecified.
     */
    private static CompletableFuture<Suggestions> suggestRegisteredNames(CommandContext<CommandSourceStack> ctx, SuggestionsBuilder builder) {
        ServerLevel level = ctx.getSource().m_81372_();
        // Suggest all unique registered names from all dockyards (slot0 and slot1)
        var set = new java.util.HashSet<String>();
        Map<?, ?> all = DockyardSavedData.get(level).getAllDockyardsView();
        for (Map.Entry<?, ?> e : all.entrySet()) {
            if (e.getKey() instanceof UUID owner) {
                for (int slot = 0; slot < 2; slot++) {
                    String rn = ShipRegistryService.getSlotRegisteredName(level, owner, slot);
                    if (rn != null && !rn.isBlank()) {
                        set.add(rn);
                    }
                }
            }
        }
        for (String s : set) builder.suggest(s);
        return builder.buildFuture();
    }

    /**
     * Repeats the executor's lookup chain to list the stored versions of the matched slot. Any
     * throwable, such as registeredName not yet being present in the context, is swallowed and the
     * builder is returned with whatever it holds.
     */
    private static CompletableFuture<Suggestions> suggestVersions(CommandContext<CommandSourceStack> ctx, SuggestionsBuilder builder) {
        try {
            String registeredName = StringArgumentType.getString(ctx, "registeredName");
            ServerLevel level = ctx.getSource().m_81372_();
            UUID owner = findOwnerByRegisteredName(level, registeredName);
            if (owner != null) {
                int slotIndex = findOwnerSlotByRegisteredName(level, owner, registeredName);
                if (slotIndex >= 0) {
                    String slug = DockyardUpgradeLogic.getSlotSlug(level, owner, slotIndex, DockyardSavedData.get(level).getDockyardData(owner));
                    if (slug != null && !slug.isEmpty()) {
                        var list = DockyardUpgradeLogic.listVersionsForSlot(level, owner, slotIndex, slug);
                        for (Object v : list) {
                            // Each non-null entry is suggested through String.valueOf, so
                            // non-string version objects appear as their toString text.
                            if (v != null) builder.suggest(String.valueOf(v));
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}
        return builder.buildFuture();
    }

    /**
     * Checks registry names only, case-insensitively, owner by owner in the map's iteration order.
     * It returns the first owner whose slot 0 or 1 matches, so when two owners share a name, which
     * one wins depends on that order.
     */
    private static UUID findOwnerByRegisteredName(ServerLevel level, String registeredName) {
        Map<?, ?> all = DockyardSavedData.get(level).getAllDockyardsView();
        for (Object ownerObj : all.keySet()) {
            if (ownerObj instanceof UUID owner) {
                for (int slot = 0; slot < 2; slot++) {
                    String rn = ShipRegistryService.getSlotRegisteredName(level, owner, slot);
                    if (rn != null && !rn.isBlank() && registeredName.equalsIgnoreCase(rn)) {
                        return owner;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Registry names win over display names. A slot whose registry name matches is returned even
     * if the other slot's display name also matches.
     */
    private static int findOwnerSlotByRegisteredName(ServerLevel level, UUID owner, String registeredName) {
        // Prefer ShipRegistry meta
        for (int slot = 0; slot < 2; slot++) {
            String rn = ShipRegistryService.getSlotRegisteredName(level, owner, slot);
            if (rn != null && !rn.isBlank() && registeredName.equalsIgnoreCase(rn)) {
                return slot;
            }
        }
        // Fallback: try by ship display name
        CompoundTag data = DockyardSavedData.get(level).getDockyardData(owner);
        for (int slot = 0; slot < 2; slot++) {
            String key = "ship" + slot;
            if (data.m_128441_(key)) {
                CompoundTag tag = data.m_128469_(key);
                if (tag.m_128441_("displayName") && registeredName.equalsIgnoreCase(tag.m_128461_("displayName"))) {
                    return slot;
                }
            }
        }
        return -1;
    }

    // Ensure uniqueness within current Valkyrien Skies world by suffixing -N if conflict exists
    private static String makeUniqueSlug(ServerLevel level, String base) {
        // The base is sanitized again, so callers may pass raw text, and null or blank falls back
        // to "ship". Existing slugs go through the same sanitizer and are lowercased, so
        // comparisons ignore case.
        String baseSan = DockyardUpgradeLogic.sanitizeSlug(base);
        if (baseSan == null || baseSan.isBlank()) baseSan = "ship";
        java.util.Set<String> existingLower = new java.util.HashSet<>();
        // If the level does not provide a ship world, the set stays empty and the sanitized base
        // is returned as it is.
        if (level instanceof IShipObjectWorldServerProvider prov) {
            var world = prov.getShipObjectWorld();
            for (ServerShip s : world.getAllShips().getIdToShipData().values()) {
                // A ship whose slug cannot be read is skipped, and the scan goes on.
                try {
                    String sl = s.getSlug();
                    if (sl != null && !sl.isBlank()) {
                        existingLower.add(DockyardUpgradeLogic.sanitizeSlug(sl).toLowerCase(Locale.ROOT));
                    }
                } catch (Throwable ignored) {}
            }
        }

        if (!existingLower.contains(baseSan.toLowerCase(Locale.ROOT))) return baseSan;
        // Tries base-1 through base-9999 in order. For example, with frigate and frigate-1 taken,
        // the result is frigate-2.
        for (int i = 1; i <= 9999; i++) {
            String cand = baseSan + "-" + i;
            if (!existingLower.contains(cand.toLowerCase(Locale.ROOT))) {
                return cand;
            }
        }
        // Fallback with timestamp
        long t = System.currentTimeMillis() & 0xFFFFL;
        return baseSan + "-" + Long.toHexString(t);
    }
}
