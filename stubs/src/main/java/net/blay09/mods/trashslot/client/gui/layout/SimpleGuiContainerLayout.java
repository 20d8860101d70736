// Stand-in for TrashSlot: only the members this mod calls.
package net.blay09.mods.trashslot.client.gui.layout;

import net.blay09.mods.trashslot.api.ISimpleGuiContainerLayout;

public class SimpleGuiContainerLayout implements ISimpleGuiContainerLayout {
    private boolean defaultCollision;
    private boolean defaultSnaps;
    private boolean enabledByDefault;

    @Override
    public ISimpleGuiContainerLayout enableDefaultCollision() {
        defaultCollision = true;
        return this;
    }

    @Override
    public ISimpleGuiContainerLayout enableDefaultSnaps() {
        defaultSnaps = true;
        return this;
    }

    @Override
    public ISimpleGuiContainerLayout setEnabledByDefault() {
        enabledByDefault = true;
        return this;
    }
}
