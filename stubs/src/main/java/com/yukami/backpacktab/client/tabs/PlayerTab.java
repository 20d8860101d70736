// Stand-in for Yukami Backpack Tab: only the members this mod calls.
package com.yukami.backpacktab.client.tabs;

public class PlayerTab extends InventoryTab {
}
