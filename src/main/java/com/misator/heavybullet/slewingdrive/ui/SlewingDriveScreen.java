/*
 * Client-side screen for the SlewingDriveBlock at pos. It edits a box of cells placed relative to
 * the drive's FACING: three sizes, two sideways offsets and a forward gap. It also sends assemble,
 * disassemble, stabilisation and manual spin requests through NetworkHandler.CHANNEL, and draws a
 * rotatable 3D preview of the box. Area edits are sent as packets and then applied to the local
 * copies with clamps, so the readout and preview change at once. Which buttons accept input is
 * recomputed from the block's ACTIVE property and from a static five-second lock that assemble and
 * disassemble start. The preview runs from the local values through computePreviewBounds and
 * fitPreviewToCurrentStructure (pivot, zoom, pan) to renderPreview3D, which maps the same cells to
 * world positions.
 */
package com.misator.heavybullet.slewingdrive.ui;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.misator.heavybullet.config.ModConfigHandler;
import com.misator.heavybullet.network.C2SSlewingDriveAction;
import com.misator.heavybullet.network.C2SSlewingDriveAdjustAreaParam;
import com.misator.heavybullet.network.C2SSlewingDriveControlPacket;
import com.misator.heavybullet.network.NetworkHandler;
import com.misator.heavybullet.slewingdrive.SlewingDriveBlock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Holds the edited values, the preview camera state and cached button states. Block states are
 * read only from the Level in Minecraft.m_91087_().f_91073_, and every method that reads it first
 * checks it for null.
 */
public class SlewingDriveScreen extends Screen {
    /**
     * Position of the drive block; every world lookup and every packet this screen sends uses it.
     */
    private final BlockPos pos;

    /**
     * Local mirror of the area sizes. Edits keep them in 1..64; values passed to the constructor
     * are taken as given.
     */
    private int sizeX, sizeY, sizeZ;
    /**
     * offX and offY are limited by clampOffsetCenter so that local column 0 stays inside the area;
     * offZ is the forward gap before the area starts, kept in 0..64.
     */
    private int offX, offY, offZ;
    /**
     * Seconds shown on the disassemble button while the drive is active; a local estimate, not
     * read back from the server.
     */
    private int countdownSec;

    // status label key and color; an empty key falls back to the locally computed status
    private final String serverStatusKey;
    private final int serverStatusColor;

    // ===== PREVIEW VIEW ANGLE =====
    private double rotYaw = 30.0;
    /**
     * View angles in degrees. Mouse drags keep rotPitch in -80..80; rotYaw is unbounded.
     */
    private double rotPitch = -20.0;

    // view interaction
    private boolean rotating = false;
    private boolean panning = false;
    private double lastMouseX = 0.0;
    private double lastMouseY = 0.0;
    /**
     * Pan in screen pixels with y pointing down. The fit and right-drag both write these values,
     * and renderPreview3D reads them.
     */
    private float panX = 0.0f;
    private float panY = 0.0f;
    /**
     * Multiplier on PREVIEW_BASE_PX_PER_BLOCK, kept in PREVIEW_ZOOM_MIN..PREVIEW_ZOOM_MAX by
     * scroll and by the fit.
     */
    private double zoom = 1.0;

    /**
     * Counts tick calls; every 20th call advances the countdown and refreshes the label.
     */
    private int clientTickCounter = 0;

    // important controls
    private Button assembleButton;
    private Button disassembleButton;
    private Button stabButton;
    private Button spinLeftButton;
    private Button spinRightButton;

    // manual spin hold state (client-side)
    private boolean manualSpinLeftHeld = false;
    /**
     * Set by a left press on a spin button and cleared on release, on lock, or when the drive is
     * inactive. While exactly one is set, each tick sends a MANUAL_SPIN packet.
     */
    private boolean manualSpinRightHeld = false;

    /**
     * Local stabilisation flag, seeded from the constructor and flipped before the packet is sent;
     * it is never re-read from the world.
     */
    private boolean stabOn = false;

    private static final int IMAGE_WIDTH = 300;
    private static final int IMAGE_HEIGHT = 270;

    /**
     * Lifts the whole panel above screen centre; the same shift is recomputed in the press handler
     * and the draw code, so all three places must agree.
     */
    private static final int TOP_SHIFT_UP = 18;

    private static final int PREVIEW_X = 10;
    private static final int PREVIEW_Y = 34;
    private static final int PREVIEW_W = 150;
    /**
     * Preview box in panel coordinates; its bottom edge (34 + 150) also places the Stab and spin
     * row.
     */
    private static final int PREVIEW_H = 150;

    // gap between the preview and the buttons row under it
    private static final int CTRL_Y_OFFSET = 6;

    // ===== BASE PX PER BLOCK (CONSTANT) =====
    private static final double PREVIEW_BASE_PX_PER_BLOCK = 60.0;
    /**
     * Margin subtracted from the preview size when fitting: the area is fitted into 150 - 10 = 140
     * pixels on each axis.
     */
    private static final double PREVIEW_PADDING_PX = 10.0;
    private static final double PREVIEW_ZOOM_MIN = 0.05;
    /**
     * Zoom range; at 60 px per block this gives 3 to 360 pixels per block.
     */
    private static final double PREVIEW_ZOOM_MAX = 6.0;

    // ===== PREVIEW DEPTH =====
    // render depth of the preview and the push back applied before rotation
    private static final double PREVIEW_RENDER_Z = 800.0;
    /**
     * Both translations happen before rotation, so the rotated model is centred at a net depth of
     * 800 - 400 = 400.
     */
    private static final double PREVIEW_RENDER_Z_PUSH_BACK = -400.0;

    // --- auto-fit state ---
    private boolean previewFitDirty = true;
    /**
     * Centre of the fitted bounds in drive-relative block coordinates; renderPreview3D translates
     * by its negative so rotation turns the area about its own middle.
     */
    private double previewPivotX = 0.0, previewPivotY = 0.0, previewPivotZ = 0.0;
    /**
     * False until the first successful fit. That first fit always sets zoom and pan, even when it
     * is called without permission to reset them.
     */
    private boolean didInitAutoFit = false;

    /**
     * allButtons lists every widget added here. areaButtons is the subset (the +/- rows) that may
     * only be used while the drive is inactive.
     */
    private final List<Button> allButtons = new ArrayList<>();
    private final List<Button> areaButtons = new ArrayList<>();

    /**
     * Static, so the lock survives closing and reopening the screen; volatile because it is read
     * and written without other synchronisation.
     */
    private static volatile long GLOBAL_UI_LOCK_UNTIL_MS = 0L;
    private static final long UI_LOCK_MS = 5000L; // lock other buttons during (dis)assembly

    /**
     * Previous ACTIVE value, used by the tick to detect the inactive-to-active edge.
     */
    private boolean lastActiveState = false;

    // cache for button locking
    private boolean lastButtonsActive = false;
    /**
     * Last state applied to the buttons; refreshButtonsEnabled skips work when neither value has
     * changed.
     */
    private boolean lastButtonsLocked = false;

    /**
     * Shorthand with stabilisation off, an empty status key (so the locally computed status is
     * shown) and colour -1.
     */
    public SlewingDriveScreen(BlockPos pos,
                              int sizeX, int sizeY, int sizeZ,
                              int offX, int offY, int offZ,
                              int countdownSec) {
        this(pos, sizeX, sizeY, sizeZ, offX, offY, offZ, countdownSec, false, "", -1);
    }

    /**
     * Same as the main constructor with stabilisation initially off.
     */
    public SlewingDriveScreen(BlockPos pos,
                              int sizeX, int sizeY, int sizeZ,
                              int offX, int offY, int offZ,
                              int countdownSec,
                              String serverStatusKey,
                              int serverStatusColor) {
        this(pos, sizeX, sizeY, sizeZ, offX, offY, offZ, countdownSec, false, serverStatusKey, serverStatusColor);
    }

    /**
     * Main constructor. Sizes are stored as given; the offsets are clamped against them and the
     * countdown is floored at 0.
     */
    public SlewingDriveScreen(BlockPos pos,
                              int sizeX, int sizeY, int sizeZ,
                              int offX, int offY, int offZ,
                              int countdownSec,
                              boolean stabOnInitial,
                              String serverStatusKey,
                              int serverStatusColor) {
        super(Component.m_237115_("gui.heavybullet.slewing_drive.title"));
        this.pos = pos;

        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;

        this.offX = offX;
        this.offY = offY;
        // The forward gap cannot be negative; clampOffsetsKeepAnchorInside below also caps it at
        // 64.
        this.offZ = Math.max(0, offZ);

        // Must run after the sizes are stored, because the allowed sideways offsets depend on
        // them.
        clampOffsetsKeepAnchorInside();

        this.countdownSec = Math.max(0, countdownSec);

        this.stabOn = stabOnInitial;

        // A null key becomes "", which the blank checks treat as "no server status".
        this.serverStatusKey = serverStatusKey == null ? "" : serverStatusKey;
        this.serverStatusColor = serverStatusColor;
    }

    @Override
    protected void m_7856_() {
        // Can run more than once for the same instance, so both tracking lists are emptied before
        // the buttons are rebuilt.
        super.m_7856_();

        allButtons.clear();
        areaButtons.clear();

        // Centres the 300x270 panel on f_96543_ and f_96544_, then lifts it by TOP_SHIFT_UP; the
        // draw code repeats this calculation.
        final int left = this.f_96543_ / 2 - IMAGE_WIDTH / 2;
        final int top = this.f_96544_ / 2 - IMAGE_HEIGHT / 2 - TOP_SHIFT_UP;

        final int rowsX = left + 170;
        final int rowsY0 = top + 42;

        // Three size rows then three offset rows, 25 px apart with an extra gap between the
        // groups. The draw code prints the values at these same y offsets plus 4, so both places
        // must change together.
        addIncDecRow(rowsX, rowsY0 + 0, "sizeX");
        addIncDecRow(rowsX, rowsY0 + 25, "sizeY");
        addIncDecRow(rowsX, rowsY0 + 50, "sizeZ");

        addIncDecRow(rowsX, rowsY0 + 85, "offX");
        addIncDecRow(rowsX, rowsY0 + 110, "offY");
        addIncDecRow(rowsX, rowsY0 + 135, "offZ");

        // Ignored while the lock runs; otherwise it starts the lock (which disables every control
        // at once) and then asks the server to assemble.
        this.assembleButton = Button.m_253074_(
                Component.m_237115_("gui.heavybullet.slewing_drive.button.assemble"),
                b -> {
                    if (isUiLockedNow()) return;
                    startAssembleDisassembleLocks();
                    NetworkHandler.CHANNEL.sendToServer(
                            new C2SSlewingDriveAction(SlewingDriveScreen.this.pos, C2SSlewingDriveAction.Action.ASSEMBLE)
                    );
                }
        ).m_252987_(left + 10, top + IMAGE_HEIGHT - 28, 120, 20).m_253136_();

        // Initial label uses shownCountdownForLabel; refreshDisassembleLabelClientOnly at the end
        // of this method replaces it with the plain label when the drive is inactive.
        this.disassembleButton = Button.m_253074_(
                Component.m_237110_("gui.heavybullet.slewing_drive.button.disassemble_with_time", shownCountdownForLabel()),
                b -> {
                    if (isUiLockedNow()) return;
                    startAssembleDisassembleLocks();
                    NetworkHandler.CHANNEL.sendToServer(
                            new C2SSlewingDriveAction(SlewingDriveScreen.this.pos, C2SSlewingDriveAction.Action.DISASSEMBLE)
                    );
                }
        ).m_252987_(left + 150, top + IMAGE_HEIGHT - 28, 140, 20).m_253136_();

        addTrackedButton(assembleButton);
        addTrackedButton(disassembleButton);

        // ===== preview controls row (Stab + spin) =====
        final int ctrlY = top + PREVIEW_Y + PREVIEW_H + CTRL_Y_OFFSET;
        // The control row sits under the preview's left edge, CTRL_Y_OFFSET pixels below it.
        final int ctrlX = left + PREVIEW_X;

        // Works only when the drive is active and the lock is off. It flips the local flag and
        // label, restarts the idle countdown, then sends SET_STAB_OVERRIDE with 1 for on and 0 for
        // off.
        this.stabButton = Button.m_253074_(
                stabLabel(),
                b -> {
                    if (isUiLockedNow()) return;
                    if (!isDriveActiveNow()) return;

                    stabOn = !stabOn;
                    b.m_93666_(stabLabel());

                    // The packet carries an int, so the boolean is sent as 1 or 0.
                    int v = stabOn ? 1 : 0;

                    // User interaction: reset local countdown to default idle seconds
                    resetIdleCountdown();
                    refreshDisassembleLabelClientOnly();

                    NetworkHandler.CHANNEL.sendToServer(
                            new C2SSlewingDriveControlPacket(SlewingDriveScreen.this.pos, C2SSlewingDriveControlPacket.Kind.SET_STAB_OVERRIDE, v)
                    );
                }
        ).m_252987_(ctrlX, ctrlY, 96, 20).m_253136_();

        // manual rotation: "<" => left (dir=1), ">" => right (dir=-1)
        this.spinLeftButton = Button.m_253074_(
                Component.m_237113_("<"),
                b -> {
                    if (isUiLockedNow()) return;
                    if (!isDriveActiveNow()) return;

                    // active click still resets countdown immediately
                    resetIdleCountdown();
                    refreshDisassembleLabelClientOnly();

                    // guarantee a non-zero request is sent even on quick click
                    NetworkHandler.CHANNEL.sendToServer(
                            new C2SSlewingDriveControlPacket(SlewingDriveScreen.this.pos, C2SSlewingDriveControlPacket.Kind.MANUAL_SPIN, 1)
                    );
                }
        ).m_252987_(ctrlX + 104, ctrlY, 20, 20).m_253136_();

        // Mirror of the left button with direction -1. A left press on either spin button is
        // normally consumed by the mouse press handler before this lambda is reached.
        this.spinRightButton = Button.m_253074_(
                Component.m_237113_(">"),
                b -> {
                    if (isUiLockedNow()) return;
                    if (!isDriveActiveNow()) return;

                    resetIdleCountdown();
                    refreshDisassembleLabelClientOnly();

                    NetworkHandler.CHANNEL.sendToServer(
                            new C2SSlewingDriveControlPacket(SlewingDriveScreen.this.pos, C2SSlewingDriveControlPacket.Kind.MANUAL_SPIN, -1)
                    );
                }
        ).m_252987_(ctrlX + 128, ctrlY, 20, 20).m_253136_();

        addTrackedButton(stabButton);
        addTrackedButton(spinLeftButton);
        addTrackedButton(spinRightButton);

        // Forces a full fit that also resets zoom and pan, because didInitAutoFit is cleared just
        // above.
        previewFitDirty = true;
        didInitAutoFit = false;
        fitPreviewToCurrentStructure(true);

        // init cached states
        this.lastActiveState = isDriveActiveNow();
        // The cache is seeded before the forced refresh so the first non-forced tick compares
        // against current values.
        this.lastButtonsActive = this.lastActiveState;
        this.lastButtonsLocked = isUiLockedNow();

        refreshDisassembleLabelClientOnly();
        // Forced because the new buttons start with the library's defaults, which the cache does
        // not reflect.
        refreshButtonsEnabled(true);
    }

    /**
     * Null-tolerant; it registers the widget with the screen through m_142416_ and records it for
     * enable or disable handling.
     */
    private void addTrackedButton(Button btn) {
        if (btn == null) return;
        this.m_142416_(btn);
        allButtons.add(btn);
    }

    /**
     * Area buttons are also tracked buttons, so they appear in both lists.
     */
    private void addAreaButton(Button btn) {
        if (btn == null) return;
        addTrackedButton(btn);
        areaButtons.add(btn);
    }

    /**
     * True for UI_LOCK_MS after the last assemble or disassemble click from any instance of this
     * screen.
     */
    private static boolean isUiLockedNow() {
        return System.currentTimeMillis() < GLOBAL_UI_LOCK_UNTIL_MS;
    }

    /**
     * Drops any spin hold so the tick does not keep sending spin packets, then forces a refresh so
     * all controls go disabled in the same frame as the click.
     */
    private void startAssembleDisassembleLocks() {
        long now = System.currentTimeMillis();

        // global lock (shared across screen instances / re-open)
        GLOBAL_UI_LOCK_UNTIL_MS = now + UI_LOCK_MS;

        // clear hold state and disable controls
        manualSpinLeftHeld = false;
        manualSpinRightHeld = false;

        refreshButtonsEnabled(true);
    }

    /**
     * False when there is no level, when the block at pos is no longer a SlewingDriveBlock, or
     * when its state lacks ACTIVE.
     */
    private boolean isDriveActiveNow() {
        Level level = Minecraft.m_91087_().f_91073_;
        if (level == null) return false;

        BlockState st = level.m_8055_(pos);
        if (!(st.m_60734_() instanceof SlewingDriveBlock)) return false;

        return st.m_61138_(SlewingDriveBlock.ACTIVE) && st.m_61143_(SlewingDriveBlock.ACTIVE);
    }

    /**
     * Applies the rules listed below by setting f_93623_ on each button. It is called every tick
     * without force, so lock expiry is picked up here: once the time passes, locked flips and the
     * buttons are re-evaluated.
     */
    private void refreshButtonsEnabled(boolean force) {
        boolean active = isDriveActiveNow();
        boolean locked = isUiLockedNow();

        // Nothing changed since the last application, so the buttons keep their current flags.
        if (!force && active == lastButtonsActive && locked == lastButtonsLocked) return;

        lastButtonsActive = active;
        lastButtonsLocked = locked;

        // rules:
        // 1) inactive: Assemble and all param buttons active.
        // 2) active: Disassemble, Stab and spin buttons active.
        // 3) during the UI lock after assemble/disassemble: everything disabled.

        boolean allowArea = !active && !locked;
        // The rules are mutually exclusive: when active, allowArea is false and allowActiveUi
        // true; when inactive, the reverse; when locked, both are false.
        for (Button b : areaButtons) if (b != null) b.f_93623_ = allowArea;

        if (assembleButton != null) assembleButton.f_93623_ = allowArea;

        boolean allowActiveUi = active && !locked;

        if (disassembleButton != null) disassembleButton.f_93623_ = allowActiveUi;
        if (stabButton != null) stabButton.f_93623_ = allowActiveUi;
        if (spinLeftButton != null) spinLeftButton.f_93623_ = allowActiveUi;
        if (spinRightButton != null) spinRightButton.f_93623_ = allowActiveUi;
    }

    /**
     * A literal string rather than a translation key, so this label is not localised.
     */
    private Component stabLabel() {
        return Component.m_237113_("Stab: " + (stabOn ? "On" : "Off"));
    }

    /**
     * Builds one row: a "-" button at x and a "+" button 100 px to its right. Each sends the key
     * with a delta of -1 or +1 and then applies the same delta locally.
     */
    private void addIncDecRow(int x, int y, String key) {
        Button minus = Button.m_253074_(
                Component.m_237113_("-"),
                b -> {
                    if (isUiLockedNow()) return;
                    if (isDriveActiveNow()) return;

                    // The packet goes out before the local update, and the local value is never
                    // reconciled with the server's.
                    NetworkHandler.CHANNEL.sendToServer(new C2SSlewingDriveAdjustAreaParam(pos, key, -1));
                    applyLocalDelta(key, -1);
                }
        ).m_252987_(x, y, 20, 20).m_253136_();

        Button plus = Button.m_253074_(
                Component.m_237113_("+"),
                b -> {
                    if (isUiLockedNow()) return;
                    if (isDriveActiveNow()) return;

                    NetworkHandler.CHANNEL.sendToServer(new C2SSlewingDriveAdjustAreaParam(pos, key, +1));
                    applyLocalDelta(key, +1);
                }
        ).m_252987_(x + 100, y, 20, 20).m_253136_();

        addAreaButton(minus);
        addAreaButton(plus);
    }

    // ===== symmetric offsets logic =====
    private static int minStartForSize(int s) { return -((s - 1) / 2); }
    /**
     * For size s the cells run from -((s-1)/2) to that value plus s-1. Example: s=4 gives -1..2,
     * s=5 gives -2..2, s=1 gives 0..0.
     */
    private static int maxStartForSize(int s) { return minStartForSize(s) + (s - 1); }

    /**
     * The offset range keeps cell 0 inside the area. For s=4 offsets are -2..1: at -2 the cells
     * are -3..0, at +1 they are 0..3.
     */
    private static int minAllowedOffset(int s) { return -maxStartForSize(s); }
    private static int maxAllowedOffset(int s) { return -minStartForSize(s); }

    /**
     * For s=1 both bounds are 0, so any sideways offset collapses to 0.
     */
    private static int clampOffsetCenter(int off, int s) {
        int mn = minAllowedOffset(s);
        int mx = maxAllowedOffset(s);
        if (off < mn) return mn;
        if (off > mx) return mx;
        return off;
    }

    /**
     * Called after every size or offset change, so shrinking a size also pulls its offset in.
     * Example: sizeX 2 allows offX -1..0, so offX 1 becomes 0.
     */
    private void clampOffsetsKeepAnchorInside() {
        offX = clampOffsetCenter(offX, sizeX);
        offY = clampOffsetCenter(offY, sizeY);
        // The forward gap has no dependence on the sizes; it only stays within 0..64.
        if (offZ < 0) offZ = 0;
        if (offZ > 64) offZ = 64;
    }

    /**
     * Coarse per-field clamps. For offX and offY, clampOffsetsKeepAnchorInside then narrows the
     * -64..64 range to the size-dependent one.
     */
    private static int clampSize(int v) { return Math.max(1, Math.min(64, v)); }
    private static int clampPlaneOffset(int v) { return Math.max(-64, Math.min(64, v)); }
    private static int clampForwardOffset(int v) { return Math.max(0, Math.min(64, v)); }

    /**
     * An unknown key changes no field, but it still re-clamps the offsets and refits.
     */
    private void applyLocalDelta(String key, int delta) {
        if (key == null) return;
        switch (key) {
            case "sizeX" -> sizeX = clampSize(sizeX + delta);
            case "sizeY" -> sizeY = clampSize(sizeY + delta);
            case "sizeZ" -> sizeZ = clampSize(sizeZ + delta);
            case "offX" -> offX = clampPlaneOffset(offX + delta);
            case "offY" -> offY = clampPlaneOffset(offY + delta);
            case "offZ" -> offZ = clampForwardOffset(offZ + delta);
        }
        clampOffsetsKeepAnchorInside();
        previewFitDirty = true;
        // Refits with reset allowed, so any change to the area throws away the user's zoom and pan
        // and re-centres the view.
        fitPreviewToCurrentStructure(true);
    }

    private int getIdleDefaultSecondsClient() {
        int idleSec = 30;
        // Falls back to 30 seconds if reading the config value throws for any reason.
        try {
            idleSec = ModConfigHandler.COMMON.slewingDriveIdleAutoDisassembleSeconds.get();
        } catch (Throwable ignored) {
            idleSec = 30;
        }
        // Never returns less than 1, so a reset countdown is always positive.
        return Math.max(1, idleSec);
    }

    private void resetIdleCountdown() {
        countdownSec = getIdleDefaultSecondsClient();
    }

    /**
     * A countdown of 0 or below is displayed as the full default rather than as 0.
     */
    private int shownCountdownForLabel() {
        int shown = Math.max(0, countdownSec);
        if (shown <= 0) shown = getIdleDefaultSecondsClient();
        return shown;
    }

    /**
     * Runs once per client tick. It calls m_7379_ and stops when the level or the drive block is
     * gone; otherwise it handles spin holds and button states every tick, and the countdown every
     * 20th tick.
     */
    @Override
    public void m_86600_() {
        super.m_86600_();

        Level level = Minecraft.m_91087_().f_91073_;
        // Nothing further runs after m_7379_ in these two cases.
        if (level == null) { this.m_7379_(); return; }

        BlockState st = level.m_8055_(pos);
        if (!(st.m_60734_() instanceof SlewingDriveBlock)) { this.m_7379_(); return; }

        boolean active = st.m_61138_(SlewingDriveBlock.ACTIVE) && st.m_61143_(SlewingDriveBlock.ACTIVE);

        // just became active => reset idle countdown to default
        if (active && !lastActiveState) {
            // Each inactive-to-active transition restarts the countdown from the configured
            // default.
            resetIdleCountdown();
        }

        lastActiveState = active;

        // hold-to-rotate sending (continuous) — but never during the 5s UI lock after assemble/disassemble
        if (active && !isUiLockedNow()) {
            int dir = 0;
            // Holding both buttons cancels out to 0, and no packet is sent.
            if (manualSpinLeftHeld && !manualSpinRightHeld) dir = 1;
            else if (manualSpinRightHeld && !manualSpinLeftHeld) dir = -1;

            // A packet is sent on every tick while a spin button is held, and each one restarts
            // the countdown. The label only catches up on the 20-tick boundary.
            if (dir != 0) {
                resetIdleCountdown();
                NetworkHandler.CHANNEL.sendToServer(
                        new C2SSlewingDriveControlPacket(pos, C2SSlewingDriveControlPacket.Kind.MANUAL_SPIN, dir)
                );
            }
        } else {
            // Holds are dropped while inactive or locked, so a lock expiring does not resume an
            // old hold.
            manualSpinLeftHeld = false;
            manualSpinRightHeld = false;
        }

        // Not forced: it only touches the buttons when the active or locked state changed since
        // the last call.
        refreshButtonsEnabled(false);

        clientTickCounter++;
        // The lines below run once per 20 calls, matching the "once per second" comment.
        if (clientTickCounter < 20) return;
        clientTickCounter = 0;

        // Read from the f_61448_ property and treated as false when the state lacks it.
        boolean powered = st.m_61138_(BlockStateProperties.f_61448_) && st.m_61143_(BlockStateProperties.f_61448_);

        // client-side countdown estimate, once per second
        if (active) {
            // Powered keeps the countdown full. Unpowered counts down 30, 29 ... 0, and the next
            // second resets it to the default. Nothing changes while the drive is inactive.
            if (powered) resetIdleCountdown();
            else if (countdownSec <= 0) resetIdleCountdown();
            else countdownSec = Math.max(0, countdownSec - 1);
        }

        refreshDisassembleLabelClientOnly();
    }

    /**
     * Inactive shows the plain label. Active and powered shows the configured default. Active and
     * unpowered shows the local countdown, or the default when it is at 0.
     */
    private void refreshDisassembleLabelClientOnly() {
        if (disassembleButton == null) return;

        Level level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;

        BlockState st = level.m_8055_(pos);
        if (!(st.m_60734_() instanceof SlewingDriveBlock)) return;

        boolean active = st.m_61138_(SlewingDriveBlock.ACTIVE) && st.m_61143_(SlewingDriveBlock.ACTIVE);
        boolean powered = st.m_61138_(BlockStateProperties.f_61448_) && st.m_61143_(BlockStateProperties.f_61448_);

        // Without a countdown to show, the label falls back to the plain disassemble key.
        if (!active) {
            disassembleButton.m_93666_(Component.m_237115_("gui.heavybullet.slewing_drive.button.disassemble"));
            return;
        }

        int shown = powered ? getIdleDefaultSecondsClient() : shownCountdownForLabel();
        disassembleButton.m_93666_(Component.m_237110_("gui.heavybullet.slewing_drive.button.disassemble_with_time", shown));
    }

    /**
     * Press handler. Inside the preview rectangle (edges inclusive), button 0 starts rotating and
     * button 1 starts panning. Outside it, a button 0 press on a spin button starts a hold.
     */
    @Override
    public boolean m_6375_(double mx, double my, int btn) {
        int left = this.f_96543_ / 2 - IMAGE_WIDTH / 2;
        int top = this.f_96544_ / 2 - IMAGE_HEIGHT / 2 - TOP_SHIFT_UP;

        int pvx = left + PREVIEW_X;
        int pvy = top + PREVIEW_Y;

        // Recomputes the panel origin with the same formula as the build and draw code, so the hit
        // area follows the drawn preview.
        boolean inPreview = mx >= pvx && mx <= pvx + PREVIEW_W && my >= pvy && my <= pvy + PREVIEW_H;

        // The start point is recorded so that drags apply only the movement since the last event.
        if (inPreview && btn == 0) {
            rotating = true;
            lastMouseX = mx;
            lastMouseY = my;
            return true;
        }

        if (inPreview && btn == 1) {
            panning = true;
            lastMouseX = mx;
            lastMouseY = my;
            return true;
        }

        // hold-to-rotate mouse-down: this click should also reset countdown + force send
        if (btn == 0 && !isUiLockedNow() && isDriveActiveNow()) {
            // A hold requires the lock to be off and the drive active. It sends one spin packet
            // right away, so even a click shorter than a tick still spins.
            if (spinLeftButton != null && spinLeftButton.m_5953_(mx, my)) {
                manualSpinLeftHeld = true;
                manualSpinRightHeld = false;
                resetIdleCountdown();
                refreshDisassembleLabelClientOnly();

                // force a non-zero packet immediately (click or hold start)
                NetworkHandler.CHANNEL.sendToServer(
                        new C2SSlewingDriveControlPacket(pos, C2SSlewingDriveControlPacket.Kind.MANUAL_SPIN, 1)
                );
                // Consumed here rather than passed to super, so the press is not handled a second
                // time further down.
                return true;
            }
            if (spinRightButton != null && spinRightButton.m_5953_(mx, my)) {
                manualSpinRightHeld = true;
                manualSpinLeftHeld = false;
                resetIdleCountdown();
                refreshDisassembleLabelClientOnly();

                NetworkHandler.CHANNEL.sendToServer(
                        new C2SSlewingDriveControlPacket(pos, C2SSlewingDriveControlPacket.Kind.MANUAL_SPIN, -1)
                );
                return true;
            }
        }

        // Everything else, including the +/- rows, the Stab button and the assemble/disassemble
        // buttons, goes to the default handling.
        return super.m_6375_(mx, my, btn);
    }

    @Override
    public boolean m_7979_(double mx, double my, int btn, double dx, double dy) {
        // Half a degree per pixel: dragging 40 px right adds 20 degrees of yaw.
        if (rotating && btn == 0) {
            rotYaw += (mx - lastMouseX) * 0.5;
            rotPitch += (my - lastMouseY) * 0.5;
            rotPitch = Math.max(-80, Math.min(80, rotPitch));
            lastMouseX = mx;
            lastMouseY = my;
            previewFitDirty = true;
            // Refit without reset. Since the initial fit has already run, this only recomputes the
            // pivot and keeps the user's zoom and pan.
            fitPreviewToCurrentStructure(false);
            return true;
        }

        if (panning && btn == 1) {
            // Pan follows raw mouse pixels; zoom does not scale it.
            panX += (float) (mx - lastMouseX);
            panY += (float) (my - lastMouseY);
            lastMouseX = mx;
            lastMouseY = my;
            return true;
        }

        return super.m_7979_(mx, my, btn, dx, dy);
    }

    @Override
    public boolean m_6348_(double mx, double my, int btn) {
        // Ends a drag; rotating and panning are checked before the spin release so that ending a
        // drag never sends a stop packet.
        if (btn == 0 && rotating) {
            rotating = false;
            return true;
        }
        if (btn == 1 && panning) {
            panning = false;
            return true;
        }

        // Any left release clears both holds, even one that ends over a different widget.
        if (btn == 0) {
            boolean wasAny = manualSpinLeftHeld || manualSpinRightHeld;
            manualSpinLeftHeld = false;
            manualSpinRightHeld = false;

            if (wasAny) {
                // release stops the manual spin (direction 0)
                if (!isUiLockedNow() && isDriveActiveNow()) {
                    // Direction 0 asks the server to stop. It is not sent when locked or inactive,
                    // where the tick has already dropped the hold.
                    NetworkHandler.CHANNEL.sendToServer(
                            new C2SSlewingDriveControlPacket(pos, C2SSlewingDriveControlPacket.Kind.MANUAL_SPIN, 0)
                    );
                }
                // The release is consumed whether or not a stop packet went out.
                return true;
            }
        }

        return super.m_6348_(mx, my, btn);
    }

    /**
     * Scroll handler. Each nonzero step multiplies zoom by 1.1 or 0.9: 1.0 goes to 1.1, then 1.21;
     * 1.0 goes down to 0.9, then 0.81.
     */
    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // A zero delta is passed through unchanged.
        if (delta == 0) return super.m_6050_(mx, my, delta);
        double factor = 1.0 + (delta > 0 ? 0.10 : -0.10);
        zoom *= factor;
        zoom = Math.max(PREVIEW_ZOOM_MIN, Math.min(PREVIEW_ZOOM_MAX, zoom));
        previewFitDirty = true;
        // Refit without reset keeps the new zoom; only the pivot is recomputed.
        fitPreviewToCurrentStructure(false);
        return true;
    }

    /**
     * Draw order: backdrop, panel, title, framed 3D preview, value readout, status line, then
     * super so the widgets draw on top of the panel.
     */
    @Override
    public void m_88315_(GuiGraphics gg, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(gg);

        final int left = this.f_96543_ / 2 - IMAGE_WIDTH / 2;
        final int top = this.f_96544_ / 2 - IMAGE_HEIGHT / 2 - TOP_SHIFT_UP;

        // The panel rectangle is drawn first so everything else appears on top of it.
        gg.m_280509_(left, top, left + IMAGE_WIDTH, top + IMAGE_HEIGHT, 0xC0101010);

        Component title = Component.m_237115_("gui.heavybullet.slewing_drive.title");
        int titleW = this.f_96547_.m_92852_(title);
        int titleX = left + (IMAGE_WIDTH - titleW) / 2;
        int titleY = top + 6;
        gg.m_280614_(this.f_96547_, title, titleX, titleY, 0xFFFFFF, false);

        int px = left + PREVIEW_X;
        int py = top + PREVIEW_Y;
        // The frame is 2 px larger than the preview box on every side.
        gg.m_280509_(px - 2, py - 2, px + PREVIEW_W + 2, py + PREVIEW_H + 2, 0xFF202020);

        // The preview is centred in the box; pan and pivot are applied relative to this centre.
        renderPreview3D(gg, px + PREVIEW_W / 2, py + PREVIEW_H / 2);

        final int rowsX = left + 170;
        final int rowsY0 = top + 42;

        // Headings sit 12 px above their first row; values are drawn 30 px right of the row start,
        // inside the gap between the "-" and "+" buttons.
        gg.m_280614_(this.f_96547_, Component.m_237115_("gui.heavybullet.slewing_drive.label.sizes"), rowsX, rowsY0 - 12, 0xA0A0A0, false);
        gg.m_280056_(this.f_96547_, String.valueOf(sizeX), rowsX + 30, rowsY0 + 4, 0xFFFFFF, false);
        gg.m_280056_(this.f_96547_, String.valueOf(sizeY), rowsX + 30, rowsY0 + 29, 0xFFFFFF, false);
        gg.m_280056_(this.f_96547_, String.valueOf(sizeZ), rowsX + 30, rowsY0 + 54, 0xFFFFFF, false);

        gg.m_280614_(this.f_96547_, Component.m_237115_("gui.heavybullet.slewing_drive.label.offsets"), rowsX, rowsY0 + 73, 0xA0A0A0, false);
        gg.m_280056_(this.f_96547_, String.valueOf(offX), rowsX + 30, rowsY0 + 89, 0xFFFFFF, false);
        gg.m_280056_(this.f_96547_, String.valueOf(offY), rowsX + 30, rowsY0 + 114, 0xFFFFFF, false);
        gg.m_280056_(this.f_96547_, String.valueOf(offZ), rowsX + 30, rowsY0 + 139, 0xFFFFFF, false);

        // Drawn 46 px above the panel bottom, which places it just above the assemble/disassemble
        // row.
        Component status = computeStatusLine();
        if (status != null) {
            int statusY = top + IMAGE_HEIGHT - 46;
            int w = this.f_96547_.m_92852_(status);
            int xCentered = left + (IMAGE_WIDTH - w) / 2;

            // A server-provided status uses the server's colour; a locally computed status is
            // always drawn in 0xFF8000.
            int color = (serverStatusKey != null && !serverStatusKey.isBlank()) ? serverStatusColor : 0xFF8000;
            gg.m_280614_(this.f_96547_, status, xCentered, statusY, color, false);
        }

        super.m_88315_(gg, mouseX, mouseY, partialTick);
    }

    /**
     * A non-blank server key takes priority. Otherwise the status is no level, missing block,
     * inactive or active, checked in that order against the current block state.
     */
    @Nullable
    private Component computeStatusLine() {
        if (serverStatusKey != null && !serverStatusKey.isBlank()) {
            return Component.m_237115_(serverStatusKey);
        }

        Level level = Minecraft.m_91087_().f_91073_;
        if (level == null) return Component.m_237115_("gui.heavybullet.slewing_drive.status.no_level");

        BlockState st = level.m_8055_(pos);
        if (!(st.m_60734_() instanceof SlewingDriveBlock)) return Component.m_237115_("gui.heavybullet.slewing_drive.status.missing");

        boolean active = st.m_61138_(SlewingDriveBlock.ACTIVE) && st.m_61143_(SlewingDriveBlock.ACTIVE);
        if (!active) return Component.m_237115_("gui.heavybullet.slewing_drive.status.inactive");

        return Component.m_237115_("gui.heavybullet.slewing_drive.status.active");
    }

    /**
     * Auto-fit preview to current area (sizes/offsets).
     * Projects the rotated bounds and derives zoom and pan so the area fits the preview box.
     */
    private void fitPreviewToCurrentStructure(boolean allowResetPanZoom) {
        // The dirty flag is cleared before the lookups, so a call that returns early for a missing
        // level or block does not retry until something marks the preview dirty again.
        if (!previewFitDirty) return;
        previewFitDirty = false;

        Level level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;

        BlockState st = level.m_8055_(pos);
        if (!(st.m_60734_() instanceof SlewingDriveBlock)) return;
        // Without FACING the cell layout cannot be placed, so the previous pivot, zoom and pan are
        // kept.
        if (!st.m_61138_(SlewingDriveBlock.FACING)) return;

        Direction face = st.m_61143_(SlewingDriveBlock.FACING);

        Bounds b = computePreviewBounds(face, sizeX, sizeY, sizeZ, offX, offY, offZ);
        if (b == null) {
            if (allowResetPanZoom) {
                panX = 0f;
                panY = 0f;
                zoom = 1.0;
            }
            previewPivotX = 0.0;
            previewPivotY = 0.0;
            previewPivotZ = 0.0;
            return;
        }

        // Pivot at center
        previewPivotX = (b.minX + b.maxX + 1) / 2.0;
        previewPivotY = (b.minY + b.maxY + 1) / 2.0;
        previewPivotZ = (b.minZ + b.maxZ + 1) / 2.0;

        // The view angles are needed in radians for Math.cos and Math.sin in rotateX and rotateY.
        double yawRad = Math.toRadians(rotYaw);
        double pitchRad = Math.toRadians(rotPitch);

        double minPX = Double.POSITIVE_INFINITY, maxPX = Double.NEGATIVE_INFINITY;
        double minPY = Double.POSITIVE_INFINITY, maxPY = Double.NEGATIVE_INFINITY;

        // Visits the 8 outer corners of the bounds box, relative to the pivot, and collects their
        // projected screen-plane extents.
        for (int xi = 0; xi <= 1; xi++) {
            for (int yi = 0; yi <= 1; yi++) {
                for (int zi = 0; zi <= 1; zi++) {
                    double x = ((xi == 0) ? b.minX : (b.maxX + 1)) - previewPivotX;
                    double y = ((yi == 0) ? b.minY : (b.maxY + 1)) - previewPivotY;
                    double z = ((zi == 0) ? b.minZ : (b.maxZ + 1)) - previewPivotZ;

                    Vec3 p = new Vec3(x, y, z);

                    // Pitch is applied first and yaw second, the same order in which
                    // renderPreview3D's two pose-stack rotations act on each vertex; only x and y
                    // are kept, an orthographic projection.
                    Vec3 ry = rotateX(p, pitchRad);
                    Vec3 rp = rotateY(ry, yawRad);

                    if (rp.x < minPX) minPX = rp.x;
                    if (rp.x > maxPX) maxPX = rp.x;
                    if (rp.y < minPY) minPY = rp.y;
                    if (rp.y > maxPY) maxPY = rp.y;
                }
            }
        }

        // The floor prevents a division by zero for a degenerate span.
        double spanX = Math.max(1e-6, (maxPX - minPX));
        double spanY = Math.max(1e-6, (maxPY - minPY));

        double targetW = Math.max(10.0, PREVIEW_W - PREVIEW_PADDING_PX);
        double targetH = Math.max(10.0, PREVIEW_H - PREVIEW_PADDING_PX);

        double pxPerBlockX = targetW / spanX;
        double pxPerBlockY = targetH / spanY;

        // The tighter axis wins so the whole area fits. Example: spans of 3.5 and 2 blocks give
        // 140/3.5 = 40 and 140/2 = 70 px per block, so 40 is used and the zoom is 40/60 ≈ 0.667.
        double pxPerBlock = Math.min(pxPerBlockX, pxPerBlockY);

        double newZoom = pxPerBlock / PREVIEW_BASE_PX_PER_BLOCK;
        newZoom = Math.max(PREVIEW_ZOOM_MIN, Math.min(PREVIEW_ZOOM_MAX, newZoom));

        // The first fit always applies the new zoom and centring, even when called with
        // allowResetPanZoom false.
        if (!didInitAutoFit) {
            zoom = newZoom;

            double pxPerBlockFinal = PREVIEW_BASE_PX_PER_BLOCK * zoom;

            double centerPX = (minPX + maxPX) * 0.5;
            double centerPY = (minPY + maxPY) * 0.5;
            // The pan cancels the projected centre offset, in pixels. x is negated directly; y
            // keeps its sign because render negates panY inside a y-flipped space.
            panX = (float) (-centerPX * pxPerBlockFinal);
            panY = (float) ( centerPY * pxPerBlockFinal);

            didInitAutoFit = true;
            return;
        }

        // Later fits touch zoom and pan only when asked (area edits and the build method);
        // rotation and scroll pass false.
        if (allowResetPanZoom) {
            zoom = newZoom;

            double pxPerBlockFinal = PREVIEW_BASE_PX_PER_BLOCK * zoom;

            double centerPX = (minPX + maxPX) * 0.5;
            double centerPY = (minPY + maxPY) * 0.5;
            panX = (float) (-centerPX * pxPerBlockFinal);
            panY = (float) ( centerPY * pxPerBlockFinal);
        }
    }

    /**
     * Collects the non-skipped block states in the area and link cells, then renders the drive and
     * those blocks under the preview transform. It also draws wire boxes around the area and, when
     * offZ > 0, the link.
     */
    private void renderPreview3D(GuiGraphics gg, int cx, int cy) {
        Level level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;

        BlockState st = level.m_8055_(pos);
        if (!(st.m_60734_() instanceof SlewingDriveBlock)) return;
        if (!st.m_61138_(SlewingDriveBlock.FACING)) return;

        Direction face = st.m_61143_(SlewingDriveBlock.FACING);

        // Both lists are relative to the cell that toWorldFromLocal steps to from pos, not to pos
        // itself. The area holds sizeX*sizeY*sizeZ entries, up to 64*64*64 = 262144, and each one
        // is looked up on every frame.
        List<BlockPos> relArea = collectAreaRelative(face, sizeX, sizeY, sizeZ, offX, offY, offZ);
        List<BlockPos> relLink = collectLinkRelative(face, offZ);

        List<BlockStateAtRel> blocks = new ArrayList<>();

        for (BlockPos r : relArea) {
            BlockPos wp = toWorldFromLocal(pos, face, r);
            BlockState bs = level.m_8055_(wp);
            // States for which m_60795_ returns true are skipped; the wire boxes still outline
            // their cells.
            if (!bs.m_60795_()) blocks.add(new BlockStateAtRel(r, bs));
        }

        for (BlockPos r : relLink) {
            BlockPos wp = toWorldFromLocal(pos, face, r);
            BlockState bs = level.m_8055_(wp);
            if (!bs.m_60795_()) blocks.add(new BlockStateAtRel(r, bs));
        }

        PoseStack ps = gg.m_280168_();
        ps.m_85836_();

        // The pose stack is applied in reverse to vertices: pivot shift, scale to pixels, pitch,
        // yaw, push back, pan, y flip, then translation to the box centre.
        ps.m_85837_(cx, cy, PREVIEW_RENDER_Z);
        // Flips y so that world-up maps to screen-up; this is why the pan and the fitted centring
        // treat y with the opposite sign.
        ps.m_85841_(1, -1, 1);

        // Applied before scaling, so the pan stays in screen pixels. Negating panY inside the
        // flipped space makes the view follow the mouse on both axes.
        ps.m_252880_(panX, -panY, 0);

        float scalePxPerBlock = (float) (PREVIEW_BASE_PX_PER_BLOCK * zoom);
        ps.m_85837_(0.0, 0.0, PREVIEW_RENDER_Z_PUSH_BACK);

        ps.m_252781_(Axis.f_252436_.m_252977_((float) rotYaw));
        ps.m_252781_(Axis.f_252529_.m_252977_((float) rotPitch));

        ps.m_85841_(scalePxPerBlock, scalePxPerBlock, scalePxPerBlock);

        // Moves the pivot to the origin so the rotations turn the area about its centre, matching
        // fitPreviewToCurrentStructure.
        ps.m_252880_((float) (-previewPivotX), (float) (-previewPivotY), (float) (-previewPivotZ));

        MultiBufferSource.BufferSource buf = Minecraft.m_91087_().m_91269_().m_110104_();
        BlockRenderDispatcher brd = Minecraft.m_91087_().m_91289_();

        // The drive is drawn at drive-relative origin (0,0,0), the same frame that
        // computePreviewBounds uses.
        ps.m_85836_();
        brd.m_110912_(st, ps, buf, 0xF000F0, 0);
        ps.m_85849_();

        BlockPos neighborRel = faceBaseOffset(face);
        ps.m_85836_();
        // Shifts from the drive's cell to the origin of the relative lists, which
        // computePreviewBounds also adds (as n) to each cell.
        ps.m_252880_(neighborRel.m_123341_(), neighborRel.m_123342_(), neighborRel.m_123343_());

        if (!relArea.isEmpty()) renderWireBoxFromPositions(ps, buf, relArea);
        // With offZ 0 the link list is empty, so no link box is drawn.
        if (offZ > 0 && !relLink.isEmpty()) renderWireBoxFromPositions(ps, buf, relLink);

        // Each block gets its own push and pop so its translation does not accumulate into the
        // next one.
        for (BlockStateAtRel b : blocks) {
            ps.m_85836_();
            ps.m_252880_(b.rel.m_123341_(), b.rel.m_123342_(), b.rel.m_123343_());
            brd.m_110912_(b.state, ps, buf, 0xF000F0, 0);
            ps.m_85849_();
        }

        // Called once after the blocks and wire boxes have all been queued.
        buf.m_109911_();

        // These two pops balance the pushes made before the transform and before the neighbour
        // shift.
        ps.m_85849_();
        ps.m_85849_();
    }

    /**
     * Pairs a relative cell with the state read for it, so the render loop needs no second world
     * lookup.
     */
    private record BlockStateAtRel(BlockPos rel, BlockState state) {}

    /**
     * Lists every cell in the area in x, y, z loop order. The sideways starts come from
     * minStartForSize plus the offset; forward starts at the gap, so the area begins right after
     * the link cells.
     */
    private List<BlockPos> collectAreaRelative(Direction face, int sx, int sy, int sz, int ox, int oy, int oz) {
        List<BlockPos> out = new ArrayList<>();
        int startX = minStartForSize(sx) + ox;
        int startY = minStartForSize(sy) + oy;
        int startZ = Math.max(0, oz);

        for (int ix = 0; ix < sx; ix++) {
            for (int iy = 0; iy < sy; iy++) {
                for (int iz = 0; iz < sz; iz++) {
                    int lx = startX + ix;
                    int ly = startY + iy;
                    int lz = startZ + iz;
                    out.add(toLocalRel(face, lx, ly, lz));
                }
            }
        }
        return out;
    }

    /**
     * One cell per gap step on the centre line: offZ 3 gives forward steps 0, 1 and 2, and the
     * area starts at step 3.
     */
    private List<BlockPos> collectLinkRelative(Direction face, int oz) {
        List<BlockPos> out = new ArrayList<>();
        int gap = Math.max(0, oz);

        for (int lz = 0; lz < gap; lz++) {
            out.add(toLocalRel(face, 0, 0, lz));
        }
        return out;
    }

    /**
     * Maps local (sideways lx, ly, forward lz) to relative x, y, z per facing. Example: EAST with
     * local (1,0,2) gives (2,0,1); NORTH with the same input gives (1,0,-2).
     */
    private BlockPos toLocalRel(Direction face, int lx, int ly, int lz) {
        return switch (face) {
            case NORTH -> new BlockPos(lx, ly, -lz);
            case SOUTH -> new BlockPos(-lx, ly, lz);
            case EAST  -> new BlockPos(lz, ly, lx);
            case WEST  -> new BlockPos(-lz, ly, -lx);
            case UP    -> new BlockPos(lx, lz, ly);
            case DOWN  -> new BlockPos(lx, -lz, -ly);
        };
    }

    /**
     * Relative cells are measured from the cell m_121945_ returns for pos and face.
     */
    private BlockPos toWorldFromLocal(BlockPos base, Direction face, BlockPos localRel) {
        BlockPos n = base.m_121945_(face);
        return n.m_121955_(localRel);
    }

    /**
     * Built from face's m_122429_, m_122430_ and m_122431_ values, the same vector
     * computePreviewBounds uses as n.
     */
    private BlockPos faceBaseOffset(Direction face) {
        return new BlockPos(face.m_122429_(), face.m_122430_(), face.m_122431_());
    }

    /**
     * Draws the 12 edges of the axis-aligned box that encloses all given cells. Gaps inside the
     * set are not shown; only the outer hull is drawn.
     */
    private void renderWireBoxFromPositions(PoseStack ps, MultiBufferSource buf, List<BlockPos> relPositions) {
        if (relPositions == null || relPositions.isEmpty()) return;

        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;

        for (BlockPos p : relPositions) {
            int x = p.m_123341_(), y = p.m_123342_(), z = p.m_123343_();
            if (x < minX) minX = x; if (x > maxX) maxX = x;
            if (y < minY) minY = y; if (y > maxY) maxY = y;
            if (z < minZ) minZ = z; if (z > maxZ) maxZ = z;
        }

        // +1 turns the last block's lower corner into the box's outer face.
        int x0 = minX, x1 = maxX + 1;
        int y0 = minY, y1 = maxY + 1;
        int z0 = minZ, z1 = maxZ + 1;

        // Vertices go into the RenderType.m_110504_ buffer of the shared buffer source and are
        // drawn when renderPreview3D ends the batch.
        VertexConsumer vc = buf.m_6299_(RenderType.m_110504_());

        // Bottom rectangle at y0, traced around the four corners.
        drawEdgeRaw(vc, ps, x0, y0, z0, x1, y0, z0);
        drawEdgeRaw(vc, ps, x1, y0, z0, x1, y0, z1);
        drawEdgeRaw(vc, ps, x1, y0, z1, x0, y0, z1);
        drawEdgeRaw(vc, ps, x0, y0, z1, x0, y0, z0);

        // The same rectangle at y1.
        drawEdgeRaw(vc, ps, x0, y1, z0, x1, y1, z0);
        drawEdgeRaw(vc, ps, x1, y1, z0, x1, y1, z1);
        drawEdgeRaw(vc, ps, x1, y1, z1, x0, y1, z1);
        drawEdgeRaw(vc, ps, x0, y1, z1, x0, y1, z0);

        // Four vertical edges join the matching corners.
        drawEdgeRaw(vc, ps, x0, y0, z0, x0, y1, z0);
        drawEdgeRaw(vc, ps, x1, y0, z0, x1, y1, z0);
        drawEdgeRaw(vc, ps, x0, y0, z1, x0, y1, z1);
        drawEdgeRaw(vc, ps, x1, y0, z1, x1, y1, z1);
    }

    /**
     * Each call draws one segment: two vertices with the same color and the segment direction as normal.
     */
    private void drawEdgeRaw(VertexConsumer vc, PoseStack ps,
                             int x0, int y0, int z0,
                             int x1, int y1, int z1) {
        // The current pose transforms the positions and its normal matrix transforms the normal,
        // so both follow the preview rotation.
        Matrix4f m = ps.m_85850_().m_252922_();
        Matrix3f n = ps.m_85850_().m_252943_();
        float dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        // Every edge from renderWireBoxFromPositions is at least one block long, so len is never
        // zero here.
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        dx /= len; dy /= len; dz /= len;
        vc.m_252986_(m, x0, y0, z0).m_85950_(0.20f, 0.80f, 1.00f, 1.0f).m_252939_(n, dx, dy, dz).m_5752_();
        vc.m_252986_(m, x1, y1, z1).m_85950_(0.20f, 0.80f, 1.00f, 1.0f).m_252939_(n, dx, dy, dz).m_5752_();
    }

    /**
     * Inclusive block-coordinate bounds, relative to the drive, over the drive cell, the neighbour
     * cell and every area and link cell.
     */
    private static final class Bounds {
        final int minX, minY, minZ, maxX, maxY, maxZ;
        private Bounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
            this.minX = minX; this.minY = minY; this.minZ = minZ;
            this.maxX = maxX; this.maxY = maxY; this.maxZ = maxZ;
        }
    }

    /**
     * Immutable triple used only by the fitting math and the two rotate helpers.
     */
    private record Vec3(double x, double y, double z) {}

    /**
     * Collects the same cells that renderPreview3D draws, offset into drive-relative coordinates.
     * The bounds start at 0 so the drive's own cell is always included.
     */
    @Nullable
    private static Bounds computePreviewBounds(Direction face, int sx, int sy, int sz, int ox, int oy, int oz) {
        int minX = 0, minY = 0, minZ = 0;
        int maxX = 0, maxY = 0, maxZ = 0;

        // Adding this vector converts each neighbour-relative cell into drive-relative
        // coordinates, the frame in which the pivot is applied.
        BlockPos n = new BlockPos(face.m_122429_(), face.m_122430_(), face.m_122431_());
        minX = Math.min(minX, n.m_123341_()); maxX = Math.max(maxX, n.m_123341_());
        minY = Math.min(minY, n.m_123342_()); maxY = Math.max(maxY, n.m_123342_());
        minZ = Math.min(minZ, n.m_123343_()); maxZ = Math.max(maxZ, n.m_123343_());

        // The start values must match collectAreaRelative, or the fit would centre on a different
        // box than the one drawn.
        int startX = minStartForSize(sx) + ox;
        int startY = minStartForSize(sy) + oy;
        int startZ = Math.max(0, oz);

        for (int ix = 0; ix < sx; ix++) {
            for (int iy = 0; iy < sy; iy++) {
                for (int iz = 0; iz < sz; iz++) {
                    BlockPos r = toLocalRelStatic(face, startX + ix, startY + iy, startZ + iz).m_121955_(n);
                    minX = Math.min(minX, r.m_123341_()); maxX = Math.max(maxX, r.m_123341_());
                    minY = Math.min(minY, r.m_123342_()); maxY = Math.max(maxY, r.m_123342_());
                    minZ = Math.min(minZ, r.m_123343_()); maxZ = Math.max(maxZ, r.m_123343_());
                }
            }
        }

        // Link cells matter when the area is shifted sideways, because they stay on the centre
        // line and can widen the bounds.
        int gap = Math.max(0, oz);
        for (int lz = 0; lz < gap; lz++) {
            BlockPos r = toLocalRelStatic(face, 0, 0, lz).m_121955_(n);
            minX = Math.min(minX, r.m_123341_()); maxX = Math.max(maxX, r.m_123341_());
            minY = Math.min(minY, r.m_123342_()); maxY = Math.max(maxY, r.m_123342_());
            minZ = Math.min(minZ, r.m_123343_()); maxZ = Math.max(maxZ, r.m_123343_());
        }

        // Every path reaches this line, so a Bounds is returned for every call.
        return new Bounds(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Same mapping as toLocalRel, made static for computePreviewBounds; change both together, or
     * the fitted view and the drawn area will disagree.
     */
    private static BlockPos toLocalRelStatic(Direction face, int lx, int ly, int lz) {
        return switch (face) {
            case NORTH -> new BlockPos(lx, ly, -lz);
            case SOUTH -> new BlockPos(-lx, ly, lz);
            case EAST  -> new BlockPos(lz, ly, lx);
            case WEST  -> new BlockPos(-lz, ly, -lx);
            case UP    -> new BlockPos(lx, lz, ly);
            case DOWN  -> new BlockPos(lx, -lz, -ly);
        };
    }

    // rotation functions used for fitting
    private static Vec3 rotateY(Vec3 v, double yawRad) {
        // Turns x and z by yawRad about the y axis. Example: (1,0,0) at 90 degrees becomes
        // (0,0,-1).
        double c = Math.cos(yawRad);
        double s = Math.sin(yawRad);
        double x = v.x * c + v.z * s;
        double z = -v.x * s + v.z * c;
        return new Vec3(x, v.y, z);
    }

    /**
     * Turns y and z by pitchRad about the x axis. Example: (0,1,0) at 90 degrees becomes (0,0,1).
     */
    private static Vec3 rotateX(Vec3 v, double pitchRad) {
        double c = Math.cos(pitchRad);
        double s = Math.sin(pitchRad);
        double y = v.y * c - v.z * s;
        double z = v.y * s + v.z * c;
        return new Vec3(v.x, y, z);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
