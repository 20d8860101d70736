/*
 * Opens the vanilla inventory screen on the client and checks that exactly three
 * RestrictedCategoryToggleButton widgets are added to it. A click on the first button turns one
 * category off and a second click turns it back on, read through RestrictedCategoriesClientState.
 * Every category must be enabled when the test begins.
 */
package com.misator.heavybullet.backpack.restrictedslots.client;

import com.misator.heavybullet.TestHost;
import com.misator.heavybullet.backpack.restrictedslots.RestrictedCategoriesClientState;
import com.misator.heavybullet.backpack.restrictedslots.RestrictedCategoriesToggleManager.Category;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.StandInHost;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class RestrictedCategoryButtonsTest {
    static StandInHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(Dist.CLIENT);
        host.login("Alex");
    }

    @Test
    void theInventoryScreenGetsThreeToggleButtonsAndAClickTogglesACategory() {
        Minecraft mc = Minecraft.m_91087_();
        mc.m_91152_(new InventoryScreen(mc.f_91074_));
        // Keeps only the toggle buttons from the screen's children so other widgets do not change
        // the count of three.
        List<RestrictedCategoryToggleButton> buttons = mc.f_91080_.m_6702_().stream()
                .filter(RestrictedCategoryToggleButton.class::isInstance).map(RestrictedCategoryToggleButton.class::cast).toList();
        assertEquals(3, buttons.size());
        assertFalse(Arrays.stream(Category.values()).anyMatch(RestrictedCategoriesClientState::isDisabled));
        RestrictedCategoryToggleButton button = buttons.get(0);
        // Clicks one pixel inside the button's top-left corner. The test checks how many
        // categories are off, not which one the first button controls.
        host.click(button.m_252754_() + 1, button.m_252907_() + 1);
        assertEquals(1, Arrays.stream(Category.values()).filter(RestrictedCategoriesClientState::isDisabled).count());
        host.click(button.m_252754_() + 1, button.m_252907_() + 1);
        assertFalse(Arrays.stream(Category.values()).anyMatch(RestrictedCategoriesClientState::isDisabled));
    }
}
