/*
 * Runs a grappling hook projectile on the server in three phases: it flies from the player's
 * muzzle point, latches to a world block or to a ship from the Valkyrien Skies physics library,
 * then either pulls or holds its owner, or teleports the owner when the cached launcher has the
 * ender upgrade. When it retracts, it flies back to the muzzle and removes itself. Each tick picks
 * the work by `mode`. The anchor is kept either as a fixed world point or as a ship id plus a
 * ship-local point, and it is turned back into world space every tick so the hook follows a moving
 * ship. Owner, hand, mode and latch angles are mirrored into synced entity data, and the getters
 * read the synced value before falling back to server fields. Per-player flags in
 * `HookLauncherState` (pulling, stop request, hook id, active) are set and cleared along the way,
 * and NBT save/load keeps the anchor and mode but resets the hold state.
 */
package com.misator.heavybullet.hooklauncher.entity;

import com.misator.heavybullet.ModEntities;
import com.misator.heavybullet.ModItems;
import com.misator.heavybullet.config.ModConfigHandler;
import com.misator.heavybullet.hooklauncher.HookLauncherState;
import com.misator.heavybullet.item.hooklauncher.HookLauncherItem;
import com.misator.heavybullet.network.NetworkHandler;
import com.misator.heavybullet.network.hooklauncher.S2CHookLauncherEnderFxPacket;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PacketDistributor;

import org.joml.Matrix4d;
import org.joml.Matrix4dc;
import org.joml.Vector3d;
import org.joml.primitives.AABBic;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.core.internal.world.VsiServerShipWorld;
import org.valkyrienskies.mod.common.IShipObjectWorldServerProvider;
import org.valkyrienskies.mod.common.VSGameUtilsKt;
import org.valkyrienskies.mod.common.util.EntityShipCollisionUtils;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

/**
 * Extends the arrow entity so that movement and block-hit handling come from the parent, while the
 * tick override runs the hook phases on the server side only.
 */
public class HookLauncherHookEntity extends AbstractArrow {

    // =========================
    // NBT-ключи
    // =========================
    private static final String TAG_OWNER = "HB_Owner";
    /**
     * NBT keys for the mode ordinal and the tick when retraction began; the load method treats a
     * missing retract tick as -1.
     */
    private static final String TAG_MODE = "HB_Mode";
    private static final String TAG_RETRACT_START_TICK = "HB_RetractStartTick";

    /**
     * The ship flag and id decide whether the saved anchor point is read as ship-local or as a
     * world position.
     */
    private static final String TAG_ANCHOR_IS_SHIP = "HB_AnchorIsShip";
    private static final String TAG_ANCHOR_SHIP_ID = "HB_AnchorShipId";

    /**
     * Saved anchor point; it holds ship-local coordinates for a ship anchor and the pushed-out
     * world hit point for a block anchor.
     */
    private static final String TAG_ANCHOR_LX = "HB_AnchorLocalX";
    private static final String TAG_ANCHOR_LY = "HB_AnchorLocalY";
    private static final String TAG_ANCHOR_LZ = "HB_AnchorLocalZ";

    /**
     * Integer block position, used as the anchor only when no anchor point was saved.
     */
    private static final String TAG_ANCHOR_BLOCK_X = "HB_AnchorBlockX";
    private static final String TAG_ANCHOR_BLOCK_Y = "HB_AnchorBlockY";
    private static final String TAG_ANCHOR_BLOCK_Z = "HB_AnchorBlockZ";

    /**
     * Saved as 0 for the main hand and 1 for the off hand, and omitted when no hand was found.
     */
    private static final String TAG_ACTIVE_HAND = "HB_ActiveHand";

    // latchedYaw/Pitch: yaw/pitch якоря ОТНОСИТЕЛЬНО игрока
    private static final String TAG_LATCHED_YAW = "HB_LatchedYaw";
    private static final String TAG_LATCHED_PITCH = "HB_LatchedPitch";

    // Anchor normal (world + local)
    // - world: нужен для non-ship (top face вверх, front face к игроку, и т.п.)
    // - local: если якорь в ship — храним нормаль локально, чтоб не “плавать”
    private static final String TAG_ANCHOR_NX = "HB_AnchorNormalX";
    private static final String TAG_ANCHOR_NY = "HB_AnchorNormalY";
    private static final String TAG_ANCHOR_NZ = "HB_AnchorNormalZ";

    private static final String TAG_ANCHOR_NLX = "HB_AnchorNormalLocalX";
    private static final String TAG_ANCHOR_NLY = "HB_AnchorNormalLocalY";
    private static final String TAG_ANCHOR_NLZ = "HB_AnchorNormalLocalZ";

    /**
     * Saved with the other state, but the load method clears the rise-blocked flag again at its
     * end.
     */
    private static final String TAG_HOLD_RISE_BLOCKED = "HB_HoldRiseBlocked";

    // VS2: как часто делаем проверку попадания по кораблю (ticks)
    private static final int VS2_HIT_CHECK_INTERVAL_TICKS = 2;

    // VS2: логгирование LATCHED не чаще чем раз в 10 тиков (не спамим)
    private static final int LATCHED_LOG_INTERVAL_TICKS = 10;

    // Якорь world-block: ставим на грань, чуть вынесенную вдоль нормали
    private static final double WORLD_BLOCK_ANCHOR_EPS = 0.001;

    // При удержании игрока: якорь чуть выносим вдоль нормали (0.4 блока)
    private static final double HOLD_SURFACE_PUSH = 0.4;

    // Начальная глубина хвата вниз, потом она может “ехать” вверх
    private static final double HOLD_OY_START = -1.0;

    // Базовый верхний предел глубины хвата
    private static final double HOLD_OY_END = -0.7;

    // Скорость “накручивания” вверх: сколько прогресса за тик "хотения подняться"
    private static final double HOLD_OY_STEP_PER_TICK = 0.02;

    // Дополнительный подъём сверх HOLD_OY_END
    private static final double HOLD_RISE_EXTRA = 2.0;

    // Зона хвата (расстояние до desired точки на якоре)
    private static final double HOLD_GRAB_RADIUS = 0.5;

    // Offset along contact normal for ENDER teleport (not the anchor-hold offset)
    private static final double ENDER_TELEPORT_NORMAL_OFFSET = 0.5;

    // ===== ENDER hook VFX =====
    private static final int ENDER_POOF_PARTICLES = 80;

    /**
     * Particle spacing along the teleport line and the spiral, in blocks per sample point, plus
     * how many particles each point emits.
     */
    private static final double ENDER_LINE_STEP = 0.35;
    private static final int ENDER_LINE_PARTICLES_PER_POINT = 1;

    private static final double ENDER_SPIRAL_STEP = 0.22;
    private static final int ENDER_SPIRAL_PARTICLES_PER_POINT = 2;

    /**
     * The spiral's radius in blocks, and the length of its visible moving window as a fraction
     * (0..1) of the path.
     */
    private static final double ENDER_SPIRAL_RADIUS = 0.22;
    private static final double ENDER_SPIRAL_WINDOW_T = 0.12;

    /**
     * Phases move from FLYING to LATCHED (on a block hit or a ship check) to RETRACTING.
     * RETRACTING ends only in removal, and the ordinal is what gets synced and saved, so
     * reordering constants changes saved and synced meaning.
     */
    public enum Mode {
        FLYING,
        LATCHED,
        RETRACTING
    }

    // =========================
    // SynchedEntityData
    // =========================
    private static final EntityDataAccessor<Optional<UUID>> OWNER_UUID_DATA =
            SynchedEntityData.m_135353_(HookLauncherHookEntity.class, EntityDataSerializers.f_135041_);

    /**
     * Hand byte: 0 is the main hand, 1 is the off hand, and -1 means neither hand held the
     * launcher (for example when it was found in a curios slot).
     */
    private static final EntityDataAccessor<Byte> ACTIVE_HAND_DATA =
            SynchedEntityData.m_135353_(HookLauncherHookEntity.class, EntityDataSerializers.f_135027_);

    /**
     * Mode ordinal as a byte; `getModeSynced` falls back to the server field if the byte is out of
     * range.
     */
    private static final EntityDataAccessor<Byte> MODE_DATA =
            SynchedEntityData.m_135353_(HookLauncherHookEntity.class, EntityDataSerializers.f_135027_);

    /**
     * Mirrors `anchorIsShip` so the other side can tell whether the hook is anchored on a ship.
     */
    private static final EntityDataAccessor<Boolean> ANCHOR_IS_SHIP_DATA =
            SynchedEntityData.m_135353_(HookLauncherHookEntity.class, EntityDataSerializers.f_135035_);

    // latchedYaw/Pitch: yaw/pitch якоря ОТНОСИТЕЛЬНО игрока
    private static final EntityDataAccessor<Float> LATCHED_YAW_DATA =
            SynchedEntityData.m_135353_(HookLauncherHookEntity.class, EntityDataSerializers.f_135029_);

    /**
     * Pitch part of the owner-to-hook angle pair computed in `setLatchedNow`.
     */
    private static final EntityDataAccessor<Float> LATCHED_PITCH_DATA =
            SynchedEntityData.m_135353_(HookLauncherHookEntity.class, EntityDataSerializers.f_135029_);

    // =========================
    // SERVER-ONLY runtime state
    // =========================
    private UUID ownerUuid;

    /**
     * Server-side phase; every change here is paired with a write to MODE_DATA so both copies
     * agree.
     */
    private Mode mode = Mode.FLYING;

    // world block anchor
    private BlockPos anchorBlock = null;

    // ship anchor
    private boolean anchorIsShip = false;
    /**
     * Zero means no ship; `resolveAnchorWorld` and `findShipById` both treat 0 as missing and
     * return null.
     */
    private long anchorShipId = 0L;
    private Vector3d anchorLocal = null; // ВАЖНО: храним ЛОКАЛЬНО (ship-local)

    // normals
    private Vec3 anchorNormalWorld = new Vec3(0, 0, 1);
    /**
     * Defaults to +Z so that scaling by the normal never works on a zero vector before a latch
     * sets a real face normal.
     */
    private Vec3 anchorNormalLocal = new Vec3(0, 0, 1);

    /**
     * Tick counter value when retraction began, or -1 before that; `doRetractStep` measures the
     * failsafe timeout from it.
     */
    private int retractStartTick = -1;
    /**
     * True once the owner has reached the grab point and is being pinned there each tick instead
     * of pulled by velocity.
     */
    private boolean holdingOwner = false;

    // текущая глубина “хвата”
    private double holdYOffsetNow = HOLD_OY_START;

    // блок “подъёма”, если подъём упёрся в препятствие
    private boolean holdRiseBlocked = false;

    // cached launcher stack (upgrades and stats)
    // NOTE: we cache the actual launcher item stack used for this hook (main-hand, off-hand or curios slot).
    private ItemStack cachedLauncherStack = ItemStack.f_41583_;

    /**
     * Pickup is disallowed so the hook can never be collected as an item, and `m_20225_(true)` is
     * applied at construction.
     */
    public HookLauncherHookEntity(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
        this.f_36705_ = Pickup.DISALLOWED;
        this.m_36781_(0.0);
        this.m_20225_(true);
    }

    public HookLauncherHookEntity(Level level) {
        // Convenience constructor using the registered hook entity type.
        this(ModEntities.HOOK_LAUNCHER_HOOK.get(), level);
    }

    /**
     * Seeds every synced accessor with its starting value: no owner, hand -1, FLYING, not on a
     * ship and zero latch angles. Each accessor read later assumes it has been registered here.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();

        this.f_19804_.m_135372_(OWNER_UUID_DATA, Optional.empty());
        this.f_19804_.m_135372_(ACTIVE_HAND_DATA, (byte) -1);

        this.f_19804_.m_135372_(MODE_DATA, (byte) Mode.FLYING.ordinal());
        this.f_19804_.m_135372_(ANCHOR_IS_SHIP_DATA, false);

        this.f_19804_.m_135372_(LATCHED_YAW_DATA, 0f);
        this.f_19804_.m_135372_(LATCHED_PITCH_DATA, 0f);
    }

    public void initFromOwner(Player owner) {
        // A null owner leaves the entity unset; the tick then finds no owner player and discards
        // the hook.
        if (owner == null) return;

        this.ownerUuid = owner.m_20148_();
        this.f_19804_.m_135381_(OWNER_UUID_DATA, Optional.of(ownerUuid));

        // Hand search order: main hand first, then off hand, and both must hold the registered
        // launcher item. Any exception in the lookup is swallowed, leaving hand -1 and an empty
        // stack.
        ItemStack main = ItemStack.f_41583_;
        ItemStack off = ItemStack.f_41583_;

        byte hand = -1;
        ItemStack launcherStack = ItemStack.f_41583_;
        try {
            main = owner.m_21205_();
            if (!main.m_41619_() && main.m_41720_() == ModItems.HOOK_LAUNCHER.get()) {
                hand = 0;
                launcherStack = main;
            } else {
                off = owner.m_21206_();
                if (!off.m_41619_() && off.m_41720_() == ModItems.HOOK_LAUNCHER.get()) {
                    hand = 1;
                    launcherStack = off;
                }
            }
        } catch (Throwable ignored) {}

        // If not in hand, try curios slot.
        if (launcherStack.m_41619_()) {
            // The curios search takes the first non-empty matching stack. The hand stays -1 in
            // this case, so hand-based rendering has no hand to use.
            try {
                for (SlotResult slot : CuriosApi.getCuriosHelper().findCurios(owner, ModItems.HOOK_LAUNCHER.get())) {
                    ItemStack s = slot.stack();
                    if (!s.m_41619_()) {
                        launcherStack = s;
                        break;
                    }
                }
            } catch (Throwable ignored) {}
        }

        // Cache a snapshot copy so behavior won't change if item is removed/damaged during flight.
        try {
            cachedLauncherStack = (launcherStack == null || launcherStack.m_41619_()) ? ItemStack.f_41583_ : launcherStack.m_41777_();
        } catch (Throwable ignored) {
            cachedLauncherStack = ItemStack.f_41583_;
        }

        this.f_19804_.m_135381_(ACTIVE_HAND_DATA, hand);

        // Starts at the muzzle point from `getLaunchPos` and moves along the look vector. Example:
        // with a forward speed of 2.0 and looking along +X, the velocity is (2, 0, 0) per tick.
        Vec3 launch = getLaunchPos(owner, 1.0F);
        this.m_6034_(launch.f_82479_, launch.f_82480_, launch.f_82481_);

        Vec3 look = owner.m_20154_();
        if (look == null) look = new Vec3(0, 0, 1);

        double forwardSpeed = cfgForwardSpeed();
        this.m_20256_(look.m_82541_().m_82490_(forwardSpeed));
        this.m_146922_(owner.m_146908_());
        this.m_146926_(owner.m_146909_());

        // Resets phase, anchor, normals, retract tick and hold state, so a call on an already-used
        // hook starts cleanly in FLYING.
        this.mode = Mode.FLYING;
        this.f_19804_.m_135381_(MODE_DATA, (byte) Mode.FLYING.ordinal());

        this.anchorBlock = null;
        this.anchorIsShip = false;
        this.anchorShipId = 0L;
        this.anchorLocal = null;
        this.f_19804_.m_135381_(ANCHOR_IS_SHIP_DATA, false);

        this.anchorNormalWorld = new Vec3(0, 0, 1);
        this.anchorNormalLocal = new Vec3(0, 0, 1);

        this.retractStartTick = -1;
        this.holdingOwner = false;

        this.holdYOffsetNow = HOLD_OY_START;
        this.holdRiseBlocked = false;

        // Gravity stays on while flying; only a latch or a retract turns it off for the hook.
        this.m_20242_(false);

        playShootSound(owner);
    }

    // =========================
    // SERVER: берём из Synched (надёжно), с фоллбэками
    // =========================
    private UUID getOwnerUuidSynced() {
        // A present synced UUID wins; the server field is used only when the synced read fails or
        // is empty.
        try {
            Optional<UUID> opt = this.f_19804_.m_135370_(OWNER_UUID_DATA);
            if (opt != null && opt.isPresent()) return opt.get();
        } catch (Throwable ignored) {}
        return this.ownerUuid;
    }

    public Player getOwnerPlayer() {
        // Returns null when no UUID is known or when the level has no player with that UUID, for
        // example after the owner logs out.
        UUID id = getOwnerUuidSynced();
        if (id == null) return null;
        return this.m_9236_().m_46003_(id);
    }

    public InteractionHand getActiveHandSynced() {
        byte b;
        // Maps the synced byte back to a hand; any value other than 0 or 1, or a failed read,
        // gives null.
        try {
            b = this.f_19804_.m_135370_(ACTIVE_HAND_DATA);
        } catch (Throwable ignored) {
            b = -1;
        }
        if (b == 0) return InteractionHand.MAIN_HAND;
        if (b == 1) return InteractionHand.OFF_HAND;
        return null;
    }

    public Mode getModeSynced() {
        // An out-of-range ordinal or a failed read falls back to the server-side mode field.
        try {
            int ord = this.f_19804_.m_135370_(MODE_DATA).intValue();
            Mode[] all = Mode.values();
            if (ord >= 0 && ord < all.length) return all[ord];
        } catch (Throwable ignored) {}
        return this.mode;
    }

    public boolean isAnchorShipSynced() {
        // Falls back to the server field only if reading the synced value throws.
        try {
            return this.f_19804_.m_135370_(ANCHOR_IS_SHIP_DATA);
        } catch (Throwable ignored) {}
        return this.anchorIsShip;
    }

    public float getLatchedYawSynced() {
        // Returns 0 when the synced read fails; the value is only meaningful after `setLatchedNow`
        // has run.
        try {
            return this.f_19804_.m_135370_(LATCHED_YAW_DATA);
        } catch (Throwable ignored) {}
        return 0f;
    }

    public float getLatchedPitchSynced() {
        // Same fallback as the yaw getter: 0 on a failed read.
        try {
            return this.f_19804_.m_135370_(LATCHED_PITCH_DATA);
        } catch (Throwable ignored) {}
        return 0f;
    }

    public boolean isRetracting() {
        // Reads the server field, not the synced byte, so it is accurate only on the server.
        return this.mode == Mode.RETRACTING;
    }

    public void setRetracting(boolean retracting) {
        // One-way switch: false is ignored and a second call does nothing. It first restores the
        // owner's gravity, then clears all anchor data so `resolveAnchorWorld` returns null from
        // here on.
        if (!retracting) return;
        if (this.mode == Mode.RETRACTING) return;

        resetNoGravityOnOwner();

        this.mode = Mode.RETRACTING;
        this.f_19804_.m_135381_(MODE_DATA, (byte) Mode.RETRACTING.ordinal());

        this.anchorBlock = null;
        this.anchorIsShip = false;
        this.anchorShipId = 0L;
        this.anchorLocal = null;
        this.f_19804_.m_135381_(ANCHOR_IS_SHIP_DATA, false);

        // Stores the current tick count so `doRetractStep` can give up after the configured number
        // of failsafe ticks.
        this.retractStartTick = this.f_19797_;
        this.holdingOwner = false;

        this.holdYOffsetNow = HOLD_OY_START;
        this.holdRiseBlocked = false;

        // retracting hook flies back without gravity and without block collisions
        this.m_20242_(true);
        this.f_19794_ = true;
    }

    // =========================
    // Hit block -> latch
    // =========================
    @Override
    protected void m_8060_(BlockHitResult hit) {
        // Ignored on the client and while retracting. The outward face normal becomes the anchor
        // normal: it is stored as the local normal when the hook's block position is managed by a
        // ship, and as the world normal otherwise.
        super.m_8060_(hit);

        if (this.m_9236_().f_46443_) return;
        if (this.mode == Mode.RETRACTING) return;

        Player owner = getOwnerPlayer();

        Direction face = hit.m_82434_();
        Vec3 nWorld = Vec3.m_82528_(face.m_122436_()).m_82541_(); // outward face normal

        boolean latchedToShip = false;

        if (this.m_9236_() instanceof ServerLevel sl) {
            ServerShip ship = null;
            try {
                ship = VSGameUtilsKt.getShipManagingPos(sl, this.m_20183_());
            } catch (Throwable t) {
                logVs2(owner, "onHitBlock: getShipManagingPos threw " + t);
            }

            // Ship case: the hit location is stored as given in `anchorLocal` together with the
            // ship id, and the block anchor is cleared so the resolver takes the ship branch.
            if (ship != null) {
                Vec3 hitLocWorld = hit.m_82450_();

                this.anchorIsShip = true;
                this.anchorShipId = ship.getId();
                // ВАЖНО: фиксируем anchor как локальную точку, чтобы он ехал вместе с кораблём
                this.anchorLocal = new Vector3d(hitLocWorld.f_82479_, hitLocWorld.f_82480_, hitLocWorld.f_82481_);
                this.anchorBlock = null;

                // ship normal хранится локально
                this.anchorNormalLocal = nWorld;

                // world normal держим как “старый” (не используется для ship), но держим корректный вектор
                this.anchorNormalWorld = new Vec3(0, 0, 1);

                latchedToShip = true;
            }
        }

        if (!latchedToShip) {
            // World case: the anchor point sits 0.001 outside the hit face. Example: a hit on a
            // top face at y=64.0 with normal (0,1,0) stores y=64.001.
            Vec3 hitLoc = hit.m_82450_();
            Vec3 anchorPos = hitLoc.m_82549_(nWorld.m_82490_(WORLD_BLOCK_ANCHOR_EPS));

            this.anchorIsShip = false;
            this.anchorShipId = 0L;
            this.anchorLocal = new Vector3d(anchorPos.f_82479_, anchorPos.f_82480_, anchorPos.f_82481_);
            this.anchorBlock = hit.m_82425_();

            // world normal “как с блока”
            this.anchorNormalWorld = nWorld;

            // local нормаль для non-ship не используется
            this.anchorNormalLocal = new Vec3(0, 0, 1);
        }

        // The angles are computed from the hook's world position, which is converted out of ship
        // space when needed, so they point from the owner toward the hook.
        Vec3 hookWorldPos = getHookWorldPosServer((ServerLevel) this.m_9236_(), this.m_20182_());
        setLatchedNow(owner, hookWorldPos);

        // Freezing the hook (zero velocity, no gravity) keeps it on the anchor until the tick
        // re-pins it each tick through `resolveAnchorWorld`.
        this.m_20256_(Vec3.f_82478_);
        this.f_19812_ = true;

        this.m_20242_(true);

        this.holdingOwner = false;
        this.holdYOffsetNow = HOLD_OY_START;
        this.holdRiseBlocked = false;
    }

    // =========================
    // Tick
    // =========================
    @Override
    public void m_8119_() {
        // Parent movement runs first. Then, on the server, the order is: owner check, ship latch
        // check while flying, range and stop-request checks that may switch to retracting, the
        // retract or the pull/hold step, and finally gravity cleanup.
        super.m_8119_();

        if (this.m_9236_().f_46443_) return;

        Player owner = getOwnerPlayer();
        // A missing, removed or dead owner, or one that is not a server player, discards the hook
        // after restoring gravity so the player is not left floating.
        if (!(owner instanceof ServerPlayer serverOwner) || owner.m_213877_() || !owner.m_6084_()) {
            resetNoGravityOnOwner();
            this.m_146870_();
            return;
        }

        ServerLevel level = (ServerLevel) serverOwner.m_9236_();
        Vec3 hookRawPos = this.m_20182_();
        Vec3 hookWorldPos = getHookWorldPosServer(level, hookRawPos);

        if (mode == Mode.FLYING) {
            // Ship contact is checked only on even ticks (interval 2) while flying. A successful
            // latch ends the tick early so the range check does not run on the same tick.
            if (this.f_19797_ % VS2_HIT_CHECK_INTERVAL_TICKS == 0) {
                if (tryLatchToShipAt(level, hookWorldPos, owner)) {
                    return;
                }
            }
        }

        double maxRange = cfgMaxRange();

        double distToOwner;
        // While latched, the range is measured from the owner to the resolved anchor, not to the
        // hook. A failed resolve gives infinity, which forces a retract.
        if (mode == Mode.LATCHED) {
            distToOwner = safeDistanceToAnchor(serverOwner, level);
        } else {
            distToOwner = hookWorldPos.m_82554_(owner.m_20182_());
        }

        if (distToOwner > maxRange && mode != Mode.RETRACTING) {
            setRetracting(true);
        }

        if (HookLauncherState.isStopRequested(owner) && mode != Mode.RETRACTING) {
            setRetracting(true);
        }

        // Retracting returns before the pull logic, and gravity is reset every retract tick so
        // nothing left over from holding keeps the player floating.
        if (mode == Mode.RETRACTING) {
            doRetractStep(serverOwner);
            // while RETRACTING owner should NOT have no-gravity (we reset immediately)
            resetNoGravityOnOwner();
            return;
        }

        if (mode == Mode.LATCHED) {
            doPullOrHoldStep(serverOwner, level);
        }

        // Gravity is restored unless the owner is actively held, since only the hold path turns it
        // off.
        if (mode != Mode.LATCHED || !holdingOwner) {
            resetNoGravityOnOwner();
        }
    }

    /**
     * Sets LATCHED in both copies and stores the owner-to-hook direction as yaw/pitch in degrees,
     * with 180 added to yaw. Example: hook 1 block along +Z and 1 up, so yaw = atan2(0,1) = 0 →
     * 180 and pitch = atan2(1,1) = 45.
     */
    private void setLatchedNow(Player owner, Vec3 hookWorldPos) {
        this.mode = Mode.LATCHED;
        this.f_19804_.m_135381_(MODE_DATA, (byte) Mode.LATCHED.ordinal());
        this.f_19804_.m_135381_(ANCHOR_IS_SHIP_DATA, this.anchorIsShip);

        float yaw = 0f;
        float pitch = 0f;

        if (owner != null && hookWorldPos != null) {
            Vec3 start = owner.m_20182_();
            Vec3 dir = hookWorldPos.m_82546_(start);

            double len2 = dir.m_82556_();
            // When the hook is at the owner's position (squared length at most 1e-8), both angles
            // stay 0 instead of taking atan2 of zeros.
            if (len2 > 1.0e-8) {
                double dx = dir.f_82479_;
                double dy = dir.f_82480_;
                double dz = dir.f_82481_;

                double horiz = Math.sqrt(dx * dx + dz * dz);
                yaw = (float) Math.toDegrees(Math.atan2(dx, dz));
                pitch = (float) Math.toDegrees(Math.atan2(dy, horiz));
                yaw = yaw + 180.0f;
            }
        }

        this.f_19804_.m_135381_(LATCHED_YAW_DATA, yaw);
        this.f_19804_.m_135381_(LATCHED_PITCH_DATA, pitch);
    }

    private double safeDistanceToAnchor(ServerPlayer owner, ServerLevel level) {
        // Infinity on a failed resolve makes the caller's range check exceed any max range and
        // start retracting.
        AnchorWorldData a = resolveAnchorWorld(owner, level);
        if (a == null) return Double.POSITIVE_INFINITY;
        return a.anchorWorld.m_82554_(owner.m_20182_());
    }

    private void doRetractStep(ServerPlayer owner) {
        // Failsafe: once the ticks since retraction began reach the configured limit (fallback
        // 100), the stop request, hook id, active and pulling flags are all cleared and the hook
        // is removed wherever it is.
        int failsafe = cfgRetractFailsafeTicks();
        if (retractStartTick >= 0 && (this.f_19797_ - retractStartTick) >= failsafe) {
            HookLauncherState.clearStopRequest(owner);
            HookLauncherState.clearHookEntityId(owner);
            HookLauncherState.setActive(owner, false);
            HookLauncherState.setPulling(owner, false);
            this.m_146870_();
            return;
        }

        Vec3 muzzle = getLaunchPos(owner, 1.0F);
        Vec3 cur = this.m_20182_();

        Vec3 to = muzzle.m_82546_(cur);
        double distance = to.m_82553_();

        double retractSpeed = cfgRetractSpeed();

        // The arrival radius is at least 1.5 blocks, or the retract speed if that is larger, so a
        // step can never overshoot. Example: speed 1.2 and distance 4.0 gives a 1.2 step, leaving
        // 2.8.
        if (distance <= Math.max(1.5, retractSpeed + 1.0e-6)) {
            this.m_20256_(Vec3.f_82478_);
            this.m_6034_(muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_);
            this.f_19812_ = true;

            // On arrival this path clears stop, hook id and pulling, but does not call
            // `setActive`, unlike the failsafe path.
            HookLauncherState.clearStopRequest(owner);
            HookLauncherState.clearHookEntityId(owner);
            HookLauncherState.setPulling(owner, false);

            this.m_146870_();
            return;
        }

        // Moves by setting the position directly each tick, with velocity zeroed, so the
        // straight-line return does not depend on parent physics.
        Vec3 step = to.m_82541_().m_82490_(retractSpeed);
        Vec3 next = cur.m_82549_(step);

        this.m_20256_(Vec3.f_82478_);
        this.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
        this.f_19812_ = true;
    }

    private void doPullOrHoldStep(ServerPlayer owner, ServerLevel level) {
        // An anchor that no longer resolves (missing ship, no stored point) ends the latch by
        // retracting.
        AnchorWorldData a = resolveAnchorWorld(owner, level);
        if (a == null) {
            setRetracting(true);
            resetNoGravityOnOwner();
            return;
        }

        Vec3 anchorWorld = a.anchorWorld;
        Vec3 nWorld = a.normalWorld;

        // Player body center anchor point used for pull/hold logic.
        Vec3 playerPoint = owner.m_20182_().m_82520_(0, owner.m_20206_() / 2.0, 0);

        // ender upgrade: instead of pulling, teleport straight to the anchor
        if (cachedLauncherStack != null && !cachedLauncherStack.m_41619_()
                && HookLauncherItem.hasEnderUpgrade(cachedLauncherStack)) {

            // Only a successful teleport ends the latch here. If no valid spot is found, the code
            // falls through to normal pull/hold on the same tick.
            if (tryEnderTeleportToAnchor(owner, level, anchorWorld, nWorld)) {
                // Instant stop: reset flags and immediately retract hook.
                HookLauncherState.setPulling(owner, false);
                setRetracting(true);
                return;
            }
        }

        // точка хвата: якорь, вынесенный вдоль нормали, на текущей глубине
        Vec3 desiredBase = anchorWorld.m_82549_(nWorld.m_82490_(HOLD_SURFACE_PUSH));
        // Example: anchor (10,64,5) with normal (0,0,1) gives base (10,64,5.4), and at the
        // starting depth -1.0 the grab point is (10,63,5.4). A body centre within 0.5 of it starts
        // the hold.
        Vec3 desiredNow = desiredBase.m_82520_(0, holdYOffsetNow, 0);

        if (!holdingOwner) {
            double distDesired = playerPoint.m_82554_(desiredNow);
            if (distDesired <= HOLD_GRAB_RADIUS) {
                holdingOwner = true;
            }
        }

        // ==== HOLD mode ====
        if (holdingOwner) {

            // Подъём во время удержания, если игрок этого хочет
            if (!holdRiseBlocked && HookLauncherState.isHoldRiseIntent(owner)) {
                holdYOffsetNow = stepHoldYOffsetUp(level, owner, anchorWorld, nWorld, holdYOffsetNow);
            }

            // пересчитываем с актуальной глубиной
            Vec3 targetHold = anchorWorld.m_82549_(nWorld.m_82490_(HOLD_SURFACE_PUSH)).m_82520_(0, holdYOffsetNow, 0);

            // The raised target is rechecked every tick; if it ever becomes unreachable, the hold
            // is dropped with the depth reset and gravity back on, so the next tick pulls again.
            boolean canHold = canTeleportToHoldTarget(level, owner, targetHold);
            if (!canHold) {
                holdingOwner = false;
                holdYOffsetNow = HOLD_OY_START;
                holdRiseBlocked = false;
                owner.m_20242_(false);
                return;
            }

            HookLauncherState.setPulling(owner, false);
            applyHoldHard(owner, targetHold);
            return;
        } else {
            // Если НЕ держим — сбрасываем глубину в начальное значение,
            // чтобы при следующем захвате всё снова начиналось "с 1 блока".
            holdYOffsetNow = HOLD_OY_START;
            holdRiseBlocked = false;
        }

        // ==== PULL mode ====

        // Цель притяжения: точка у поверхности на начальной глубине хвата
        Vec3 pullTarget = desiredBase.m_82520_(0, HOLD_OY_START, 0);

        Vec3 ownerToTarget = pullTarget.m_82546_(playerPoint);
        double distToPullTarget = ownerToTarget.m_82553_();
        if (distToPullTarget <= 1.0e-6) {
            return;
        }

        double pullSpeed = cfgPullSpeed();

        // close enough => begin hold
        if (distToPullTarget <= pullSpeed + 1.0e-6) {
            boolean canTP = canTeleportToHoldTarget(level, owner, pullTarget);
            if (canTP) {
                holdingOwner = true;
                HookLauncherState.setPulling(owner, false);
                applyHoldHard(owner, pullTarget);
                return;
            }
        }

        // mark pulling
        HookLauncherState.setPulling(owner, true);

        // velocity pull
        Vec3 pullDir = ownerToTarget.m_82541_();

        // The velocity is the unit direction times the pull speed, then each axis is clamped to
        // ±pull speed. Example: speed 1.111111 toward (0,0,3) gives (0,0,1.111111).
        Vec3 veloc = pullDir.m_82490_(pullSpeed);
        veloc = new Vec3(
                Mth.m_14008_(veloc.f_82479_, -pullSpeed, pullSpeed),
                Mth.m_14008_(veloc.f_82480_, -pullSpeed, pullSpeed),
                Mth.m_14008_(veloc.f_82481_, -pullSpeed, pullSpeed)
        );

        owner.m_20334_(veloc.f_82479_, veloc.f_82480_, veloc.f_82481_);

        // Components below 1e-4 in absolute size are zeroed, removing tiny residual drift on each
        // axis.
        Vec3 dm = owner.m_20184_();
        double eps = 1e-4;
        if (Math.abs(dm.f_82479_) < eps) dm = new Vec3(0, dm.f_82480_, dm.f_82481_);
        if (Math.abs(dm.f_82480_) < eps) dm = new Vec3(dm.f_82479_, 0, dm.f_82481_);
        if (Math.abs(dm.f_82481_) < eps) dm = new Vec3(dm.f_82479_, dm.f_82480_, 0);
        owner.m_20256_(dm);

        // `f_19864_` is set and `f_19789_` is cleared each pull tick, and gravity is forced back
        // on during the pull phase.
        owner.f_19864_ = true;
        owner.f_19789_ = 0f;

        owner.m_20242_(false);

        // The pull sound plays on even ticks only, at volume 0.5.
        if (this.f_19797_ % 2 == 0) {
            this.m_9236_().m_6263_(
                    null,
                    owner.m_20185_(), owner.m_20186_(), owner.m_20189_(),
                    SoundEvents.f_11744_,
                    SoundSource.PLAYERS,
                    0.5f,
                    1.0f
            );
        }

        if (this.f_19797_ % LATCHED_LOG_INTERVAL_TICKS == 0) {
            logVs2(owner, "LATCHED tick=" + this.f_19797_
                    + " dist=" + distToPullTarget
                    + " anchorIsShip=" + this.anchorIsShip
                    + " shipId=" + this.anchorShipId);
        }
    }

    /**
     * На каждый тик, когда игрок "хочет подняться":
     * - максимум +0.02 за тик
     * - но не выше HOLD_OY_END + HOLD_RISE_EXTRA
     * - и НЕ даём подняться, если туда нельзя переместить игрока (проверка hold-safe)
     */
    private double stepHoldYOffsetUp(ServerLevel level, ServerPlayer owner, Vec3 anchorWorld, Vec3 nWorld, double current) {
        // Example: starting at -1.0, the cap is -0.7 + 2.0 = 1.3, so an unblocked climb takes (1.3
        // − (−1.0)) / 0.02 = 115 ticks of rise intent.
        if (level == null || owner == null || anchorWorld == null || nWorld == null) return current;

        double cap = HOLD_OY_END + HOLD_RISE_EXTRA; // верхний предел для хвата
        double delta = HOLD_OY_STEP_PER_TICK; // игрок "поднимает" лишь 0.02 в тик

        double desired = Math.min(cap, current + delta);
        // At the cap, `desired` equals `current`, so it returns without running the collision
        // checks.
        if (desired <= current + 1.0e-9) return current; // упёрлись в потолок

        Vec3 candidate = anchorWorld.m_82549_(nWorld.m_82490_(HOLD_SURFACE_PUSH)).m_82520_(0, desired, 0);

        // Проверяем, можно ли реально "переехать" туда:
        // 1) блоки: raycast
        // 2) ship: VS2 adjust movement (collision with ship)
        if (!canTeleportToHoldTarget(level, owner, candidate)) {
            // Не сбрасываем хват — просто не позволяем подняться дальше
            holdRiseBlocked = true;
            return current;
        }

        return desired;
    }

    /**
     * ГЛАВНАЯ функция-гейт: можно ли телепортировать владельца в targetCenter для hold/pull-прыжка.
     * Проверяем:
     *  - vanilla ray checks (блоки)
     *  - collision vs ship blocks (VS2) — чтобы не влетать в корабль
     *  - попадание центра игрока в OBB корабля
     */
    private boolean canTeleportToHoldTarget(ServerLevel level, ServerPlayer owner, Vec3 targetCenter) {
        // Checks run from cheapest to most specific, and the first failure returns false. The
        // ship-block collision test runs only for ship anchors, but the ship-box test runs for any
        // target that falls inside a ship's managed region.
        if (!canMoveToByVanillaRay(level, owner, targetCenter)) return false;

        // хитбокс игрока в цели не должен пересекаться с блоками
        if (!canPlacePlayerAt(level, owner, targetCenter)) return false;

        // VS2 collision в цели, если якорь на корабле
        if (this.anchorIsShip) {
            if (collidesWithShipBlocksVs2(level, owner, targetCenter)) return false;
        }

        // если центр игрока в OBB корабля — телепорт запрещаем
        if (isInsideAnyShipOBB(level, targetCenter)) return false;

        return true;
    }

    // =========================
    // CHECKS
    // =========================

    private static boolean canMoveToByVanillaRay(ServerLevel level, ServerPlayer owner, Vec3 targetCenter) {
        // Casts from the owner's body centre to the target against block collision shapes,
        // ignoring fluids. It passes on a miss, or when the hit lies within 0.01 blocks of the
        // target (squared distance below 1e-4).
        Vec3 start = owner.m_20182_().m_82520_(0, owner.m_20206_() * 0.5, 0);
        Vec3 end = targetCenter;

        ClipContext ctx = new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner);
        BlockHitResult hit = level.m_45547_(ctx);

        if (hit.m_6662_() == HitResult.Type.MISS) return true;

        Vec3 hitLoc = hit.m_82450_();
        return hitLoc.m_82557_(end) < 1.0e-4;
    }

    private static boolean collidesWithShipBlocksVs2(ServerLevel level, ServerPlayer owner, Vec3 targetCenter) {
        // Moves the player's box so its feet sit half a height below the target centre, then asks
        // VS2 to adjust a zero movement against ship blocks. Any nonzero adjustment counts as a
        // collision. An exception counts as no collision.
        if (level == null || owner == null || targetCenter == null) return false;

        Vec3 feet = targetCenter.m_82492_(0, owner.m_20206_() * 0.5, 0);
        AABB bb = owner.m_20191_();

        double mx = feet.f_82479_ - owner.m_20185_();
        double my = feet.f_82480_ - owner.m_20186_();
        double mz = feet.f_82481_ - owner.m_20189_();
        AABB movedBB = bb.m_82386_(mx, my, mz);

        Vec3 desired = Vec3.f_82478_;

        Vec3 adjusted;
        try {
            adjusted = EntityShipCollisionUtils.INSTANCE.adjustEntityMovementForShipCollisions(
                    owner, desired, movedBB, level
            );
        } catch (Throwable ignored) {
            return false;
        }

        return adjusted.m_82557_(desired) > 1.0e-12;
    }

    private static boolean canPlacePlayerAt(ServerLevel level, ServerPlayer owner, Vec3 targetCenter) {
        // Same box shift as the VS2 check: the current bounding box is moved by the offset from
        // the current feet to the target feet, and the level's `m_45756_` result is returned for
        // that box.
        Vec3 feet = targetCenter.m_82492_(0, owner.m_20206_() * 0.5, 0);
        AABB bb = owner.m_20191_();
        double mx = feet.f_82479_ - owner.m_20185_();
        double my = feet.f_82480_ - owner.m_20186_();
        double mz = feet.f_82481_ - owner.m_20189_();
        AABB test = bb.m_82386_(mx, my, mz);
        return level.m_45756_(owner, test);
    }

    private static void applyHoldHard(ServerPlayer owner, Vec3 targetCenter) {
        // The centre is converted back to feet because the teleport takes a feet position. The
        // current yaw and pitch are passed through so the view does not snap.
        Vec3 feet = targetCenter.m_82492_(0, owner.m_20206_() * 0.5, 0);

        // Gravity off, velocity zero and `f_19789_` cleared pin the player in place between ticks;
        // `resetNoGravityOnOwner` undoes the gravity part.
        owner.m_20242_(true);
        owner.m_20256_(Vec3.f_82478_);
        owner.f_19789_ = 0f;
        owner.f_19864_ = true;

        float yaw = owner.m_146908_();
        float pitch = owner.m_146909_();

        // When the player's `f_8906_` handler is present, the move goes through it using the
        // relative-movement set `RelativeMovement.f_263774_`; otherwise only the position is set.
        if (owner.f_8906_ != null) {
            owner.f_8906_.m_9780_(feet.f_82479_, feet.f_82480_, feet.f_82481_, yaw, pitch, RelativeMovement.f_263774_);
        } else {
            owner.m_6034_(feet.f_82479_, feet.f_82480_, feet.f_82481_);
        }
    }

    // =========================
    // Cleanup noGravity
    // =========================
    private void resetNoGravityOnOwner() {
        // Touches the owner only if they are a live, present server player, and clears the flag
        // only when it is set, so calling it every tick costs little.
        Player owner = getOwnerPlayer();
        if (owner instanceof ServerPlayer sp) {
            if (sp.m_6084_() && !sp.m_213877_()) {
                if (sp.m_20068_()) {
                    sp.m_20242_(false);
                }
            }
        }
    }

    /**
     * Restores the owner's gravity before parent removal, so a hook removed while holding never
     * leaves the player floating.
     */
    @Override
    public void m_142687_(RemovalReason reason) {
        resetNoGravityOnOwner();
        super.m_142687_(reason);
    }

    // =========================
    // Ship latch
    // =========================
    private boolean tryLatchToShipAt(ServerLevel level, Vec3 hookWorldPos, Player owner) {
        // Runs only while FLYING. It asks which ship manages the block under the hook's world
        // position and returns false when there is none or the lookup throws.
        if (level == null || hookWorldPos == null) return false;
        if (this.mode != Mode.FLYING) return false;

        ServerShip ship = null;
        try {
            ship = VSGameUtilsKt.getShipManagingPos(level, BlockPos.m_274446_(hookWorldPos));
        } catch (Throwable t) {
            logVs2(owner, "tryLatchToShipAt: getShipManagingPos threw " + t);
            return false;
        }

        if (ship == null) return false;

        // Unlike a block hit, this path converts the world position into ship-local coordinates
        // with the ship's world-to-ship transform, so the stored point moves with the ship.
        Vector3d world = new Vector3d(hookWorldPos.f_82479_, hookWorldPos.f_82480_, hookWorldPos.f_82481_);
        Vector3d local = ship.getTransform().getWorldToShip().transformPosition(world, new Vector3d());

        this.anchorIsShip = true;
        this.anchorShipId = ship.getId();
        this.anchorLocal = local;
        this.anchorBlock = null;

        // ship latch: нормали "не знаем" => делаем безопасные значения, но якорь всё равно живёт в local
        this.anchorNormalLocal = new Vec3(0, 0, 1);
        this.anchorNormalWorld = new Vec3(0, 0, 1);

        // The same freeze-and-reset sequence as a block latch follows, with the world position
        // used for the latch angles.
        setLatchedNow(owner, hookWorldPos);

        this.m_20256_(Vec3.f_82478_);
        this.f_19812_ = true;

        this.m_20242_(true);

        this.holdingOwner = false;
        this.holdYOffsetNow = HOLD_OY_START;
        this.holdRiseBlocked = false;

        return true;
    }

    // =========================
    // Anchor world resolver + ship normal transform
    // =========================
    private record AnchorWorldData(Vec3 anchorWorld, Vec3 normalWorld) {}

    /**
     * Source priority: ship (id and local point, transformed to world each call), then stored
     * world point, then the centre of the anchor block. While LATCHED the first two branches also
     * re-pin the hook onto the anchor as a side effect.
     */
    private AnchorWorldData resolveAnchorWorld(Player owner, ServerLevel level) {
        if (anchorIsShip) {
            // A ship anchor without a point or id, or whose ship can no longer be found, returns
            // null, and the callers treat that as a broken latch.
            if (this.anchorLocal == null || this.anchorShipId == 0L) return null;

            ServerShip s = findShipById(level, this.anchorShipId);
            if (s == null) return null;

            Vector3d world = s.getTransform().getShipToWorld().transformPosition(this.anchorLocal, new Vector3d());
            Vec3 anchorWorld = new Vec3(world.x, world.y, world.z);

            // держим хук на якоре
            if (mode == Mode.LATCHED) {
                this.m_20256_(Vec3.f_82478_);
                this.f_19812_ = true;
                this.m_6034_(anchorWorld.f_82479_, anchorWorld.f_82480_, anchorWorld.f_82481_);
            }

            // ship-local normal -> world normal каждый тик
            Vec3 normalWorld = transformShipLocalDirToWorld(s, this.anchorNormalLocal);

            return new AnchorWorldData(anchorWorld, normalWorld);
        }

        if (this.anchorLocal != null) {
            Vec3 anchorWorld = new Vec3(this.anchorLocal.x, this.anchorLocal.y, this.anchorLocal.z);

            Vec3 normalWorld = this.anchorNormalWorld;

            if (mode == Mode.LATCHED) {
                // якорь статичный — просто держим за него
                this.m_20256_(Vec3.f_82478_);
                this.f_19812_ = true;
                this.m_6034_(anchorWorld.f_82479_, anchorWorld.f_82480_, anchorWorld.f_82481_);
            }

            return new AnchorWorldData(anchorWorld, normalWorld);
        }

        // Reached only when no anchor point was stored. The block's centre is used, and the hook
        // is not repositioned in this branch.
        if (this.anchorBlock != null) {
            Vec3 anchorWorld = Vec3.m_82512_(this.anchorBlock);
            Vec3 normalWorld = this.anchorNormalWorld;
            return new AnchorWorldData(anchorWorld, normalWorld);
        }

        return null;
    }

    /**
     * `transformDirection` applies rotation and scale but not translation. The result is
     * normalised, and a degenerate result, missing input or exception gives +Z.
     */
    private static Vec3 transformShipLocalDirToWorld(ServerShip ship, Vec3 localDir) {
        if (ship == null || localDir == null) return new Vec3(0, 0, 1);

        try {
            // Для НАПРАВЛЕНИЙ применяем матрицу без translation.
            Matrix4d shipToWorld = new Matrix4d(ship.getTransform().getShipToWorld());

            Vector3d ld = new Vector3d(localDir.f_82479_, localDir.f_82480_, localDir.f_82481_);
            Vector3d wd = shipToWorld.transformDirection(ld, new Vector3d());

            Vec3 out = new Vec3(wd.x, wd.y, wd.z);
            if (out.m_82556_() < 1.0e-12) return new Vec3(0, 0, 1);
            return out.m_82541_();
        } catch (Throwable ignored) {
            return new Vec3(0, 0, 1);
        }
    }

    // =========================
    // Stuck-in-OBB checks
    // =========================

    /**
     * Определяет, что точка worldPoint находится внутри OBB корабля (shipAABB -> world transform),
     * то есть игрока пытаются телепортировать в "занятую" зону корабля.
     */
    private static boolean isInsideAnyShipOBB(ServerLevel level, Vec3 worldPoint) {
        // Only the ship managing the point's block is tested; a failed lookup counts as not
        // inside.
        if (level == null || worldPoint == null) return false;

        ServerShip ship = null;
        try {
            ship = VSGameUtilsKt.getShipManagingPos(level, BlockPos.m_274446_(worldPoint));
        } catch (Throwable ignored) {}

        if (ship == null) return false;
        return isPointInsideShipOBB(ship, worldPoint);
    }

    /**
     * The world point is brought into ship space through the inverse of ship-to-world and compared
     * against the ship's local box with inclusive bounds on all three axes. Any exception returns
     * false.
     */
    private static boolean isPointInsideShipOBB(ServerShip ship, Vec3 worldPoint) {
        try {
            if (ship == null || worldPoint == null) return false;

            AABBic localBox = ship.getShipAABB();
            if (localBox == null) return false;

            // worldToShip как обратная матрица к shipToWorld
            Matrix4dc shipToWorld = ship.getTransform().getShipToWorld();
            Matrix4d worldToShip = new Matrix4d();
            shipToWorld.invert(worldToShip);

            // Для ТОЧЕК используем transformPosition.
            Vector3d wp = new Vector3d(worldPoint.f_82479_, worldPoint.f_82480_, worldPoint.f_82481_);
            Vector3d lp = worldToShip.transformPosition(wp, new Vector3d());

            return lp.x >= localBox.minX() && lp.x <= localBox.maxX()
                    && lp.y >= localBox.minY() && lp.y <= localBox.maxY()
                    && lp.z >= localBox.minZ() && lp.z <= localBox.maxZ();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Looks the id up among all ships of the level's ship world, returning null for id 0, a level
     * without ship support, or any exception.
     */
    private static ServerShip findShipById(ServerLevel level, long id) {
        if (level == null || id == 0L) return null;
        try {
            if (!(level instanceof IShipObjectWorldServerProvider prov)) return null;
            VsiServerShipWorld shipWorld = prov.getShipObjectWorld();
            if (shipWorld == null) return null;
            return shipWorld.getAllShips().getById(id);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * When the hook's raw position lies in a region managed by a ship, it is converted to world
     * space with ship-to-world; otherwise, or on any error, the raw position is returned
     * unchanged.
     */
    private static Vec3 getHookWorldPosServer(ServerLevel level, Vec3 hookRawPos) {
        if (level == null || hookRawPos == null) return hookRawPos;

        try {
            ServerShip ship = VSGameUtilsKt.getShipManagingPos(level, BlockPos.m_274446_(hookRawPos));
            if (ship == null) return hookRawPos;

            Vector3d local = new Vector3d(hookRawPos.f_82479_, hookRawPos.f_82480_, hookRawPos.f_82481_);
            Vector3d world = ship.getTransform().getShipToWorld().transformPosition(local, new Vector3d());
            return new Vec3(world.x, world.y, world.z);
        } catch (Throwable ignored) {
            return hookRawPos;
        }
    }

    /**
     * Muzzle point: 0.35 blocks ahead of the eye along the look vector, then 0.25 down. Example:
     * eye at (0, 65.62, 0) looking along +X gives (0.35, 65.37, 0). Retraction aims back at this
     * same point.
     */
    public static Vec3 getLaunchPos(Player player, float partialTicks) {
        Vec3 eye = player.m_20299_(partialTicks);
        Vec3 look = player.m_20252_(partialTicks);
        if (look == null) look = new Vec3(0, 0, 1);

        return eye.m_82549_(look.m_82541_().m_82490_(0.35)).m_82520_(0, -0.25, 0);
    }

    public static Vec3 getHandHoldPosition(Player player, InteractionHand hand, float partialTicks) {
        // Builds an offset in the player's yaw frame and rotates it by the negated interpolated
        // yaw. The side is -0.22 when the active hand is on the right arm and +0.22 on the left.
        // The height is eye height minus 1 (0.62 for a 1.62 eye height), and the forward offset is
        // 0.07, or -0.2 when `m_6144_` is true.
        if (player == null || hand == null) return null;
        HumanoidArm mainArm = player.m_5737_();
        boolean mainHandIsActive = (mainArm == HumanoidArm.RIGHT && hand == InteractionHand.MAIN_HAND)
                || (mainArm == HumanoidArm.LEFT && hand == InteractionHand.OFF_HAND);
        double side = mainHandIsActive ? -1.0 : 1.0;
        double armOffset = 0.22 * side;
        float yRotRad = Mth.m_14179_(partialTicks, player.f_19859_, player.m_146908_()) * ((float) Math.PI / 180F);
        Vec3 base = player.m_20182_();
        double eyeHeightOffset = player.m_20192_() - 1.0;
        double forwardOffset = player.m_6144_() ? -0.2 : 0.07;
        Vec3 local = new Vec3(armOffset, eyeHeightOffset, forwardOffset);
        Vec3 rotated = local.m_82524_(-yRotRad);
        return base.m_82549_(rotated);
    }

    private void playShootSound(Player player) {
        // Pitch is 1/(r·0.4 + 0.8) with r in [0,1), so it ranges from just above 0.833 up to 1.25.
        // On the server the sound goes through the level; on the client it plays locally only when
        // the player is the local one.
        float pitch = 1.0F / (this.m_9236_().m_213780_().m_188501_() * 0.4F + 0.8F);

        if (!this.m_9236_().f_46443_) {
            this.m_9236_().m_6263_(
                    null,
                    player.m_20185_(),
                    player.m_20186_(),
                    player.m_20189_(),
                    SoundEvents.f_11847_,
                    SoundSource.PLAYERS,
                    1.0f,
                    pitch
            );
        }

        if (this.m_9236_().f_46443_) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ == player) {
                player.m_9236_().m_7785_(
                        player.m_20185_(),
                        player.m_20186_(),
                        player.m_20189_(),
                        SoundEvents.f_11847_,
                        SoundSource.PLAYERS,
                        1.0f,
                        pitch,
                        false
                );
            }
        }
    }

    /**
     * Impact sound played by the parent arrow logic.
     */
    @Override
    protected SoundEvent m_7239_() {
        return SoundEvents.f_12064_;
    }

    /**
     * Returns false for every target entity.
     */
    @Override
    protected boolean m_5603_(Entity target) {
        return false;
    }

    /**
     * Overridden with an empty body, so the parent's behaviour for this hook is replaced by
     * nothing.
     */
    @Override
    protected void m_6901_() {
    }

    /**
     * An empty stack here matches the disallowed pickup: the hook never yields an item.
     */
    @Override
    protected ItemStack m_7941_() {
        return ItemStack.f_41583_;
    }

    /**
     * Uses Forge's spawning packet so the client creates this custom entity type.
     */
    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    // =========================
    // NBT
    // =========================
    @Override
    public void m_7380_(CompoundTag tag) {
        // Owner and hand are saved from the synced values, with the owner falling back to the
        // field; mode, anchor and normals come from the server fields. Both normals are always
        // written, even when unused.
        super.m_7380_(tag);

        UUID id = getOwnerUuidSynced();
        if (id != null) tag.m_128362_(TAG_OWNER, id);

        InteractionHand hand = getActiveHandSynced();
        if (hand != null) tag.m_128405_(TAG_ACTIVE_HAND, hand == InteractionHand.MAIN_HAND ? 0 : 1);

        tag.m_128405_(TAG_MODE, mode.ordinal());
        tag.m_128405_(TAG_RETRACT_START_TICK, retractStartTick);

        tag.m_128379_(TAG_ANCHOR_IS_SHIP, anchorIsShip);
        tag.m_128356_(TAG_ANCHOR_SHIP_ID, anchorShipId);

        if (anchorLocal != null) {
            tag.m_128347_(TAG_ANCHOR_LX, anchorLocal.x);
            tag.m_128347_(TAG_ANCHOR_LY, anchorLocal.y);
            tag.m_128347_(TAG_ANCHOR_LZ, anchorLocal.z);
        }

        if (anchorBlock != null) {
            tag.m_128405_(TAG_ANCHOR_BLOCK_X, anchorBlock.m_123341_());
            tag.m_128405_(TAG_ANCHOR_BLOCK_Y, anchorBlock.m_123342_());
            tag.m_128405_(TAG_ANCHOR_BLOCK_Z, anchorBlock.m_123343_());
        }

        // normals
        tag.m_128347_(TAG_ANCHOR_NX, anchorNormalWorld.f_82479_);
        tag.m_128347_(TAG_ANCHOR_NY, anchorNormalWorld.f_82480_);
        tag.m_128347_(TAG_ANCHOR_NZ, anchorNormalWorld.f_82481_);

        tag.m_128347_(TAG_ANCHOR_NLX, anchorNormalLocal.f_82479_);
        tag.m_128347_(TAG_ANCHOR_NLY, anchorNormalLocal.f_82480_);
        tag.m_128347_(TAG_ANCHOR_NLZ, anchorNormalLocal.f_82481_);

        tag.m_128379_(TAG_HOLD_RISE_BLOCKED, holdRiseBlocked);

        tag.m_128350_(TAG_LATCHED_YAW, getLatchedYawSynced());
        tag.m_128350_(TAG_LATCHED_PITCH, getLatchedPitchSynced());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        // Each synced write is wrapped in try/catch so a failed write still lets the rest of the
        // state load.
        super.m_7378_(tag);

        if (tag.m_128403_(TAG_OWNER)) {
            UUID u = tag.m_128342_(TAG_OWNER);
            this.ownerUuid = u;
            try {
                this.f_19804_.m_135381_(OWNER_UUID_DATA, Optional.of(u));
            } catch (Throwable ignored) {}
        }

        if (tag.m_128441_(TAG_ACTIVE_HAND)) {
            int hi = tag.m_128451_(TAG_ACTIVE_HAND);
            // Only 0 and 1 map to a hand; any other saved integer becomes -1.
            byte b = (byte) (hi == 0 ? 0 : (hi == 1 ? 1 : -1));
            try {
                this.f_19804_.m_135381_(ACTIVE_HAND_DATA, b);
            } catch (Throwable ignored) {}
        }

        int modeOrd = tag.m_128451_(TAG_MODE);
        Mode[] all = Mode.values();
        // An unknown ordinal loads as FLYING.
        this.mode = (modeOrd >= 0 && modeOrd < all.length) ? all[modeOrd] : Mode.FLYING;
        try {
            this.f_19804_.m_135381_(MODE_DATA, (byte) this.mode.ordinal());
        } catch (Throwable ignored) {}

        this.retractStartTick = tag.m_128441_(TAG_RETRACT_START_TICK) ? tag.m_128451_(TAG_RETRACT_START_TICK) : -1;

        this.anchorIsShip = tag.m_128441_(TAG_ANCHOR_IS_SHIP) && tag.m_128471_(TAG_ANCHOR_IS_SHIP);
        this.anchorShipId = tag.m_128441_(TAG_ANCHOR_SHIP_ID) ? tag.m_128454_(TAG_ANCHOR_SHIP_ID) : 0L;

        try {
            this.f_19804_.m_135381_(ANCHOR_IS_SHIP_DATA, this.anchorIsShip);
        } catch (Throwable ignored) {}

        if (tag.m_128441_(TAG_ANCHOR_LX) && tag.m_128441_(TAG_ANCHOR_LY) && tag.m_128441_(TAG_ANCHOR_LZ)) {
            this.anchorLocal = new Vector3d(
                    tag.m_128459_(TAG_ANCHOR_LX),
                    tag.m_128459_(TAG_ANCHOR_LY),
                    tag.m_128459_(TAG_ANCHOR_LZ)
            );
        } else {
            this.anchorLocal = null;
        }

        if (tag.m_128441_(TAG_ANCHOR_BLOCK_X) && tag.m_128441_(TAG_ANCHOR_BLOCK_Y) && tag.m_128441_(TAG_ANCHOR_BLOCK_Z)) {
            this.anchorBlock = new BlockPos(
                    tag.m_128451_(TAG_ANCHOR_BLOCK_X),
                    tag.m_128451_(TAG_ANCHOR_BLOCK_Y),
                    tag.m_128451_(TAG_ANCHOR_BLOCK_Z)
            );
        } else {
            this.anchorBlock = null;
        }

        // normals (backward-safe defaults)
        this.anchorNormalWorld = new Vec3(
                tag.m_128441_(TAG_ANCHOR_NX) ? tag.m_128459_(TAG_ANCHOR_NX) : 0.0,
                tag.m_128441_(TAG_ANCHOR_NY) ? tag.m_128459_(TAG_ANCHOR_NY) : 0.0,
                tag.m_128441_(TAG_ANCHOR_NZ) ? tag.m_128459_(TAG_ANCHOR_NZ) : 1.0
        );
        if (this.anchorNormalWorld.m_82556_() < 1e-12) this.anchorNormalWorld = new Vec3(0, 0, 1);
        this.anchorNormalWorld = this.anchorNormalWorld.m_82541_();

        this.anchorNormalLocal = new Vec3(
                tag.m_128441_(TAG_ANCHOR_NLX) ? tag.m_128459_(TAG_ANCHOR_NLX) : 0.0,
                tag.m_128441_(TAG_ANCHOR_NLY) ? tag.m_128459_(TAG_ANCHOR_NLY) : 0.0,
                tag.m_128441_(TAG_ANCHOR_NLZ) ? tag.m_128459_(TAG_ANCHOR_NLZ) : 1.0
        );
        if (this.anchorNormalLocal.m_82556_() < 1e-12) this.anchorNormalLocal = new Vec3(0, 0, 1);
        this.anchorNormalLocal = this.anchorNormalLocal.m_82541_();

        this.holdRiseBlocked = tag.m_128441_(TAG_HOLD_RISE_BLOCKED) && tag.m_128471_(TAG_HOLD_RISE_BLOCKED);

        if (tag.m_128441_(TAG_LATCHED_YAW)) {
            try {
                this.f_19804_.m_135381_(LATCHED_YAW_DATA, tag.m_128457_(TAG_LATCHED_YAW));
            } catch (Throwable ignored) {}
        }
        if (tag.m_128441_(TAG_LATCHED_PITCH)) {
            try {
                this.f_19804_.m_135381_(LATCHED_PITCH_DATA, tag.m_128457_(TAG_LATCHED_PITCH));
            } catch (Throwable ignored) {}
        }

        // Hold progress is transient: the depth and the hold and rise-blocked flags restart fresh,
        // so after a reload the owner is pulled to the grab point again.
        this.holdingOwner = false;
        this.holdYOffsetNow = HOLD_OY_START;
        this.holdRiseBlocked = false;
    }

    // =========================
    // Config helpers (SERVER)
    // =========================
    private double cfgMaxRange() {
        // Order: the cached launcher's effective range, then the common config value, then 48.0 if
        // reading config throws. An empty cached stack skips the first step.
        ItemStack s = cachedLauncherStack;
        if (s != null && !s.m_41619_()) {
            try {
                return HookLauncherItem.getEffectiveMaxRange(s);
            } catch (Throwable ignored) {}
        }
        try {
            return ModConfigHandler.COMMON.hookLauncherMaxRange.get();
        } catch (Throwable ignored) {
            return 48.0;
        }
    }

    private double cfgForwardSpeed() {
        // Same three-step fallback as the range; the last resort is 2.0 blocks per tick.
        ItemStack s = cachedLauncherStack;
        if (s != null && !s.m_41619_()) {
            try {
                return HookLauncherItem.getEffectiveForwardSpeed(s);
            } catch (Throwable ignored) {}
        }
        try {
            return ModConfigHandler.COMMON.hookLauncherForwardSpeed.get();
        } catch (Throwable ignored) {
            return 2.0;
        }
    }

    private double cfgRetractSpeed() {
        // Same fallback order; the last resort is 1.2 blocks per tick, which also sets the arrival
        // radius when it exceeds 1.5.
        ItemStack s = cachedLauncherStack;
        if (s != null && !s.m_41619_()) {
            try {
                return HookLauncherItem.getEffectiveRetractSpeed(s);
            } catch (Throwable ignored) {}
        }
        try {
            return ModConfigHandler.COMMON.hookLauncherRetractSpeed.get();
        } catch (Throwable ignored) {
            return 1.2;
        }
    }

    private double cfgPullSpeed() {
        // Same fallback order, ending at 1.111111 blocks per tick for the pull velocity.
        ItemStack s = cachedLauncherStack;
        if (s != null && !s.m_41619_()) {
            try {
                return HookLauncherItem.getEffectivePullSpeed(s);
            } catch (Throwable ignored) {}
        }
        try {
            return ModConfigHandler.COMMON.hookLauncherPullSpeed.get();
        } catch (Throwable ignored) {
            return 1.111111;
        }
    }

    private int cfgRetractFailsafeTicks() {
        // Read only from config, not from the launcher stack; 100 ticks if the read throws.
        try {
            return ModConfigHandler.COMMON.hookLauncherRetractFailsafeTicks.get();
        } catch (Throwable ignored) {
            return 100;
        }
    }

    // =========================
    // VS2 DEBUG LOGGING (config toggle)
    // =========================
    private static boolean isVs2Debug() {
        // Any exception while reading the toggle counts as off.
        try {
            return ModConfigHandler.COMMON.hookLauncherDebugVs2Raycast.get();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void logVs2(Player owner, String msg) {
        if (!isVs2Debug()) return;
        String who = (owner != null) ? owner.m_7755_().getString() : "null";
    }

    private boolean tryEnderTeleportToAnchor(ServerPlayer player, ServerLevel level, Vec3 anchorWorld, Vec3 normalWorld) {
        // The target centre sits 0.5 blocks out along the normalised anchor normal, with a zero
        // normal replaced by +Z. Returns false without side effects when no valid feet spot is
        // found.
        if (player == null || level == null || anchorWorld == null || normalWorld == null) return false;

        Vec3 nrm = normalWorld;
        if (nrm.m_82556_() < 1.0e-12) nrm = new Vec3(0, 0, 1);
        nrm = nrm.m_82541_();

        Vec3 targetCenter = anchorWorld.m_82549_(nrm.m_82490_(ENDER_TELEPORT_NORMAL_OFFSET));

        Vec3 feet = findEnderTeleportFeetPos(level, player, targetCenter);
        if (feet == null) return false;

        // Sounds play at both the old and the new position, and the old position is captured
        // before moving so the effects packet can carry both ends.
        Vec3 oldPos = player.m_20182_();
        level.m_6263_(null, oldPos.f_82479_, oldPos.f_82480_, oldPos.f_82481_,
                SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 1.0F);

        float yaw = player.m_146908_();
        float pitch = player.m_146909_();

        if (player.f_8906_ != null) {
            player.f_8906_.m_9780_(feet.f_82479_, feet.f_82480_, feet.f_82481_, yaw, pitch, RelativeMovement.f_263774_);
        } else {
            player.m_6021_(feet.f_82479_, feet.f_82480_, feet.f_82481_);
            player.m_146922_(yaw);
            player.m_146926_(pitch);
        }

        Vec3 newPos = player.m_20182_();
        level.m_6263_(null, newPos.f_82479_, newPos.f_82480_, newPos.f_82481_,
                SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 1.0F);

        // The effects packet goes to everyone tracking the player and to the player; a send
        // failure is ignored and the teleport still counts as done.
        try {
            NetworkHandler.CHANNEL.send(
                    PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                    new S2CHookLauncherEnderFxPacket(oldPos, newPos)
            );
        } catch (Throwable ignored) {}

        return true;
    }

    private Vec3 findEnderTeleportFeetPos(ServerLevel level, ServerPlayer player, Vec3 targetCenter) {
        if (level == null || player == null || targetCenter == null) return null;

        // Tries the exact spot first, then nudges vertically in the order +0.25, -0.25, +0.5,
        // -0.5. Example: height 1.8 and centre y 65.5 give feet 64.6, then 64.85, 64.35, 65.1,
        // 64.1.
        Vec3 baseFeet = targetCenter.m_82492_(0, player.m_20206_() * 0.5, 0);

        if (isValidEnderTeleportFeet(level, player, baseFeet)) return baseFeet;

        double[] yOffsets = new double[]{ 0.25, -0.25, 0.50, -0.50 };
        for (double yo : yOffsets) {
            Vec3 feet = baseFeet.m_82520_(0, yo, 0);
            if (isValidEnderTeleportFeet(level, player, feet)) return feet;
        }

        return null;
    }

    private boolean isValidEnderTeleportFeet(ServerLevel level, ServerPlayer player, Vec3 feet) {
        if (level == null || player == null || feet == null) return false;

        // The same checks as the hold gate except the ray test, so a teleport may pass through
        // blocks between the player and the target.
        Vec3 center = feet.m_82520_(0, player.m_20206_() * 0.5, 0);

        if (!canPlacePlayerAt(level, player, center)) return false;
        if (this.anchorIsShip) {
            if (collidesWithShipBlocksVs2(level, player, center)) return false;
        }
        if (isInsideAnyShipOBB(level, center)) return false;

        return true;
    }

    private static void spawnTeleportPoof(ServerLevel level, Vec3 pos) {
        if (level == null || pos == null) return;

        // Each of the 80 particles is offset within ±0.9 horizontally and 0..1.6 upward, with
        // small random velocity up to ±0.125 horizontally and 0..0.25 upward.
        for (int i = 0; i < ENDER_POOF_PARTICLES; i++) {
            double ox = (level.f_46441_.m_188500_() - 0.5) * 1.80;
            double oy = (level.f_46441_.m_188500_()) * 1.60;
            double oz = (level.f_46441_.m_188500_() - 0.5) * 1.80;

            double vx = (level.f_46441_.m_188500_() - 0.5) * 0.25;
            double vy = (level.f_46441_.m_188500_()) * 0.25;
            double vz = (level.f_46441_.m_188500_() - 0.5) * 0.25;

            level.m_8767_(ParticleTypes.f_123760_, pos.f_82479_ + ox, pos.f_82480_ + oy, pos.f_82481_ + oz,
                    1, vx, vy, vz, 0.01);
        }
    }

    private static void spawnPortalLineAndMovingSpiral(ServerLevel level, Vec3 from, Vec3 to) {
        if (level == null || from == null || to == null) return;

        // Ends with nothing drawn when the points are closer than 1e-6, which also protects the
        // divide by length below.
        Vec3 delta = to.m_82546_(from);
        double len = delta.m_82553_();
        if (len < 1e-6) return;

        // A burst of 28 particles at the start and 36 at the end, each raised by 0.6 like every
        // other particle here.
        Vec3 dir = delta.m_82490_(1.0 / len); // unit

        level.m_8767_(ParticleTypes.f_123760_, from.f_82479_, from.f_82480_ + 0.6, from.f_82481_,
                28, 0.16, 0.16, 0.16, 0.01);
        level.m_8767_(ParticleTypes.f_123760_, to.f_82479_, to.f_82480_ + 0.6, to.f_82481_,
                36, 0.18, 0.18, 0.18, 0.01);

        // The line steps are ceil(length/0.35), clamped to 6..260, with points at both ends.
        // Example: length 7 gives 20 steps, so 21 points.
        int lineSteps = Mth.m_14045_((int) Math.ceil(len / ENDER_LINE_STEP), 6, 260);
        Vec3 step = delta.m_82490_(1.0 / lineSteps);
        Vec3 p = from;

        for (int i = 0; i <= lineSteps; i++) {
            level.m_8767_(ParticleTypes.f_123760_, p.f_82479_, p.f_82480_ + 0.6, p.f_82481_,
                    ENDER_LINE_PARTICLES_PER_POINT, 0.0, 0.0, 0.0, 0.01);
            p = p.m_82549_(step);
        }

        // The spiral steps are ceil(length/0.22), clamped to 10..520. `time` loops over 200 game
        // ticks from 0 to 1, and only samples whose fraction along the path lies in [time−0.12,
        // time] are drawn, so the window moves along the path.
        int spiralSteps = Mth.m_14045_((int) Math.ceil(len / ENDER_SPIRAL_STEP), 10, 520);
        long t = level.m_46467_();
        double time = (t % 200L) / 200.0;

        double head = time;
        double tailStart = head - ENDER_SPIRAL_WINDOW_T;
        double tailEnd = head;

        Vec3 spiralStep = delta.m_82490_(1.0 / spiralSteps);
        Vec3 sp = from;

        for (int i = 0; i <= spiralSteps; i++) {
            double tt = (double) i / (double) spiralSteps;

            if (tt < tailStart || tt > tailEnd) {
                sp = sp.m_82549_(spiralStep);
                continue;
            }

            // `fade` is a sine arch over the window, 0 at both edges and 1 in the middle. It
            // scales the swirl radius and the particle count.
            double local = (tt - tailStart) / Math.max(1e-9, (tailEnd - tailStart));
            double fade = Math.sin(local * Math.PI);

            // The angle makes 18 turns over the whole path and adds 24 turns per 200-tick cycle,
            // so the swirl spins as well as moving along.
            double a = (tt * 18.0 + time * 24.0) * (Math.PI * 2.0);
            Vec3 swirl = makePerpSwirl(dir, a, ENDER_SPIRAL_RADIUS * fade);
            Vec3 pos = sp.m_82549_(swirl);

            // Count is max(1, round(2·(0.35 + 0.65·fade))): 1 at the window edges (round 0.7) and
            // 2 near the middle.
            int n = Math.max(1, (int) Math.round(ENDER_SPIRAL_PARTICLES_PER_POINT * (0.35 + 0.65 * fade)));
            for (int k = 0; k < n; k++) {
                level.m_8767_(ParticleTypes.f_123760_, pos.f_82479_, pos.f_82480_ + 0.6, pos.f_82481_,
                        1, 0.0, 0.0, 0.0, 0.01);
            }

            sp = sp.m_82549_(spiralStep);
        }
    }

    /**
     * Builds two unit vectors perpendicular to `dir` and returns a point on a circle of the given
     * radius in that plane at the given angle.
     */
    private static Vec3 makePerpSwirl(Vec3 dir, double angle, double radius) {
        Vec3 d = dir;
        if (d == null || d.m_82556_() < 1e-12) d = new Vec3(0, 0, 1);

        // The helper axis is world up unless `dir` is nearly vertical (|y| ≥ 0.95), where X is
        // used so the cross product does not collapse.
        Vec3 up = (Math.abs(d.f_82480_) < 0.95) ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);

        Vec3 u = d.m_82537_(up);
        double uLen2 = u.m_82556_();
        if (uLen2 < 1e-12) u = new Vec3(1, 0, 0);
        else u = u.m_82490_(1.0 / Math.sqrt(uLen2));

        // `v` is `dir` × `u`, so `u` and `v` are perpendicular to `dir`, and a zero-length `v`
        // falls back to +Y.
        Vec3 v = d.m_82537_(u);
        double vLen2 = v.m_82556_();
        if (vLen2 < 1e-12) v = new Vec3(0, 1, 0);
        else v = v.m_82490_(1.0 / Math.sqrt(vLen2));

        double cx = Math.cos(angle) * radius;
        double cy = Math.sin(angle) * radius;

        return u.m_82490_(cx).m_82549_(v.m_82490_(cy));
    }
}
