// Stand-in for Marbled's First Aid: only the members this mod calls.
package net.marblednull.marbledsfirstaid.init.firstaiditems;

import net.minecraft.world.item.Item;

public class PainPillsItem extends Item {
    public PainPillsItem(Item.Properties properties) {
        super(properties);
    }
}
