// Stand-in for TrashSlot: only the members this mod calls.
package net.blay09.mods.trashslot;

public class TrashSlotSettings {
    private boolean enabled;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
