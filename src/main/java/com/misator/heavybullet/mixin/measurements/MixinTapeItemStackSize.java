package com.misator.heavybullet.mixin.measurements;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "com.mrbysco.measurements.item.TapeItem", remap = false)
public abstract class MixinTapeItemStackSize
{
    // Both possible stack-size getter signatures are declared so the tape never stacks.
    public int getMaxStackSize()
    {
        // A limit of 1 keeps each tape in its own slot.
        return 1;
    }

    public int getMaxStackSize(ItemStack stack)
    {
        return 1;
    }
}
