// Stand-in for Curios: only the members this mod calls.
package top.theillusivec4.curios.common.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraftforge.items.ItemStackHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public class CurioStacksHandler implements ICurioStacksHandler {
    private final ItemStackHandler stacks = new ItemStackHandler(1);
    private final ItemStackHandler cosmeticStacks = new ItemStackHandler(1);
    private final List<Boolean> renders = new ArrayList<>(List.of(true));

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
