// Stand-in for TrashSlot: only the members this mod calls.
package net.blay09.mods.trashslot.api;

public interface ISimpleGuiContainerLayout extends IGuiContainerLayout {
    ISimpleGuiContainerLayout enableDefaultCollision();

    ISimpleGuiContainerLayout enableDefaultSnaps();

    ISimpleGuiContainerLayout setEnabledByDefault();
}
