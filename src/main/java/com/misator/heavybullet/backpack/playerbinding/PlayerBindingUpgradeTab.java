/*
 * Client-side settings tab for the player-binding upgrade. Its single toggle button sends a
 * PlayerBindingC2SBindPacket to the server over NetworkHandler.CHANNEL. The background shows the
 * owner name read from the container's upgrade wrapper, using the active field texture when a name
 * exists. Otherwise it shows "None" with the inactive texture. While open the tab has a fixed 103
 * by 46 size; when closed it defers to the base class.
 */
package com.misator.heavybullet.backpack.playerbinding;

import com.misator.heavybullet.network.NetworkHandler;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.p3pp3rf1y.sophisticatedcore.client.gui.StorageScreenBase;
import net.p3pp3rf1y.sophisticatedcore.client.gui.UpgradeSettingsTab;
import net.p3pp3rf1y.sophisticatedcore.client.gui.controls.ButtonDefinition;
import net.p3pp3rf1y.sophisticatedcore.client.gui.controls.ButtonDefinitions;
import net.p3pp3rf1y.sophisticatedcore.client.gui.controls.ToggleButton;
import net.p3pp3rf1y.sophisticatedcore.client.gui.utils.Dimension;
import net.p3pp3rf1y.sophisticatedcore.client.gui.utils.GuiHelper;
import net.p3pp3rf1y.sophisticatedcore.client.gui.utils.Position;
import net.p3pp3rf1y.sophisticatedcore.client.gui.utils.TextureBlitData;
import net.p3pp3rf1y.sophisticatedcore.client.gui.utils.UV;

public class PlayerBindingUpgradeTab extends UpgradeSettingsTab<PlayerBindingUpgradeContainer> {
    private static final int TAB_WIDTH = 103;
    private static final int TAB_HEIGHT = 46;
    private static final int BODY_HEIGHT = 46;

    private static final int MARGIN_X = 6;
    private static final int AFTER_TITLE_Y = 22;

    private static final int BUTTON_SIZE = 16;
    private static final int BUTTON_X = MARGIN_X;
    private static final int BUTTON_Y = AFTER_TITLE_Y;

    /**
     * FIELD_X is 6 + 16 + 3 = 25, leaving 3 pixels after the button.
     */
    private static final int FIELD_X = MARGIN_X + BUTTON_SIZE + 3;
    private static final int FIELD_Y = AFTER_TITLE_Y;
    /**
     * 103 - 6 - 25 = 72, the same width as the 72 by 16 field texture regions below.
     */
    private static final int FIELD_WIDTH = TAB_WIDTH - MARGIN_X - FIELD_X;
    private static final int FIELD_HEIGHT = 16;

    /**
     * The active and inactive textures are adjacent 16-pixel-high rows of GUI_CONTROLS, at v 99
     * and v 115.
     */
    private static final TextureBlitData FIELD_ACTIVE = new TextureBlitData(
            GuiHelper.GUI_CONTROLS,
            Dimension.SQUARE_256,
            new UV(28, 99),
            new Dimension(72, 16)
    );

    private static final TextureBlitData FIELD_INACTIVE = new TextureBlitData(
            GuiHelper.GUI_CONTROLS,
            Dimension.SQUARE_256,
            new UV(28, 115),
            new Dimension(72, 16)
    );

    // Two-state toggle definition for the bind button.
    private static final ButtonDefinition.Toggle<Integer> BIND_BUTTON_DEF = ButtonDefinitions.createToggleButtonDefinition(
            Map.of(
                    0, GuiHelper.getButtonStateData(new UV(112, 48), "", Dimension.SQUARE_16, new Position(1, 1)),
                    1, GuiHelper.getButtonStateData(new UV(144, 48), "", Dimension.SQUARE_16, new Position(1, 1))
            )
    );

    /**
     * Kept so renderBg can read the owner name from the upgrade wrapper every frame.
     */
    private final PlayerBindingUpgradeContainer container;

    private ToggleButton<?> bindButton;

    public PlayerBindingUpgradeTab(PlayerBindingUpgradeContainer upgradeContainer, Position position, StorageScreenBase<?> screen) {
        super(upgradeContainer, position, screen, Component.m_237115_("gui.heavybullet.playerbinding.title"),
                Component.m_237115_("gui.heavybullet.playerbinding.tooltip"));
        this.container = upgradeContainer;

        this.openTabDimension = new Dimension(TAB_WIDTH, TAB_HEIGHT);

        // The click handler ignores the button and sends an empty packet; the state supplier
        // always returns 0, so the button always reports state 0.
        this.bindButton = new ToggleButton<>(
                new Position(this.x + BUTTON_X, this.y + BUTTON_Y),
                BIND_BUTTON_DEF,
                b -> NetworkHandler.CHANNEL.sendToServer(new PlayerBindingC2SBindPacket()),
                () -> 0
        );
        this.addHideableChild(bindButton);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, Minecraft minecraft, int mouseX, int mouseY) {
        super.renderBg(graphics, minecraft, mouseX, mouseY);
        // A closed tab draws only what the base class draws.
        if (!isOpen) {
            return;
        }

        // Keep layout in sync with screen-calculated position.
        this.bindButton.setPosition(new Position(this.x + BUTTON_X, this.y + BUTTON_Y));

        // Defaults used when there is no container, no wrapper, no readable owner name or any
        // thrown error.
        boolean hasOwner = false;
        String ownerText = "None";
        try {
            if (this.container != null && this.container.getUpgradeWrapper() != null) {
                // Show the owner name if available, looked up via reflection.
                String ownerName = null;
                try {
                    // Looked up by name through reflection; a missing public getBindingOwnerName,
                    // a non-String result or a blank string all leave the text as "None".
                    Object o = this.container.getUpgradeWrapper().getClass()
                            .getMethod("getBindingOwnerName")
                            .invoke(this.container.getUpgradeWrapper());
                    if (o instanceof String s && !s.isBlank()) {
                        ownerName = s;
                    }
                } catch (Throwable ignored) {
                    ownerName = null;
                }
                if (ownerName != null) {
                    hasOwner = true;
                    ownerText = ownerName;
                }
            }
        } catch (Throwable ignored) {
            // Fall back to the placeholder "None" if anything is missing.
            hasOwner = false;
            ownerText = "None";
        }

        // An owner name selects the active texture; otherwise the inactive one is drawn.
        TextureBlitData fieldData = hasOwner ? FIELD_ACTIVE : FIELD_INACTIVE;
        GuiHelper.blit(graphics, this.x + FIELD_X, this.y + FIELD_Y, fieldData, FIELD_WIDTH, FIELD_HEIGHT);

        // The text sits 4 pixels inside the field's top-left corner.
        int textX = this.x + FIELD_X + 4;
        int textY = this.y + FIELD_Y + 4;
        // White for a real owner name, grey for the "None" placeholder.
        int color = hasOwner ? 0xFFFFFF : 0xAAAAAA;
        graphics.m_280056_(minecraft.f_91062_, ownerText, textX, textY, color, false);
    }

    @Override
    protected void moveSlotsToTab() {
        // No inventory slots for this upgrade.
    }

    @Override
    public int getWidth() {
        // Returns the fixed open size; when closed, the base class decides.
        return isOpen ? TAB_WIDTH : super.getWidth();
    }

    @Override
    public int getHeight() {
        return isOpen ? TAB_HEIGHT : super.getHeight();
    }

    public int getBodyHeight() {
        // Both branches give 46, so the result does not depend on isOpen.
        return isOpen ? BODY_HEIGHT : BODY_HEIGHT;
    }
}
