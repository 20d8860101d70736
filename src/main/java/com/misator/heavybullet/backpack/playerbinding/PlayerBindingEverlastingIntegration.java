package com.misator.heavybullet.backpack.playerbinding;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Hook for SBP backpack item entities joining the world.
 */
@Mod.EventBusSubscriber(modid = "heavybullet", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PlayerBindingEverlastingIntegration {

    private static final String SBP_NAMESPACE = "sophisticatedbackpacks";

    /**
     * When an ItemEntity joins the world, checks whether it holds an SBP backpack; no further action is taken.
     */
    @SubscribeEvent
    public static void onEntityJoinWorld(EntityJoinLevelEvent event) {
        // There is no client-side check, so this runs for item entities joining either the client
        // or the server level.
        if (!(event.getEntity() instanceof ItemEntity itemEntity)) return;

        ItemStack stack = itemEntity.m_32055_();
        if (stack.m_41619_()) return;

        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Same backpack test as PlayerBindingBackpackMarkerHandler.isSbpBackpack: the SBP
        // namespace plus "backpack" in the path.
        boolean isSBPBackpack = itemId != null && SBP_NAMESPACE.equals(itemId.m_135827_()) && itemId.m_135815_().contains("backpack");
        if (!isSBPBackpack) return;
    }
}
