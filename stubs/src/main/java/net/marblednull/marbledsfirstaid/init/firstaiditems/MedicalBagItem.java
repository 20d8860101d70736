// Stand-in for Marbled's First Aid: only the members this mod calls.
package net.marblednull.marbledsfirstaid.init.firstaiditems;

import net.minecraft.world.item.Item;

public class MedicalBagItem extends Item {
    public MedicalBagItem(Item.Properties properties) {
        super(properties);
    }
}
