// Stand-in for Yukami Backpack Tab: only the members this mod calls.
package com.yukami.backpacktab.client.config;

public class TabConfig {
    private static TabPosition tabPosition = TabPosition.TOP_LEFT;

    public static TabPosition getTabPosition() {
        return tabPosition;
    }

    public enum TabPosition {
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT;

        public boolean isBottom() {
            return this == BOTTOM_LEFT || this == BOTTOM_RIGHT;
        }
    }
}
