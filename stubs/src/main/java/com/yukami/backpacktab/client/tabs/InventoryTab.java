// Stand-in for Yukami Backpack Tab: only the members this mod calls.
package com.yukami.backpacktab.client.tabs;

public abstract class InventoryTab {
    private boolean active;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
