/*
 * Adds the HB_SS_ENCH/HB_SS_LVL augments of a SuperiorShield item to the ListTag returned by
 * ItemStack.m_41785_, as "id"/"lvl" compounds. An augment whose id string matches an existing
 * entry only raises that entry's level, and any other augment is appended as a new entry. Other
 * items get the original return value untouched.
 */
package com.misator.heavybullet.mixin.superiorshields;

import cofh.core.util.helpers.AugmentDataHelper;
import cofh.core.util.helpers.AugmentableHelper;

import dev.epicsquid.superiorshields.shield.SuperiorShield;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ItemStack.class, remap = true)
public abstract class MixinItemStackEnchantmentTagsForShieldAugments {

    @Inject(method = "m_41785_", at = @At("RETURN"), cancellable = true)
    private void heavybullet$appendAugmentEnchantmentsToTooltip(CallbackInfoReturnable<ListTag> cir) {
        ItemStack self = (ItemStack) (Object) this;
        if (self.m_41619_()) return;

        // Только для Superior Shields предметов
        if (!(self.m_41720_() instanceof SuperiorShield)) return;

        ListTag list = cir.getReturnValue();
        // A null return value is replaced by a new empty list, so the code below can always add to
        // it.
        list = (list == null) ? new ListTag() : list.m_6426_();

        List<ItemStack> augments = AugmentableHelper.getAugments(self);
        if (augments == null || augments.isEmpty()) {
            cir.setReturnValue(list);
            return;
        }

        for (ItemStack aug : augments) {
            if (aug == null || aug.m_41619_()) continue;
            CompoundTag data = AugmentDataHelper.getAugmentData(aug);
            if (data == null) continue;

            String enchStr = data.m_128461_("HB_SS_ENCH");
            if (enchStr == null || enchStr.isEmpty()) continue;

            ResourceLocation enchId = ResourceLocation.m_135820_(enchStr);
            if (enchId == null) continue;

            int lvl = Math.round(data.m_128457_("HB_SS_LVL"));
            if (lvl <= 0) continue;
            // Levels are stored as shorts, so anything above 32767 is clamped rather than wrapping
            // negative.
            if (lvl > Short.MAX_VALUE) lvl = Short.MAX_VALUE;

            boolean exists = false;
            // The first entry whose "id" equals the augment's raw id string keeps the higher of
            // the two levels. An existing level 3 with augment level 2 stays 3.
            for (int i = 0; i < list.size(); i++) {
                if (!(list.get(i) instanceof CompoundTag t)) continue;
                if (enchStr.equals(t.m_128461_("id"))) {
                    short cur = t.m_128448_("lvl");
                    if (lvl > cur) t.m_128376_("lvl", (short) lvl);
                    exists = true;
                    break;
                }
            }

            if (!exists) {
                CompoundTag tag = new CompoundTag();
                tag.m_128359_("id", enchId.toString());
                tag.m_128376_("lvl", (short) lvl);
                list.add(tag);
            }
        }

        cir.setReturnValue(list);
    }
}
