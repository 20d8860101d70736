/*
 * Checks that clicking an advancement in the advancements screen opens JEI for that advancement's
 * icon. A left click focuses on the icon as an OUTPUT, a right click as an INPUT, and a middle
 * click is not handled. JEI is marked loaded before the client host starts, and host.jeiRuntime
 * records every focus shown, so the test can read the result back in order.
 */
package com.misator.heavybullet.jei;

import com.misator.heavybullet.ModItems;
import com.misator.heavybullet.TestHost;

import java.util.LinkedHashMap;
import java.util.Map;

import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.library.focus.Focus;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.advancements.AdvancementTab;
import net.minecraft.client.gui.screens.advancements.AdvancementWidget;
import net.minecraft.client.gui.screens.advancements.AdvancementsScreen;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.StandInHost;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AdvancementsJeiClickTest {
    @Test
    void clickingAnAdvancementOpensJeiForItsIcon() throws Exception {
        ModList.get().markLoaded("jei", "15.2.0.27");
        StandInHost host = TestHost.start(Dist.CLIENT);
        host.login("Alex");
        ItemStack icon = new ItemStack(ModItems.RADAR_INTERFACE.get(), 3);
        Map<Advancement, AdvancementWidget> widgets = new LinkedHashMap<>();
        widgets.put(new Advancement(new DisplayInfo(ItemStack.f_41583_)), new AdvancementWidget(0, 0));
        // The first widget has an empty icon. The second holds a stack of 3 at widget offset 56,
        // 27, and the tab is scrolled by 10.4, -5.5.
        widgets.put(new Advancement(new DisplayInfo(icon)), new AdvancementWidget(56, 27));
        AdvancementsScreen screen = new AdvancementsScreen(new AdvancementTab(widgets, 10.4, -5.5));
        Minecraft.m_91087_().m_91152_(screen);
        // The click point is derived from the centred 252 by 140 window, fixed inner offsets, the
        // scroll and the widget's 56, 27 position. The two earlier clicks, 10 to the right and 40
        // up-left, show that nearby points open nothing.
        int x = (screen.f_96543_ - 252) / 2 + 9 + 10 + 56 + 20;
        int y = (screen.f_96544_ - 140) / 2 + 18 - 6 + 27 + 20;

        host.click(x + 10, y);
        assertTrue(host.jeiRuntime.shownFocuses.isEmpty());
        host.click(x - 40, y - 40);
        assertTrue(host.jeiRuntime.shownFocuses.isEmpty());
        // The focused stack has a count of 1 while the icon keeps its 3, so the focus is not the
        // icon stack itself.
        host.click(x, y);
        Focus<?> focus = (Focus<?>) host.jeiRuntime.shownFocuses.get(0);
        assertEquals(RecipeIngredientRole.OUTPUT, focus.role());
        assertSame(icon.m_41720_(), ((ItemStack) focus.value()).m_41720_());
        assertEquals(1, ((ItemStack) focus.value()).m_41613_());
        assertEquals(3, icon.m_41613_());

        // post returning true means button 1 was cancelled, and it added an INPUT focus. Button 2
        // is left uncancelled.
        assertTrue(MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, x, y, 1)));
        assertEquals(RecipeIngredientRole.INPUT, ((Focus<?>) host.jeiRuntime.shownFocuses.get(0)).role());
        assertFalse(MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, x, y, 2)));
    }
}
