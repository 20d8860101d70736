// Stand-in for Sophisticated Core: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedcore.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.p3pp3rf1y.sophisticatedcore.client.gui.controls.WidgetBase;
import net.p3pp3rf1y.sophisticatedcore.client.gui.utils.Dimension;
import net.p3pp3rf1y.sophisticatedcore.client.gui.utils.Position;
import net.p3pp3rf1y.sophisticatedcore.common.gui.UpgradeContainerBase;

public abstract class UpgradeSettingsTab<C extends UpgradeContainerBase<?, ?>> extends WidgetBase {
    private final List<WidgetBase> hideableChildren = new ArrayList<>();
    protected Dimension openTabDimension = new Dimension(0, 0);
    protected boolean isOpen;

    protected UpgradeSettingsTab(C upgradeContainer, Position position, StorageScreenBase<?> screen, Component tabLabel, Component closedTooltip) {
        // Label and tooltip are ignored here; Sophisticated Core shows them on the tab.
        super(position, new Dimension(21, 24));
    }

    protected <U extends WidgetBase> void addHideableChild(U widget) {
        hideableChildren.add(widget);
    }

    protected abstract void moveSlotsToTab();

    protected void onTabOpen() {
    }

    protected void renderBg(GuiGraphics guiGraphics, Minecraft minecraft, int mouseX, int mouseY) {
    }

    public void tick() {
    }

    @Override
    public int getWidth() {
        return isOpen ? openTabDimension.width() : super.getWidth();
    }

    @Override
    public int getHeight() {
        return isOpen ? openTabDimension.height() : super.getHeight();
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // An open tab never closes here; Sophisticated Core closes it when the tab is clicked
        // again.
        if (isOpen) {
            for (WidgetBase child : hideableChildren) {
                if (child.m_6375_(mouseX, mouseY, button)) return true;
            }
        } else if (m_5953_(mouseX, mouseY)) {
            // A click on the closed tab opens it.
            isOpen = true;
            onTabOpen();
            return true;
        }
        return false;
    }
}
