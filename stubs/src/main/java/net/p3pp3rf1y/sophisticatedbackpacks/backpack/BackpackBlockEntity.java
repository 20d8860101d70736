// Stand-in for Sophisticated Backpacks: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedbackpacks.backpack;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.BackpackWrapper;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.IBackpackWrapper;

public class BackpackBlockEntity extends BlockEntity {
    private IBackpackWrapper backpackWrapper = new BackpackWrapper(ItemStack.f_41583_);

    public BackpackBlockEntity(BlockPos pos, BlockState state) {
        // The type comes from the block rather than from one registered type, so a state of any
        // other block gives a null type.
        super(state.m_60734_() instanceof BackpackBlock b ? b.blockEntityType : null, pos, state);
    }

    public IBackpackWrapper getBackpackWrapper() {
        return backpackWrapper;
    }

    public void setBackpack(ItemStack backpack) {
        backpackWrapper = new BackpackWrapper(backpack);
        m_6596_();
    }

    public IBackpackWrapper getStorageWrapper() {
        return backpackWrapper;
    }

    public Level getStorageBlockLevel() {
        return f_58857_;
    }

    public BlockPos getStorageBlockPos() {
        return f_58858_;
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        backpackWrapper = new BackpackWrapper(ItemStack.m_41712_(tag.m_128469_("backpackData")));
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_("backpackData", backpackWrapper.getBackpack().m_41739_(new CompoundTag()));
    }
}
