// Stand-in for Forge: only the members this mod calls (the type, and the field "inv" it reads by reflection).
package net.minecraftforge.items.wrapper;

import net.minecraft.world.Container;
import net.minecraftforge.items.IItemHandlerModifiable;

public abstract class InvWrapper implements IItemHandlerModifiable {
    private final Container inv;

    public InvWrapper(Container inv) {
        this.inv = inv;
    }
}
