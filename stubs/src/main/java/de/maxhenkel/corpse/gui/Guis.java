// Stand-in for Corpse: only the members this mod calls.
package de.maxhenkel.corpse.gui;

import net.minecraft.server.level.ServerPlayer;

public class Guis {
    public static void openAdditionalItems(ServerPlayer player, CorpseInventoryContainer container) {
    }
}
