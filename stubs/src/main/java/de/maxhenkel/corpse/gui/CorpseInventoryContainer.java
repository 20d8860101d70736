// Stand-in for Corpse: only the members this mod calls (the fields are read by reflection).
package de.maxhenkel.corpse.gui;

import de.maxhenkel.corpse.entities.CorpseEntity;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class CorpseInventoryContainer {
    private boolean editable;
    private Inventory playerInventory;
    private CorpseEntity corpse;
    private Container mainInventory;
    private Container armorInventory;
    private Container offHandInventory;
}
