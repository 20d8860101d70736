// Stand-in for Curios: only the members this mod calls.
package top.theillusivec4.curios.api.type.inventory;

import java.util.List;
import net.minecraftforge.items.IItemHandlerModifiable;

public interface ICurioStacksHandler {
    IItemHandlerModifiable getStacks();

    List<Boolean> getRenders();
}
