/*
 * Checks that a container screen whose class name is added to registryTrashSlotLayoutExtraFqcns
 * gets a trash slot layout once it opens. The test runs on a client-side host with Alex logged in.
 */
package com.misator.heavybullet.trashslot;

import com.misator.heavybullet.TestHost;
import com.misator.heavybullet.config.ModConfigHandler;

import java.util.List;

import net.blay09.mods.trashslot.client.LayoutManager;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.StandInHost;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class HBTrashSlotLayoutsTest {
    static StandInHost host;

    @BeforeAll
    static void start() throws Exception {
        // Marked loaded before the host starts, so the setup run during start already sees the
        // trashslot mod as present.
        ModList.get().markLoaded("trashslot", "1");
        host = TestHost.start(Dist.CLIENT);
        host.login("Alex");
    }

    @Test
    void aWhitelistedContainerScreenGetsATrashSlotLayoutWhenItOpens() {
        Minecraft mc = Minecraft.m_91087_();
        // Before the class is listed, the opened screen has no layout. After listing it, a freshly
        // opened screen has one, so the list is read when a screen opens and not only at startup.
        mc.m_91152_(new InventoryScreen(mc.f_91074_));
        assertNull(LayoutManager.getLayout((InventoryScreen) mc.f_91080_));
        ModConfigHandler.COMMON.registryTrashSlotLayoutExtraFqcns.set(List.of(InventoryScreen.class.getName()));
        mc.m_91152_(new InventoryScreen(mc.f_91074_));
        assertNotNull(LayoutManager.getLayout((InventoryScreen) mc.f_91080_));
    }
}
