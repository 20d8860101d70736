/*
 * Client-side settings tab for a dockyard upgrade inside a backpack storage screen, with two ship
 * slots and one backpack pick/place button. Each slot has a ship name box, an action button with
 * six states, a blueprint side button and a hand-drawn blueprint pseudo slot. Every widget reads
 * its state from the static client caches DockyardClientCache, DockyardBlueprintClientCache and
 * DockyardPreviewClientState, and every action is sent to the server as a packet through
 * NetworkHandler.CHANNEL. onTabOpen asks the server for fresh state, and tick then copies the
 * cached values into the name boxes, skipping a box while it has focus. UI locks and cooldowns
 * from the cache gate the clicks and hide the tooltips.
 */
package com.misator.heavybullet.backpack.dockyard;

import com.misator.heavybullet.network.C2SDockyardBackpackButtonPacket;
import com.misator.heavybullet.network.C2SDockyardBlueprintPreviewButtonPacket;
import com.misator.heavybullet.network.C2SHandleDockyardShipPacket;
import com.misator.heavybullet.network.C2SInteractDockyardBlueprintSlotPacket;
import com.misator.heavybullet.network.C2SRequestDockyardBlueprintForSlotPacket;
import com.misator.heavybullet.network.C2SRequestDockyardStatePacket;
import com.misator.heavybullet.network.NetworkHandler;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.p3pp3rf1y.sophisticatedbackpacks.client.gui.BackpackScreen;
import net.p3pp3rf1y.sophisticatedbackpacks.common.gui.BackpackContext;
import net.p3pp3rf1y.sophisticatedcore.client.gui.StorageScreenBase;
import net.p3pp3rf1y.sophisticatedcore.client.gui.UpgradeSettingsTab;
import net.p3pp3rf1y.sophisticatedcore.client.gui.controls.ButtonDefinition;
import net.p3pp3rf1y.sophisticatedcore.client.gui.controls.TextBox;
import net.p3pp3rf1y.sophisticatedcore.client.gui.controls.ToggleButton;
import net.p3pp3rf1y.sophisticatedcore.client.gui.utils.Dimension;
import net.p3pp3rf1y.sophisticatedcore.client.gui.utils.GuiHelper;
import net.p3pp3rf1y.sophisticatedcore.client.gui.utils.Position;
import net.p3pp3rf1y.sophisticatedcore.client.gui.utils.TextureBlitData;
import net.p3pp3rf1y.sophisticatedcore.client.gui.utils.UV;

import nimble.portable_blueprints.client.screen.tablet.mineprint.TabletMinePrintScreen;
import nimble.portable_blueprints.items.Blueprint;

public class DockyardUpgradeTab extends UpgradeSettingsTab<DockyardUpgradeContainer> {
    /**
     * Two 84x16 regions of the shared controls sheet, at v=99 and v=115. renderBg draws
     * FIELD_ACTIVE behind a slot's name box while that slot holds a ship, and FIELD_INACTIVE
     * otherwise.
     */
    private static final TextureBlitData FIELD_ACTIVE = new TextureBlitData(GuiHelper.GUI_CONTROLS, Dimension.SQUARE_256, new UV(28, 99), new Dimension(84, 16));
    private static final TextureBlitData FIELD_INACTIVE = new TextureBlitData(GuiHelper.GUI_CONTROLS, Dimension.SQUARE_256, new UV(28, 115), new Dimension(84, 16));
    private static final net.minecraft.resources.ResourceLocation BLUEPRINT_GET_ICON =
            new net.minecraft.resources.ResourceLocation("heavybullet", "textures/gui/blueprint_get_icon.png");
    private static final net.minecraft.resources.ResourceLocation BLUEPRINT_CHOOSE_ICON =
            new net.minecraft.resources.ResourceLocation("heavybullet", "textures/gui/blueprint_choose_icon.png");
    private static final net.minecraft.resources.ResourceLocation BACKPACK_PICK_ICON =
            new net.minecraft.resources.ResourceLocation("heavybullet", "textures/gui/backpack_pick_icon.png");
    private static final net.minecraft.resources.ResourceLocation BACKPACK_PLACE_ICON =
            new net.minecraft.resources.ResourceLocation("heavybullet", "textures/gui/backpack_place_icon.png");
    private static final net.minecraft.resources.ResourceLocation PACK_SHIP_ICON =
            new net.minecraft.resources.ResourceLocation("heavybullet", "textures/gui/pack_ship_icon.png");
    private static final net.minecraft.resources.ResourceLocation PACK_UNAVAILABLE_ICON =
            new net.minecraft.resources.ResourceLocation("heavybullet", "textures/gui/pack_unavailable_icon.png");
    private static final net.minecraft.resources.ResourceLocation UNPACK_SHIP_ICON =
            new net.minecraft.resources.ResourceLocation("heavybullet", "textures/gui/unpack_ship_icon.png");
    private static final net.minecraft.resources.ResourceLocation PREVIEW_BLUEPRINT_ICON =
            new net.minecraft.resources.ResourceLocation("heavybullet", "textures/gui/preview_blueprint_icon.png");
    private static final net.minecraft.resources.ResourceLocation BUILD_BLUEPRINT_ICON =
            new net.minecraft.resources.ResourceLocation("heavybullet", "textures/gui/build_blueprint_icon.png");
    private static final net.minecraft.resources.ResourceLocation STOP_BLUEPRINT_BUILDING_ICON =
            new net.minecraft.resources.ResourceLocation("heavybullet", "textures/gui/stop_blueprint_building_icon.png");
    private static final net.minecraft.resources.ResourceLocation BLUEPRINT_SLOT_OVERLAY =
            new net.minecraft.resources.ResourceLocation("heavybullet", "textures/gui/slot_blueprint.png");
    /**
     * Backpack button states. getBackpackButtonState returns PICK in block mode and PLACE
     * otherwise.
     */
    private static final int BACKPACKBTN_PICK = 0;
    private static final int BACKPACKBTN_PLACE = 1;

    /**
     * Slot button state ids, used as keys of SLOT_BUTTON_6STATE and as the values returned by
     * getSlotButtonState.
     */
    private static final int SLOTBTN_PACK_SHIP = 0;
    private static final int SLOTBTN_UNPACK_SHIP = 1;
    private static final int SLOTBTN_PREVIEW_BLUEPRINT = 2;
    private static final int SLOTBTN_BUILD_BLUEPRINT = 3;
    private static final int SLOTBTN_STOP_BLUEPRINT_BUILDING = 4;

    /**
     * Shown while the global ship cooldown is running. Clicking in this state only posts a local
     * status message.
     */
    private static final int SLOTBTN_PACK_UNAVAILABLE = 5;
    /**
     * Wraps a whole 16x16 texture, offset by (1,1), so the icon sits inside the 18x18 button with
     * a one-pixel margin.
     */
    private static TextureBlitData icon16(net.minecraft.resources.ResourceLocation tex) {
        return new TextureBlitData(
                tex,
                new net.p3pp3rf1y.sophisticatedcore.client.gui.utils.Position(1, 1),
                Dimension.SQUARE_16,
                new UV(0, 0),
                Dimension.SQUARE_16
        );
    }
    /**
     * The state components are empty text, so the buttons carry no tooltip of their own;
     * renderButtonTooltips draws the hover text instead.
     */
    private static final ButtonDefinition.Toggle<Integer> BACKPACK_BUTTON_DEF =
            new ButtonDefinition.Toggle<>(
                    Dimension.SQUARE_18,
                    GuiHelper.DEFAULT_BUTTON_BACKGROUND,
                    Map.of(
                            BACKPACKBTN_PICK, new ToggleButton.StateData(icon16(BACKPACK_PICK_ICON), Component.m_237113_("")),
                            BACKPACKBTN_PLACE, new ToggleButton.StateData(icon16(BACKPACK_PLACE_ICON), Component.m_237113_(""))
                    ),
                    GuiHelper.DEFAULT_BUTTON_HOVERED_BACKGROUND
            );
    /**
     * Keyed by whether the slot has a nonzero ship id: false shows the choose icon and true shows
     * the get icon, matching the branch taken in handleBlueprintButtonClick.
     */
    private static final ButtonDefinition.Toggle<Boolean> BLUEPRINT_SIDE_BUTTON_DEF =
            new ButtonDefinition.Toggle<>(
                    Dimension.SQUARE_18,
                    GuiHelper.DEFAULT_BUTTON_BACKGROUND,
                    Map.of(
                            false, new ToggleButton.StateData(icon16(BLUEPRINT_CHOOSE_ICON), Component.m_237113_("")),
                            true,  new ToggleButton.StateData(icon16(BLUEPRINT_GET_ICON),   Component.m_237113_(""))
                    ),
                    GuiHelper.DEFAULT_BUTTON_HOVERED_BACKGROUND
            );

    /**
     * Map.of throws on duplicate keys, so the six SLOTBTN_ ids must stay distinct or building this
     * field fails.
     */
    private static final ButtonDefinition.Toggle<Integer> SLOT_BUTTON_6STATE =
            new ButtonDefinition.Toggle<>(
                    Dimension.SQUARE_18,
                    GuiHelper.DEFAULT_BUTTON_BACKGROUND,
                    Map.of(
                            SLOTBTN_PACK_SHIP, new ToggleButton.StateData(icon16(PACK_SHIP_ICON), Component.m_237113_("")),
                            SLOTBTN_PACK_UNAVAILABLE, new ToggleButton.StateData(icon16(PACK_UNAVAILABLE_ICON), Component.m_237113_("")),
                            SLOTBTN_UNPACK_SHIP, new ToggleButton.StateData(icon16(UNPACK_SHIP_ICON), Component.m_237113_("")),
                            SLOTBTN_PREVIEW_BLUEPRINT, new ToggleButton.StateData(icon16(PREVIEW_BLUEPRINT_ICON), Component.m_237113_("")),
                            SLOTBTN_BUILD_BLUEPRINT, new ToggleButton.StateData(icon16(BUILD_BLUEPRINT_ICON), Component.m_237113_("")),
                            SLOTBTN_STOP_BLUEPRINT_BUILDING, new ToggleButton.StateData(icon16(STOP_BLUEPRINT_BUILDING_ICON), Component.m_237113_(""))
                    ),
                    GuiHelper.DEFAULT_BUTTON_HOVERED_BACKGROUND
            );

    private final DockyardUpgradeContainer dockyardContainer;
    /**
     * Every array is indexed by slot 0 or 1. Slot 0 places its name row at y+25 and its blueprint
     * row at y+47; slot 1 uses y+69 and y+87.
     */
    private final TextBox[] nameTextBoxes = new TextBox[2];
    private final ToggleButton[] slotButtons = new ToggleButton[2];
    private final ToggleButton backpackButton;
    private final ToggleButton[] blueprintSideButtons = new ToggleButton[2];

    /**
     * The gray flag last applied to each name box. refreshFields compares against it so it can
     * notice a change that affects only the text colour.
     */
    private final boolean[] lastGray = new boolean[2];

    public DockyardUpgradeTab(DockyardUpgradeContainer upgradeContainer, Position position, StorageScreenBase screen) {
        super(upgradeContainer, position, screen, Component.m_237115_("gui.heavybullet.dockyard.title"), Component.m_237115_("gui.heavybullet.dockyard.tooltip"));
        this.dockyardContainer = upgradeContainer;
        // The open tab is 103x134. Every widget below is placed from x and y as they are when the
        // tab is constructed.
        this.openTabDimension = new Dimension(103, 134);
        // The icon state is evaluated again at each render through getBackpackButtonState, so it
        // follows the current screen's backpack context.
        backpackButton = new ToggleButton(
                new Position(x + 74, y + 4),
                BACKPACK_BUTTON_DEF,
                btn -> handleBackpackButtonClick(),
                this::getBackpackButtonState
        );
        addHideableChild(backpackButton);
        // Sits just right of the 84-pixel name field, which starts at x+6 and ends at x+90.
        slotButtons[0] = new ToggleButton(
                new Position(x + 90, y + 25),
                SLOT_BUTTON_6STATE,
                btn -> handleSlotButtonClick(0),
                () -> getSlotButtonState(0)
        );
        addHideableChild(slotButtons[0]);
        slotButtons[1] = new ToggleButton(
                new Position(x + 90, y + 69),
                SLOT_BUTTON_6STATE,
                btn -> handleSlotButtonClick(1),
                () -> getSlotButtonState(1)
        );
        addHideableChild(slotButtons[1]);
        // Left of the blueprint pseudo slot at x+26, on the same row.
        blueprintSideButtons[0] = new ToggleButton(
                new Position(x + 6, y + 47),
                BLUEPRINT_SIDE_BUTTON_DEF,
                btn -> handleBlueprintButtonClick(0),
                () -> DockyardClientCache.getShipId(0) != 0L
        );
        addHideableChild(blueprintSideButtons[0]);
        blueprintSideButtons[1] = new ToggleButton(
                new Position(x + 6, y + 87),
                BLUEPRINT_SIDE_BUTTON_DEF,
                btn -> handleBlueprintButtonClick(1),
                () -> DockyardClientCache.getShipId(1) != 0L
        );
        addHideableChild(blueprintSideButtons[1]);
        for (int i = 0; i < 2; i++) {
            int slot = i;
            // Slot 0 puts its name field at y+25 and slot 1 at y+69, the same offsets renderBg
            // uses for the field textures.
            int yOffset = slot == 0 ? 25 : 69;
            // Inset 3 pixels into the 84x16 field texture. lastSentValue is kept per box and holds
            // the last name passed on for saving, so an unchanged name is not sent again.
            nameTextBoxes[slot] = new TextBox(new Position(x + 6 + 3, y + yOffset + 3), new Dimension(84, 12)) {
                private String lastSentValue = "";

                @Override
                public boolean m_6375_(double mouseX, double mouseY, int button) {
                    // While the UI is locked, every click is swallowed by returning true, so no
                    // other widget reacts either.
                    if (DockyardClientCache.isUiLockedNow()) return true;
                    boolean hasShip = hasShipInSlot(slot);
                    boolean registered = isSlotRegistered(slot);
                    // A click outside this box belongs to another widget.
                    if (!m_5953_(mouseX, mouseY)) return super.m_6375_(mouseX, mouseY, button);
                    // A right-click on a slot that is registered but holds no ship removes the
                    // registration and leaves the box empty and read-only.
                    if (button == 1 && !hasShip && registered) {
                        DockyardClientCache.unregisterShip(slot);
                        lastSentValue = "";
                        setValue("");
                        setEditable(false);
                        setTextColorUneditable(0xAAAAAA);
                        return true;
                    }
                    // A right-click while a ship is present removes the registration but keeps the
                    // box editable, showing the "SET SHIP NAME" placeholder again.
                    if (button == 1 && hasShip) {
                        DockyardClientCache.unregisterShip(slot);
                        lastSentValue = "";
                        setValue("SET SHIP NAME");
                        setEditable(true);
                        setTextColorUneditable(0xAAAAAA);
                        return true;
                    }
                    // Focuses the box and hands it to the screen as the focused element. The
                    // placeholder is cleared so that typing starts from an empty string.
                    if (isEditable()) {
                        this.m_93692_(true);
                        if (screen != null) {
                            screen.m_7522_(this);
                        }
                        if (this.getValue().equals("SET SHIP NAME")) {
                            this.setValue("");
                        }
                    }
                    return super.m_6375_(mouseX, mouseY, button);
                }

                @Override
                public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
                    // Enter or keypad Enter commits the name
                    if (this.m_93696_() && (keyCode == 257 || keyCode == 335)) {
                        // Removing focus already runs saveNameIfChanged through the override
                        // below. For a normal name, the explicit call that follows then sees the
                        // value equal to lastSentValue and sends nothing.
                        this.m_93692_(false);
                        if (screen != null) {
                            screen.m_7522_(null);
                        }
                        saveNameIfChanged(slot);
                        return true;
                    }
                    return super.m_7933_(keyCode, scanCode, modifiers);
                }

                @Override
                public void m_93692_(boolean focused) {
                    boolean wasFocused = this.m_93696_();
                    super.m_93692_(focused);
                    // Saves only on the change from focused to unfocused, so clicking elsewhere
                    // commits the name just as Enter does.
                    if (wasFocused && !focused) {
                        saveNameIfChanged(slot);
                    }
                }

                // A blank name or the placeholder counts as no name: it drops the registration and
                // resets the box according to whether a ship is present. Any other name is passed
                // on once per distinct value. For example, typing "Ark" and pressing Enter calls
                // trySaveName and stores "Ark" in lastSentValue, so a later loss of focus sends
                // nothing.
                private void saveNameIfChanged(int slot) {
                    String value = this.getValue();
                    boolean hasShip = hasShipInSlot(slot);
                    if (value.trim().isEmpty() || value.equals("SET SHIP NAME")) {
                        DockyardClientCache.unregisterShip(slot);
                        lastSentValue = "";
                        if (hasShip) {
                            this.setValue("SET SHIP NAME");
                            this.setEditable(true);
                            this.setTextColorUneditable(0xAAAAAA);
                        } else {
                            this.setValue("");
                            this.setEditable(false);
                            this.setTextColorUneditable(0xAAAAAA);
                        }
                    } else if (!value.equals(lastSentValue)) {
                        trySaveName(slot);
                        // lastSentValue is updated even when trySaveName returns early because the
                        // slot has no ship.
                        lastSentValue = value;
                    }
                }
            };
            // White text while the box is editable and gray while it is read-only. The border is
            // off because renderBg draws the field texture behind the box.
            nameTextBoxes[slot].setTextColor(0xFFFFFF);
            nameTextBoxes[slot].setTextColorUneditable(0xAAAAAA);
            nameTextBoxes[slot].setBordered(false);
            nameTextBoxes[slot].setMaxLength(15);
            // Rewriting the box with the filtered text is idempotent: "A!b" becomes "Ab", and
            // filtering "Ab" again changes nothing.
            nameTextBoxes[slot].setResponder(name -> {
                String filtered = filterNameCharacters(name);
                if (!name.equals(filtered)) {
                    nameTextBoxes[slot].setValue(filtered);
                }
            });
            // Initial contents follow the same rules as refreshFields. A slot with a ship is
            // editable and shows its stored name or the placeholder. A registered slot without a
            // ship shows its registered name in gray, read-only. Any other slot shows an empty
            // box.
            boolean editable = hasShipInSlot(slot);
            String shown = "";
            boolean gray = false;
            if (editable) {
                shown = getStoredShipName(slot);
                if (shown == null || shown.trim().isEmpty() || shown.equals("SET SHIP NAME")) {
                    shown = "SET SHIP NAME";
                }
            } else {
                if (isSlotRegistered(slot)) {
                    shown = getRegisteredShipName(slot);
                    gray = true;
                } else {
                    shown = "";
                    gray = false;
                }
            }
            nameTextBoxes[slot].setEditable(editable);
            nameTextBoxes[slot].setValue(shown);
            nameTextBoxes[slot].setTextColorUneditable(gray ? 0xAAAAAA : 0xFFFFFF);
            lastGray[slot] = gray;
            addHideableChild(nameTextBoxes[slot]);
        }
    }

    @Override
    protected void onTabOpen() {
        super.onTabOpen();
        // Asks the server for the current dockyard state, then forces one rewrite of the boxes
        // from whatever the caches hold now; later ticks pick up the reply.
        NetworkHandler.CHANNEL.sendToServer(new C2SRequestDockyardStatePacket());
        refreshFields(true);
    }

    @Override
    public void tick() {
        super.tick();
        // consumeDirty is true when the blueprint cache has changed, and that forces a full
        // rewrite. Otherwise only boxes whose text, editability or gray flag differ are touched.
        boolean bpDirty = DockyardBlueprintClientCache.consumeDirty();
        refreshFields(bpDirty);
    }

    /**
     * Left empty: the blueprint slots are not container slots, since they are drawn and hit-tested
     * by hand in this class.
     */
    protected void moveSlotsToTab() {}

    @Override
    protected void renderBg(GuiGraphics graphics, Minecraft minecraft, int mouseX, int mouseY) {
        super.renderBg(graphics, minecraft, mouseX, mouseY);
        // Nothing tab-specific is drawn while the tab is collapsed.
        if (!isOpen) return;

        // The slot frame starts one pixel up and to the left, so the 18-pixel frame surrounds the
        // 16-pixel item drawn at x+26.
        GuiHelper.renderSlotsBackground(graphics, x + 26 - 1, y + 47 - 1, 1, 1, 0);
        GuiHelper.renderSlotsBackground(graphics, x + 26 - 1, y + 87 - 1, 1, 1, 0);

        renderBlueprintSlotOverlay(graphics, x + 26, y + 47);
        renderBlueprintSlotOverlay(graphics, x + 26, y + 87);

        renderBlueprintPseudoSlot(graphics, minecraft, 0, x + 26, y + 47);
        renderBlueprintPseudoSlot(graphics, minecraft, 1, x + 26, y + 87);
        renderBlueprintPseudoSlotTooltip(graphics, minecraft, mouseX, mouseY);

        // Cooldown deadlines are wall-clock milliseconds, and a deadline of 0 means no cooldown.
        long now = System.currentTimeMillis();
        long globalCd = DockyardClientCache.getGlobalCooldownUntil();
        boolean showGlobalOnBoth = globalCd > 0L && now < globalCd;

        boolean uiDisabled = isUiDisabledNow();

        for (int i = 0; i < 2; i++) {
            int yOffset = i == 0 ? 25 : 69;
            boolean hasShip = hasShipInSlot(i);
            boolean registered = isSlotRegistered(i);

            TextureBlitData tex = hasShip ? FIELD_ACTIVE : FIELD_INACTIVE;
            GuiHelper.blit(graphics, x + 6, y + yOffset, tex, 84, 16);

            int tbX = x + 6 + 3;
            int tbY = y + yOffset + 3;
            int tbW = 84;
            int tbH = 12;

            // Reduces to hasShip || registered; an empty, unregistered slot shows no tooltip.
            boolean shouldShowTooltip = hasShip || (!hasShip && registered);

            // The hover test uses inclusive bounds, from tbX to tbX+84 and from tbY to tbY+12,
            // unlike the half-open tests used for the buttons and pseudo slots. It is skipped
            // while the UI is locked or on shared cooldown.
            if (!uiDisabled && shouldShowTooltip && mouseX >= tbX && mouseX <= tbX + tbW && mouseY >= tbY && mouseY <= tbY + tbH) {
                String tooltip = getTooltipText(i);
                if (!tooltip.isEmpty()) {
                    graphics.m_280557_(Minecraft.m_91087_().f_91062_, Component.m_237113_(tooltip), mouseX, mouseY);
                }
            }
        }

        // rightCxUpdated is x+54, the centre column for both message lines. Each text is centred
        // by subtracting half of its width.
        int rightCxUpdated = x + 6 + 42 + 6;

        String statusMsg = DockyardClientCache.getStatusText();
        if (statusMsg != null && !statusMsg.isBlank()) {
            // This works out to y+109, so the red cooldown line at y+119 sits 10 pixels below the
            // status line.
            int statusY = y + 69 + 16 + 10 + 20 - 6;
            int w = minecraft.f_91062_.m_92895_(statusMsg);
            graphics.m_280056_(minecraft.f_91062_, statusMsg, rightCxUpdated - w / 2, statusY, 0xFFFFFF, false);
        }

        // Only one countdown is shown, chosen in this priority: lock, then shared cooldown, then
        // the global pack cooldown. Seconds are floored with a minimum of 1, so 2500 ms left shows
        // "2s" and 400 ms shows "1s".
        String cdMsg = "";
        if (DockyardClientCache.isUiLockedNow()) {
            long left = Math.max(0L, DockyardClientCache.getUiLockUntil() - now);
            cdMsg = "Locked " + Math.max(1L, (left / 1000L)) + "s";
        } else if (DockyardClientCache.isUiSharedCooldownNow()) {
            long left = Math.max(0L, DockyardClientCache.getUiSharedUntil() - now);
            cdMsg = "Cooldown " + Math.max(1L, (left / 1000L)) + "s";
        } else if (showGlobalOnBoth) {
            long left = Math.max(0L, globalCd - now);
            cdMsg = "Pack unavailable " + Math.max(1L, (left / 1000L)) + "s";
        }

        if (!cdMsg.isBlank()) {
            int cdY = y + 69 + 16 + 20 + 20 - 6;
            int w2 = minecraft.f_91062_.m_92895_(cdMsg);
            graphics.m_280056_(minecraft.f_91062_, cdMsg, rightCxUpdated - w2 / 2, cdY, 0xFF5555, false);
        }

        if (!uiDisabled) {
            renderButtonTooltips(graphics, minecraft, mouseX, mouseY);
        }
    }

    /**
     * Blits the whole 16x16 overlay texture, taking the texture size as 16x16 as well.
     */
    private void renderBlueprintSlotOverlay(GuiGraphics graphics, int xPos, int yPos) {
        graphics.m_280163_(BLUEPRINT_SLOT_OVERLAY, xPos, yPos, 0.0f, 0.0f, 16, 16, 16, 16);
    }

    /**
     * Checks the backpack button first, then the blueprint side buttons, then the slot buttons. It
     * returns after the first hit, so at most one tooltip is drawn.
     */
    private void renderButtonTooltips(GuiGraphics graphics, Minecraft minecraft, int mouseX, int mouseY) {
        if (isMouseOverToggle(backpackButton, mouseX, mouseY)) {
            int st = getBackpackButtonState();
            if (st == BACKPACKBTN_PICK) {
                graphics.m_280557_(minecraft.f_91062_, Component.m_237113_("backpack pick"), mouseX, mouseY);
            } else {
                graphics.m_280557_(minecraft.f_91062_, Component.m_237113_("backpack place"), mouseX, mouseY);
            }
            return;
        }
        for (int i = 0; i < 2; i++) {
            if (isMouseOverToggle(blueprintSideButtons[i], mouseX, mouseY)) {
                boolean getMode = DockyardClientCache.getShipId(i) != 0L;
                graphics.m_280557_(minecraft.f_91062_, Component.m_237113_(getMode ? "blueprint get" : "blueprint choose"), mouseX, mouseY);
                return;
            }
        }
        for (int i = 0; i < 2; i++) {
            if (isMouseOverToggle(slotButtons[i], mouseX, mouseY)) {
                int state = getSlotButtonState(i);
                String tt = switch (state) {
                    case SLOTBTN_PACK_SHIP -> "pack ship";
                    case SLOTBTN_PACK_UNAVAILABLE -> "pack unavailable";
                    case SLOTBTN_UNPACK_SHIP -> "unpack ship";
                    case SLOTBTN_PREVIEW_BLUEPRINT -> "preview blueprint";
                    case SLOTBTN_BUILD_BLUEPRINT -> "build blueprint";
                    case SLOTBTN_STOP_BLUEPRINT_BUILDING -> "stop blueprint building";
                    default -> "";
                };
                if (!tt.isEmpty()) graphics.m_280557_(minecraft.f_91062_, Component.m_237113_(tt), mouseX, mouseY);
                return;
            }
        }
    }

    /**
     * Uses a fixed 18x18 area that matches Dimension.SQUARE_18, with half-open bounds. A null
     * button never counts as hovered.
     */
    private static boolean isMouseOverToggle(ToggleButton btn, int mouseX, int mouseY) {
        if (btn == null) return false;
        int bx = btn.getX();
        int by = btn.getY();
        return mouseX >= bx && mouseX < bx + 18 && mouseY >= by && mouseY < by + 18;
    }

    /**
     * Draws the cached blueprint stack and its decorations at the pseudo slot. A null or empty
     * stack draws nothing, leaving only the overlay visible.
     */
    private void renderBlueprintPseudoSlot(GuiGraphics graphics, Minecraft minecraft, int slot, int xPos, int yPos) {
        ItemStack stack = DockyardBlueprintClientCache.get(slot);
        if (stack == null || stack.m_41619_()) {
            return;
        }
        graphics.m_280480_(stack, xPos, yPos);
        graphics.m_280370_(minecraft.f_91062_, stack, xPos, yPos);
    }

    /**
     * Shows the item tooltip for the first hovered pseudo slot. Hovering an empty slot ends the
     * search without drawing anything.
     */
    private void renderBlueprintPseudoSlotTooltip(GuiGraphics graphics, Minecraft minecraft, int mouseX, int mouseY) {
        if (isUiDisabledNow()) return;
        if (graphics == null || minecraft == null) return;
        for (int slot = 0; slot < 2; slot++) {
            int xPos = x + 26;
            int yPos = y + (slot == 0 ? 47 : 87);
            if (mouseX >= xPos && mouseX < xPos + 16 && mouseY >= yPos && mouseY < yPos + 16) {
                ItemStack stack = DockyardBlueprintClientCache.get(slot);
                if (stack == null || stack.m_41619_()) return;
                graphics.m_280153_(minecraft.f_91062_, stack, mouseX, mouseY);
                return;
            }
        }
    }
    /**
     * True while the UI is either locked or on the shared cooldown. Tooltips are hidden in both
     * cases, but only the lock blocks every click.
     */
    private static boolean isUiDisabledNow() {
        return DockyardClientCache.isUiLockedNow() || DockyardClientCache.isUiSharedCooldownNow();
    }
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Left-clicks on a pseudo slot go straight to the server as a slot interaction and are
        // consumed. While the UI is locked, every left-click is swallowed. Other buttons and
        // clicks elsewhere fall through to the parent.
        if (button == 0) {
            if (DockyardClientCache.isUiLockedNow()) return true;
            if (isMouseOverBlueprintSlot(mouseX, mouseY, 0)) {
                NetworkHandler.CHANNEL.sendToServer(new C2SInteractDockyardBlueprintSlotPacket(0));
                return true;
            }
            if (isMouseOverBlueprintSlot(mouseX, mouseY, 1)) {
                NetworkHandler.CHANNEL.sendToServer(new C2SInteractDockyardBlueprintSlotPacket(1));
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }
    /**
     * The same 16x16 half-open area used for the pseudo slot tooltip, so hovering and clicking
     * match pixel for pixel.
     */
    private boolean isMouseOverBlueprintSlot(double mouseX, double mouseY, int slot) {
        int xPos = x + 26;
        int yPos = y + (slot == 0 ? 47 : 87);
        return mouseX >= xPos && mouseX < xPos + 16 && mouseY >= yPos && mouseY < yPos + 16;
    }

    private void handleBlueprintButtonClick(int slot) {
        if (DockyardClientCache.isUiLockedNow()) return;
        // A nonzero ship id asks the server for the blueprint of that slot. With no ship id, the
        // choose state is armed with the slot and the current screen, and the tablet MinePrint
        // SERVER page is opened.
        long shipId = DockyardClientCache.getShipId(slot);
        if (shipId != 0L) {
            NetworkHandler.CHANNEL.sendToServer(new C2SRequestDockyardBlueprintForSlotPacket(slot));
        } else {
            Minecraft mc = Minecraft.m_91087_();
            DockyardBlueprintChooseClientState.activate(slot, mc != null ? mc.f_91080_ : null);
            DockyardBlueprintChooseClientState.markMinePrintServerOpenedByChoose();
            TabletMinePrintScreen.OpenGUI(TabletMinePrintScreen.PageType.SERVER);
        }
    }

    /**
     * When the current screen is a BackpackScreen, block mode is true only for a backpack placed
     * as a block or a sub-backpack of one. In every other case, including no player, the cached
     * block mode is used.
     */
    private boolean resolveBackpackBlockMode() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null) return DockyardClientCache.getBlockMode();
        if (mc.f_91080_ instanceof BackpackScreen screen) {
            BackpackContext ctx = screen.m_6262_().getBackpackContext();
            BackpackContext.ContextType type = ctx.getType();
            return type == BackpackContext.ContextType.BLOCK_BACKPACK || type == BackpackContext.ContextType.BLOCK_SUB_BACKPACK;
        }
        return DockyardClientCache.getBlockMode();
    }

    /**
     * Returns the position packed by m_121878_ for a block backpack, or 0 when the context gives
     * no position. Without a backpack screen it falls back to the cached position.
     */
    private long resolveBackpackBlockPosLong() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null) return DockyardClientCache.getBlockPos();
        if (mc.f_91080_ instanceof BackpackScreen screen) {
            BackpackContext ctx = screen.m_6262_().getBackpackContext();
            BackpackContext.ContextType type = ctx.getType();
            if (type == BackpackContext.ContextType.BLOCK_BACKPACK || type == BackpackContext.ContextType.BLOCK_SUB_BACKPACK) {
                BlockPos pos = ctx.getBackpackPosition(mc.f_91074_);
                return pos == null ? 0L : pos.m_121878_();
            }
        }
        return DockyardClientCache.getBlockPos();
    }

    private int getBackpackButtonState() {
        boolean isBlockMode = resolveBackpackBlockMode();
        return isBlockMode ? BACKPACKBTN_PICK : BACKPACKBTN_PLACE;
    }

    /**
     * The pick and place actions each have their own named action lock in the cache, checked on
     * top of the general UI lock. The boolean in the packet is true for PICK and false for PLACE.
     */
    private void handleBackpackButtonClick() {
        if (DockyardClientCache.isUiLockedNow()) return;
        boolean isBlockMode = resolveBackpackBlockMode();
        long blockPos = resolveBackpackBlockPosLong();
        if (isBlockMode) {
            if (DockyardClientCache.isActionLockedNow("backpack_pick")) return;
            NetworkHandler.CHANNEL.sendToServer(new C2SDockyardBackpackButtonPacket(C2SDockyardBackpackButtonPacket.Action.PICK, true, blockPos));
        } else {
            if (DockyardClientCache.isActionLockedNow("backpack_place")) return;
            NetworkHandler.CHANNEL.sendToServer(new C2SDockyardBackpackButtonPacket(C2SDockyardBackpackButtonPacket.Action.PLACE, false, blockPos));
        }
    }
    /**
     * The same deadline test renderBg uses for the "Pack unavailable" countdown.
     */
    private static boolean isShipIoCooldownActiveNow() {
        long now = System.currentTimeMillis();
        long globalCd = DockyardClientCache.getGlobalCooldownUntil();
        return globalCd > 0L && now < globalCd;
    }
    /**
     * Priority order: an active build gives STOP. A nonzero ship id gives UNPACK if the ship is
     * present, or else PACK, which becomes PACK_UNAVAILABLE during the global cooldown. A ready
     * preview gives BUILD, and a cached blueprint gives PREVIEW. Otherwise the result is PACK, or
     * PACK_UNAVAILABLE during the cooldown. Example: ship id 0, a blueprint in the cache and no
     * ready preview give PREVIEW.
     */
    private int getSlotButtonState(int slot) {
        boolean hasShip = DockyardClientCache.hasShipInSlot(slot);

        if (DockyardPreviewClientState.isBuilding(slot)) {
            return SLOTBTN_STOP_BLUEPRINT_BUILDING;
        }
        boolean slotNotFree = DockyardClientCache.getShipId(slot) != 0L;
        if (slotNotFree) {
            if (hasShip) return SLOTBTN_UNPACK_SHIP;
            if (isShipIoCooldownActiveNow()) return SLOTBTN_PACK_UNAVAILABLE;
            return SLOTBTN_PACK_SHIP;
        }
        if (DockyardPreviewClientState.isReady(slot)) {
            return SLOTBTN_BUILD_BLUEPRINT;
        }
        ItemStack blueprint = DockyardBlueprintClientCache.get(slot);
        if (blueprint != null && !blueprint.m_41619_()) {
            return SLOTBTN_PREVIEW_BLUEPRINT;
        }
        if (isShipIoCooldownActiveNow()) {
            return SLOTBTN_PACK_UNAVAILABLE;
        }
        return SLOTBTN_PACK_SHIP;
    }
    private void refreshFields(boolean force) {
        for (int i = 0; i < 2; i++) {
            // A focused box is never rewritten, so text being typed is not replaced by cached
            // values.
            if (!nameTextBoxes[i].m_93696_()) {
                boolean hasShip = hasShipInSlot(i);
                boolean registered = isSlotRegistered(i);
                // Gray means registered without a ship on board, the read-only state that shows
                // the registered name.
                boolean gray = (!hasShip && registered);
                String shown = "";
                if (hasShip) {
                    shown = getStoredShipName(i);
                    if (shown == null || shown.trim().isEmpty() || shown.equals("SET SHIP NAME")) {
                        shown = "SET SHIP NAME";
                    }
                } else if (registered) {
                    shown = getRegisteredShipName(i);
                } else {
                    shown = "";
                }
                boolean editable = hasShip;
                // force rewrites a box even when its text already matches, for example when the
                // tab opens or the blueprint cache has changed.
                boolean valueChanged = force || !nameTextBoxes[i].getValue().equals(shown);
                boolean editableChanged = nameTextBoxes[i].isEditable() != editable;
                boolean grayChanged = (gray != lastGray[i]);
                if (valueChanged || editableChanged || grayChanged) {
                    nameTextBoxes[i].setEditable(editable);
                    nameTextBoxes[i].setValue(shown);
                    nameTextBoxes[i].setTextColorUneditable(gray ? 0xAAAAAA : 0xFFFFFF);
                    lastGray[i] = gray;
                }
            }
        }
    }
    /**
     * Keeps only ASCII letters, digits, underscore, hyphen and space; every other character is
     * dropped, including accented letters.
     */
    private String filterNameCharacters(String name) {
        StringBuilder sb = new StringBuilder();
        for (char c : name.toCharArray()) {
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == ' ') {
                sb.append(c);
            }
        }
        return sb.toString();
    }
    private boolean hasShipInSlot(int slot) {
        return DockyardClientCache.hasShipInSlot(slot);
    }
    /**
     * Counts as registered only when the info exists and its id is nonzero.
     */
    private boolean isSlotRegistered(int slot) {
        DockyardClientCache.RegisteredShipInfo info = DockyardClientCache.getRegisteredShipInfo(slot);
        return info != null && info.id != 0L;
    }
    private String getStoredShipName(int slot) {
        String name = DockyardClientCache.getDisplayName(slot);
        return name == null ? "" : name;
    }
    /**
     * Returns an empty string for a blank name or the placeholder, so a gray registered box never
     * shows "SET SHIP NAME".
     */
    private String getRegisteredShipName(int slot) {
        DockyardClientCache.RegisteredShipInfo info = DockyardClientCache.getRegisteredShipInfo(slot);
        if (info != null && info.id != 0L && info.displayName != null && !info.displayName.trim().isEmpty() && !"SET SHIP NAME".equals(info.displayName.trim())) {
            return info.displayName;
        }
        return "";
    }
    private void handleSlotButtonClick(int slot) {
        // Clicks are gated in this order: UI lock, then the level must equal Level.f_46428_
        // (otherwise "Overworld only" shows for 5 seconds), then the pack-unavailable state, then
        // a build running in the other slot, then the shared cooldown.
        if (DockyardClientCache.isUiLockedNow()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc != null && mc.f_91073_ != null && !mc.f_91073_.m_46472_().equals(Level.f_46428_)) {
            DockyardClientCache.setLocalStatus("Overworld only", 5000L);
            return;
        }

        int state = getSlotButtonState(slot);
        if (state == SLOTBTN_PACK_UNAVAILABLE) {
            DockyardClientCache.setLocalStatus("Pack unavailable", 2000L);
            return;
        }
        // 1 - slot maps slot 0 to 1 and slot 1 to 0. While the other slot is building, only STOP
        // and PACK_UNAVAILABLE pass, and PACK_UNAVAILABLE has already returned above.
        boolean otherSlotBuilding = DockyardPreviewClientState.isBuilding(1 - slot);
        if (otherSlotBuilding) {
            boolean blockedByOtherBuild =
                    state == SLOTBTN_PACK_SHIP ||
                            state == SLOTBTN_UNPACK_SHIP ||
                            state == SLOTBTN_PREVIEW_BLUEPRINT ||
                            state == SLOTBTN_BUILD_BLUEPRINT;
            if (blockedByOtherBuild) {
                DockyardClientCache.setLocalStatus("Building in process", 2000L);
                return;
            }
        }
        // Reads block mode and position from the cache, not from the open screen as the backpack
        // button does.
        boolean isBlockMode = DockyardClientCache.getBlockMode();
        long blockPos = DockyardClientCache.getBlockPos();
        // PREVIEW is not in this set, so a preview click still goes through during the shared
        // cooldown.
        boolean sharedAction =
                state == SLOTBTN_STOP_BLUEPRINT_BUILDING ||
                        state == SLOTBTN_UNPACK_SHIP ||
                        state == SLOTBTN_BUILD_BLUEPRINT ||
                        state == SLOTBTN_PACK_SHIP;

        if (sharedAction) {
            if (DockyardClientCache.isUiSharedCooldownNow()) return;
            // Packing is also refused while the cache reports an active process.
            if (state == SLOTBTN_PACK_SHIP && DockyardClientCache.isProcessActive()) return;
        }

        if (state == SLOTBTN_STOP_BLUEPRINT_BUILDING) {
            // Sends the same packet type used for preview and build; it carries only the slot.
            NetworkHandler.CHANNEL.sendToServer(new C2SDockyardBlueprintPreviewButtonPacket(slot));
            return;
        }

        if (state == SLOTBTN_UNPACK_SHIP) {
            NetworkHandler.CHANNEL.sendToServer(new C2SHandleDockyardShipPacket(slot, true, isBlockMode, blockPos));
            return;
        }

        if (state == SLOTBTN_PREVIEW_BLUEPRINT || state == SLOTBTN_BUILD_BLUEPRINT) {
            // Preview and build send nothing unless the mode is block mode and the cached stack
            // holds a Blueprint item.
            if (isBlockMode) {
                ItemStack blueprint = DockyardBlueprintClientCache.get(slot);
                if (!blueprint.m_41619_() && blueprint.m_41720_() instanceof Blueprint) {
                    NetworkHandler.CHANNEL.sendToServer(new C2SDockyardBlueprintPreviewButtonPacket(slot));
                }
            }
            return;
        }
        // Only PACK_SHIP reaches this line. It sends the ship packet with false, where unpacking
        // sends true.
        NetworkHandler.CHANNEL.sendToServer(new C2SHandleDockyardShipPacket(slot, false, isBlockMode, blockPos));
    }

    /**
     * Whole seconds are split into minutes and zero-padded seconds: 125000 ms gives "Cooldown 2m
     * 05s", and negative input gives "Cooldown 0m 00s".
     */
    private String formatCooldown(long msLeft) {
        long totalSec = Math.max(0L, msLeft / 1000L);
        long min = totalSec / 60L;
        long sec = totalSec % 60L;
        return String.format("Cooldown %dm %02ds", min, sec);
    }
    /**
     * A ship on board shows its id, signature name, mass and noticeability. A registered slot
     * without a ship also shows the registered coordinates rounded to whole numbers. A mass or
     * noticeability of 0 or less shows "?", and a slot that is neither shows nothing.
     */
    private String getTooltipText(int slot) {
        if (hasShipInSlot(slot)) {
            String signame = DockyardClientCache.getSignatureName(slot);
            long shipId = DockyardClientCache.getShipId(slot);
            double mass = DockyardClientCache.getShipMass(slot);
            double noticeability = DockyardClientCache.getShipNoticeability(slot);
            return "ID: " + shipId
                    + "  Signame: " + (signame != null ? signame : "")
                    + "  Mass: " + (mass > 0 ? String.format("%.2f", mass) : "?")
                    + "  Noticeability: " + (noticeability > 0 ? String.format("%.2f", noticeability) : "?");
        } else {
            DockyardClientCache.RegisteredShipInfo info = DockyardClientCache.getRegisteredShipInfo(slot);
            if (info != null && info.id != 0L) {
                double mass = DockyardClientCache.getShipMass(slot);
                double noticeability = DockyardClientCache.getShipNoticeability(slot);
                return "ID: " + info.id
                        + "  Signame: " + (info.signame != null ? info.signame : "")
                        + "  Mass: " + (mass > 0 ? String.format("%.2f", mass) : "?")
                        + "  Noticeability: " + (noticeability > 0 ? String.format("%.2f", noticeability) : "?")
                        + "  Coords: " + Math.round(info.x) + " " + Math.round(info.y) + " " + Math.round(info.z);
            }
        }
        return "";
    }
    private void trySaveName(int slot) {
        // Does nothing without a ship in the slot. A blank name or the placeholder drops the
        // registration and restores the editable placeholder. Any other name is written to the
        // cache as the slot's display name.
        if (!hasShipInSlot(slot)) return;
        String name = nameTextBoxes[slot].getValue();
        if (name == null) name = "";
        if (name.trim().isEmpty() || name.equals("SET SHIP NAME")) {
            DockyardClientCache.unregisterShip(slot);
            nameTextBoxes[slot].setValue("SET SHIP NAME");
            nameTextBoxes[slot].setEditable(true);
            nameTextBoxes[slot].setTextColorUneditable(0xAAAAAA);
            lastGray[slot] = false;
        } else {
            DockyardClientCache.updateDisplayName(slot, name);
        }
    }
}
