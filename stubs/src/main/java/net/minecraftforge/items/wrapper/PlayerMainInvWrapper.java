// Stand-in for Forge: only the members this mod calls (the type, for instanceof tests).
package net.minecraftforge.items.wrapper;

import net.minecraftforge.items.IItemHandlerModifiable;

public abstract class PlayerMainInvWrapper implements IItemHandlerModifiable {
}
