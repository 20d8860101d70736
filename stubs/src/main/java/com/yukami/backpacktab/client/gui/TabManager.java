// Stand-in for Yukami Backpack Tab: only the members this mod calls.
package com.yukami.backpacktab.client.gui;

public class TabManager {
}
