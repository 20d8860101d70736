/*
 * Runs a slewing drive block, keeping all of its mutable state in one SlewingDriveRuntime that the
 * assembly, barrier, disassembly and tick logic objects share. UI, registry and energy entry
 * points change that runtime and then call m_6596_. Server ticks go to the tick logic. Client
 * ticks only re-send a block update, at most once every 250 ms. m_183515_ writes runtime fields
 * under "sd_" keys and also builds the update tag, so a client loads the same keys through
 * m_142466_ that the server saved. Energy lives in rt.energy and is offered as an energy
 * capability on every side.
 */
package com.misator.heavybullet.slewingdrive;

import com.misator.heavybullet.ModBlocks;
import com.misator.heavybullet.config.ModConfigHandler;
import com.misator.heavybullet.slewingdrive.be.SlewingDriveAreaConfig;
import com.misator.heavybullet.slewingdrive.be.SlewingDriveAssemblyLogic;
import com.misator.heavybullet.slewingdrive.be.SlewingDriveBarrierLogic;
import com.misator.heavybullet.slewingdrive.be.SlewingDriveDisassemblyLogic;
import com.misator.heavybullet.slewingdrive.be.SlewingDriveEnergyLogic;
import com.misator.heavybullet.slewingdrive.be.SlewingDriveRuntime;
import com.misator.heavybullet.slewingdrive.be.SlewingDriveTickLogic;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.valkyrienskies.core.api.ships.ServerShip;

/**
 * Implements IEnergyStorage itself, so the energy capability hands out this block entity, and
 * every transfer reads and writes rt.energy directly.
 */
public class SlewingDriveBlockEntity extends BlockEntity implements IEnergyStorage {
    private static final Logger logger = LoggerFactory.getLogger(SlewingDriveBlockEntity.class); 

    /**
     * Result of getActivationBlockReason. Energy is checked before cooldown, so a drive with no
     * energy reports NO_ENERGY even while it is still cooling down.
     */
    public enum ActivationBlockReason {
        OK,
        NO_ENERGY,
        COOLDOWN
    }

    /**
     * Single runtime state object for this drive. Every logic object below gets this same
     * instance, so a change made by one is seen by all the others and by the persistence code.
     */
    private final SlewingDriveRuntime rt = new SlewingDriveRuntime();

    /**
     * These logic objects must stay declared in this order. Each later one takes earlier ones as
     * constructor arguments, and Java rejects forward references between instance field
     * initializers.
     */
    private final SlewingDriveAssemblyLogic assemblyLogic =
            new SlewingDriveAssemblyLogic(rt, logger);
    private final SlewingDriveBarrierLogic barrierLogic =
            new SlewingDriveBarrierLogic(rt, assemblyLogic);
    private final SlewingDriveDisassemblyLogic disassemblyLogic =
            new SlewingDriveDisassemblyLogic(rt, logger, assemblyLogic);
    /**
     * Receives all three other logic objects because the server tick can start assembly, barrier
     * work and disassembly.
     */
    private final SlewingDriveTickLogic tickLogic =
            new SlewingDriveTickLogic(rt, logger, assemblyLogic, barrierLogic, disassemblyLogic);

    // =========================================================================
    // ================= 1. CONSTRUCTOR =========================================
    // =========================================================================
    public SlewingDriveBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.SLEWING_DRIVE_BLOCK_ENTITY.get(), pos, state);
        // Applies the offset clamp to the runtime's initial area values, so a new drive starts
        // with the anchor inside its area just as a loaded one does after m_142466_.
        SlewingDriveAreaConfig.clampOffsetsKeepAnchorInside(rt);
    }

    /**
     * NBT keys held in constants because m_183515_ writes them and m_142466_ reads them. A
     * mismatch would silently drop the value on load. The four QREL keys hold the components of
     * one quaternion.
     */
    private static final String NBT_SHIP_ANCHOR_LOCAL = "sd_shipAnchorLocal";
    private static final String NBT_TEMPLATE_ANCHOR_LOCAL = "sd_templateAnchorLocal";
    private static final String NBT_CORNER_ASSEMBLE = "sd_cornerAssemble";
    private static final String NBT_QREL_X = "sd_qRelAsm_x";
    private static final String NBT_QREL_Y = "sd_qRelAsm_y";
    private static final String NBT_QREL_Z = "sd_qRelAsm_z";
    private static final String NBT_QREL_W = "sd_qRelAsm_w";

    // =========================================================================
    // ================= 2. FIELDS =============================================
    // =========================================================================
    private final LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> this);

    /**
     * Builds the client sync tag from the base tag plus everything m_183515_ persists. The client
     * then restores the same fields through handleUpdateTag.
     */
    @Override
    public CompoundTag m_5995_() {
        // Sync the full persisted state so clients can render it.
        CompoundTag tag = super.m_5995_();
        this.m_183515_(tag);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        // A null tag is ignored, so the client keeps its previous state rather than being reset.
        if (tag == null) return;
        // Load synced state for the renderer
        this.m_142466_(tag);
    }

    /**
     * Supplies the packet that carries this entity's data to clients. The client side receives it
     * in onDataPacket.
     */
    @Override
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> m_58483_() {
        return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void onDataPacket(net.minecraft.network.Connection net, net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket pkt) {
        // A packet without a tag is dropped. Otherwise the tag goes through handleUpdateTag, which
        // is the same path as the initial sync.
        if (pkt == null) return;
        CompoundTag tag = pkt.m_131708_();
        if (tag != null) handleUpdateTag(tag);
    }

    // =========================================================================
    // ================= 4. SERVER TICK ========================================
    // =========================================================================
    public static void serverTick(Level level,
                                  BlockPos pos,
                                  BlockState state,
                                  SlewingDriveBlockEntity be) {
        // Passes m_6596_ as the callback, so the tick logic calls it whenever it changes the
        // shared runtime.
        be.tickLogic.serverTick(level, pos, state, be::m_6596_);
    }

    // =========================================================================
    // ================= CLIENT TICK (POOR-MAN SYNC) ===========================
    // =========================================================================
    private long nextClientTouchAtMs = 0L;

    /**
     * Client-only throttle that re-issues a block update for this position with unchanged state
     * and flag 2. Example: a call at now = 1000 sets the next allowed time to 1250, so calls at
     * 1100 and 1200 return early and the call at 1250 goes through.
     */
    public static void clientTick(Level level, BlockPos pos, BlockState state, SlewingDriveBlockEntity be) {
        // Defensive guards
        if (level == null || pos == null || state == null || be == null) return;
        // Returns unless the level's f_46443_ flag is set, which the inline note marks as the
        // client side.
        if (!level.f_46443_) return; // client only

        // Safe interval to avoid flooding client
        long now = System.currentTimeMillis();
        final long CLIENT_TOUCH_PERIOD_MS = 250L;
        // nextClientTouchAtMs lives only in memory per instance and starts at 0, so the first
        // client tick after creation always passes.
        if (now < be.nextClientTouchAtMs) return;
        be.nextClientTouchAtMs = now + CLIENT_TOUCH_PERIOD_MS;

        // Any failure of the update call is swallowed, so a bad client update never breaks the
        // tick.
        try {
            level.m_7260_(pos, state, state, 2);
        } catch (Throwable t) {
        }
    }

    // =========================================================================
    // ================= 6. (CONFIG HELPERS) ===================================
    // =========================================================================

    public static boolean isWorldAssembleAllowedByConfig() {
        // Returns true when the common config object cannot be read or is null, so world assembly
        // defaults to allowed.
        Object common = null;
        try {
            common = ModConfigHandler.COMMON;
        } catch (Throwable ignored) {
            common = null;
        }
        if (common == null) return true;

        // Tried in this order. The first public field that exists and yields a readable boolean
        // decides the result, and later names are not checked.
        String[] candidateFieldNames = new String[] {
                "slewingDriveAllowWorldAssemble",
                "slewingDriveWorldAssembleAllowed",
                "slewingDriveAllowAssembleInWorld",
                "slewingDriveAllowWorldRoot",
                "slewingDriveAllowWorld"
        };

        // A missing field, an access failure or a non-boolean value makes the loop move to the
        // next name. If no name yields a boolean, the method returns true.
        for (String fn : candidateFieldNames) {
            try {
                Field f = common.getClass().getField(fn);
                Object cfgVal = f.get(common);
                Boolean b = tryReadForgeConfigBoolean(cfgVal);
                if (b == null) continue;
                return b;
            } catch (Throwable ignored) {
            }
        }

        return true;
    }

    /**
     * Reads a boolean out of a config value by trying three shapes in turn: a plain Boolean, a
     * public no-arg get(), then getAsBoolean(). Returns null when none of them gives a Boolean,
     * which callers take as unknown.
     */
    @Nullable
    private static Boolean tryReadForgeConfigBoolean(@Nullable Object cfgValue) {
        if (cfgValue == null) return null;

        if (cfgValue instanceof Boolean b) return b;

        try {
            Method m = cfgValue.getClass().getMethod("get");
            Object v = m.invoke(cfgValue);
            if (v instanceof Boolean b) return b;
        } catch (Throwable ignored) {
        }

        try {
            Method m = cfgValue.getClass().getMethod("getAsBoolean");
            Object v = m.invoke(cfgValue);
            if (v instanceof Boolean b) return b;
        } catch (Throwable ignored) {
        }

        return null;
    }

    // =========================================================================
    // ================= 7. PUBLIC API FOR BLOCK (UI GATING & TICK) ============
    // =========================================================================

    // --- Read pseudo id on client for renderer (ONLY READ) ---
    public long getRememberedPseudoIdForClient() { return rt.rememberedPseudoId; }

    // =========================================================================
    // ================= 7.5 REGISTRY UI ACCESSORS (ONLY READ) =================
    // =========================================================================
    public record RegistryLinkSnapshot(long pseudoId, boolean assembledOnParent, long parentIdAtAssembly) {}

    /**
     * Reads three runtime fields into one record at a single moment. Each field holds whatever
     * m_142466_ or the runtime last stored.
     */
    public RegistryLinkSnapshot readRegistryLinkSnapshotForRecovery() {
        return new RegistryLinkSnapshot(rt.rememberedPseudoId, rt.assembledOnParent, rt.parentShipIdAtAssembly);
    }

    @Nullable
    public net.minecraft.core.BlockPos getOriginalLocalAnchorForReparent() {
        // Null when no original local anchor is stored. Otherwise returns the stored anchor passed
        // through m_7949_.
        return rt.originalLocalAnchor == null ? null : rt.originalLocalAnchor.m_7949_();
    }

    // Expose saved anchor/origin local offsets for reparenting on server restore
    @Nullable
    public net.minecraft.core.BlockPos getShipAnchorLocalForReparent() {
        return rt.shipAnchorLocal == null ? null : rt.shipAnchorLocal.m_7949_();
    }

    @Nullable
    public Vector3d getSavedInitAnchorOffsetLocalForReparent() {
        // Returns a new Vector3d copied from the runtime field, so callers can change the result
        // without altering the drive's stored offset.
        return rt.savedInitAnchorOffsetLocal == null ? null : new Vector3d(rt.savedInitAnchorOffsetLocal);
    }

    @Nullable
    public Vector3d getSavedInitOriginLocalFixedForReparent() {
        return rt.savedInitOriginLocalFixed == null ? null : new Vector3d(rt.savedInitOriginLocalFixed);
    }

    // --- Manual spin/components (used by UI/tick) ---
    public void setManualStabOverride(@Nullable Boolean v) { rt.manualStabOverride = v; m_6596_(); }
    /**
     * Only the GUI preference is stored. rt.stabEnabled is left untouched here, and m_142466_
     * always resets it to false.
     */
    public void setGuiStabEnabled(boolean enabled) {
        rt.guiStabEnabled = enabled;
        m_6596_();
    }
    public boolean getGuiStabEnabled() {
        return rt.guiStabEnabled;
    }
    /**
     * Normalizes dir to -1, 0 or 1 with Integer.compare. For example, dir 7 becomes 1 with a
     * deadline 200 ms after now. dir 0 clears both the direction and the deadline.
     */
    public void applyManualSpinCommand(int dir) {
        rt.manualSpinDir = Integer.compare(dir, 0);
        if (rt.manualSpinDir == 0) rt.manualSpinUntilMs = 0L;
        else rt.manualSpinUntilMs = System.currentTimeMillis() + 200L;
        m_6596_();
    }

    // --- Area getters for UI sync (server-applied, client mirrors) ---
    public int getAreaSizeX() { return rt.areaSizeX; }
    /**
     * Plain reads of the runtime area values. After the clamp in m_142466_, sizes are at least 1
     * and the Z offset is at least 0.
     */
    public int getAreaSizeY() { return rt.areaSizeY; }
    public int getAreaSizeZ() { return rt.areaSizeZ; }
    public int getAreaOffX() { return rt.areaOffX; }
    public int getAreaOffY() { return rt.areaOffY; }
    public int getAreaOffZ() { return rt.areaOffZ; }

    // --- Area setters (server authoritative) ---
    public void adjustAreaParamServer(Direction ignoredFacing, String key, int delta) {
        // The facing argument is not used. All validation of key and delta is left to
        // SlewingDriveAreaConfig.adjustAreaParam.
        SlewingDriveAreaConfig.adjustAreaParam(rt, key, delta);
        m_6596_();
    }

    // --- Optional UI helpers ---
    public ActivationBlockReason getActivationBlockReason() {
        // Zero or negative energy blocks activation before the cooldown timestamp is even
        // compared.
        if (rt.energy <= 0) return ActivationBlockReason.NO_ENERGY;
        long now = System.currentTimeMillis();
        // Compares wall-clock time against the persisted reactivateAllowedAtMs, so a cooldown set
        // before a save still applies after loading.
        if (now < rt.reactivateAllowedAtMs) return ActivationBlockReason.COOLDOWN;
        return ActivationBlockReason.OK;
    }
    public boolean canActivateNow() { return getActivationBlockReason() == ActivationBlockReason.OK; }

    // --- UI actions (delegates) ---
    public void requestAssembleFromUI(ServerLevel level) {
        // Reads the block state and FACING first. Those reads happen even when the gate below then
        // refuses activation.
        BlockPos pos = this.m_58899_();
        BlockState st = level.m_8055_(pos);
        Direction face = st.m_61143_(SlewingDriveBlock.FACING);
        if (!canActivateNow()) return;
        // A nonzero ship id means the drive sits on a ship. In that case the registry must approve
        // the activation for that ship and position, and a refusal ends the request. A zero id
        // skips the registry check.
        long shipId = com.misator.heavybullet.slewingdrive.SlewingDriveRegistry.resolveShipIdAt(level, pos);
        if (shipId != 0L) {
            boolean allowed = com.misator.heavybullet.slewingdrive.SlewingDriveRegistry.get().tryBeginActivation(level, shipId, pos);
            if (!allowed) return;
        }
        // Ensure the ACTIVE blockstate is turned ON on server
        try {
            // Sets ACTIVE to true with flag 2 only when the state has that property and it is
            // currently false. Any failure here is ignored, and assembly still proceeds.
            if (st.m_61138_(SlewingDriveBlock.ACTIVE)) {
                if (!st.m_61143_(SlewingDriveBlock.ACTIVE)) {
                    level.m_7731_(pos, st.m_61124_(SlewingDriveBlock.ACTIVE, true), 2);
                }
            }
        } catch (Throwable ignored) {
        }
        // Clears the auto-retry counter before assembling, so each UI request starts with zero
        // attempts.
        rt.autoRetryAttempts = 0;
        assemblyLogic.assembleNow(level, pos, face, barrierLogic, this::m_6596_);
    }

    /**
     * Picks one of three disassembly routes. With a pseudo id and not assembled on a parent, it
     * disassembles locally. With a pseudo id and assembled on a parent, it asks the registry for a
     * disassembly chain. With no pseudo id, it disassembles locally.
     */
    public void requestDisassembleFromUI(ServerLevel level) {
        BlockPos basePos = this.m_58899_();
        BlockState st = level.m_8055_(basePos);
        Direction face = st.m_61143_(SlewingDriveBlock.FACING);
        long pseudoId = getPseudoShipIdForRegistry(level);
        if (pseudoId != 0L) {
            if (!rt.assembledOnParent) {
                // The disassemblyRequested check keeps a repeated click from starting a second
                // disassembly while one is pending. m_6596_ is then called only when one was
                // actually started.
                if (!rt.disassemblyRequested) {
                    disassemblyLogic.beginDisassembly(level, basePos, face);
                    m_6596_();
                }
                return;
            }
            // For drives assembled on a parent ship, the registry takes over the whole chain, and
            // beginDisassembly is not called directly here.
            com.misator.heavybullet.slewingdrive.SlewingDriveRegistry.get()
                    .requestDisassemblyChain(level, pseudoId);
            m_6596_();
            return;
        }
        if (!rt.disassemblyRequested) {
            disassemblyLogic.beginDisassembly(level, basePos, face);
            m_6596_();
        }
    }

    /**
     * Seconds left before idle auto-disassembly, rounded up. The default is 30 s, replaced by the
     * config value when it can be read, with a floor of 1 s. Example: idleSec 30 and 12400 ms
     * since the last signal leaves 17600 ms, which is 17.6 and returns 18. Once the time is used
     * up it returns 0.
     */
    public int getIdleCountdownSeconds(ServerLevel level) {
        int idleSec = 30;
        try { idleSec = ModConfigHandler.COMMON.slewingDriveIdleAutoDisassembleSeconds.get(); } catch (Throwable ignored) {}
        long idleMs = Math.max(1, idleSec) * 1000L;
        long dt = System.currentTimeMillis() - rt.lastSignalMs;
        long left = Math.max(0L, idleMs - dt);
        return (int) Math.ceil(left / 1000.0);
    }

    // --------- Disassembly hooks used by registry ---------
    public void requestDisassemblyFromRegistry(ServerLevel level) {
        try {
            BlockPos pos  = this.m_58899_();
            BlockState st = level.m_8055_(pos);
            Direction face = st.m_61143_(SlewingDriveBlock.FACING);
            if (!rt.disassemblyRequested) {
                // Force a fresh compute at disassembly time even if an old snapshot exists
                rt.disassemblyNeedsResnap = true;
                disassemblyLogic.beginDisassembly(level, pos, face);
            }
        } catch (Throwable t) {
            logger.info("SlewingDriveBE: requestDisassemblyFromRegistry ex: {}", t.toString());
        }
        // Called even when the try block threw, so the runtime is always followed by m_6596_.
        m_6596_();
    }

    /**
     * Teardown when the block is broken. Each stage has its own catch, so a failed registry
     * notification still lets disassemblyLogic.onBroken run.
     */
    public void onBroken(ServerLevel level) {
        try {
            BlockPos pos  = this.m_58899_();
            // Falls back to UP when the stored state is null, lacks FACING, or throws while being
            // read.
            Direction face = Direction.UP;
            try {
                BlockState st = this.m_58900_();
                if (st != null && st.m_61138_(SlewingDriveBlock.FACING)) {
                    face = st.m_61143_(SlewingDriveBlock.FACING);
                }
            } catch (Throwable ignored) {}
            try {
                // The registry is told the drive is temporarily lost only when a pseudo id is
                // known. The reason string "be_onBroken" is passed along.
                long pseudoId = getPseudoShipIdForRegistry(level);
                if (pseudoId != 0L) {
                    com.misator.heavybullet.slewingdrive.SlewingDriveRegistry.get()
                            .onPseudoDriveTemporarilyLost(level, pseudoId, pos, face, "be_onBroken");
                }
            } catch (Throwable t) {
                logger.info("SlewingDriveBE: onBroken standby event failed at {} err={}", pos, t.toString());
            }
            disassemblyLogic.onBroken(level, pos, face, this::m_6596_);
        } catch (Throwable t) {
            logger.info("SlewingDriveBE: onBroken ex: {}", t.toString());
        }
    }

    /**
     * Prefers the remembered pseudo id. Only when that is 0 does it ask the assembly logic for a
     * live pseudo ship. It returns 0 when there is none or the lookup throws.
     */
    public long getPseudoShipIdForRegistry(ServerLevel level) {
        if (rt.rememberedPseudoId != 0L) return rt.rememberedPseudoId;
        try {
            ServerShip ps = assemblyLogic.getPseudoForDisassembly(level);
            return (ps == null) ? 0L : ps.getId();
        } catch (Throwable ignored) { return 0L; }
    }

    public long getRememberedPseudoIdForRegistry() { return rt.rememberedPseudoId; }

    // =========================================================================
    // ================= PERSISTENCE: saveAdditional / load ====================
    // =========================================================================
    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Only ACTIVE is kept as 1. Every other state is saved as 0 and therefore loads as OFF.
        tag.m_128405_("sd_state", rt.state == SlewingDriveRuntime.State.ACTIVE ? 1 : 0);
        tag.m_128379_("sd_assembledOnParent", rt.assembledOnParent);
        tag.m_128356_("sd_parentId", rt.parentShipIdAtAssembly);
        tag.m_128356_("sd_pseudoId", rt.rememberedPseudoId);

        if (rt.rememberedAnchorWorldSnap != null) {
            tag.m_128347_("sd_anchorWorldX", rt.rememberedAnchorWorldSnap.x);
            tag.m_128347_("sd_anchorWorldY", rt.rememberedAnchorWorldSnap.y);
            tag.m_128347_("sd_anchorWorldZ", rt.rememberedAnchorWorldSnap.z);
        }
        if (rt.rememberedAnchorCorrectionWorld != null) {
            tag.m_128347_("sd_anchorCorrX", rt.rememberedAnchorCorrectionWorld.x);
            tag.m_128347_("sd_anchorCorrY", rt.rememberedAnchorCorrectionWorld.y);
            tag.m_128347_("sd_anchorCorrZ", rt.rememberedAnchorCorrectionWorld.z);
        }
        // Stores all 16 matrix entries under separate sd_pfp keys. m_142466_ checks only
        // sd_pfp_m00 to decide whether the matrix is present.
        if (rt.parentFromPseudo != null) {
            var m = rt.parentFromPseudo;
            tag.m_128347_("sd_pfp_m00", m.m00()); tag.m_128347_("sd_pfp_m01", m.m01());
            tag.m_128347_("sd_pfp_m02", m.m02()); tag.m_128347_("sd_pfp_m03", m.m03());
            tag.m_128347_("sd_pfp_m10", m.m10()); tag.m_128347_("sd_pfp_m11", m.m11());
            tag.m_128347_("sd_pfp_m12", m.m12()); tag.m_128347_("sd_pfp_m13", m.m13());
            tag.m_128347_("sd_pfp_m20", m.m20()); tag.m_128347_("sd_pfp_m21", m.m21());
            tag.m_128347_("sd_pfp_m22", m.m22()); tag.m_128347_("sd_pfp_m23", m.m23());
            tag.m_128347_("sd_pfp_m30", m.m30()); tag.m_128347_("sd_pfp_m31", m.m31());
            tag.m_128347_("sd_pfp_m32", m.m32()); tag.m_128347_("sd_pfp_m33", m.m33());
        }
        if (rt.parentFromPseudoRelRotAtAssembly != null) {
            Quaterniond q = rt.parentFromPseudoRelRotAtAssembly;
            tag.m_128347_(NBT_QREL_X, q.x);
            tag.m_128347_(NBT_QREL_Y, q.y);
            tag.m_128347_(NBT_QREL_Z, q.z);
            tag.m_128347_(NBT_QREL_W, q.w);
        }
        // Energy and the reactivation timestamp are always written, so after loading,
        // getActivationBlockReason sees the same energy and cooldown.
        tag.m_128405_("sd_energy", rt.energy);
        tag.m_128356_("sd_reactivateAtMs", rt.reactivateAllowedAtMs);

        // —— Area params ——
        tag.m_128405_("sd_areaSizeX", rt.areaSizeX);
        tag.m_128405_("sd_areaSizeY", rt.areaSizeY);
        tag.m_128405_("sd_areaSizeZ", rt.areaSizeZ);
        tag.m_128405_("sd_areaOffX", rt.areaOffX);
        tag.m_128405_("sd_areaOffY", rt.areaOffY);
        tag.m_128405_("sd_areaOffZ", rt.areaOffZ);

        // —— Original anchors for disassembly ——
        if (rt.originalWorldAnchor != null)
            tag.m_128356_("sd_origWorldAnchor", rt.originalWorldAnchor.m_121878_());
        if (rt.originalLocalAnchor != null)
            tag.m_128356_("sd_origLocalAnchor", rt.originalLocalAnchor.m_121878_());

        if (rt.shipAnchorLocal != null) {
            tag.m_128356_(NBT_SHIP_ANCHOR_LOCAL, rt.shipAnchorLocal.m_121878_());
        }
        if (rt.templateAnchorLocal != null) {
            tag.m_128356_(NBT_TEMPLATE_ANCHOR_LOCAL, rt.templateAnchorLocal.m_121878_());
        }
        if (rt.cornerAssemble != null) {
            tag.m_128356_(NBT_CORNER_ASSEMBLE, rt.cornerAssemble.m_121878_());
        }
        if (rt.savedInitAnchorOffsetLocal != null) {
            tag.m_128347_("sd_initOffX", rt.savedInitAnchorOffsetLocal.x);
            tag.m_128347_("sd_initOffY", rt.savedInitAnchorOffsetLocal.y);
            tag.m_128347_("sd_initOffZ", rt.savedInitAnchorOffsetLocal.z);
        }
        if (rt.savedInitOriginLocalFixed != null) {
            tag.m_128347_("sd_initOrgX", rt.savedInitOriginLocalFixed.x);
            tag.m_128347_("sd_initOrgY", rt.savedInitOriginLocalFixed.y);
            tag.m_128347_("sd_initOrgZ", rt.savedInitOriginLocalFixed.z);
        }

        // Only the GUI stabilization choice and its target rotation are saved. rt.stabEnabled is
        // not written, and m_142466_ forces it to false.
        tag.m_128379_("sd_guiStabEnabled", rt.guiStabEnabled);
        if (rt.stabTargetRotationWorld != null) {
            Quaterniond q = rt.stabTargetRotationWorld;
            tag.m_128347_("sd_stabQx", q.x);
            tag.m_128347_("sd_stabQy", q.y);
            tag.m_128347_("sd_stabQz", q.z);
            tag.m_128347_("sd_stabQw", q.w);
        }

        tag.m_128356_("sd_ignoreInputsUntilMs", rt.ignoreInputsUntilMs);
    }

    /**
     * Restores the runtime from a tag, whether from disk or from a client sync. Each group is read
     * in its own try block, so a failure resets only that group to defaults while the other groups
     * still load.
     */
    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        try {
            rt.state = (tag.m_128451_("sd_state") == 1)
                    ? SlewingDriveRuntime.State.ACTIVE
                    : SlewingDriveRuntime.State.OFF;
        } catch (Throwable ignored) { rt.state = SlewingDriveRuntime.State.OFF; }

        try {
            rt.assembledOnParent = tag.m_128471_("sd_assembledOnParent");
            rt.parentShipIdAtAssembly = tag.m_128454_("sd_parentId");
            rt.rememberedPseudoId = tag.m_128454_("sd_pseudoId");
            if (tag.m_128441_("sd_anchorWorldX")) {
                rt.rememberedAnchorWorldSnap = new Vector3d(
                        tag.m_128459_("sd_anchorWorldX"),
                        tag.m_128459_("sd_anchorWorldY"),
                        tag.m_128459_("sd_anchorWorldZ")
                );
            } else {
                rt.rememberedAnchorWorldSnap = null;
            }
            if (tag.m_128441_("sd_anchorCorrX")) {
                rt.rememberedAnchorCorrectionWorld = new Vector3d(
                        tag.m_128459_("sd_anchorCorrX"),
                        tag.m_128459_("sd_anchorCorrY"),
                        tag.m_128459_("sd_anchorCorrZ")
                );
            } else {
                rt.rememberedAnchorCorrectionWorld = null;
            }
            if (tag.m_128441_("sd_pfp_m00")) {
                Matrix4d m = new Matrix4d();
                m.m00(tag.m_128459_("sd_pfp_m00")); m.m01(tag.m_128459_("sd_pfp_m01"));
                m.m02(tag.m_128459_("sd_pfp_m02")); m.m03(tag.m_128459_("sd_pfp_m03"));
                m.m10(tag.m_128459_("sd_pfp_m10")); m.m11(tag.m_128459_("sd_pfp_m11"));
                m.m12(tag.m_128459_("sd_pfp_m12")); m.m13(tag.m_128459_("sd_pfp_m13"));
                m.m20(tag.m_128459_("sd_pfp_m20")); m.m21(tag.m_128459_("sd_pfp_m21"));
                m.m22(tag.m_128459_("sd_pfp_m22")); m.m23(tag.m_128459_("sd_pfp_m23"));
                m.m30(tag.m_128459_("sd_pfp_m30")); m.m31(tag.m_128459_("sd_pfp_m31"));
                m.m32(tag.m_128459_("sd_pfp_m32")); m.m33(tag.m_128459_("sd_pfp_m33"));
                rt.parentFromPseudo = m;
            } else {
                rt.parentFromPseudo = null;
            }
        } catch (Throwable ignored) {
            // On failure this block clears the remembered link data. assembledOnParent and
            // parentShipIdAtAssembly keep any value already assigned before the failure.
            rt.rememberedPseudoId = 0L;
            rt.rememberedAnchorWorldSnap = null;
            rt.rememberedAnchorCorrectionWorld = null;
            rt.parentFromPseudo = null;
        }
        // The rotation is restored only when all four components are present. It is normalized on
        // load, so stored values are used as a unit quaternion.
        if (tag.m_128441_(NBT_QREL_X) && tag.m_128441_(NBT_QREL_Y) && tag.m_128441_(NBT_QREL_Z) && tag.m_128441_(NBT_QREL_W)) {
            try {
                rt.parentFromPseudoRelRotAtAssembly = new Quaterniond(
                        tag.m_128459_(NBT_QREL_X), tag.m_128459_(NBT_QREL_Y),
                        tag.m_128459_(NBT_QREL_Z), tag.m_128459_(NBT_QREL_W)
                ).normalize();
            } catch (Throwable ignored) { rt.parentFromPseudoRelRotAtAssembly = null; }
        } else {
            rt.parentFromPseudoRelRotAtAssembly = null;
        }
        try { rt.energy = tag.m_128451_("sd_energy"); } catch (Throwable ignored) { rt.energy = 0; }
        try { rt.reactivateAllowedAtMs = tag.m_128454_("sd_reactivateAtMs"); } catch (Throwable ignored) { rt.reactivateAllowedAtMs = 0L; }

        // —— Area params ——
        try {
            // Sizes are floored at 1 and the Z offset at 0. The clamp then keeps the anchor inside
            // the area, so a missing key, which reads as 0, still gives a valid area.
            rt.areaSizeX = Math.max(1, tag.m_128451_("sd_areaSizeX"));
            rt.areaSizeY = Math.max(1, tag.m_128451_("sd_areaSizeY"));
            rt.areaSizeZ = Math.max(1, tag.m_128451_("sd_areaSizeZ"));
            rt.areaOffX = tag.m_128451_("sd_areaOffX");
            rt.areaOffY = tag.m_128451_("sd_areaOffY");
            rt.areaOffZ = Math.max(0, tag.m_128451_("sd_areaOffZ"));
            SlewingDriveAreaConfig.clampOffsetsKeepAnchorInside(rt);
        } catch (Throwable ignored2) { }

        // —— Original anchors ——
        try {
            // Each anchor is restored only when its key exists, and is set to null otherwise. If
            // any read throws, all five anchors are cleared together.
            if (tag.m_128441_("sd_origWorldAnchor"))
                rt.originalWorldAnchor = BlockPos.m_122022_(tag.m_128454_("sd_origWorldAnchor"));
            else rt.originalWorldAnchor = null;
            if (tag.m_128441_("sd_origLocalAnchor"))
                rt.originalLocalAnchor = BlockPos.m_122022_(tag.m_128454_("sd_origLocalAnchor"));
            else rt.originalLocalAnchor = null;

            if (tag.m_128441_(NBT_SHIP_ANCHOR_LOCAL))
                rt.shipAnchorLocal = BlockPos.m_122022_(tag.m_128454_(NBT_SHIP_ANCHOR_LOCAL));
            else rt.shipAnchorLocal = null;

            if (tag.m_128441_(NBT_TEMPLATE_ANCHOR_LOCAL))
                rt.templateAnchorLocal = BlockPos.m_122022_(tag.m_128454_(NBT_TEMPLATE_ANCHOR_LOCAL));
            else rt.templateAnchorLocal = null;

            if (tag.m_128441_(NBT_CORNER_ASSEMBLE))
                rt.cornerAssemble = BlockPos.m_122022_(tag.m_128454_(NBT_CORNER_ASSEMBLE));
            else rt.cornerAssemble = null;
        } catch (Throwable ignored3) {
            rt.originalWorldAnchor = null;
            rt.originalLocalAnchor = null;
            rt.shipAnchorLocal = null;
            rt.templateAnchorLocal = null;
            rt.cornerAssemble = null;
        }
        try {
            // Each vector needs all three of its keys. A partial set loads as null rather than as
            // a vector with zero-filled components.
            if (tag.m_128441_("sd_initOffX") && tag.m_128441_("sd_initOffY") && tag.m_128441_("sd_initOffZ")) {
                rt.savedInitAnchorOffsetLocal = new Vector3d(
                        tag.m_128459_("sd_initOffX"),
                        tag.m_128459_("sd_initOffY"),
                        tag.m_128459_("sd_initOffZ")
                );
            } else rt.savedInitAnchorOffsetLocal = null;

            if (tag.m_128441_("sd_initOrgX") && tag.m_128441_("sd_initOrgY") && tag.m_128441_("sd_initOrgZ")) {
                rt.savedInitOriginLocalFixed = new Vector3d(
                        tag.m_128459_("sd_initOrgX"),
                        tag.m_128459_("sd_initOrgY"),
                        tag.m_128459_("sd_initOrgZ")
                );
            } else rt.savedInitOriginLocalFixed = null;
        } catch (Throwable ignored4) {
            rt.savedInitAnchorOffsetLocal = null;
            rt.savedInitOriginLocalFixed = null;
        }

        // Transient controls are reset on load
        rt.manualStabOverride = null;
        rt.manualSpinDir = 0;
        rt.manualSpinUntilMs = 0L;
        rt.pendingTimedBarrierClear.clear(); rt.timedBarrierClearTicksLeft = 0;

        try {
            rt.guiStabEnabled = tag.m_128471_("sd_guiStabEnabled");
        } catch (Throwable ignored) {
            rt.guiStabEnabled = false;
        }
        // Stabilization always starts off after a load, even if the GUI preference and the target
        // rotation were restored.
        rt.stabEnabled = false; // never persisted as active
        if (tag.m_128441_("sd_stabQx") && tag.m_128441_("sd_stabQy") && tag.m_128441_("sd_stabQz") && tag.m_128441_("sd_stabQw")) {
            try {
                rt.stabTargetRotationWorld = new Quaterniond(
                        tag.m_128459_("sd_stabQx"), tag.m_128459_("sd_stabQy"),
                        tag.m_128459_("sd_stabQz"), tag.m_128459_("sd_stabQw")
                ).normalize();
            } catch (Throwable ignored) { rt.stabTargetRotationWorld = null; }
        } else {
            rt.stabTargetRotationWorld = null;
        }

        // The input-ignore deadline is persisted, so a pause on input still applies to wall-clock
        // time after loading.
        try { rt.ignoreInputsUntilMs = tag.m_128454_("sd_ignoreInputsUntilMs"); } catch (Throwable ignored) { rt.ignoreInputsUntilMs = 0L; }
        // Clear any stale disassembly intent on load
        rt.disassemblyNeedsResnap = false;
    }

    // =========================================================================
    // ================= IEnergyStorage ========================================
    // =========================================================================
    @Override
    public int receiveEnergy(int maxReceive, boolean simulate) {
        // Accepts at most the free space, cap minus energy floored at 0. Example: with cap 10000
        // and energy 9500, a maxReceive of 1000 returns 500. A simulated call reports the same
        // amount without storing it.
        int cap = SlewingDriveEnergyLogic.getEnergyCapacity();
        int can = Math.min(maxReceive, Math.max(0, cap - rt.energy));
        if (!simulate && can > 0) {
            rt.energy += can;
            m_6596_();
        }
        return can;
    }

    @Override
    public int extractEnergy(int maxExtract, boolean simulate) {
        // Extracts at most the stored energy, and m_6596_ runs only when something was actually
        // removed. Example: with energy 300, a maxExtract of 1000 returns 300 and leaves 0.
        int can = Math.min(maxExtract, Math.max(0, rt.energy));
        if (!simulate && can > 0) {
            rt.energy -= can;
            m_6596_();
        }
        return can;
    }

    @Override public int getEnergyStored() { return rt.energy; }
    @Override public int getMaxEnergyStored() { return SlewingDriveEnergyLogic.getEnergyCapacity(); }
    @Override public boolean canExtract() { return true; }
    @Override public boolean canReceive() { return true; }

    /**
     * The energy capability is offered regardless of side, and it always resolves to this block
     * entity. All other capabilities go to the superclass.
     */
    @Override
    public @NotNull <T> LazyOptional<T> getCapability(@NotNull net.minecraftforge.common.capabilities.Capability<T> cap, @Nullable Direction side) {
        if (cap == ForgeCapabilities.ENERGY) {
            return energyCap.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        // Invalidates the energy LazyOptional along with the base capabilities, so holders of the
        // energy handle are notified that it is no longer valid.
        super.invalidateCaps();
        energyCap.invalidate();
    }
}
