/*
 * Places three category toggle buttons, for ammo, food and meds, as one group beside a container
 * screen and lets the player drag that group around it. The constructor seeds a spot right of the
 * panel, bottom-aligned, then overrides it with any position saved for the screen's class. Each
 * call to updateAndLayout tracks the left-button press edge, moves the group while dragging, snaps
 * it to a nearby panel edge with a matching vertical or horizontal layout, and repositions the
 * buttons. Releasing a drag saves the position through RestrictedButtonsPositionStore, and
 * drawBackground paints a padded frame from the same group state.
 */
package com.misator.heavybullet.backpack.restrictedslots.client;

import com.misator.heavybullet.backpack.restrictedslots.RestrictedCategoriesToggleManager;

import java.lang.reflect.Method;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.resources.ResourceLocation;

public class RestrictedButtonsComponent {
    private static final int BTN_SIZE = 18;
    private static final int COUNT = 3;
    /**
     * Largest distance, in pixels, between the dragged position and a snap line at which the group
     * still snaps.
     */
    private static final int SNAP_PX = 7;

    /**
     * Gap between a panel edge and the group when snapped to it.
     */
    private static final int EDGE_GAP = 4;
    /**
     * Padding around the buttons for the drawn background; this padding is also the grab area,
     * since presses on a button itself never start a drag.
     */
    private static final int GROUP_PAD = 3;
    private static final int GROUP_FILL_COLOR = 0xC0E0E0E0; // полупрозрачная светлая заливка
    private static final int GROUP_BORDER_COLOR = 0xB0999999; // серая рамка

    /**
     * Width used for the player-inventory block on wider storage screens when placing its right
     * snap line.
     */
    private static final int SOPH_PLAYER_INV_WIDTH = 176;

    private final AbstractContainerScreen<?> screen;

    public enum Orientation { VERTICAL, HORIZONTAL }
    public enum Edge { NONE, LEFT, RIGHT, TOP, BOTTOM }

    private final RestrictedCategoryToggleButton[] buttons = new RestrictedCategoryToggleButton[COUNT];

    /**
     * Key for saved positions, so all screens of the same class share one stored position.
     */
    private final String screenClass;
    /**
     * Top-left of the buttons themselves, excluding GROUP_PAD.
     */
    private int groupX, groupY;
    private Orientation orientation = Orientation.VERTICAL;

    private Edge snapped = Edge.RIGHT;

    private boolean isDragging = false;
    /**
     * Previous call's button state; a drag starts only when the press begins, so holding the
     * button and sliding onto the group does nothing.
     */
    private boolean wasMouseDown = false;
    /**
     * Offset from cursor to group origin captured at drag start, so the group moves with the
     * cursor instead of jumping its corner under it.
     */
    private int dragDx, dragDy;
    private int lastMouseX = -1, lastMouseY = -1;

    public RestrictedButtonsComponent(AbstractContainerScreen<?> screen) {
        this.screen = screen;
        this.screenClass = screen.getClass().getName();

        buttons[0] = new RestrictedCategoryToggleButton(0, 0, RestrictedCategoriesToggleManager.Category.AMMO, new ResourceLocation("heavybullet", "textures/gui/slot_ammo.png"));
        buttons[1] = new RestrictedCategoryToggleButton(0, 0, RestrictedCategoriesToggleManager.Category.FOOD, new ResourceLocation("heavybullet", "textures/gui/slot_food.png"));
        buttons[2] = new RestrictedCategoryToggleButton(0, 0, RestrictedCategoriesToggleManager.Category.MEDS, new ResourceLocation("heavybullet", "textures/gui/slot_meds.png"));

        int left = screen.getGuiLeft();
        int top = screen.getGuiTop();
        int w = screen.getXSize();
        int h = screen.getYSize();

        final int groupH = BTN_SIZE * COUNT;
        this.orientation = Orientation.VERTICAL;
        this.snapped = Edge.RIGHT;
        // Example: guiLeft 100, xSize 176, guiTop 40 and ySize 166 put the group at x 280 and y 40
        // + 166 - 54 = 152, lining its bottom up with the panel's.
        this.groupX = left + w + EDGE_GAP;
        this.groupY = top + h - groupH;

        restoreIfSaved();
        layoutButtons();
    }

    public RestrictedCategoryToggleButton[] getButtons() {
        return buttons;
    }

    /**
     * Must run every frame with the current mouse state, before the buttons are drawn, because
     * drag start and release are detected from changes between calls.
     */
    public void updateAndLayout(int mouseX, int mouseY, boolean isLeftMouseDown) {
        lastMouseX = mouseX; lastMouseY = mouseY;

        int left = screen.getGuiLeft();
        int top = screen.getGuiTop();
        int w = screen.getXSize();
        int h = screen.getYSize();

        boolean overAnyButton = false;
        for (int i = 0; i < COUNT; i++) {
            int bx = buttonX(i);
            int by = buttonY(i);
            if (mouseX >= bx && mouseY >= by && mouseX < bx + BTN_SIZE && mouseY < by + BTN_SIZE) {
                overAnyButton = true; break;
            }
        }

        boolean insideGroup = isInsideGroup(mouseX, mouseY);

        if (isLeftMouseDown) {
            // A drag starts only on the press edge, inside the padded rectangle but off every
            // button so clicks still reach them, and only when the screen's menu exists and passes
            // the m_142621_ check.
            if (!wasMouseDown && !isDragging && insideGroup && !overAnyButton && screen.m_6262_() != null && screen.m_6262_().m_142621_().m_41619_()) {
                dragDx = groupX - mouseX;
                dragDy = groupY - mouseY;
                isDragging = true;
            }
            wasMouseDown = true;
        } else {
            // Release ends the drag and saves the position once, not on every frame of movement.
            if (isDragging) { isDragging = false; savePosition(); }
            wasMouseDown = false;
        }

        if (isDragging) {
            int targetX = mouseX + dragDx;
            int targetY = mouseY + dragDy;

            // Group sizes after snapping: vertical on left/right, horizontal on top/bottom.
            int vertGroupW = BTN_SIZE, vertGroupH = BTN_SIZE * COUNT;
            int horzGroupW = BTN_SIZE * COUNT, horzGroupH = BTN_SIZE;

            // Базовые точки привязки
            int xLeftSnap = left - vertGroupW - EDGE_GAP;
            int xRightSnap = left + w + EDGE_GAP;
            int yTopSnap  = top  - horzGroupH - EDGE_GAP;
            int yBottomSnap = top + h + EDGE_GAP;

            // Доп. привязки для игрового инвентаря Sophisticated
            int sophLeftSnap = Integer.MIN_VALUE;
            int sophRightSnap = Integer.MIN_VALUE;
            boolean sophHasExtraSnaps = false;

            // Extra snap lines around the player inventory are offered only for screens in the
            // matched packages whose reflected inventory offset marks them as wider.
            if (isSophisticatedStorageScreen() && isWiderSophisticatedScreen()) {
                int invLeft = getSophisticatedPlayerInventoryLeft();
                if (invLeft >= 0) {
                    sophLeftSnap  = invLeft - vertGroupW - EDGE_GAP;
                    sophRightSnap = invLeft + SOPH_PLAYER_INV_WIDTH + EDGE_GAP;
                    sophHasExtraSnaps = true;
                }
            }

            // Candidates are tried in the order left, right, top, bottom, then the two inventory
            // lines; each replaces the best only when strictly closer, so ties keep the earlier
            // one. Side edges measure horizontal distance and top and bottom measure vertical
            // distance, all on one scale.
            int bestDist = Integer.MAX_VALUE;
            Edge bestEdge = Edge.NONE;
            int bestX = targetX, bestY = targetY;

            // Привязка к левому краю окна
            int dLeft = Math.abs(targetX - xLeftSnap);
            if (dLeft < bestDist) {
                bestDist = dLeft; bestEdge = Edge.LEFT; bestX = xLeftSnap;
                // The free axis is clamped inside the screen using the group size of the
                // orientation the edge gives.
                bestY = clamp(targetY, 0, screen.f_96544_ - vertGroupH);
            }

            // Привязка к правому краю окна
            int dRight = Math.abs(targetX - xRightSnap);
            // Example: guiLeft 100 and xSize 176 give xRightSnap 280; a target x of 284 is 4 away,
            // within SNAP_PX, so the group snaps right and turns vertical.
            if (dRight < bestDist) {
                bestDist = dRight; bestEdge = Edge.RIGHT; bestX = xRightSnap;
                bestY = clamp(targetY, 0, screen.f_96544_ - vertGroupH);
            }

            // Привязка к верху/низу окна (горизонтальное положение кнопок)
            int dTop = Math.abs(targetY - yTopSnap);
            if (dTop < bestDist) {
                bestDist = dTop; bestEdge = Edge.TOP; bestY = yTopSnap;
                bestX = clamp(targetX, 0, screen.f_96543_ - horzGroupW);
            }
            int dBottom = Math.abs(targetY - yBottomSnap);
            if (dBottom < bestDist) {
                bestDist = dBottom; bestEdge = Edge.BOTTOM; bestY = yBottomSnap;
                bestX = clamp(targetX, 0, screen.f_96543_ - horzGroupW);
            }

            // Доп. привязки для игрового инвентаря Sophisticated (если применимо)
            if (sophHasExtraSnaps) {
                int dSophLeft = Math.abs(targetX - sophLeftSnap);
                if (dSophLeft < bestDist) {
                    bestDist = dSophLeft; bestEdge = Edge.LEFT; bestX = sophLeftSnap;
                    bestY = clamp(targetY, 0, screen.f_96544_ - vertGroupH);
                }
                int dSophRight = Math.abs(targetX - sophRightSnap);
                if (dSophRight < bestDist) {
                    bestDist = dSophRight; bestEdge = Edge.RIGHT; bestX = sophRightSnap;
                    bestY = clamp(targetY, 0, screen.f_96544_ - vertGroupH);
                }
            }

            // A snap replaces both coordinates and sets the orientation from the edge; outside the
            // snap distance the group moves freely and keeps its current orientation.
            if (bestDist <= SNAP_PX) {
                this.snapped = bestEdge;
                if (bestEdge == Edge.LEFT || bestEdge == Edge.RIGHT) {
                    this.orientation = Orientation.VERTICAL;
                    this.groupX = bestX;
                    this.groupY = bestY;
                } else if (bestEdge == Edge.TOP || bestEdge == Edge.BOTTOM) {
                    this.orientation = Orientation.HORIZONTAL;
                    this.groupX = bestX;
                    this.groupY = bestY;
                } else {
                    // NONE
                    this.snapped = Edge.NONE;
                    this.orientation = Orientation.VERTICAL;
                    this.groupX = clamp(targetX, -screen.f_96543_, screen.f_96543_ * 2);
                    this.groupY = clamp(targetY, -screen.f_96544_, screen.f_96544_ * 2);
                }
            } else {
                this.snapped = Edge.NONE;
                // Free positions range from minus one screen size to twice the screen size on each
                // axis.
                this.groupX = clamp(targetX, -screen.f_96543_, screen.f_96543_ * 2);
                this.groupY = clamp(targetY, -screen.f_96544_, screen.f_96544_ * 2);
            }
        }

        layoutButtons();
    }

    /**
     * Draws from the position and orientation left by the latest updateAndLayout, so the frame
     * matches the buttons placed in that call.
     */
    public void drawBackground(GuiGraphics gg) {
        GroupRect r = getGroupRect();
        // заливка
        gg.m_280509_(r.x, r.y, r.x + r.w, r.y + r.h, GROUP_FILL_COLOR);
        // каркас рамки
        drawBorder(gg, r.x, r.y, r.w, r.h, GROUP_BORDER_COLOR);
    }

    public void savePosition() {
        // Orientation and edge are stored by enum name; restoreIfSaved parses them back with
        // valueOf.
        var pos = new RestrictedButtonsPositionStore.SavedPos(groupX, groupY, orientation.name(), snapped.name());
        RestrictedButtonsPositionStore.put(screenClass, pos);
    }

    private void restoreIfSaved() {
        var pos = RestrictedButtonsPositionStore.get(screenClass);
        if (pos == null) return;
        // An unknown name makes valueOf throw; the catch keeps whatever was assigned before the
        // failure, so x and y survive and the rest keep the constructor's defaults.
        try {
            groupX = pos.x; groupY = pos.y;
            orientation = Orientation.valueOf(pos.orientation != null ? pos.orientation : "VERTICAL");
            snapped = Edge.valueOf(pos.snapped != null ? pos.snapped : "RIGHT");
        } catch (Throwable ignored) {}
        // Sizes are read after the orientation is restored, so the clamps below use the restored
        // layout.
        int curGroupW = currentButtonsWidth();
        int curGroupH = currentButtonsHeight();
        groupX = clamp(groupX, -screen.f_96543_, screen.f_96543_ * 2);
        groupY = clamp(groupY, -screen.f_96544_, screen.f_96544_ * 2);
        // A vertical group is kept fully on screen vertically and a horizontal one horizontally;
        // the other axis only gets the wider limit above.
        if (orientation == Orientation.VERTICAL) {
            groupY = clamp(groupY, 0, screen.f_96544_ - curGroupH);
        } else {
            groupX = clamp(groupX, 0, screen.f_96543_ - curGroupW);
        }
    }

    private void layoutButtons() {
        if (orientation == Orientation.VERTICAL) {
            for (int i = 0; i < COUNT; i++) buttons[i].m_264152_(groupX, groupY + i * BTN_SIZE);
        } else {
            for (int i = 0; i < COUNT; i++) buttons[i].m_264152_(groupX + i * BTN_SIZE, groupY);
        }
    }

    /**
     * Must agree with layoutButtons so hit tests in updateAndLayout use the spots where the
     * buttons are actually placed.
     */
    private int buttonX(int idx) { return orientation == Orientation.VERTICAL ? groupX : groupX + idx * BTN_SIZE; }
    private int buttonY(int idx) { return orientation == Orientation.VERTICAL ? groupY + idx * BTN_SIZE : groupY; }

    private int currentButtonsWidth() { return orientation == Orientation.VERTICAL ? BTN_SIZE : BTN_SIZE * COUNT; }
    private int currentButtonsHeight() { return orientation == Orientation.VERTICAL ? BTN_SIZE * COUNT : BTN_SIZE; }

    private static final class GroupRect {
        final int x, y, w, h;
        GroupRect(int x, int y, int w, int h) { this.x = x; this.y = y; this.w = w; this.h = h; }
    }

    private GroupRect getGroupRect() {
        int bw = currentButtonsWidth();
        int bh = currentButtonsHeight();
        int x = groupX - GROUP_PAD;
        int y = groupY - GROUP_PAD;
        int w = bw + GROUP_PAD * 2;
        int h = bh + GROUP_PAD * 2;
        return new GroupRect(x, y, w, h);
    }

    /**
     * Bounds are half-open: the right and bottom edges fall outside, matching the per-button test
     * in updateAndLayout.
     */
    private boolean isInsideGroup(int mx, int my) {
        GroupRect r = getGroupRect();
        return mx >= r.x && my >= r.y && mx < r.x + r.w && my < r.y + r.h;
    }

    /**
     * The side bars skip the top and bottom rows so no pixel is painted twice; with the
     * translucent border colour, overlaps would show as darker corners.
     */
    private static void drawBorder(GuiGraphics gg, int x, int y, int w, int h, int argb) {
        // простая «рамка» шириной 1 пикс.
        gg.m_280509_(x, y, x + w, y + 1, argb);               // верх
        gg.m_280509_(x, y + h - 1, x + w, y + h, argb);       // низ
        gg.m_280509_(x, y + 1, x + 1, y + h - 1, argb);       // лево
        gg.m_280509_(x + w - 1, y + 1, x + w, y + h - 1, argb); // право
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    // --- Sophisticated integration (доп. привязки к игровому инвентарю) ---
    private boolean isSophisticatedStorageScreen() {
        if (screen == null) return false;
        String cn = screen.getClass().getName();
        return cn.startsWith("net.p3pp3rf1y.sophisticatedstorage.client.gui")
                || cn.startsWith("net.p3pp3rf1y.sophisticatedbackpacks.client.gui")
                || cn.startsWith("net.p3pp3rf1y.sophisticatedcore.client.gui");
    }

    /**
     * Calls a public getInventoryLabelX by reflection; a screen without it, or one returning a
     * non-Integer, yields false.
     */
    private boolean isWiderSophisticatedScreen() {
        try {
            Object maybeStorageScreen = screen;
            Class<?> cls = maybeStorageScreen.getClass();
            Method m = cls.getMethod("getInventoryLabelX");
            Object res = m.invoke(maybeStorageScreen);
            if (!(res instanceof Integer invLabelX)) return false;
            // True when the label X exceeds 8, the offset this code treats as a wider screen.
            return invLabelX - 7 - 1 > 0;
        } catch (Throwable t) {
            return false;
        }
    }

    private int getSophisticatedPlayerInventoryLeft() {
        try {
            Object maybeStorageScreen = screen;
            Class<?> cls = maybeStorageScreen.getClass();
            Method m = cls.getMethod("getInventoryLabelX");
            Object res = m.invoke(maybeStorageScreen);
            if (!(res instanceof Integer invLabelX)) return -1;
            int leftPos = screen.getGuiLeft();
            // Example: guiLeft 50 and label X 48 give an inventory left of 50 + 48 - 8 = 90, so
            // the right inventory snap line is 90 + 176 + 4 = 270.
            return leftPos + invLabelX - 7 - 1;
        } catch (Throwable t) {
            return -1;
        }
    }
}
