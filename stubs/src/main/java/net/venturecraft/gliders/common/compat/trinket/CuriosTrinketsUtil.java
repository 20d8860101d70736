// Stand-in for VC Gliders: only the members this mod calls.
package net.venturecraft.gliders.common.compat.trinket;

import net.minecraft.world.entity.player.Player;
import net.venturecraft.gliders.common.item.GliderItem;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;
import net.minecraft.world.item.ItemStack;

public class CuriosTrinketsUtil {
    private static final CuriosTrinketsUtil INSTANCE = new CuriosTrinketsUtil();

    public static CuriosTrinketsUtil getInstance() {
        return INSTANCE;
    }

    public ItemStack getFirstFoundGlider(Player player) {
        return CuriosApi.getCuriosHelper().findCurios(player, s -> s.m_41720_() instanceof GliderItem).stream()
                .findFirst().map(SlotResult::stack).orElse(ItemStack.f_41583_);
    }
}
