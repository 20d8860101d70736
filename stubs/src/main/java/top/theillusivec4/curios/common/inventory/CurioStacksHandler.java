// Stand-in for Curios: only the members this mod calls.
package top.theillusivec4.curios.common.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraftforge.items.ItemStackHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public class CurioStacksHandler implements ICurioStacksHandler {
    private final ItemStackHandler stacks;
    private final ItemStackHandler cosmeticStacks;
    private final List<Boolean> renders;

    /**
     * Curios also takes the owner, slot identifier and visibility here, while this stub starts
     * every slot as rendered.
     */
    public CurioStacksHandler(int size) {
        stacks = new ItemStackHandler(size);
        cosmeticStacks = new ItemStackHandler(size);
        renders = new ArrayList<>(Collections.nCopies(size, true));
    }

    @Override
    public ItemStackHandler getStacks() {
        return stacks;
    }

    public ItemStackHandler getCosmeticStacks() {
        return cosmeticStacks;
    }

    @Override
    public List<Boolean> getRenders() {
        return renders;
    }
}
