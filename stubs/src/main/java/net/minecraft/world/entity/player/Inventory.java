// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    private final List<NonNullList<ItemStack>> compartments = List.of(f_35974_, f_35975_, f_35976_);
    public int f_35977_;
    public final Player f_35978_;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    public ItemStack m_36056_() {
        return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_;
    }

    public int m_36062_() {
        for (int i = 0; i < f_35974_.size(); i++) if (f_35974_.get(i).m_41619_()) return i;
        return -1;
    }

    /**
     * Unlike Minecraft, this never clears the leftover for a player with instant build who lacks
     * room, so such a player can get false back.
     */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        merge(f_35974_, f_35977_, stack);
        merge(f_35976_, 0, stack);
        for (int i = 0; i < f_35974_.size(); i++) merge(f_35974_, i, stack);
        for (int i = m_36062_(); i >= 0 && !stack.m_41619_(); i = m_36062_()) f_35974_.set(i, stack.m_41620_(Math.min(stack.m_41741_(), 64)));
        m_6596_();
        return stack.m_41619_();
    }

    private static void merge(NonNullList<ItemStack> list, int i, ItemStack stack) {
        if (i < 0 || i >= list.size() || stack.m_41619_()) return;
        ItemStack cur = list.get(i);
        if (cur.m_41619_() || !ItemStack.m_150942_(cur, stack)) return;
        int move = Math.min(stack.m_41613_(), Math.min(cur.m_41741_(), 64) - cur.m_41613_());
        if (move <= 0) return;
        cur.m_41769_(move);
        stack.m_41774_(move);
    }

    @Override
    public int m_6643_() {
        return f_35974_.size() + f_35975_.size() + f_35976_.size();
    }

    @Override
    public ItemStack m_8020_(int slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) return list.get(slot);
            slot -= list.size();
        }
        return ItemStack.f_41583_;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) {
                list.set(slot, stack);
                return;
            }
            slot -= list.size();
        }
    }

    /**
     * Does nothing, unlike Minecraft, which counts each change here.
     */
    @Override
    public void m_6596_() {
    }
}
