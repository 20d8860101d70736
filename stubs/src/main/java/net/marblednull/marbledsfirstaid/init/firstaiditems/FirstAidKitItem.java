// Stand-in for Marbled's First Aid: only the members this mod calls.
package net.marblednull.marbledsfirstaid.init.firstaiditems;

import net.minecraft.world.item.Item;

public class FirstAidKitItem extends Item {
    public FirstAidKitItem(Item.Properties properties) {
        super(properties);
    }
}
