// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> f_38839_ = NonNullList.m_122779_();
    private final NonNullList<ItemStack> lastSlots = NonNullList.m_122779_();
    private final List<ContainerListener> containerListeners = new ArrayList<>();
    private final MenuType<?> menuType;
    public final int f_38840_;
    private ItemStack carried = ItemStack.f_41583_;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    public abstract boolean m_6875_(Player player);

    public abstract ItemStack m_7648_(Player player, int index);

    protected static boolean m_38889_(ContainerLevelAccess access, Player player, Block block) {
        return access.m_6721_((level, pos) -> level.m_8055_(pos).m_60713_(block)
                && player.m_20182_().m_82557_(net.minecraft.world.phys.Vec3.m_82512_(pos)) <= 64.0).orElse(true);
    }

    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = f_38839_.size();
        f_38839_.add(slot);
        lastSlots.add(ItemStack.f_41583_);
        return slot;
    }

    public Slot m_38853_(int index) {
        return f_38839_.get(index);
    }

    public void m_38893_(ContainerListener listener) {
        if (!containerListeners.contains(listener)) {
            containerListeners.add(listener);
            m_38946_();
        }
    }

    public void m_38943_(ContainerListener listener) {
        containerListeners.remove(listener);
    }

    /**
     * Only slot contents are synced here, while Minecraft also syncs the carried stack and data
     * slots.
     */
    public void m_38946_() {
        for (int i = 0; i < f_38839_.size(); i++) {
            ItemStack current = f_38839_.get(i).m_7993_();
            ItemStack last = lastSlots.get(i);
            if (last.m_41613_() != current.m_41613_() || !ItemStack.m_150942_(last, current)) {
                ItemStack copy = current.m_41777_();
                lastSlots.set(i, copy);
                for (ContainerListener l : containerListeners) l.m_7934_(this, i, copy);
            }
        }
    }

    public ItemStack m_142621_() {
        return carried;
    }

    public void m_142503_(ItemStack stack) {
        this.carried = stack;
    }

    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.m_41619_(); pass++) {
            for (int n = 0; n < end - start && !stack.m_41619_(); n++) {
                Slot slot = f_38839_.get(reverse ? end - 1 - n : start + n);
                ItemStack cur = slot.m_7993_();
                if (pass == 0) {
                    if (cur.m_41619_() || !ItemStack.m_150942_(stack, cur)) continue;
                    int move = Math.min(stack.m_41613_(), slot.m_5866_(cur) - cur.m_41613_());
                    if (move <= 0) continue;
                    cur.m_41769_(move);
                    stack.m_41774_(move);
                    slot.m_6654_();
                    moved = true;
                } else if (cur.m_41619_() && slot.m_5857_(stack)) {
                    slot.m_5852_(stack.m_41620_(Math.min(stack.m_41613_(), slot.m_5866_(stack))));
                    moved = true;
                }
            }
        }
        return moved;
    }
}
