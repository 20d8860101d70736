/*
 * Exercises the hook launcher's energy storage, tooltip and augment-slot rules on a
 * dedicated-server host. Energy is moved through the stack's Forge energy capability and ends up
 * in the stack's "Energy" tag. Installed augments are simulated by writing saved item stacks into
 * an "Augments" list tag, which the tooltip then reads back.
 */
package com.misator.heavybullet.item.hooklauncher;

import com.misator.heavybullet.ModItems;
import com.misator.heavybullet.TestHost;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HookLauncherItemTest {
    static HookLauncherItem item;

    @BeforeAll
    static void start() throws Exception {
        TestHost.start(Dist.DEDICATED_SERVER);
        item = (HookLauncherItem) ModItems.HOOK_LAUNCHER.get();
    }

    @Test
    void theLauncherStoresEnergyUpToItsCapacityAndShowsItAndItsUpgrades() {
        ItemStack s = new ItemStack(item);
        IEnergyStorage storage = s.getCapability(ForgeCapabilities.ENERGY).orElse(null);
        // Worked capacity: 150_000 is accepted in full, but of a further 80_000 only 50_000 fits,
        // so the cap is 200_000. Extracting 300_000 then returns just the 200_000 present and
        // empties the stack.
        assertEquals(150_000, storage.receiveEnergy(150_000, false));
        assertEquals(50_000, storage.receiveEnergy(80_000, false));
        assertEquals(200_000, s.m_41783_().m_128451_("Energy"));
        assertEquals(13, item.m_142158_(s));
        assertEquals(200_000, storage.extractEnergy(300_000, false));

        // The augments are installed after the stack has been drained to 0, so the energy line
        // below carries 0 out of 200000.
        install(s, ModItems.HL_ENDER_UPGRADE.get(), ModItems.HL_MAX_LENGTH_UPGRADE_2.get());
        List<Component> tooltip = new ArrayList<>();
        item.m_7373_(s, null, tooltip, null);
        // Expected order: the energy line, the launch hint, a blank separator, the "Upgrades:"
        // header, then one "- " line per installed augment in list order.
        assertEquals(List.of("item.heavybullet.hook_launcher.energy", "item.heavybullet.hook_launcher.hint_launch",
                "", "Upgrades:", "- Ender", "- Max Length 2"), tooltip.stream().map(Component::getString).toList());
        // getString yields only the key, so the translation arguments, stored energy then
        // capacity, are checked through toString instead.
        assertTrue(tooltip.get(0).toString().contains("args=[0, 200000]"), tooltip.get(0).toString());
    }

    @Test
    void onlyUpgradeOrUntypedAugmentsFitItsSlots() {
        ItemStack s = new ItemStack(item);
        // The launcher has 2 augment slots. An upgrade and a hook stack with no type data both
        // fit, while a stack whose AugmentData Type is "Machine" is refused.
        assertEquals(2, item.getAugmentSlots(s));
        assertTrue(item.validAugment(s, new ItemStack(ModItems.HL_MAX_LENGTH_UPGRADE_1.get()), List.of()));
        assertTrue(item.validAugment(s, new ItemStack(ModItems.HOOK_LAUNCHER_HOOK.get()), List.of()));
        ItemStack machine = new ItemStack(ModItems.HOOK_LAUNCHER_HOOK.get());
        CompoundTag data = new CompoundTag();
        data.m_128359_("Type", "Machine");
        machine.m_41784_().m_128365_("AugmentData", data);
        assertFalse(item.validAugment(s, machine, List.of()));
    }

    private static void install(ItemStack launcher, Item... augments) {
        ListTag list = new ListTag();
        // Each augment becomes a fresh stack written into a new CompoundTag, in argument order,
        // and that is the order the tooltip lists them in.
        for (Item a : augments) list.add(new ItemStack(a).m_41739_(new CompoundTag()));
        launcher.m_41784_().m_128365_("Augments", list);
    }
}
