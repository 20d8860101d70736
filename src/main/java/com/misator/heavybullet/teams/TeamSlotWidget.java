/*
 * Wraps one team slot as a vanilla Button built at a fixed position and size, plus an optional
 * action button supplied by the caller. The click lambdas read the handler fields when clicked,
 * and the setters that change handlers build a new Button in place of the stored one. Context-menu
 * state (open flag, scroll offset) and menu dimensions are only stored and exposed here; nothing
 * in this class draws or scrolls a menu.
 */
package com.misator.heavybullet.teams;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Reusable widget for team slots (main or captain).
 * Supports optional action/context menu.
 */
public class TeamSlotWidget {
    private final int x, y, width, height;
    private final int index;
    private Button slotButton;
    private Button actionButton; // Optional per-slot action button
    private boolean contextMenuOpen = false;
    private int contextMenuScroll = 0;
    private final int contextMenuWidth;
    private final int contextMenuMaxHeight;
    private final int contextMenuItemHeight;
    private boolean hasMenu;
    private Runnable onClick; // Store click handler

    // Click handler for the action button
    private Runnable onActionClick;

    public TeamSlotWidget(int x, int y, int width, int height, int index, boolean hasMenu,
                          int menuWidth, int menuMaxHeight, int menuItemHeight,
                          Component label, Runnable onClick) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.index = index;
        this.hasMenu = hasMenu;
        this.contextMenuWidth = menuWidth;
        this.contextMenuMaxHeight = menuMaxHeight;
        this.contextMenuItemHeight = menuItemHeight;
        this.onClick = onClick;
        // The lambda reads the onClick field at click time rather than capturing the constructor
        // argument, so a null handler makes the click do nothing.
        this.slotButton = Button.m_253074_(label, b -> {
            if (this.onClick != null) this.onClick.run();
        })
        .m_252987_(x, y, width, height)
        .m_253136_();
    }

    public Button getButton() {
        return slotButton;
    }

    public void setActionButton(Button btn) {
        this.actionButton = btn;
    }

    public Button getActionButton() {
        return actionButton;
    }

    // Alias to setActionButton
    public void setKickButton(Button btn) {
        setActionButton(btn);
    }

    public void setOnClick(Runnable onClick) {
        this.onClick = onClick;
        // A new Button instance replaces the stored one, keeping the label, position and size, so
        // a reference obtained earlier from getButton is no longer the one this widget holds.
        this.slotButton = Button.m_253074_(slotButton.m_6035_(), b -> {
            if (this.onClick != null) this.onClick.run();
        })
        .m_252987_(x, y, width, height)
        .m_253136_();
    }

    public void setOnActionClick(Runnable onActionClick) {
        this.onActionClick = onActionClick;
        // With no action button yet, the handler is only stored; a button passed later to
        // setActionButton keeps its own press action and does not pick up this handler.
        if (actionButton != null) {
            actionButton = Button.m_253074_(actionButton.m_6035_(), b -> {
                if (this.onActionClick != null) this.onActionClick.run();
            })
            .m_252987_(actionButton.m_252754_(), actionButton.m_252907_(), actionButton.m_5711_(), actionButton.m_93694_())
            .m_253136_();
        }
    }

    public void toggleContextMenu() {
        contextMenuOpen = !contextMenuOpen;
    }

    public boolean isContextMenuOpen() {
        return contextMenuOpen;
    }

    public int getContextMenuScroll() {
        return contextMenuScroll;
    }

    /**
     * Stored as given, with no clamping to the menu height or item count.
     */
    public void setContextMenuScroll(int scroll) {
        this.contextMenuScroll = scroll;
    }

    public int getIndex() {
        return index;
    }

    public boolean hasMenu() {
        return hasMenu;
    }

    public int getContextMenuWidth() {
        return contextMenuWidth;
    }

    public int getContextMenuMaxHeight() {
        return contextMenuMaxHeight;
    }

    public int getContextMenuItemHeight() {
        return contextMenuItemHeight;
    }
}
