/*
 * Checks the stack HookLauncherCuriosAccess returns for rendering: empty with nothing in the
 * hooklauncher curios slot, with a non-launcher item there, or with that slot's render flag off,
 * and the launcher itself only when it sits there with rendering on.
 */
package com.misator.heavybullet.client.curios;

import com.misator.heavybullet.ModItems;
import com.misator.heavybullet.TestHost;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.StandInHost;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HookLauncherCuriosAccessTest {
    static StandInHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(Dist.CLIENT);
    }

    @Test
    void onlyAVisibleHookLauncherInItsCuriosSlotIsRendered() {
        ServerPlayer p = host.login("Alex");
        assertTrue(HookLauncherCuriosAccess.getRenderedStack(p).m_41619_());
        ICurioStacksHandler slot = CuriosApi.getCuriosInventory(p).orElse(null).getStacksHandler("hooklauncher").get();
        slot.getStacks().setStackInSlot(0, new ItemStack(Items.CHAIN));
        assertTrue(HookLauncherCuriosAccess.getRenderedStack(p).m_41619_());
        slot.getStacks().setStackInSlot(0, new ItemStack(ModItems.HOOK_LAUNCHER.get()));
        assertSame(ModItems.HOOK_LAUNCHER.get(), HookLauncherCuriosAccess.getRenderedStack(p).m_41720_());
        // Turning off slot 0's render flag hides the launcher even though it is still in the slot.
        slot.getRenders().set(0, false);
        assertTrue(HookLauncherCuriosAccess.getRenderedStack(p).m_41619_());
    }
}
