// Stand-in for Sophisticated Core: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedcore.inventory;

import java.util.Objects;
import net.minecraft.world.item.ItemStack;

public final class ItemStackKey {
    private final ItemStack stack;

    public ItemStackKey(ItemStack stack) {
        this.stack = stack.m_41777_();
        this.stack.m_41764_(1);
    }

    public ItemStack getStack() {
        return stack;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStackKey other && ItemStack.m_150942_(stack, other.stack);
    }

    @Override
    public int hashCode() {
        return Objects.hash(stack.m_41720_(), stack.m_41783_());
    }
}
