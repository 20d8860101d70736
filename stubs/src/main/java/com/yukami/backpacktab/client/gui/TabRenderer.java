// Stand-in for Yukami Backpack Tab: only the members this mod calls (the mixin target class itself).
package com.yukami.backpacktab.client.gui;

public class TabRenderer {
}
