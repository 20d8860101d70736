/*
 * Registers an operator-level command that searches a square area around the sender for
 * desert-like biomes and reports the largest connected patches. locate samples the surface biome
 * on a regular grid. It marks a sample as desert when its id is in the set from
 * buildDesertBiomeIdSet, then clusterize joins neighbouring marked cells with a breadth-first
 * flood fill. Clusters are ranked by cell count, and the top ones go to the sender and the server
 * log after a summary line.
 */
package com.misator.heavybullet.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.slf4j.Logger;

@net.minecraftforge.fml.common.Mod.EventBusSubscriber
public final class BiomesLocateCommand {
    private BiomesLocateCommand() {}
    private static final Logger LOGGER = LogUtils.getLogger();

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(
            Commands.m_82127_("heavybullet")
                .then(Commands.m_82127_("biomes")
                    .then(buildLocateCommand())
                )
        );
    }

    private static ArgumentBuilder<CommandSourceStack, ?> buildLocateCommand() {
        // Each optional argument hangs under the previous one, so step can only be given after
        // radius, and topN only after both. Omitted values default to radius 4096, step 96 and
        // topN 3. The argument types enforce 512 to 64000, 16 to 512 and 1 to 20.
        return Commands.m_82127_("locate")
            .requires(src -> src.m_6761_(2))  // OP level 2+
            .then(Commands.m_82127_("HBDesert")
                .executes(ctx -> locate(ctx.getSource(), /*radius*/4096, /*step*/96, /*topN*/3))
                .then(Commands.m_82129_("radius", IntegerArgumentType.integer(512, 64000))
                    .executes(ctx -> locate(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "radius"), 96, 3))
                    .then(Commands.m_82129_("step", IntegerArgumentType.integer(16, 512))
                        .executes(ctx -> locate(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "radius"), IntegerArgumentType.getInteger(ctx, "step"), 3))
                        .then(Commands.m_82129_("topN", IntegerArgumentType.integer(1, 20))
                            .executes(ctx -> locate(
                                ctx.getSource(),
                                IntegerArgumentType.getInteger(ctx, "radius"),
                                IntegerArgumentType.getInteger(ctx, "step"),
                                IntegerArgumentType.getInteger(ctx, "topN"))
                            )
                        )
                    )
                )
            );
    }

    private static int locate(CommandSourceStack src, int radius, int step, int topN) {
        ServerLevel level = src.m_81372_();
        if (level == null) {
            src.m_81352_(Component.m_237113_("No level."));
            return 0;
        }

        long t0 = System.nanoTime();
        // The desert set is rebuilt on each run from the current registry, so only biomes that are
        // actually registered can match.
        Set<ResourceLocation> desertBiomes = buildDesertBiomeIdSet(level.m_9598_());
        BlockPos origin = BlockPos.m_274446_(src.m_81371_());

        final int ox = origin.m_123341_();
        final int oz = origin.m_123343_();
        // Clamps step to at least 1 and radius to at least 128. This keeps the division and the
        // grid valid even when locate gets values outside the argument ranges.
        final int d = Math.max(1, step);
        final int r = Math.max(128, radius);

        final int minX = ox - r;
        final int minZ = oz - r;
        final int maxX = ox + r;
        final int maxZ = oz + r;

        // Samples per axis. With radius 4096 and step 96, the span is 8192, and 8192 / 96 = 85;
        // adding 1 gives 86 per axis and 7396 in all. The last sample sits at ox + 4064 because
        // the span is not a multiple of the step.
        final int nx = ((maxX - minX) / d) + 1;
        final int nz = ((maxZ - minZ) / d) + 1;

        // The mask is stored row by row at index zi * nx + xi, the same layout clusterize reads.
        boolean[] isDesert = new boolean[nx * nz];
        int samples = 0;
        int hits = 0;
        for (int zi = 0; zi < nz; zi++) {
            int z = minZ + zi * d;
            for (int xi = 0; xi < nx; xi++) {
                int x = minX + xi * d;
                // Each sample uses the top of the world-surface heightmap, so the biome is read at
                // the surface rather than at a fixed Y.
                int y = safeHeight(level, x, z);
                ResourceLocation biomeId = getBiomeId(level, x, y, z);
                // A null id, from a failed lookup or a holder without a key, counts as not desert.
                boolean desert = (biomeId != null && desertBiomes.contains(biomeId));
                isDesert[zi * nx + xi] = desert;
                samples++;
                if (desert) hits++;
            }
        }

        // Cluster desert cells (4-neighborhood), rank by cluster size
        List<Cluster> clusters = clusterize(isDesert, nx, nz, minX, minZ, d);
        // Sorts descending by cell count. List.sort is stable, so clusters of equal size keep
        // their scan order.
        clusters.sort(Comparator.<Cluster>comparingInt(c -> c.count).reversed());

        // If there are fewer clusters than topN, the list is just shorter. With no desert hits,
        // nothing is listed and 0 is returned.
        int outN = Math.min(topN, clusters.size());

        // Result summary
        double pct = (samples > 0) ? (100.0 * hits / samples) : 0.0;
        // The percentage is hits over samples: for example, 740 hits out of 7396 samples shows
        // 10.0.
        String summary = String.format(Locale.ROOT,
            "HBDesert locate: radius=%d, step=%d, samples=%d, desertHits=%d (%.1f%%), clusters=%d, top=%d",
            radius, step, samples, hits, pct, clusters.size(), outN
        );
        src.m_288197_(() -> Component.m_237113_(summary), false);

        // Server log for diagnostics
        LOGGER.info("[HeavyBullet][HBDesertLocate] startX={}, startZ={}, radius={}, step={}, grid={}x{}, samples={}, hits={} ({}%)",
            ox, oz, radius, step, nx, nz, samples, hits, String.format(Locale.ROOT, "%.1f", pct));

        // Top clusters
        for (int i = 0; i < outN; i++) {
            Cluster c = clusters.get(i);
            // Each cell stands for a step-by-step square, so area is cells times step squared. For
            // example, 10 cells at step 96 give 92160 blocks.
            int approxBlocks = c.count * d * d;
            // The centre is the integer midpoint of the cluster's bounding box. For an irregular
            // cluster it can fall outside the desert cells.
            int cx = (c.minX + c.maxX) / 2;
            int cz = (c.minZ + c.maxZ) / 2;
            // Extents run from the first sample point to the last. A one-cell or one-row cluster
            // therefore has extent 0, which is shown as 1.
            int w = Math.max(1, (c.maxX - c.minX));
            int h = Math.max(1, (c.maxZ - c.minZ));
            String line = String.format(Locale.ROOT,
                "#%d: nodes=%d, approxArea=%d blocks, bbox=[(%d,%d) .. (%d,%d)] size≈%dx%d, center≈(%d,%d)",
                i + 1, c.count, approxBlocks, c.minX, c.minZ, c.maxX, c.maxZ, w, h, cx, cz
            );
            src.m_288197_(() -> Component.m_237113_(line), false);
            LOGGER.info("[HeavyBullet][HBDesertLocate] {}", line);
        }

        long t1 = System.nanoTime();
        double ms = (t1 - t0) / 1_000_000.0;
        LOGGER.info("[HeavyBullet][HBDesertLocate] finished in {} ms", String.format(Locale.ROOT, "%.2f", ms));

        return outN;
    }

    // ====== Helpers ======

    /** Get height using WORLD_SURFACE on the server (lenient). */
    private static int safeHeight(LevelAccessor level, int x, int z) {
        try {
            return level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
        } catch (Throwable ignored) {
            // If reading the heightmap fails, Y falls back to 64, so the sample still gets a biome
            // lookup.
            return 64;
        }
    }

    /** Resolve biome id at given coordinates. */
    private static ResourceLocation getBiomeId(LevelAccessor level, int x, int y, int z) {
        try {
            Holder<Biome> h = level.m_204166_(new BlockPos(x, y, z));
            Optional<ResourceKey<Biome>> key = h.m_203543_();
            // A holder without a registry key yields an empty Optional, which is mapped to null.
            return key.map(ResourceKey::m_135782_).orElse(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** 4-neighborhood clustering on boolean mask. */
    private static List<Cluster> clusterize(boolean[] grid, int nx, int nz, int minX, int minZ, int step) {
        List<Cluster> out = new ArrayList<>();
        // Cells are marked visited when queued, not when processed. Each cell enters the queue at
        // most once, so nx * nz slots are enough for qx and qz.
        boolean[] vis = new boolean[grid.length];
        int[] qx = new int[nx * nz];
        int[] qz = new int[nx * nz];

        for (int zi = 0; zi < nz; zi++) {
            for (int xi = 0; xi < nx; xi++) {
                int idx = zi * nx + xi;
                // Starts a new cluster only at a desert cell that no earlier flood fill has
                // absorbed. head and tail restart at 0, reusing the queue arrays.
                if (vis[idx] || !grid[idx]) continue;

                // BFS
                int head = 0, tail = 0;
                qx[tail] = xi; qz[tail] = zi; tail++;
                vis[idx] = true;

                Cluster c = new Cluster();
                // The bounds start at the seed's world coordinates. They widen as each dequeued
                // cell is converted back with minX + index * step.
                c.minX = minX + xi * step; c.maxX = c.minX;
                c.minZ = minZ + zi * step; c.maxZ = c.minZ;

                while (head < tail) {
                    int cx = qx[head], cz = qz[head]; head++;
                    c.count++;
                    int wx = minX + cx * step;
                    int wz = minZ + cz * step;

                    if (wx < c.minX) c.minX = wx;
                    if (wx > c.maxX) c.maxX = wx;
                    if (wz < c.minZ) c.minZ = wz;
                    if (wz > c.maxZ) c.maxZ = wz;

                    // 4 neighbors
                    // left
                    if (cx > 0) {
                        // Only edge neighbours are checked, so cells touching only at a corner end
                        // up in separate clusters. For example, desert at (0,0) and (1,1) gives
                        // two one-cell clusters.
                        int nIdx = cz * nx + (cx - 1);
                        if (!vis[nIdx] && grid[nIdx]) { vis[nIdx] = true; qx[tail] = cx - 1; qz[tail] = cz; tail++; }
                    }
                    // right
                    if (cx + 1 < nx) {
                        int nIdx = cz * nx + (cx + 1);
                        if (!vis[nIdx] && grid[nIdx]) { vis[nIdx] = true; qx[tail] = cx + 1; qz[tail] = cz; tail++; }
                    }
                    // up
                    if (cz > 0) {
                        int nIdx = (cz - 1) * nx + cx;
                        if (!vis[nIdx] && grid[nIdx]) { vis[nIdx] = true; qx[tail] = cx; qz[tail] = cz - 1; tail++; }
                    }
                    // down
                    if (cz + 1 < nz) {
                        int nIdx = (cz + 1) * nx + cx;
                        if (!vis[nIdx] && grid[nIdx]) { vis[nIdx] = true; qx[tail] = cx; qz[tail] = cz + 1; tail++; }
                    }
                }
                out.add(c);
            }
        }
        return out;
    }

    /**
     * count is the number of grid cells. The bounds are the world X and Z of the outermost sample
     * points, not block edges.
     */
    private static final class Cluster {
        int count = 0;
        int minX, minZ, maxX, maxZ;
    }

    // ===== Build the set of known desert-like biome ids that are present in the registry =====
    private static Set<ResourceLocation> buildDesertBiomeIdSet(RegistryAccess access) {
        // Candidate ids; any that are absent from the registry are dropped below.
        Set<String> ids = new HashSet<>(Arrays.asList(
            // Vanilla
            "minecraft:desert",
            "minecraft:badlands",
            "minecraft:eroded_badlands",
            "minecraft:wooded_badlands",
            // BoP
            "biomesoplenty:lush_desert",
            "biomesoplenty:dryland",
            "biomesoplenty:scrubland",
            "biomesoplenty:shrubland",
            "biomesoplenty:wasteland",
            // WWG
            "biomeswevegone:mojave_desert",
            "biomeswevegone:windswept_desert",
            "biomeswevegone:rugged_badlands",
            "biomeswevegone:sierra_badlands",
            "biomeswevegone:atacama_outback",
            // STILL LIFE
            "still_life:arid_desert",
            "still_life:semiarid_desert",
            "still_life:wooded_semiarid_desert",
            // Terralith common desert-like
            "terralith:ancient_sands",
            "terralith:desert_canyon",
            "terralith:desert_oasis",
            "terralith:desert_spires",
            "terralith:gravel_desert",
            "terralith:lush_desert",
            "terralith:red_oasis",
            "terralith:sandstone_valley",
            "terralith:bryce_canyon",
            "terralith:white_mesa",
            "terralith:warped_mesa"
        ));

        Set<ResourceLocation> out = new HashSet<>();
        // If the registry cannot be read, the outer catch leaves the set empty. Every sample then
        // counts as not desert, and no clusters are found.
        try {
            Registry<Biome> reg = access.m_175515_(Registries.f_256952_);
            Set<ResourceLocation> present = reg.m_214010_().stream()
                .map(ResourceKey::m_135782_)
                .collect(Collectors.toSet());
            for (String s : ids) {
                try {
                    // A candidate that fails to parse as an id is skipped without affecting the
                    // others.
                    ResourceLocation id = new ResourceLocation(s);
                    if (present.contains(id)) out.add(id);
                } catch (Throwable ignored) { /* skip invalid */ }
            }
        } catch (Throwable ignored) {}

        LOGGER.info("[HeavyBullet][HBDesertLocate] active desert-like biomes (present in registry) = {}", out);
        return out;
    }
}
