// Stand-in for Valkyrien Skies 2: only the members this mod calls.
package org.valkyrienskies.mod.common.util;

public final class SplittingDisablerAttachment {
    private boolean canSplit;

    public SplittingDisablerAttachment(boolean canSplit) {
        this.canSplit = canSplit;
    }

    public boolean canSplit() { return canSplit; }
    public void disableSplitting() { canSplit = false; }
    public void enableSplitting() { canSplit = true; }
}
