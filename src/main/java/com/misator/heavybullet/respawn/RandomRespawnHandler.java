/*
 * Runs a server-side random respawn. When a qualifying death occurs, a SearchTask keyed by the
 * player's UUID is put in TASKS, centred on the death spot or on a stored fallback position, and a
 * reserve spot closer than minDist to that centre is chosen at once. On each later server tick the
 * task samples a point between minDist and a growing radius, forces the chunks around it, waits
 * the configured delay, then makes a batch of local tries. Once a final spot is found, the respawn
 * event or a later tick moves the player there and clears the stored death and reserve data; a
 * timeout or running out of attempts fails the task. A periodic tick handler and the
 * dimension-travel handler keep the fallback position in the player's persistent data up to date.
 */
package com.misator.heavybullet.respawn;

import com.misator.heavybullet.backpack.protectedslots.ReviveMeFinalDeathFlag;
import com.misator.heavybullet.config.ModConfigHandler;
import com.misator.heavybullet.respawn.network.S2CRandomRespawnStatusPacket;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RandomRespawnHandler {
    private RandomRespawnHandler() {}

    private static final Logger LOGGER = LoggerFactory.getLogger("HeavyBulletRandomRespawn");

    /**
     * Number of local tries made for a ready centre in one tick, capped by the attempts still
     * left.
     */
    private static final int LOCAL_ATTEMPTS_PER_BATCH = 5;

    /**
     * Minimum gap, in level ticks, between two late teleport attempts for a found final position;
     * shouldCheckTeleport compares against it.
     */
    private static final int CHECK_INTERVAL_TICKS = 20;

    /**
     * Lifetime limit of 1200 ticks, counted from startTick; a task older than this without a final
     * position is failed, but one that already has finalPos keeps waiting for its teleport.
     */
    private static final int FAILSAFE_MAX_TOTAL_TICKS = 20 * 60;

    /**
     * Positions whose X and Z are both within 4 of zero count as near origin; such death spots are
     * swapped for the fallback, and validateOrNearestSafe searches around (8, y, 8) instead.
     */
    private static final int ORIGIN_GUARD_RADIUS = 4;

    /**
     * Number of random draws searchReserveLoadedOnly makes before giving up with null.
     */
    private static final int RESERVE_ATTEMPTS_LIMIT = 200;

    /**
     * The periodic tick handler rewrites the fallback at most once per 1200 ticks; leaving for
     * another dimension writes it at once.
     */
    private static final int FALLBACK_SAVE_INTERVAL_TICKS = 20 * 60;

    /**
     * After each 20 attempts at one radius, currentMaxDist grows by 256 but never past 10000; a
     * start of 1000 becomes 1256 after attempt 20 and 1512 after attempt 40.
     */
    private static final int RR_EXPAND_STEP_BLOCKS = 256;
    private static final int RR_EXPAND_CAP_10000 = 10000;
    private static final int RR_EXPAND_ATTEMPTS_PER_RADIUS = 20;

    /**
     * All of this handler's data lives in one compound under this key in the player's persistent
     * data; the death, reserve and fallback keys below are entries of that compound.
     */
    private static final String NBT_ROOT_KEY = "heavybullet_random_respawn";

    private static final String NBT_DEATH_X = "death_x";
    private static final String NBT_DEATH_Y = "death_y";
    private static final String NBT_DEATH_Z = "death_z";
    private static final String NBT_DEATH_DIM = "death_dim";
    private static final String NBT_DEATH_VALID = "death_valid";

    private static final String NBT_RESERVE_X = "reserve_x";
    private static final String NBT_RESERVE_Y = "reserve_y";
    private static final String NBT_RESERVE_Z = "reserve_z";
    private static final String NBT_RESERVE_VALID = "reserve_valid";

    private static final String NBT_FALLBACK_X = "fallback_ow_x";
    private static final String NBT_FALLBACK_Y = "fallback_ow_y";
    private static final String NBT_FALLBACK_Z = "fallback_ow_z";
    private static final String NBT_FALLBACK_VALID = "fallback_ow_valid";
    private static final String NBT_FALLBACK_LAST_SAVE_TICK = "fallback_ow_last_tick";

    private static final String REVIVEME_MODID = "revive_me";

    /**
     * A task stays RUNNING until a final teleport (FINISHED) or a failure by timeout or exhausted
     * attempts (FAILED); onServerTick removes any task that is not RUNNING. RESERVE_DONE means the
     * player was moved to the reserve spot at respawn, and FINAL_DONE ends the task.
     */
    private enum Stage { RUNNING, FINISHED, FAILED }
    private enum TeleportStage { NONE, RESERVE_DONE, FINAL_DONE }

    /**
     * One sampled centre whose surrounding chunks are forced; readyTick is the first tick when
     * local tries may start, and delayApplied is false for a zero delay, so tries then begin on
     * the next step.
     */
    private static final class PendingCenter {
        BlockPos center;
        Set<Long> forcedChunks;
        long readyTick;
        boolean delayApplied;
    }

    /**
     * Per-player search state, built by createTask and changed only by the tick and respawn
     * handlers. centerPos is the point all distances are measured from; currentMaxDist starts at
     * the configured maximum, capped at 10000, and is raised by maybeExpandVariantA.
     */
    private static final class SearchTask {
        final UUID playerId;
        ServerLevel level;
        BlockPos centerPos;

        final int minDist;
        final int configMaxDist;
        final int maxAttempts;
        final int localRadius;
        final int forceDelayTicks;

        final long startTick;
        int attemptsDone = 0;

        /**
         * Set once a candidate at least minDist from centerPos is found; after that no more search
         * steps run and the task only waits for the teleport.
         */
        BlockPos finalPos = null;

        /**
         * Centre being worked on, or null when the next search step must pick a new one.
         */
        PendingCenter current = null;

        /**
         * Chunks forced around the centre where finalPos was found; they are kept instead of being
         * released after the batch, until cleanupFinalForcedChunks releases them.
         */
        Set<Long> finalForcedChunks = null;

        /**
         * -1 means no late teleport check has run yet, so the first check happens at once.
         */
        long lastTeleportCheckTick = -1L;

        BlockPos reservePos = null;
        Stage stage = Stage.RUNNING;
        TeleportStage teleportStage = TeleportStage.NONE;

        int currentMaxDist;
        /**
         * attemptsDone at the last radius change; the difference from attemptsDone decides when to
         * expand.
         */
        int attemptsAtCurrentRadiusStart = 0;
        /**
         * -1 means the searching status has not been sent yet.
         */
        long lastStatusSearchingTick = -1L;

        SearchTask(UUID playerId, ServerLevel level, BlockPos centerPos,
                   int minDist, int configMaxDist, int maxAttempts, int localRadius, int forceDelayTicks,
                   long startTick, int currentMaxDist) {
            this.playerId = playerId;
            this.level = level;
            this.centerPos = centerPos;
            this.minDist = minDist;
            this.configMaxDist = configMaxDist;
            this.maxAttempts = maxAttempts;
            this.localRadius = localRadius;
            this.forceDelayTicks = forceDelayTicks;
            this.startTick = startTick;
            this.currentMaxDist = currentMaxDist;
        }
    }

    /**
     * Active tasks keyed by player UUID, at most one per player: the death and clone handlers and
     * createTask each check for an existing entry first.
     */
    private static final Map<UUID, SearchTask> TASKS = new HashMap<>();

    /**
     * Starts a task when a server player dies with the feature on, the GameRules.f_46133_ rule off
     * and isRealDeathForRR true. The death position and level are saved first. If the death level
     * matches isNether or isEnd, the centre becomes the stored fallback in the Level.f_46428_
     * level, and without a fallback no task starts. Otherwise the death spot is the centre,
     * replaced by the fallback only when it is near origin and a fallback exists. A reserve spot
     * is then chosen and stored or cleared, and the client is told the starting radius.
     */
    @SubscribeEvent
    public static void onLivingDeathStartRR(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!ModConfigHandler.COMMON.randomRespawnEnabled.get()) return;

        if (keepInventory(player)) return;

        if (!isRealDeathForRR(player)) return;

        // onPlayerClone makes the same check, so whichever handler runs first creates the task and
        // the other returns here without resetting it.
        if (TASKS.containsKey(player.m_20148_())) return;

        BlockPos death = player.m_20183_();
        saveDeathPos(player, death, player.m_284548_());

        BlockPos centerPos;
        ServerLevel targetLevel;

        if (isNether(player.m_284548_()) || isEnd(player.m_284548_())) {
            BlockPos fb = loadFallbackOverworldPos(player);
            if (fb == null) {
                LOGGER.info("[RR] Death in {} but fallback_ow is missing -> RR not started. uuid={}",
                        player.m_284548_().m_46472_().m_135782_(), player.m_20148_());
                return;
            }
            centerPos = fb;
            // From here the task runs in the Level.f_46428_ level, not in the level where the
            // player died.
            targetLevel = player.f_8924_.m_129880_(Level.f_46428_);
        } else {
            centerPos = death;
            // A death within 4 blocks of 0,0 on both axes uses the fallback when one is stored; if
            // none is, the near-origin spot is kept as the centre.
            if (centerPos == null || isNearOrigin(centerPos)) {
                BlockPos fb = loadFallbackOverworldPos(player);
                if (fb != null) centerPos = fb;
            }
            if (centerPos == null) return;
            targetLevel = player.m_284548_();
        }

        SearchTask task = createTask(player, centerPos, targetLevel);
        if (task == null) return;

        // The reserve entries in persistent data are written or removed so that they match
        // task.reservePos.
        task.reservePos = searchReserveLoadedOnly(task);
        if (task.reservePos != null) saveReservePos(player, task.reservePos);
        else clearReservePos(player);

        // The number sent is the starting search radius, e.g. "1000" for a configured maximum of
        // 1000.
        S2CRandomRespawnStatusPacket.send(player, "heavybullet.rr.started", String.valueOf(task.currentMaxDist));
    }

    /**
     * At the end of each server tick, for every player in the level isOverworld matches, copies
     * the current position into the fallback entries once 1200 ticks have passed since the stored
     * save tick. An exception for one player is swallowed, so the loop still goes on to the next
     * player.
     */
    @SubscribeEvent
    public static void onServerTickSaveFallback(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        ServerLevel overworld = server.m_129880_(Level.f_46428_);
        if (overworld == null) return;

        // The Level.f_46428_ level's tick value is used for every player, the same source
        // onTravelToDimension stores, so the interval check compares values from one counter.
        long nowTick = overworld.m_46467_();

        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            try {
                if (!isOverworld(sp.m_284548_())) continue;

                CompoundTag root = sp.getPersistentData();
                CompoundTag hb = root.m_128469_(NBT_ROOT_KEY);

                long lastTick = hb.m_128454_(NBT_FALLBACK_LAST_SAVE_TICK);
                if (nowTick - lastTick < FALLBACK_SAVE_INTERVAL_TICKS) continue;

                BlockPos p = sp.m_20183_();
                hb.m_128405_(NBT_FALLBACK_X, p.m_123341_());
                hb.m_128405_(NBT_FALLBACK_Y, p.m_123342_());
                hb.m_128405_(NBT_FALLBACK_Z, p.m_123343_());
                hb.m_128379_(NBT_FALLBACK_VALID, true);
                hb.m_128356_(NBT_FALLBACK_LAST_SAVE_TICK, nowTick);

                // Writing hb back under the root key keeps the change in root even if m_128469_
                // returned a compound that root did not yet hold.
                root.m_128365_(NBT_ROOT_KEY, hb);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Stores the departure position as the fallback when a player leaves the Level.f_46428_ level
     * for one matched by isNether or isEnd, so a later death there has a centre. Travel in any
     * other direction leaves the fallback untouched. The save tick is updated as well, so the
     * periodic handler waits another 1200 ticks before overwriting it.
     */
    @SubscribeEvent
    public static void onTravelToDimension(EntityTravelToDimensionEvent e) {
        // Fired before the move, so the player still stands at the departure point.
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        try {
            ServerLevel from = sp.m_284548_();
            ServerLevel to = sp.f_8924_.m_129880_(e.getDimension());
            if (from == null || to == null) return;

            boolean toNetherOrEnd = isNether(to) || isEnd(to);
            if (toNetherOrEnd && isOverworld(from)) {
                BlockPos p = sp.m_20183_();
                CompoundTag root = sp.getPersistentData();
                CompoundTag hb = root.m_128469_(NBT_ROOT_KEY);
                hb.m_128405_(NBT_FALLBACK_X, p.m_123341_());
                hb.m_128405_(NBT_FALLBACK_Y, p.m_123342_());
                hb.m_128405_(NBT_FALLBACK_Z, p.m_123343_());
                hb.m_128379_(NBT_FALLBACK_VALID, true);
                ServerLevel overworld = sp.f_8924_.m_129880_(Level.f_46428_);
                if (overworld != null) {
                    hb.m_128356_(NBT_FALLBACK_LAST_SAVE_TICK, overworld.m_46467_());
                }
                root.m_128365_(NBT_ROOT_KEY, hb);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Second entry point for the same start logic, run on the clone made after a death. It reads
     * the death position, level and fallback from the original player but saves data onto, and
     * keys the task by, the new one. When the feature is off it clears the stored death and
     * reserve data. Unlike the death handler it sends no started status.
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone e) {
        if (!e.isWasDeath()) return;
        if (!(e.getEntity() instanceof ServerPlayer newPlayer)) return;
        if (!(e.getOriginal() instanceof ServerPlayer original)) return;

        if (!ModConfigHandler.COMMON.randomRespawnEnabled.get()) {
            clearDeathAndReserve(newPlayer);
            return;
        }

        if (keepInventory(newPlayer)) return;
        // isRealDeathForRR is given the original player, so ReviveMeFinalDeathFlag is consulted
        // for the entity that died.
        if (!isRealDeathForRR(original)) return;

        if (TASKS.containsKey(newPlayer.m_20148_())) return;

        BlockPos death = original.m_20183_();
        saveDeathPos(newPlayer, death, original.m_284548_());

        BlockPos centerPos;
        ServerLevel targetLevel;

        if (isNether(original.m_284548_()) || isEnd(original.m_284548_())) {
            BlockPos fb = loadFallbackOverworldPos(original);
            if (fb == null) {
                LOGGER.info("[RR] Clone death in {} but fallback_ow is missing -> RR not started. uuid={}",
                        original.m_284548_().m_46472_().m_135782_(), newPlayer.m_20148_());
                return;
            }
            centerPos = fb;
            targetLevel = newPlayer.f_8924_.m_129880_(Level.f_46428_);
        } else {
            centerPos = original.m_20183_();
            if (centerPos == null || isNearOrigin(centerPos)) {
                BlockPos fb = loadFallbackOverworldPos(original);
                if (fb != null) centerPos = fb;
            }
            if (centerPos == null) return;
            targetLevel = original.m_284548_();
        }

        SearchTask task = createTask(newPlayer, centerPos, targetLevel);
        if (task == null) return;

        task.reservePos = searchReserveLoadedOnly(task);
        if (task.reservePos != null) saveReservePos(newPlayer, task.reservePos);
        else clearReservePos(newPlayer);
    }

    /**
     * Resends the started status with the current radius to a player who already has a task; does
     * nothing for a null player or one without a task.
     */
    public static void startUiSession(ServerPlayer player) {
        if (player == null) return;
        SearchTask task = TASKS.get(player.m_20148_());
        if (task == null) return;
        S2CRandomRespawnStatusPacket.send(player, "heavybullet.rr.started", String.valueOf(task.currentMaxDist));
    }

    /**
     * On respawn, moves the player straight to finalPos if one was already found and ends the
     * task; otherwise moves them to the reserve spot once and leaves the search running, so
     * onServerTick can move them later. Without a task, leftover death and reserve data are
     * cleared. A failed teleport leaves the stage unchanged, so a later tick can retry.
     */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        if (!ModConfigHandler.COMMON.randomRespawnEnabled.get()) {
            clearDeathAndReserve(sp);
            return;
        }

        SearchTask task = TASKS.get(sp.m_20148_());
        if (task == null) {
            clearDeathAndReserve(sp);
            return;
        }

        // FINISHED or FAILED tasks are left for onServerTick to remove.
        if (task.stage != Stage.RUNNING) return;

        if (task.finalPos != null) {
            boolean ok = safeTeleport(sp, task.finalPos, "respawn_final");
            if (ok) {
                task.teleportStage = TeleportStage.FINAL_DONE;
                task.stage = Stage.FINISHED;
                S2CRandomRespawnStatusPacket.send(sp, "heavybullet.rr.success");
                clearDeathAndReserve(sp);
                // The final chunks are released here; the task itself is dropped on the next tick
                // because its stage is no longer RUNNING.
                cleanupFinalForcedChunks(task);
            }
            return;
        }

        // The reserve teleport happens at most once per task; RESERVE_DONE later selects the
        // "late_final" phase name for the final move.
        if (task.reservePos != null && task.teleportStage == TeleportStage.NONE) {
            boolean ok = safeTeleport(sp, task.reservePos, "respawn_reserve");
            if (ok) task.teleportStage = TeleportStage.RESERVE_DONE;
        }
    }

    /**
     * Releases the chunk sets held by each task, then empties the map.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent e) {
        for (SearchTask task : TASKS.values()) {
            cleanupAllChunks(task);
        }
        TASKS.clear();
    }

    /**
     * Drives every task once at the end of each server tick, in this order: drop tasks that are
     * not running, fail tasks past the 1200-tick lifetime without a final spot, send the periodic
     * searching status, run one search step, try the late teleport at most every 20 ticks, and
     * fail tasks whose attempts ran out. Entries are removed with it.remove() because they are
     * dropped while iterating the map's values.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        if (TASKS.isEmpty()) return;

        Iterator<SearchTask> it = TASKS.values().iterator();
        while (it.hasNext()) {
            SearchTask task = it.next();

            if (task.stage != Stage.RUNNING) {
                cleanupFinalForcedChunks(task);
                it.remove();
                continue;
            }

            // sp may be null; the search still advances, but status messages, data clearing and
            // teleports are skipped.
            ServerPlayer sp = task.level.m_7654_().m_6846_().m_11259_(task.playerId);
            long now = task.level.m_46467_();

            // life counts ticks of the task's own level since startTick; startTick 5000 and now
            // 6201 give 1201, which is over 1200 and fails a task that still has no finalPos.
            long life = now - task.startTick;
            if (life > FAILSAFE_MAX_TOTAL_TICKS && task.finalPos == null) {
                LOGGER.info("[RR] FAILSAFE exceeded: attempts={}, finalPos=null -> FAIL", task.attemptsDone);
                cleanupAllChunks(task);
                task.stage = Stage.FAILED;

                if (sp != null) {
                    S2CRandomRespawnStatusPacket.send(sp, "heavybullet.rr.failed_timeout");
                    clearDeathAndReserve(sp);
                }

                it.remove();
                continue;
            }

            if (sp != null) {
                maybeSendSearching(task, sp, now);
            }

            // A search step and the late teleport can both run in one tick, so a spot found in
            // this step may be teleported to at once, because lastTeleportCheckTick starts at -1.
            if (task.finalPos == null && task.attemptsDone < task.maxAttempts) {
                runSearchStep(task, now, sp);
            }

            if (task.finalPos != null && task.teleportStage != TeleportStage.FINAL_DONE) {
                if (shouldCheckTeleport(task, now)) {
                    // When sp is null, m_21224_ is true for it, or the teleport fails, the check
                    // tick is still recorded below, so the next try waits 20 ticks.
                    if (sp != null && !sp.m_21224_()) {
                        boolean ok = safeTeleport(sp, task.finalPos, task.teleportStage == TeleportStage.RESERVE_DONE ? "late_final" : "late_final_direct");
                        if (ok) {
                            task.teleportStage = TeleportStage.FINAL_DONE;
                            task.stage = Stage.FINISHED;
                            S2CRandomRespawnStatusPacket.send(sp, "heavybullet.rr.success");
                            clearDeathAndReserve(sp);
                            cleanupFinalForcedChunks(task);
                            it.remove();
                            continue;
                        }
                    }
                    task.lastTeleportCheckTick = now;
                }
            }

            // Reached when the last batch used up maxAttempts without a hit; for maxAttempts 12
            // that happens after batches of 5, 5 and 2.
            if (task.finalPos == null && task.attemptsDone >= task.maxAttempts) {
                LOGGER.info("[RR] Attempts exhausted: maxAttempts={}, stage=FAILED", task.maxAttempts);
                cleanupAllChunks(task);
                task.stage = Stage.FAILED;

                if (sp != null) {
                    S2CRandomRespawnStatusPacket.send(sp, "heavybullet.rr.failed_attempts");
                    clearDeathAndReserve(sp);
                }

                it.remove();
            }
        }
    }

    /**
     * One step of the search, run at most once per tick per task. With no current centre it
     * samples one between minDist and currentMaxDist from centerPos, forces the chunks around it
     * and returns, so tries start on a later tick. Once the centre is ready it makes up to five
     * local tries, each counted as an attempt whether or not a spot came back. A hit must also be
     * at least minDist from centerPos; on a hit the centre's forced chunks pass to
     * finalForcedChunks, otherwise they are released and the next step picks a fresh centre.
     */
    private static void runSearchStep(SearchTask task, long now, ServerPlayer playerForMsg) {
        if (task.finalPos != null) return;
        if (task.attemptsDone >= task.maxAttempts) return;

        // Expansion is checked before a centre is picked, so a new radius applies from the next
        // centre sampled.
        maybeExpandVariantA(task, playerForMsg);

        if (task.current == null) {
            BlockPos center = chooseCenter(task.level.m_213780_(), task.centerPos, task.minDist, task.currentMaxDist);

            PendingCenter pc = new PendingCenter();
            pc.center = center;
            pc.forcedChunks = forceChunks(task.level, center, task.localRadius);
            pc.readyTick = now + task.forceDelayTicks;
            // A delay of 40 at now 1000 gives readyTick 1040; with a zero delay, delayApplied is
            // false and tries start on the next step.
            pc.delayApplied = task.forceDelayTicks > 0;

            task.current = pc;
            return;
        }

        if (task.current.delayApplied && now < task.current.readyTick) return;

        int remaining = task.maxAttempts - task.attemptsDone;
        int batchAttempts = Math.min(LOCAL_ATTEMPTS_PER_BATCH, remaining);

        for (int i = 0; i < batchAttempts; i++) {
            BlockPos candidate = tryLocal(task.level, task.current.center, task.localRadius);
            task.attemptsDone++;

            if (candidate != null) {
                // Local tries can land closer than minDist when the centre lies near that edge:
                // minDist 500, a centre drawn 502 away and localRadius 16 allow a candidate 486
                // away, which is rejected here.
                long dist2 = dist2SqrXZ(task.centerPos, candidate);
                long min2 = (long) task.minDist * (long) task.minDist;
                if (dist2 >= min2) {
                    task.finalPos = candidate;
                    task.finalForcedChunks = task.current.forcedChunks;
                    LOGGER.info("[RR] Found finalPos: attemptsDone={}, currentMaxDist={}, pos={}",
                            task.attemptsDone, task.currentMaxDist, candidate.m_123344_());
                    if (playerForMsg != null) {
                        S2CRandomRespawnStatusPacket.send(playerForMsg, "heavybullet.rr.found");
                    }
                    break;
                }
            }
        }

        // On a miss the chunks are released now; on a hit they were handed to finalForcedChunks
        // and stay forced until cleanupFinalForcedChunks runs.
        if (task.finalPos == null) {
            unforceChunks(task.level, task.current.forcedChunks);
        }

        task.current = null;
    }

    // Widens the search radius step by step once enough attempts failed at the current radius.
    private static void maybeExpandVariantA(SearchTask task, ServerPlayer playerForMsg) {
        if (task == null) return;
        if (task.currentMaxDist >= RR_EXPAND_CAP_10000) return;

        // progressed counts attempts since the last radius change; with attemptsDone 40 and
        // attemptsAtCurrentRadiusStart 20 it is 20, enough to expand.
        int progressed = task.attemptsDone - task.attemptsAtCurrentRadiusStart;
        if (progressed < RR_EXPAND_ATTEMPTS_PER_RADIUS) return;

        int before = task.currentMaxDist;
        // Growth stops at 10000: from 9900 the step gives min(10000, 10156) = 10000, and
        // afterwards the cap check at the top returns early.
        int after = Math.min(RR_EXPAND_CAP_10000, before + RR_EXPAND_STEP_BLOCKS);
        if (after <= before) return;

        task.currentMaxDist = after;
        task.attemptsAtCurrentRadiusStart = task.attemptsDone;
        LOGGER.info("[RR] Expand radius: {} -> {} (attemptsDone={})", before, after, task.attemptsDone);
        if (playerForMsg != null) {
            S2CRandomRespawnStatusPacket.send(playerForMsg, "heavybullet.rr.expand", String.valueOf(after));
        }
    }

    /**
     * Sends the searching status with the current radius at most once per 40 ticks while the task
     * is running without a final position; the first call sends at once because the stored tick
     * starts at -1.
     */
    private static void maybeSendSearching(SearchTask task, ServerPlayer sp, long now) {
        if (task == null || sp == null) return;
        if (task.finalPos != null || task.stage != Stage.RUNNING) return;

        if (task.lastStatusSearchingTick >= 0L && now - task.lastStatusSearchingTick < 40L) return;

        task.lastStatusSearchingTick = now;
        S2CRandomRespawnStatusPacket.send(sp, "heavybullet.rr.searching", String.valueOf(task.currentMaxDist));
    }

    /**
     * Picks a spot closer than minDist to centerPos, used at respawn while the main search goes
     * on. Distances are drawn between innerMin and maxRadius; a draw is skipped when its base
     * fails m_46749_ or its heightmap position fails isSafe or m_45527_. Returns the first match
     * within 200 draws, or null.
     */
    private static BlockPos searchReserveLoadedOnly(SearchTask task) {
        // innerMin is 8, or minDist when that is smaller; for minDist 100 the draws range from 8
        // to 99, while for minDist 5 both bounds are 5.
        int innerMin = Math.min(8, task.minDist);
        int maxRadius = Math.max(innerMin, task.minDist - 1);
        if (maxRadius < innerMin) return null;

        long min2 = (long) task.minDist * (long) task.minDist;
        RandomSource rng = task.level.m_213780_();

        for (int i = 0; i < RESERVE_ATTEMPTS_LIMIT; i++) {
            double angle = rng.m_188500_() * Math.PI * 2.0;
            double dist = innerMin + rng.m_188500_() * (maxRadius - innerMin);

            int dx = Mth.m_14107_(Math.cos(angle) * dist);
            int dz = Mth.m_14107_(Math.sin(angle) * dist);

            BlockPos base = task.centerPos.m_7918_(dx, 0, dz);

            // Rounding the offsets to ints can move a point outward, so each base is checked
            // against minDist before any block lookups.
            if (dist2SqrXZ(task.centerPos, base) >= min2) continue;
            if (!task.level.m_46749_(base)) continue;

            BlockPos top = task.level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, base);
            BlockPos feet = top;
            BlockPos head = feet.m_7494_();
            BlockPos below = feet.m_7495_();

            if (!isSafe(task.level, feet, head, below)) continue;
            if (!task.level.m_45527_(feet)) continue;

            // The returned feet position is checked against minDist once more, so only a spot
            // strictly inside it is returned.
            if (dist2SqrXZ(task.centerPos, feet) < min2) return feet;
        }
        return null;
    }

    /**
     * Reads the five config values and builds a task only if the feature is on, the maximum
     * exceeds the minimum by at least 1 and at least one attempt is allowed; an existing task for
     * the player is returned instead of a new one. localRadius is raised to at least 1 and the
     * delay to at least 0. The start tick comes from the target level, the same level whose ticks
     * onServerTick compares against.
     */
    private static SearchTask createTask(ServerPlayer sp, BlockPos centerPos, ServerLevel lvl) {
        if (sp == null || centerPos == null || lvl == null) return null;

        int minD = ModConfigHandler.COMMON.randomRespawnMinDistance.get();
        int maxD = ModConfigHandler.COMMON.randomRespawnMaxDistance.get();
        int maxAttempts = ModConfigHandler.COMMON.randomRespawnMaxTries.get();
        int localRadius = ModConfigHandler.COMMON.randomRespawnTriesRadius.get();
        int forceDelay = ModConfigHandler.COMMON.randomRespawnForceDelayTicks.get();

        if (!ModConfigHandler.COMMON.randomRespawnEnabled.get()) return null;
        if (maxD < minD + 1) return null;
        if (maxAttempts < 1) return null;

        SearchTask existing = TASKS.get(sp.m_20148_());
        if (existing != null) return existing;

        // Configured maximums above 10000 start at 10000 and never expand, because
        // maybeExpandVariantA returns once currentMaxDist reaches the cap.
        int startRadius = Math.min(RR_EXPAND_CAP_10000, maxD);

        SearchTask task = new SearchTask(
                sp.m_20148_(),
                lvl,
                centerPos,
                minD,
                maxD,
                maxAttempts,
                Math.max(1, localRadius),
                Math.max(0, forceDelay),
                lvl.m_46467_(),
                startRadius
        );

        TASKS.put(sp.m_20148_(), task);
        return task;
    }

    /**
     * Resolves target to a standing spot via validateOrNearestSafe, in the task's level or,
     * without a task, the player's own level, and moves the player there. Returns false without
     * moving for null input, when m_21224_ is true for the player, or when no spot is found; the
     * callers then keep the task running and retry.
     */
    private static boolean safeTeleport(ServerPlayer sp, BlockPos target, String phase) {
        if (sp == null || target == null) return false;
        if (sp.m_21224_()) return false;

        SearchTask owner = TASKS.get(sp.m_20148_());
        ServerLevel lvl = owner != null ? owner.level : sp.m_284548_();
        BlockPos safe = validateOrNearestSafe(lvl, target);
        if (safe == null) {
            LOGGER.info("[RR] safeTeleport failed: phase={}, target=({}, {}, {}), resolvedSafe=null",
                    phase, target.m_123341_(), target.m_123342_(), target.m_123343_());
            return false;
        }

        // The player is placed at the block's horizontal centre and 0.1 above its Y; feet (100,
        // 64, -20) give (100.5, 64.1, -19.5).
        sp.m_8999_(lvl, safe.m_123341_() + 0.5, safe.m_123342_() + 0.1, safe.m_123343_() + 0.5,
                sp.m_146908_(), sp.m_146909_());
        return true;
    }

    /**
     * Near-origin targets first go to a random search within 32 around (8, y, 8), with y at least
     * 8 above m_141937_(). Otherwise the heightmap position at base is used if isSafe passes, and
     * failing that a random search within 48 around base.
     */
    private static BlockPos validateOrNearestSafe(ServerLevel level, BlockPos base) {
        if (base == null) return null;

        if (isNearOrigin(base)) {
            BlockPos fb = nearestSafeAround(level, new BlockPos(8, Math.max(base.m_123342_(), level.m_141937_() + 8), 8), 32);
            if (fb != null) return fb;
        }

        BlockPos feet = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, base);
        BlockPos head = feet.m_7494_();
        BlockPos below = feet.m_7495_();
        if (isSafe(level, feet, head, below)) return feet;

        return nearestSafeAround(level, base, 48);
    }

    /**
     * Up to 128 random draws at distances from 4 to 4 + radius around center, e.g. 4 to 36 for
     * radius 32; the first heightmap position whose base passes m_46749_ and which passes isSafe
     * is returned. Unlike tryLocal, it does not require m_45527_.
     */
    private static BlockPos nearestSafeAround(ServerLevel level, BlockPos center, int radius) {
        if (center == null) return null;

        RandomSource rng = level.m_213780_();
        for (int i = 0; i < 128; i++) {
            double a = rng.m_188500_() * Math.PI * 2.0;
            double d = 4.0 + rng.m_188500_() * radius;

            int dx = Mth.m_14107_(Math.cos(a) * d);
            int dz = Mth.m_14107_(Math.sin(a) * d);

            BlockPos base = center.m_7918_(dx, 0, dz);
            if (!level.m_46749_(base)) continue;

            BlockPos top = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, base);
            BlockPos feet = top;
            BlockPos head = feet.m_7494_();
            BlockPos below = feet.m_7495_();

            if (isSafe(level, feet, head, below)) return feet;
        }
        return null;
    }

    /**
     * A last check at tick 1000 allows the next at tick 1020 or later.
     */
    private static boolean shouldCheckTeleport(SearchTask task, long now) {
        if (task.lastTeleportCheckTick < 0) return true;
        return now - task.lastTeleportCheckTick >= CHECK_INTERVAL_TICKS;
    }

    /**
     * Both axes must be within 4, so (3, y, -4) is near origin but (5, y, 0) is not.
     */
    private static boolean isNearOrigin(BlockPos pos) {
        if (pos == null) return false;
        return Math.abs(pos.m_123341_()) <= ORIGIN_GUARD_RADIUS && Math.abs(pos.m_123343_()) <= ORIGIN_GUARD_RADIUS;
    }

    /**
     * Draws a random angle and a distance between minDist and maxDist; with minDist 500, maxDist
     * 1000 and a distance draw of 0.5 the point lies 750 blocks from centerPos. Y is kept from
     * centerPos; the local tries replace it with the heightmap position.
     */
    private static BlockPos chooseCenter(RandomSource rng, BlockPos centerPos, int minDist, int maxDist) {
        double a = rng.m_188500_() * Math.PI * 2.0;
        double d = minDist + rng.m_188500_() * (maxDist - minDist);
        int dx = Mth.m_14107_(Math.cos(a) * d);
        int dz = Mth.m_14107_(Math.sin(a) * d);
        return centerPos.m_7918_(dx, 0, dz);
    }

    /**
     * Scaling radius by the square root of the draw spreads points evenly over the disc's area
     * instead of bunching them at the centre. Returns the heightmap position only if it passes
     * isSafe and m_45527_, else null; the caller counts the try either way.
     */
    private static BlockPos tryLocal(ServerLevel level, BlockPos center, int radius) {
        RandomSource rng = level.m_213780_();
        double angle = rng.m_188500_() * Math.PI * 2.0;
        double dist = radius * Math.sqrt(rng.m_188500_());
        int ox = Mth.m_14107_(Math.cos(angle) * dist);
        int oz = Mth.m_14107_(Math.sin(angle) * dist);
        BlockPos base = center.m_7918_(ox, 0, oz);

        BlockPos top = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, base);
        BlockPos feet = top;
        BlockPos head = feet.m_7494_();
        BlockPos below = feet.m_7495_();

        if (!isSafe(level, feet, head, below)) return null;
        if (!level.m_45527_(feet)) return null;
        return feet;
    }

    /**
     * Rejects feet at or below m_141937_() + 4, needs m_60795_ true for the feet and head blocks
     * and false for the block beneath, and rejects five listed block types beneath.
     */
    private static boolean isSafe(ServerLevel level, BlockPos feet, BlockPos head, BlockPos below) {
        if (feet.m_123342_() <= level.m_141937_() + 4) return false;

        BlockState stFeet = level.m_8055_(feet);
        BlockState stHead = level.m_8055_(head);
        BlockState stBelow = level.m_8055_(below);

        if (!stFeet.m_60795_()) return false;
        if (!stHead.m_60795_()) return false;

        if (stBelow.m_60795_()) return false;
        if (stBelow.m_60713_(Blocks.f_49991_) || stBelow.m_60713_(Blocks.f_50450_) || stBelow.m_60713_(Blocks.f_50083_)
                || stBelow.m_60713_(Blocks.f_49990_) || stBelow.m_60713_(Blocks.f_50628_)) return false;

        return true;
    }

    /**
     * Calls m_8602_ with true for every chunk overlapping the square from center - radius to
     * center + radius and returns their packed keys, so unforceChunks can release exactly that
     * set. Shifting right by 4 rounds down for negatives too: center X -3 with radius 16 covers
     * blocks -19 to 13, which is chunks -2 to 0.
     */
    private static Set<Long> forceChunks(ServerLevel level, BlockPos center, int radius) {
        Set<Long> set = new HashSet<>();
        int minX = center.m_123341_() - radius;
        int maxX = center.m_123341_() + radius;
        int minZ = center.m_123343_() - radius;
        int maxZ = center.m_123343_() + radius;

        int minCX = minX >> 4;
        int maxCX = maxX >> 4;
        int minCZ = minZ >> 4;
        int maxCZ = maxZ >> 4;

        for (int cx = minCX; cx <= maxCX; cx++) {
            for (int cz = minCZ; cz <= maxCZ; cz++) {
                level.m_8602_(cx, cz, true);
                set.add(chunkKey(cx, cz));
            }
        }
        return set;
    }

    private static void unforceChunks(ServerLevel level, Set<Long> forced) {
        if (forced == null) return;
        for (Long key : forced) {
            if (key == null) continue;
            // Reverses chunkKey: the high half gives cx, and casting the low half to int restores
            // cz, negatives included.
            int cx = (int) (key >> 32);
            int cz = (int) (long) key;
            try {
                level.m_8602_(cx, cz, false);
            } catch (Throwable ignored) {}
        }
    }

    // Packs chunk X into the high 32 bits and chunk Z into the low 32 bits.
    private static long chunkKey(int cx, int cz) {
        // Masking cz keeps its sign bits from overwriting cx; cx 1 and cz -1 give
        // 0x00000001FFFFFFFF.
        return (((long) cx) << 32) | (cz & 0xffffffffL);
    }

    /**
     * The field is set to null after release, so a second call, such as from onRespawn and then
     * onServerTick, does nothing.
     */
    private static void cleanupFinalForcedChunks(SearchTask task) {
        if (task == null) return;
        if (task.finalForcedChunks != null) {
            unforceChunks(task.level, task.finalForcedChunks);
            task.finalForcedChunks = null;
        }
    }

    /**
     * Releases both the pending centre's chunks and the final ones; used on failure and at
     * shutdown.
     */
    private static void cleanupAllChunks(SearchTask task) {
        if (task == null) return;
        if (task.current != null && task.current.forcedChunks != null) {
            unforceChunks(task.level, task.current.forcedChunks);
            task.current = null;
        }
        cleanupFinalForcedChunks(task);
    }

    /**
     * Squared horizontal distance in long arithmetic, so large offsets do not overflow int; a null
     * argument yields Long.MAX_VALUE, which passes the >= checks and fails the < checks.
     */
    private static long dist2SqrXZ(BlockPos a, BlockPos b) {
        if (a == null || b == null) return Long.MAX_VALUE;
        long dx = (long) a.m_123341_() - (long) b.m_123341_();
        long dz = (long) a.m_123343_() - (long) b.m_123343_();
        return dx * dx + dz * dz;
    }

    /**
     * Writes the death coordinates, the level's id as a string and a valid flag; any exception is
     * swallowed, so the death handlers go on even when the save fails.
     */
    private static void saveDeathPos(ServerPlayer sp, BlockPos pos, ServerLevel level) {
        try {
            CompoundTag root = sp.getPersistentData();
            CompoundTag hb = root.m_128469_(NBT_ROOT_KEY);
            hb.m_128405_(NBT_DEATH_X, pos.m_123341_());
            hb.m_128405_(NBT_DEATH_Y, pos.m_123342_());
            hb.m_128405_(NBT_DEATH_Z, pos.m_123343_());
            ResourceLocation dim = level.m_46472_().m_135782_();
            hb.m_128359_(NBT_DEATH_DIM, dim.toString());
            hb.m_128379_(NBT_DEATH_VALID, true);
            root.m_128365_(NBT_ROOT_KEY, hb);
        } catch (Throwable ignored) {}
    }

    private static void saveReservePos(ServerPlayer sp, BlockPos pos) {
        try {
            CompoundTag root = sp.getPersistentData();
            CompoundTag hb = root.m_128469_(NBT_ROOT_KEY);
            hb.m_128405_(NBT_RESERVE_X, pos.m_123341_());
            hb.m_128405_(NBT_RESERVE_Y, pos.m_123342_());
            hb.m_128405_(NBT_RESERVE_Z, pos.m_123343_());
            hb.m_128379_(NBT_RESERVE_VALID, true);
            root.m_128365_(NBT_ROOT_KEY, hb);
        } catch (Throwable ignored) {}
    }

    /**
     * Removes only the four reserve entries, leaving the death and fallback data in place.
     */
    private static void clearReservePos(ServerPlayer sp) {
        try {
            CompoundTag root = sp.getPersistentData();
            if (!root.m_128441_(NBT_ROOT_KEY)) return;
            CompoundTag hb = root.m_128469_(NBT_ROOT_KEY);
            hb.m_128473_(NBT_RESERVE_X);
            hb.m_128473_(NBT_RESERVE_Y);
            hb.m_128473_(NBT_RESERVE_Z);
            hb.m_128473_(NBT_RESERVE_VALID);
            root.m_128365_(NBT_ROOT_KEY, hb);
        } catch (Throwable ignored) {}
    }

    /**
     * Removes the death and reserve entries but keeps the fallback entries, so a later death in a
     * level matched by isNether or isEnd still has a centre.
     */
    private static void clearDeathAndReserve(ServerPlayer sp) {
        try {
            if (sp == null) return;
            CompoundTag root = sp.getPersistentData();
            if (!root.m_128441_(NBT_ROOT_KEY)) return;

            CompoundTag hb = root.m_128469_(NBT_ROOT_KEY);
            hb.m_128473_(NBT_DEATH_X);
            hb.m_128473_(NBT_DEATH_Y);
            hb.m_128473_(NBT_DEATH_Z);
            hb.m_128473_(NBT_DEATH_DIM);
            hb.m_128473_(NBT_DEATH_VALID);

            hb.m_128473_(NBT_RESERVE_X);
            hb.m_128473_(NBT_RESERVE_Y);
            hb.m_128473_(NBT_RESERVE_Z);
            hb.m_128473_(NBT_RESERVE_VALID);

            root.m_128365_(NBT_ROOT_KEY, hb);
        } catch (Throwable ignored) {}
    }

    /**
     * Returns the stored fallback only when its valid flag is set; a missing root entry, an unset
     * flag or any exception gives null, which the death handlers treat as having no fallback.
     */
    private static BlockPos loadFallbackOverworldPos(ServerPlayer sp) {
        try {
            CompoundTag root = sp.getPersistentData();
            if (!root.m_128441_(NBT_ROOT_KEY)) return null;

            CompoundTag hb = root.m_128469_(NBT_ROOT_KEY);
            if (!hb.m_128471_(NBT_FALLBACK_VALID)) return null;

            int x = hb.m_128451_(NBT_FALLBACK_X);
            int y = hb.m_128451_(NBT_FALLBACK_Y);
            int z = hb.m_128451_(NBT_FALLBACK_Z);
            return new BlockPos(x, y, z);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean isOverworld(ServerLevel lvl) {
        if (lvl == null) return false;
        return lvl.m_46472_().equals(Level.f_46428_);
    }

    private static boolean isNether(ServerLevel lvl) {
        if (lvl == null) return false;
        return lvl.m_46472_().equals(Level.f_46429_);
    }

    private static boolean isEnd(ServerLevel lvl) {
        if (lvl == null) return false;
        return lvl.m_46472_().equals(Level.f_46430_);
    }

    /**
     * Reads the boolean game rule GameRules.f_46133_ from the player's level; when it is true,
     * both start handlers return without creating a task.
     */
    private static boolean keepInventory(ServerPlayer p) {
        if (p == null) return false;
        return p.m_9236_().m_46469_().m_46207_(GameRules.f_46133_);
    }

    /**
     * A failure to query the mod list counts as the revive_me mod being absent.
     */
    private static boolean isReviveMePresent() {
        try {
            return ModList.get().isLoaded(REVIVEME_MODID);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Without that mod every death counts; with it, only deaths for which
     * ReviveMeFinalDeathFlag.isRecent returns true start a task.
     */
    private static boolean isRealDeathForRR(ServerPlayer player) {
        boolean reviveme = isReviveMePresent();
        return (!reviveme) || ReviveMeFinalDeathFlag.isRecent(player);
    }
}
