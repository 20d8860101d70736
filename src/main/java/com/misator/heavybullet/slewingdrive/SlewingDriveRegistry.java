/*
 * Keeps an in-memory registry of ship chains for one server process: which pseudo ship hangs under
 * which parent, which drive block and face each pseudo belongs to, and per-ship activation
 * reservations, active drives and packing guards. Activation requests go through
 * tryBeginActivation, which checks the packing guard, chain depth, cooldown, the per-parent child
 * limit and a one-reservation-per-chain rule before it records a reservation. onDriveActivated and
 * onDriveDeactivated then move that block between the reserved and active sets. Registration,
 * drive-ref updates and reparenting keep pseudoToParent, parentToChildren, pseudoToDrive and
 * driveBlockToPseudo in step and mark every touched ship dirty. Disassembly requests resolve the
 * chain root and pass branches to the cascade helper, falling back to direct disassembly; most
 * public methods synchronize on the single instance.
 */
package com.misator.heavybullet.slewingdrive;

import com.misator.heavybullet.config.ModConfigHandler;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

/**
 * SlewingDriveRegistry — in-memory авторитет цепочек пивотов (VS + наши паразитические).
 * Вынесено:
 *  • сопровождение рантайма/лимитов — {@link SlewingDriveRegistryMaintenance}
 *  • каскадный демонтаж — {@link SlewingDriveRegistryCascade}
 */
public final class SlewingDriveRegistry {
    /**
     * A single logger is shared with the maintenance and cascade helpers through their
     * constructors.
     */
    private static final Logger logger = LoggerFactory.getLogger(SlewingDriveRegistry.class);
    /**
     * Single shared instance; the private constructor keeps it the only one, so all chain state
     * lives in these maps.
     */
    private static final SlewingDriveRegistry INSTANCE = new SlewingDriveRegistry();
    public static SlewingDriveRegistry get() { return INSTANCE; }

    /**
     * Both helpers receive this instance before its constructor finishes. Maintenance must be
     * declared first because the cascade helper's constructor takes it.
     */
    private final SlewingDriveRegistryMaintenance maintenance = new SlewingDriveRegistryMaintenance(this, logger);
    private final SlewingDriveRegistryCascade cascade = new SlewingDriveRegistryCascade(this, maintenance, logger);

    private SlewingDriveRegistry() {}

    // Таймаут резервации активации.
    // Если drive не активируется в пределах TTL — резервация просто протухает (анти-залипание).
    static final long RESERVE_TTL_MS = 5000L;

    // Anti-spam: защита от слишком частых reparent при "дёрганье" позиции/нестабильной геометрии.
    private static final long REPARENT_DEBOUNCE_MS = 250L;

    // ===================== Данные и индексы =====================

    // BlockPos в разных измерениях — разные объекты; вычисление ship id только в контексте своего уровня.
    record BlockRef(ResourceLocation dim, long posLong) {
        /**
         * Equal dimension and packed position give equal records, so refs work as map keys across
         * calls, while the same coordinates in another dimension stay distinct.
         */
        static BlockRef of(ServerLevel level, BlockPos pos) { return new BlockRef(level.m_46472_().m_135782_(), pos.m_121878_()); }
        /**
         * Turns the stored dimension back into a live ServerLevel. It returns null when no server
         * is running or the lookup throws, and callers such as tryReparentChildrenIntoNewPseudo
         * then fall back to the level they were given.
         */
        @Nullable ServerLevel level() {
            try {
                MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
                if (srv == null) return null;
                ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, dim);
                return srv.m_129880_(key);
            } catch (Throwable ignored) { return null; }
        }
        /**
         * Rebuilds a BlockPos from posLong on every call, so callers get a new object each time.
         */
        BlockPos pos() { return BlockPos.m_122022_(posLong); }
    }

    /**
     * Pairs a drive block with the face it works through; the face is used to derive the anchor
     * and neighbor positions probed for host ships.
     */
    record DriveRef(BlockRef block, Direction face) {}

    /**
     * Per-ship mutable state, created lazily by ship() for any id that is queried, including ids
     * that only appear as chain members.
     */
    static final class ShipEntry {
        final long shipId;
        /**
         * Maps a reserved drive block to the time it was reserved. Entries older than
         * RESERVE_TTL_MS stop counting toward the chain limit but stay here until maintenance
         * removes them.
         */
        final Map<BlockRef, Long> reservedActivationsMs = new ConcurrentHashMap<>();
        final Set<BlockRef> active = ConcurrentHashMap.newKeySet();
        int installedCount = 0; // reserved
        /**
         * tryBeginActivation refuses while the current time is below this value; it is set to the
         * reservation time plus the configured cooldown.
         */
        long lockUntilMs = 0L;
        /**
         * Set whenever an index that involves this ship changes; nothing in this class clears it.
         */
        boolean dirty = false;
        ShipEntry(long shipId) { this.shipId = shipId; }
    }

    /**
     * Lazily filled through ship(), which keeps exactly one entry per ship id.
     */
    final Map<Long, ShipEntry> ships = new ConcurrentHashMap<>();
    /**
     * Child-to-parent links; a ship with no key here is a chain root, and computeDepth and
     * findRootParentId walk these links upward.
     */
    final Map<Long, Long> pseudoToParent = new ConcurrentHashMap<>();
    /**
     * Reverse index of pseudoToParent. Register, ensureChildMapping, the reparent helpers and
     * unregister update both together, but requestDisassemblyChain also scans pseudoToParent for
     * children that are missing here.
     */
    final Map<Long, Set<Long>> parentToChildren = new ConcurrentHashMap<>();

    // Мэппинг pseudo child -> (drive block + face)
    final Map<Long, DriveRef> pseudoToDrive = new ConcurrentHashMap<>();
    // Обратный buffer: drive block -> pseudo (для стабильной идентичности при re-register)
    final Map<BlockRef, Long> driveBlockToPseudo = new ConcurrentHashMap<>();

    // Re-entrancy / debounce для переподвязки
    final Set<Long> driveRefUpdateInProgress = ConcurrentHashMap.newKeySet();
    /**
     * Last time a reparent or child propagation ran for each pseudo, used with
     * REPARENT_DEBOUNCE_MS.
     */
    final Map<Long, Long> lastReparentAttemptMs = new ConcurrentHashMap<>();

    // ===================== Standby child (замороженный дочерний) =====================
    // Если дочерний drive "моргнул" (блок кратковременно недоступен), мы не хотим сразу удалять pseudo-child,
    // иначе потеряем parentId/driveRef. Ставим дочерний в standby: статик + присоска.

    final Set<Long> standbyWanted = ConcurrentHashMap.newKeySet();

    // ===================== Runtime/packing guards =====================

    private final Map<Long, Integer> packingGuardsRefCount = new ConcurrentHashMap<>();

    // ===================== Publics =====================

    private ShipEntry ship(long shipId) {
        // Fast path without allocation. If two threads race, putIfAbsent makes both get the same
        // entry, so ship() never returns null.
        ShipEntry existing = ships.get(shipId);
        if (existing != null) return existing;
        ShipEntry created = new ShipEntry(shipId);
        ShipEntry prev = ships.putIfAbsent(shipId, created);
        return prev != null ? prev : created;
    }

    /**
     * Null when the pseudo has no drive ref; otherwise the result is derived from the drive block
     * position and its face, read fresh from pseudoToDrive.
     */
    @Nullable
    public synchronized BlockPos getCurrentWorldAnchorForPseudo(long pseudoId) {
        DriveRef dr = pseudoToDrive.get(pseudoId);
        if (dr == null || dr.block() == null || dr.face() == null) return null;
        BlockPos drivePos = dr.block().pos();
        return drivePos.m_121945_(dr.face()).m_7949_();
    }

    /**
     * Null when no drive ref is stored for this pseudo.
     */
    @Nullable
    public synchronized BlockPos getCurrentDrivePosForPseudo(long pseudoId) {
        DriveRef dr = pseudoToDrive.get(pseudoId);
        if (dr == null || dr.block() == null) return null;
        return dr.block().pos();
    }

    /**
     * Null when no drive ref is stored; the face comes from the same DriveRef used for the anchor.
     */
    @Nullable
    public synchronized Direction getCurrentDriveFaceForPseudo(long pseudoId) {
        DriveRef dr = pseudoToDrive.get(pseudoId);
        return dr == null ? null : dr.face();
    }

    /**
     * True, если в индексе parentToChildren у корабля есть хотя бы один зарегистрированный ребёнок.
     */
    public synchronized boolean hasChildren(long parentId) {
        // Id 0 is treated throughout this class as "no ship", so it never has children.
        if (parentId == 0L) return false;

        // Единый источник истины — индекс parentToChildren.
        // Никакого сканирования мира/кораблей: физика может "оседать" и давать false positive.
        Set<Long> kids = parentToChildren.get(parentId);
        // An empty set left behind after its last child was removed counts as no children.
        return kids != null && !kids.isEmpty();
    }

    /**
     * Прямые дети (depth+1) по pseudoToParent.
     * Нужно для случая, когда siblings-seat регистрируется МИМО registerPseudoChildIfParentRegistered,
     * а значит не попадает в parentToChildren/getChildren(...).
     */
    private synchronized Set<Long> collectDirectChildrenByParentScan(long parentId) {
        // Linear scan of every child-parent link, used to catch children that were linked in
        // pseudoToParent without being added to parentToChildren.
        if (parentId == 0L) return Set.of();
        if (pseudoToParent.isEmpty()) return Set.of();
        HashSet<Long> out = new HashSet<>();
        for (Map.Entry<Long, Long> e : pseudoToParent.entrySet()) {
            // Null keys or values are read as id 0 and skipped, so a damaged entry cannot match a
            // real parent.
            if (e == null) continue;
            long childId = e.getKey() == null ? 0L : e.getKey();
            long p = e.getValue() == null ? 0L : e.getValue();
            if (childId == 0L) continue;
            if (p == parentId) out.add(childId);
        }
        // Returns an immutable copy, so callers cannot change the scan result or the maps through
        // it.
        return out.isEmpty() ? Set.of() : Set.copyOf(out);
    }

    /**
     * Вызов извне при "временной потере" блока дочернего drive в родителе.
     * Мы НЕ удаляем pseudo, а переводим его в standby.
     */
    public synchronized void onPseudoDriveTemporarilyLost(ServerLevel level, long pseudoId, BlockPos drivePos, Direction face, String reason) {
        // A null level or id 0 is ignored.
        if (level == null || pseudoId == 0L) return;
        Long parentIdObj = pseudoToParent.get(pseudoId);
        long parentId = parentIdObj == null ? 0L : parentIdObj;
        // Only pseudos with a recorded parent can enter standby; chain roots are left alone.
        if (parentId == 0L) return;

        // A repeated loss report for a pseudo already in standby returns here, so the physical
        // standby step runs once per standby episode.
        if (!standbyWanted.add(pseudoId)) {
            // уже в standby
            return;
        }

        logger.info("SlewingDriveRegistry: standby enter pseudoId={} parentId={} drivePos={} face={} reason={}",
                pseudoId, parentId, drivePos, face, reason == null ? "" : reason);

        // физически переводим pseudo в standby
        try {
            // If this throws, the failure is only logged and the pseudo stays flagged in
            // standbyWanted.
            SlewingDriveShipControlUtil.enterStandbyChildFixed(level, pseudoId, parentId, drivePos, face);
        } catch (Throwable t) {
            logger.info("SlewingDriveRegistry: standby enter physical stage failed pseudoId={} err={}", pseudoId, t.toString());
        }
    }

    /**
     * Splits disassembly into three cases: root pseudo with a drive ref, real root ship, and a
     * branch below the root.
     */
    public synchronized void requestDisassemblyChain(ServerLevel level, long shipIdInChain) {
        if (level == null || shipIdInChain == 0L) return;
        // Maintenance state is refreshed before the root is resolved, so the walk uses the current
        // indexes.
        refresh(level);
        // For a ship with no parent link this returns the ship itself, which is what the two root
        // branches below test for.
        long rootId = findRootParentId(shipIdInChain);

        // root pseudo => разбираем each child branch (depth+1)
        if (shipIdInChain == rootId && pseudoToDrive.containsKey(rootId)) {
            // Объединяем:
            //  1) стандартные дети (через getChildren)
            //  2) прямые дети по pseudoToParent (на случай sibling-seat, зарегистрированного мимо registerPseudoChildIfParentRegistered)
            Set<Long> kidsByIndex = new HashSet<>(getChildren(rootId));
            // The union covers children that are only in the index and children that are only in
            // pseudoToParent. Example: root R with A indexed and B linked only by scan gives kids
            // {A, B}, and each gets its own cascade.
            Set<Long> kidsByScan = new HashSet<>(collectDirectChildrenByParentScan(rootId));
            HashSet<Long> kids = new HashSet<>();
            kids.addAll(kidsByIndex);
            kids.addAll(kidsByScan);

            // A root pseudo without children is disassembled on its own.
            if (kids.isEmpty()) {
                requestDisassemblyDirect(level, rootId, "disassembly_chain_rootpseudo_self");
                return;
            }
            for (long childId : kids) {
                // A false result means the cascade did not take the branch, so that child is
                // disassembled directly instead.
                boolean deferred = beginCascadeForBranch(level, rootId, childId);
                if (!deferred) {
                    requestDisassemblyDirect(level, childId, "disassembly_chain_rootpseudo_branch_fallback");
                }
            }
            return;
        }

        // Корень цепочки — реальный корабль: если у него есть прямые дети — запускаем ветки, иначе разбираем сам корень.
        if (shipIdInChain == rootId) {
            // Same union as above, for a root that is an ordinary ship without a drive ref.
            Set<Long> kidsByIndex = new HashSet<>(getChildren(rootId));
            Set<Long> kidsByScan = new HashSet<>(collectDirectChildrenByParentScan(rootId));
            HashSet<Long> kids = new HashSet<>();
            kids.addAll(kidsByIndex);
            kids.addAll(kidsByScan);
            if (!kids.isEmpty()) {
                for (long childId : kids) {
                    boolean deferred = beginCascadeForBranch(level, rootId, childId);
                    if (!deferred) {
                        requestDisassemblyDirect(level, childId, "disassembly_chain_root_fallback");
                    }
                }
                return;
            }
            // A real root with no children at all is disassembled directly.
            requestDisassemblyDirect(level, rootId, "disassembly_chain_root_self");
            return;
        }

        // A ship below the root: only its own branch is cascaded, and siblings and the root are
        // left in place.
        boolean deferred = beginCascadeForBranch(level, rootId, shipIdInChain);
        if (!deferred) {
            requestDisassemblyDirect(level, shipIdInChain, "disassembly_chain_branch_fallback");
        }
    }

    // ===================== Activation / reservations =====================

    public synchronized boolean tryBeginActivation(ServerLevel level, long shipId, BlockPos pos) {
        // The refresh runs before any check, even when shipId is 0.
        refresh(level);

        // Drives on ship id 0 bypass all guards, limits and reservations.
        if (shipId == 0L) return true; // корабль ещё не активен — лимиты не применяем

        long rootForGuard = findRootParentId(shipId);
        // While a packing guard is held on the chain root, for example after
        // beginGuardAndDisassemble, every new activation on the chain is refused.
        if (packingGuardsRefCount.containsKey(rootForGuard)) return false;

        // глубина: parentDepth = текущая «вложенность» шипа.
        // activationDepth = parentDepth + 1.
        // Если activationDepth > maxDepth — запрещаем включение.
        int maxDepth = 2;
        // If the config cannot be read, the default depth of 2 is used.
        try { maxDepth = ModConfigHandler.COMMON.slewingDriveMaxChainDepth.get(); } catch (Throwable ignored) {}
        // Number of parent hops from this ship to its root.
        int parentDepth = computeDepth(shipId);

        // Если цепочку возглавляет pseudo child (корень есть в pseudoToDrive, но не как ключ в pseudoToParent),
        // то фактическая глубина на 1 больше, чем "цепочка от корня".
        long rootId = findRootParentId(shipId);
        // Example: pseudo P has a drive ref and no parent, and child C hangs under P. For C,
        // parentDepth 1 becomes 2 and activationDepth 3, which is refused with maxDepth 2; for P
        // itself, activationDepth is 2 and allowed.
        boolean rootIsPseudo = pseudoToDrive.containsKey(rootId) && !pseudoToParent.containsKey(rootId);
        int effectiveParentDepth = parentDepth + (rootIsPseudo ? 1 : 0);

        int activationDepth = effectiveParentDepth + 1;
        if (activationDepth > maxDepth) return false;

        ShipEntry local = ship(shipId);
        long cooldownMs = 1000L;
        try {
            // Seconds become milliseconds and negative config values are clamped to 0. If reading
            // fails, the default of 1000 ms stays.
            cooldownMs = Math.max(0, ModConfigHandler.COMMON.slewingDriveActivationCooldownSeconds.get()) * 1000L;
        } catch (Throwable ignored) {}
        long now = System.currentTimeMillis();
        // The cooldown applies to the ship that holds the drive, not to the whole chain.
        if (now < local.lockUntilMs) return false;

        // лимиты на количество прямых детей (depth+1)
        // 1) родитель на depth 0: лимит maxActiveChildrenPerParent
        // 2) родитель глубже: лимит maxChildrenPerChild
        int limitRoot = 2;
        try { limitRoot = Math.max(0, ModConfigHandler.COMMON.slewingDriveMaxActiveChildrenPerParent.get()); } catch (Throwable ignored) {}
        int limitChild = 1;
        try { limitChild = Math.max(0, ModConfigHandler.COMMON.slewingDriveMaxChildrenPerChild.get()); } catch (Throwable ignored) {}

        // Example: on a root with limitRoot 2 and two indexed children, current is 2, so the
        // activation is refused.
        int limit = (effectiveParentDepth == 0) ? limitRoot : limitChild;
        // Only children in parentToChildren count here; scan-only children do not.
        int current = getChildren(shipId).size();
        if (current >= limit) return false;

        // GLOBAL LIMIT: не больше 1 зарезервированная активация на ВСЮ цепочку (parent + все pseudo-потомки)
        int currentChainReserves = getChainReservedCount(findRootParentId(shipId));
        // Any unexpired reservation anywhere under the root, counted through the children index,
        // blocks this one.
        if (currentChainReserves >= 1) return false;

        // резервируем
        local.reservedActivationsMs.put(BlockRef.of(level, pos), now);
        local.lockUntilMs = now + cooldownMs;
        return true;
    }

    /**
     * Moves the block from reserved to active. Ship id 0 is ignored, matching the bypass in
     * tryBeginActivation.
     */
    public synchronized void onDriveActivated(ServerLevel level, long shipId, BlockPos pos) {
        if (shipId == 0L) return;
        ShipEntry e = ship(shipId);
        BlockRef br = BlockRef.of(level, pos);
        e.reservedActivationsMs.remove(br);
        e.active.add(br);
    }

    /**
     * Clears both sets, so deactivating a drive that was only reserved also frees its reservation
     * slot.
     */
    public synchronized void onDriveDeactivated(ServerLevel level, long shipId, BlockPos pos) {
        if (shipId == 0L) return;
        ShipEntry e = ship(shipId);
        BlockRef br = BlockRef.of(level, pos);
        e.active.remove(br);
        e.reservedActivationsMs.remove(br);
    }

    // ===================== Children / pseudo mapping =====================

    public synchronized void registerPseudoChildIfParentRegistered(ServerLevel level, long parentId, long pseudoId, BlockPos drivePos, Direction face) {
        // Both ids must be nonzero and both ships must be found by maintenance.findShip, or
        // nothing is recorded.
        if (parentId == 0L || pseudoId == 0L) return;
        // Жёсткое условие: parentId и pseudoId должны существовать.
        // Иначе можно зарегистрировать мёртвый корабль (до сборки/после разборки).
        if (!isShipAlive(level, pseudoId)) return;
        if (!isShipAlive(level, parentId)) return;

        // Update maps
        Long prevParentId = pseudoToParent.put(pseudoId, parentId);
        if (prevParentId != null && prevParentId != parentId) {
            Set<Long> oldKids = parentToChildren.get(prevParentId);
            if (oldKids != null) oldKids.remove(pseudoId);
            ship(prevParentId).dirty = true;
        }
        // The child set is created on demand as a concurrent set, because callers iterate copies
        // of it while other methods modify it.
        parentToChildren.computeIfAbsent(parentId, k -> ConcurrentHashMap.newKeySet()).add(pseudoId);

        // Всегда фиксируем полное состояние привязки к drive.
        pseudoToDrive.put(pseudoId, new DriveRef(BlockRef.of(level, drivePos), face));

        // Registration only drops the standby flag; it does not call exitStandbyChild.
        standbyWanted.remove(pseudoId);
        ship(parentId).dirty = true;
        ship(pseudoId).dirty = true;

        // Если ранее у нас были «сиблинги» на родителе, которые фактически
        // лежат на теле pseudo — переносим их под pseudo.
        try {
            // Siblings whose drive now sits on the new pseudo are moved under it. A failure here
            // is logged and does not undo the registration.
            tryReparentChildrenIntoNewPseudo(level, parentId, pseudoId);
        } catch (Throwable t) {
            logger.info("SlewingDriveRegistry: reparent check failed parentId={} newPseudoId={} err={}", parentId, pseudoId, t.toString());
        }

        // Re-check limits after register.
        try {
            // Limits are checked again after the maps change; errors are logged, not rethrown.
            maintenance.enforceLimits(level);
        } catch (Throwable t) {
            logger.info("SlewingDriveRegistry: enforceLimits after register failed err={}", t.toString());
        }
    }

    // Overload without drive block/face: uses origin and UP.
    public synchronized void registerPseudoChildIfParentRegistered(ServerLevel level, long parentId, long pseudoId) {
        registerPseudoChildIfParentRegistered(level, parentId, pseudoId, BlockPos.f_121853_, Direction.UP);
    }

    public synchronized void updateDriveRefForPseudo(ServerLevel level, long pseudoId, BlockPos drivePos, Direction face) {
        // Missing arguments or id 0 make this a no-op.
        if (pseudoId == 0L || level == null || drivePos == null || face == null) return;

        // Hard guard: never allow a non-drive BlockEntity position to overwrite driveRef mapping.
        try {
            // The update is rejected unless the block entity at drivePos is a drive, and it is
            // also rejected when the lookup throws.
            BlockEntity be = level.m_7702_(drivePos);
            if (!(be instanceof SlewingDriveBlockEntity)) {
                logger.info("SlewingDriveRegistry: updateDriveRefForPseudo rejected (not a drive BE) pseudoId={} drivePos={} face={} beClass={}",
                    pseudoId, drivePos, face, (be == null ? "null" : be.getClass().getName()));
                return;
            }
        } catch (Throwable t) {
            logger.info("SlewingDriveRegistry: updateDriveRefForPseudo rejected (getBlockEntity threw) pseudoId={} drivePos={} face={} err={}",
                pseudoId, drivePos, face, t.toString());
            return;
        }

        // Key for the reverse drive-block index.
        BlockRef br = BlockRef.of(level, drivePos);
        // Если этот drive раньше принадлежал другому pseudo — это "перепривязка".
        // Старый pseudoChild здесь не удаляем, только чистим его маппинги, чтобы идентичности не дрались.
        Long prevPseudoForDrive = driveBlockToPseudo.get(br);
        // Another pseudo owned this block. Its forward ref is dropped only if it still points
        // here, and the reverse entry is cleared and then rewritten for this pseudo below.
        if (prevPseudoForDrive != null && prevPseudoForDrive != pseudoId) {
            DriveRef prevOtherRef = pseudoToDrive.get(prevPseudoForDrive);
            if (prevOtherRef != null && prevOtherRef.block() != null && prevOtherRef.block().equals(br)) {
                pseudoToDrive.remove(prevPseudoForDrive);
                ship(prevPseudoForDrive).dirty = true;
            }
            driveBlockToPseudo.remove(br);
        }
        DriveRef prevRef = pseudoToDrive.get(pseudoId);
        BlockPos prevPos = prevRef == null || prevRef.block() == null ? null : prevRef.block().pos();
        Direction prevFace = prevRef == null ? null : prevRef.face();

        // True for a first mapping or any change of position or face; example: same position with
        // face NORTH changed to EAST gives true.
        boolean mappingChanged = (prevPos == null) || !prevPos.equals(drivePos) || (prevFace == null) || (prevFace != face);

        // Обновляем наш бэкап
        pseudoToDrive.put(pseudoId, new DriveRef(br, face));
        driveBlockToPseudo.put(br, pseudoId);
        ship(pseudoId).dirty = true;

        // Если этот pseudo — дочерний drive с родителем, переподключаем под родителя,
        // если позиция переместилась на соседний шип.
        Long oldParent = pseudoToParent.get(pseudoId);
        if (oldParent != null) {
            ship(oldParent).dirty = true;
        }

        // Pseudos without a parent stop here, after their drive maps are updated.
        if (oldParent == null) return;

        // Re-entrancy guard
        if (!driveRefUpdateInProgress.add(pseudoId)) return;
        try {
            // Debounce per pseudoId
            long nowMs = System.currentTimeMillis();
            Long last = lastReparentAttemptMs.get(pseudoId);
            // Example: last attempt at 1000 ms and now 1200 ms gives 200 < 250, so it returns; the
            // finally block still clears the re-entrancy flag.
            if (last != null && (nowMs - last) < REPARENT_DEBOUNCE_MS) return;

            // Steps:
            //  1) сначала пытаемся определить новый родитель по соседу face
            long hostId = 0L;
            try {
                // The host of the position derived from drivePos and face takes priority;
                // exceptions leave hostId at 0.
                var atNei = org.valkyrienskies.mod.common.VSGameUtilsKt.getShipObjectManagingPos(level, drivePos.m_121945_(face));
                if (atNei != null) hostId = atNei.getId();
            } catch (Throwable ignored) {}

            //  2) если у соседа хоста нет — пробуем хост по самой позиции driveBlock
            if (hostId == 0L) {
                try {
                    // Fallback host lookup at the drive block itself.
                    var atPos = org.valkyrienskies.mod.common.VSGameUtilsKt.getShipObjectManagingPos(level, drivePos);
                    if (atPos != null) hostId = atPos.getId();
                } catch (Throwable ignored) {}
            }

            //  3) разрешаем shipId по позиции (дополнительно)
            long shipIdAtPos;
            try {
                // Third source; it is used only when neither VS lookup produced a usable host.
                shipIdAtPos = resolveShipIdAt(level, drivePos);
            } catch (Throwable ignored) {
                shipIdAtPos = 0L;
            }

            // Важно:
            // если hostId оказался самим pseudoId, его не берём как нового родителя.
            long curParentId = getParentIdOf(pseudoId);
            long desiredParent = 0L;
            // A host equal to the pseudo itself is never chosen, so a pseudo cannot become its own
            // parent.
            if (hostId != 0L && hostId != pseudoId) desiredParent = hostId;
            else if (shipIdAtPos != 0L && shipIdAtPos != pseudoId) desiredParent = shipIdAtPos;

            // Reparenting happens only when a parent already exists and the resolved host differs
            // from it.
            boolean canReparentSelf = (desiredParent != 0L) && (curParentId != 0L) && (desiredParent != curParentId);
            if (canReparentSelf) {
                // The timestamp is written before the physical step, so failed attempts are
                // debounced too.
                lastReparentAttemptMs.put(pseudoId, nowMs);

                boolean wasStandby = standbyWanted.contains(pseudoId);
                // Переподвязка через anchor-driven helper.
                try {
                    ServerShip pseudo = maintenance.findShip(level, pseudoId);
                    if (pseudo != null) {
                        ServerShip newParent = maintenance.findShip(level, desiredParent);
                        // A standby pseudo leaves standby with argument false before the physical
                        // reparent.
                        if (wasStandby) {
                            // выводим из standby перед переподвязкой
                            standbyWanted.remove(pseudoId);
                            try { SlewingDriveShipControlUtil.exitStandbyChild(level, pseudoId, false); } catch (Throwable ignored) {}
                        }
                        SlewingDriveShipControlUtil.reparentFreeFreeWithForcedPoseUsingAnchor(
                            level,
                            pseudo,
                            newParent,
                            curParentId,
                            desiredParent,
                            drivePos,
                            face
                        );
                    }
                } catch (Throwable t) {
                    logger.info(
                        "SlewingDriveRegistry: reparent physical stage failed pseudoId={} oldParentId={} newParentId={} at {} err={}",
                        pseudoId, curParentId, desiredParent, drivePos, t.toString()
                    );
                }
                // обновляем индексы
                reparentChildUnderNewParent(pseudoId, curParentId, desiredParent);
                // By this point the indexes have been moved even if the physical step threw or the
                // pseudo ship was not found; returning skips the child propagation and the standby
                // exit below.
                return;
            }

            // Родитель pseudo не меняется, но позиция drive изменилась:
            // прямых детей pseudoId переносим под desiredParent.
            if (desiredParent != 0L && mappingChanged) {
                // Copied because ensureChildMapping changes the child sets while the loop runs.
                Set<Long> kids = new HashSet<>(getChildren(pseudoId));
                if (!kids.isEmpty()) {
                    for (long childId : kids) {
                        if (childId == 0L || childId == pseudoId) continue;
                        // Only children that still point at this pseudo are moved; each is
                        // re-linked from pseudoId to desiredParent.
                        if (getParentIdOf(childId) == pseudoId) {
                            ensureChildMapping(level, childId, pseudoId, desiredParent, drivePos, face, "drive_move_propagate_parent_change");
                        }
                    }
                    // The debounce timestamp is set only when there were children to move.
                    lastReparentAttemptMs.put(pseudoId, nowMs);
                }
            }

            // Если pseudo в standby, но позиция drive реально изменилась — выводим из standby.
            if (standbyWanted.contains(pseudoId) && mappingChanged) {
                // Standby ends only when the drive ref actually changed, and here exitStandbyChild
                // gets true.
                standbyWanted.remove(pseudoId);
                try {
                    SlewingDriveShipControlUtil.exitStandbyChild(level, pseudoId, true);
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable t) {
            // Any failure in the steps above is logged, and the drive maps written earlier stay in
            // place.
            logger.info("SlewingDriveRegistry: reparent on driveRef update failed pseudoId={} at {} err={}", pseudoId, drivePos, t.toString());
        } finally {
            // Runs on every exit path, including the debounce and reparent returns.
            driveRefUpdateInProgress.remove(pseudoId);
        }
    }

    /**
     * Синхронизирует parent/children-индексы для pseudo ship дочернего drive:
     * переносит pseudoId под newParentId и помечает затронутые корабли dirty.
     */
    public synchronized void ensureChildMapping(ServerLevel level, long pseudoId, long oldParentId, long newParentId, BlockPos drivePos, Direction face, String reason) {
        // Links a pseudo to itself or to id 0 are refused.
        if (pseudoId == 0L || newParentId == 0L) return;
        if (pseudoId == newParentId) return;

        long prevParent = getParentIdOf(pseudoId);
        // When the caller passes 0 as old parent, the recorded parent is used. Example: recorded
        // parent 7, call with old 0 and new 9 removes the pseudo from 7's set.
        long effectiveOld = oldParentId != 0L ? oldParentId : prevParent;

        // Обновляем parent mapping
        if (prevParent != newParentId) {
            // The write is skipped when the link is already correct, but the child-set and dirty
            // updates below still run.
            pseudoToParent.put(pseudoId, newParentId);
        }

        // children index: снимаем с old, добавляем в new
        parentToChildren.computeIfAbsent(newParentId, k -> ConcurrentHashMap.newKeySet()).add(pseudoId);
        // The old set is left alone when the old and new parents are the same.
        if (effectiveOld != 0L && effectiveOld != newParentId) {
            Set<Long> kids = parentToChildren.get(effectiveOld);
            if (kids != null) kids.remove(pseudoId);
        }

        // driveRef здесь не трогаем.
        // Помечаем dirty.
        ship(pseudoId).dirty = true;
        ship(newParentId).dirty = true;
        if (effectiveOld != 0L) ship(effectiveOld).dirty = true;
    }

    /**
     * Not synchronized itself; it is called only from the synchronized updateDriveRefForPseudo,
     * which holds the lock.
     */
    private void reparentChildUnderNewParent(long childId, long oldParentId, long newParentId) {
        if (childId == newParentId) return;
        // Update maps
        pseudoToParent.put(childId, newParentId);
        Set<Long> oldKids = parentToChildren.get(oldParentId);
        if (oldKids != null) oldKids.remove(childId);
        parentToChildren.computeIfAbsent(newParentId, k -> ConcurrentHashMap.newKeySet()).add(childId);
        // Mark dirty
        ship(childId).dirty = true;
        ship(newParentId).dirty = true;
        ship(oldParentId).dirty = true;
    }

    public synchronized void unregisterPseudo(long pseudoId) {
        if (pseudoId == 0L) return;
        // Удаляем из индексов
        Long parent = pseudoToParent.remove(pseudoId);
        if (parent != null) {
            Set<Long> ch = parentToChildren.get(parent);
            if (ch != null) ch.remove(pseudoId);
            ship(parent).dirty = true;
        }
        // Чистим driveRef-маппинги.
        DriveRef dr = pseudoToDrive.get(pseudoId);
        if (dr != null && dr.block() != null) {
            // Важно: если наш dr.block() УЖЕ переиспользовался для ДРУГОГО pseudoId,
            // то удалять driveBlockToPseudo нельзя.
            // Поэтому чистим только если mapping всё ещё указывает на этот pseudoId.
            Long mapped = driveBlockToPseudo.get(dr.block());
            // The reverse entry is removed only if it still names this pseudo; a block already
            // taken over by another pseudo keeps its mapping.
            if (mapped != null && mapped == pseudoId) {
                driveBlockToPseudo.remove(dr.block());
            } else {
                logger.info(
                    "SlewingDriveRegistry: unregisterPseudo kept driveBlockToPseudo mapping (ownership changed) pseudoId={} drivePos={} mappedPseudoId={}",
                    pseudoId,
                    dr.block().pos(),
                    mapped == null ? 0L : mapped
                );
            }
        }
        pseudoToDrive.remove(pseudoId);
        standbyWanted.remove(pseudoId);
        ship(pseudoId).dirty = true;
        driveRefUpdateInProgress.remove(pseudoId);
        // All per-pseudo flags and debounce state are cleared before the cascade is told about the
        // removal.
        lastReparentAttemptMs.remove(pseudoId);

        // Сообщаем каскаду об удалении pseudo.
        cascade.onUnregisterPseudo(pseudoId);
    }

    // ===================== Queries/helpers =====================

    public synchronized int computeDepth(long shipId) {
        // Counts parent hops upward; example: A under B under root C gives computeDepth(A) = 2 and
        // computeDepth(C) = 0.
        int depth = 0;
        Long cur = shipId;
        int guard = 0;
        // The guard stops the walk after 1024 hops, so a cycle in pseudoToParent cannot loop
        // forever.
        while (pseudoToParent.containsKey(cur) && guard++ < 1024) {
            depth++;
            cur = pseudoToParent.get(cur);
        }
        return depth;
    }

    /**
     * Returns the input itself when it has no parent; the 1024-hop cap bounds the walk on cycles
     * as in computeDepth.
     */
    public synchronized long findRootParentId(long shipId) {
        long cur = shipId;
        int guard = 0;
        while (pseudoToParent.containsKey(cur) && guard++ < 1024) cur = pseudoToParent.get(cur);
        return cur;
    }

    /**
     * Id 0 means no parent is recorded.
     */
    public synchronized long getParentIdOf(long pseudoId) {
        Long p = pseudoToParent.get(pseudoId);
        return p == null ? 0L : p;
    }

    /**
     * Returns an immutable set of the root plus every indexed descendant; scan-only children are
     * not included.
     */
    public synchronized Set<Long> getRootTreeShipIds(long shipIdInChain) {
        if (shipIdInChain == 0L) return Set.of();

        long root = findRootParentId(shipIdInChain);
        Set<Long> out = new HashSet<>();
        out.add(root);
        out.addAll(collectAllDescendants(root));
        return Set.copyOf(out);
    }

    /**
     * Guards are counted per chain root, so nested begin calls need the same number of end calls.
     */
    public synchronized void beginPackingGuardForShip(long shipId) {
        if (shipId == 0L) return;
        long root = findRootParentId(shipId);
        // A missing entry starts at 0, so the first begin stores 1.
        int cnt = packingGuardsRefCount.getOrDefault(root, 0);
        packingGuardsRefCount.put(root, cnt + 1);
    }

    /**
     * The root is resolved again at end time; an unmatched end call is ignored.
     */
    public synchronized void endPackingGuardForShip(long shipId) {
        if (shipId == 0L) return;
        long root = findRootParentId(shipId);
        Integer cnt = packingGuardsRefCount.get(root);
        if (cnt == null) return;
        // The key is removed at the last release, because tryBeginActivation tests only for the
        // key being present.
        if (cnt <= 1) packingGuardsRefCount.remove(root);
        else packingGuardsRefCount.put(root, cnt - 1);
    }

    /**
     * Returns the cascade's answer: true when the branch was taken over and deferred, false when
     * the caller must disassemble directly.
     */
    public synchronized boolean beginCascadeForBranch(ServerLevel level, long rootParentId, long branchRootId) {
        return cascade.beginCascadeForBranch(level, rootParentId, branchRootId);
    }

    // Request disassembly for ALL child branches under parentId.
    public synchronized void requestDisassemblyOfAllBranches(ServerLevel level, long parentId) {
        // Delegates to the cascade helper under this instance's lock.
        cascade.requestDisassemblyOfAllBranches(level, parentId);
    }

    /**
     * Delegates to the cascade helper under this instance's lock.
     */
    public synchronized boolean isCascadeRunningForRoot(long rootId) {
        return cascade.isCascadeRunningForRoot(rootId);
    }

    // Direct disassembly of a single pseudo
    void requestDisassemblyDirect(ServerLevel fallbackLevel, long pseudoId) {
        // Unlike the public delegates, these overloads are not synchronized.
        cascade.requestDisassemblyDirect(fallbackLevel, pseudoId);
    }

    // Direct disassembly of a single pseudo
    void requestDisassemblyDirect(ServerLevel fallbackLevel, long pseudoId, String reason) {
        cascade.requestDisassemblyDirect(fallbackLevel, pseudoId, reason);
    }

    public synchronized void markShipDirty(long shipId) {
        // Creates the ship entry if it is missing, so any id can be marked.
        ship(shipId).dirty = true;
    }

    /**
     * Sums the unexpired reservations of the root and of every indexed descendant, creating
     * entries for ships that have none yet.
     */
    private synchronized int getChainReservedCount(long rootId) {
        int total = 0;
        long now = System.currentTimeMillis();
        ShipEntry root = ship(rootId);
        total += countNonExpiredReservations(root, now);
        for (long ch : collectAllDescendants(rootId)) {
            ShipEntry se = ship(ch);
            total += countNonExpiredReservations(se, now);
        }
        return total;
    }

    private int countNonExpiredReservations(ShipEntry e, long nowMs) {
        // Expired entries are skipped here, not removed; removal happens in maintenance cleanup
        // from tick.
        if (e == null || e.reservedActivationsMs.isEmpty()) return 0;
        int cnt = 0;
        for (Map.Entry<BlockRef, Long> en : e.reservedActivationsMs.entrySet()) {
            long at = en.getValue() == null ? 0L : en.getValue();
            // Example: reserved at 1000 ms, so at 5999 ms the age 4999 counts and at 6000 ms it no
            // longer does.
            if (nowMs - at < RESERVE_TTL_MS) cnt++;
        }
        return cnt;
    }

    /**
     * Total active drives across the root and its indexed descendants.
     */
    private synchronized int getChainActiveCount(long rootId) {
        int total = 0;
        ShipEntry root = ship(rootId);
        if (root != null) total += root.active.size();
        for (long ch : collectAllDescendants(rootId)) {
            ShipEntry se = ship(ch);
            if (se != null) total += se.active.size();
        }
        return total;
    }

    /**
     * Returns the live concurrent set or an immutable empty set, so callers that change the maps
     * while iterating copy it first.
     */
    synchronized Set<Long> getChildren(long parentId) {
        return parentToChildren.getOrDefault(parentId, Set.of());
    }

    /**
     * Breadth-first walk over the children index. out.add guards against revisits, so cycles end,
     * and the start id is not included unless a cycle leads back to it.
     */
    synchronized Set<Long> collectAllDescendants(long parentId) {
        Set<Long> out = new HashSet<>();
        ArrayDeque<Long> dq = new ArrayDeque<>();
        dq.add(parentId);
        while (!dq.isEmpty()) {
            long cur = dq.pollFirst();
            for (long ch : getChildren(cur)) {
                if (out.add(ch)) dq.addLast(ch);
            }
        }
        return out;
    }

    // ===================== VS helpers =====================

    private boolean isShipAlive(ServerLevel level, long shipId) {
        // A ship counts as alive when the maintenance helper can find it.
        return maintenance.findShip(level, shipId) != null;
    }

    /**
     * Static entry point that delegates to the singleton's maintenance helper without taking the
     * lock.
     */
    public static long resolveShipIdAt(ServerLevel level, BlockPos pos) {
        return INSTANCE.maintenance.resolveShipIdAt(level, pos);
    }

    /**
     * Id 0 or a null level count as clear. Otherwise the chain is clear only with zero active
     * drives and no indexed descendants under the root.
     */
    public synchronized boolean isChainClear(ServerLevel level, long shipId) {
        if (level == null || shipId == 0L) return true;
        refresh(level);
        long root = findRootParentId(shipId);
        int active = getChainActiveCount(root);
        boolean hasPseudo = !collectAllDescendants(root).isEmpty();
        return active == 0 && !hasPseudo;
    }

    /**
     * Counts active drives across the whole chain of the given ship, not just on that ship.
     */
    public synchronized int getActiveDrivesOnChain(long shipId) {
        if (shipId == 0L) return 0;
        return getChainActiveCount(findRootParentId(shipId));
    }

    /**
     * Counts indexed descendants under the root, so the root itself is excluded.
     */
    public synchronized int getPseudoChildrenOnChain(long shipId) {
        if (shipId == 0L) return 0;
        return collectAllDescendants(findRootParentId(shipId)).size();
    }

    /**
     * Not synchronized. The guard is taken before disassembly, so new activations on the chain are
     * refused, and it is not released here.
     */
    public void beginGuardAndDisassemble(ServerLevel level, long shipId) {
        if (level == null || shipId == 0L) return;
        beginPackingGuardForShip(shipId);
        requestDisassemblyChain(level, shipId);
    }

    // ===================== Maintenance =====================

    public synchronized void refresh(ServerLevel level) {
        // Refresh logic lives in the maintenance helper; calling this under the lock keeps it
        // serialized with the index updates.
        maintenance.refresh(level);
    }

    /**
     * Not synchronized. Each step has its own catch, so a failure in cleanup does not stop the
     * mechanical tick.
     */
    public void tick(ServerLevel level) {
        try { maintenance.cleanupExpiredReservations(); } catch (Throwable ignored) {}
        // Mechanical states live inside SlewingDriveShipControlUtil.
        try { SlewingDriveShipControlUtil.tick(level); } catch (Throwable ignored) {}
    }

    // ============= Reparent helper =============

    private void tryReparentChildrenIntoNewPseudo(ServerLevel level, long parentId, long newPseudoId) {
        // Copied because matching children are moved out of this set inside the loop.
        Set<Long> children = new HashSet<>(getChildren(parentId));
        if (children.isEmpty()) return;

        for (long childId : children) {
            // The newly registered pseudo is never moved under itself.
            if (childId == newPseudoId) continue;

            DriveRef dr = pseudoToDrive.get(childId);
            if (dr == null || dr.block() == null) continue;

            // Спрашиваем VS: какой shipId сейчас стоит над drive position?
            ServerLevel lvl = dr.block().level();
            // The drive's own dimension is preferred, and the given level is used when it cannot
            // be resolved.
            if (lvl == null) lvl = level;

            try {
                boolean shouldMove = false;

                // ВАЖНО: проверяем НЕ только позицию соседа (pos+face),
                // а и сам блок driveRef (pos).
                var atDrive = org.valkyrienskies.mod.common.VSGameUtilsKt.getShipObjectManagingPos(
                    lvl,
                    dr.block().pos()
                );
                // The drive block position is checked first, and the face-side neighbor only when
                // that check finds no match.
                if (atDrive != null && atDrive.getId() == newPseudoId) {
                    shouldMove = true;
                } else {
                    BlockPos neighbor = dr.block().pos().m_121945_(dr.face());
                    var atNeighbor = org.valkyrienskies.mod.common.VSGameUtilsKt.getShipObjectManagingPos(lvl, neighbor);
                    if (atNeighbor != null && atNeighbor.getId() == newPseudoId) {
                        shouldMove = true;
                    }
                }

                if (shouldMove) {
                    // move to new parent
                    pseudoToParent.put(childId, newPseudoId);

                    // Same three-step move as reparentChildUnderNewParent: relink the child, move
                    // it between child sets, and mark all three ships dirty.
                    Set<Long> oldKids = parentToChildren.get(parentId);
                    if (oldKids != null) oldKids.remove(childId);

                    parentToChildren.computeIfAbsent(newPseudoId, k -> ConcurrentHashMap.newKeySet()).add(childId);

                    ship(childId).dirty = true;
                    ship(newPseudoId).dirty = true;
                    ship(parentId).dirty = true;
                }
            } catch (Throwable t) {
                // A failed probe is logged and the loop goes on with the next child.
                logger.info("SlewingDriveRegistry: reparent probe failed childId={} at {} err={}",
                    childId, dr.block().pos(), t.toString());
            }
        }
    }
}
