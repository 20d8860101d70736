// Stand-in for Sophisticated Core: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedcore.inventory;

public class InventoryPartitioner {
    private final IInventoryPartHandler defaultPart = new IInventoryPartHandler.Default();

    public IInventoryPartHandler getPartBySlot(int slot) {
        return defaultPart;
    }
}
