/*
 * Runs the hook launcher's server controller on a client-dist host, with C2S packets sent as
 * whichever player is set in SimpleChannel.clientPlayer. Each test logs in fresh players through
 * player, each on its own x lane with a wall of blocks at z 10, and holding a launcher whose
 * "Energy" and "Augments" tags set its charge and upgrades. Presses go through press, ticks
 * advance the server, and the hook is found from the entity id kept in HookLauncherState. The
 * checks cover energy costs and drain, latching, pull and hold, release and logout cleanup, range
 * and speed upgrades, and the ender teleport effect queued for the client.
 */
package com.misator.heavybullet.hooklauncher;

import com.alrex.parcool.common.capability.IStamina;
import com.misator.heavybullet.ModItems;
import com.misator.heavybullet.TestHost;
import com.misator.heavybullet.client.hooklauncher.HookLauncherKeybinds;
import com.misator.heavybullet.client.hooklauncher.fx.HookLauncherEnderFxClient;
import com.misator.heavybullet.hooklauncher.entity.HookLauncherHookEntity;
import com.misator.heavybullet.network.NetworkHandler;
import com.misator.heavybullet.network.hooklauncher.C2SHookLauncherHoldRiseIntentPacket;
import com.misator.heavybullet.network.hooklauncher.C2SUseHookLauncherPacket;

import java.lang.reflect.Field;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.StandInHost;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HookLauncherServerControllerTest {
    static StandInHost host;
    /**
     * Counts players created so far. Each gets x = 4 × index, so one player's hook and wall stay
     * off the other lanes.
     */
    static int lanes;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(Dist.CLIENT);
        // A login that every test runs after. It takes no lane.
        host.login("Client");
    }

    @Test
    void theLaunchKeySpawnsAHookOnlyWithEnoughEnergy() {
        ServerPlayer rich = player(launcher(10_000));
        press(rich, true);
        host.tick();
        assertNotNull(hook(rich));
        assertTrue(HookLauncherState.isActive(rich));
        // A launch costs 500 and each active tick drains 5, so one tick after the press leaves
        // 10000 − 5 − 500.
        assertEquals(10_000 - 5 - 500, energy(rich.m_21205_()));

        // 499 is one short of the 500 launch cost, so no hook appears and the state stays
        // inactive.
        ServerPlayer poor = player(launcher(499));
        press(poor, true);
        host.tick();
        assertNull(hook(poor));
        assertFalse(HookLauncherState.isActive(poor));

        ServerPlayer worn = player(ItemStack.f_41583_);
        // With an empty hand, a launcher in curios slot 0 of "hooklauncher" still launches.
        CuriosApi.getCuriosInventory(worn).orElse(null).getStacksHandler("hooklauncher").get().getStacks().setStackInSlot(0, launcher(10_000));
        press(worn, true);
        host.tick();
        assertNotNull(hook(worn));
    }

    @Test
    void theLaunchKeyOnTheClientLaunchesWhileHeldAndStopsOnRelease() {
        ServerPlayer p = player(launcher(10_000));
        // Packets from the keybind path are sent as p.
        SimpleChannel.clientPlayer = p;
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        local.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(ModItems.HOOK_LAUNCHER.get()));
        HookLauncherKeybinds.USE_HOOK_LAUNCHER.m_7249_(true);
        // Two ticks let the held key send its press and the server spawn the hook.
        host.tick(2);
        assertNotNull(hook(p));
        HookLauncherKeybinds.USE_HOOK_LAUNCHER.m_7249_(false);
        host.tick();
        // Clears the local hand so later tests do not inherit a held launcher.
        local.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        assertFalse(HookLauncherState.isActive(p));
        assertFalse(HookLauncherState.isTriggerConsumed(p));
    }

    @Test
    void theHookLatchesToABlockPullsAndHoldsThePlayerAndRetractsOnRelease() {
        ServerPlayer p = player(launcher(100_000));
        press(p, true);
        HookLauncherHookEntity hook = tickUntilLatched(p);
        Vec3 v = p.m_20184_();
        // The wall lies ahead along +z, so the pull is mostly +z with almost no x component.
        assertTrue(v.f_82481_ > 1.0 && Math.abs(v.f_82479_) < 1e-3, v.toString());
        assertTrue(HookLauncherState.isPulling(p));

        Vec3 target = hook.m_20182_().m_82520_(0, -1, -0.4);
        // Puts the player just below and behind the latched hook so the next ticks switch from
        // pulling to holding.
        p.m_6034_(target.f_82479_, target.f_82480_ - 0.9, target.f_82481_ - 0.5);
        host.tick(2);
        assertTrue(p.m_20068_());
        // While held, z is fixed to the target and y to target − 0.9. m_20068_ reads true here and
        // false after release.
        assertEquals(target.f_82481_, p.m_20189_(), 1e-6);
        assertEquals(target.f_82480_ - 0.9, p.m_20186_(), 1e-6);
        assertFalse(HookLauncherState.isPulling(p));
        NetworkHandler.CHANNEL.sendToServer(new C2SHookLauncherHoldRiseIntentPacket(true));
        host.tick(10);
        // Ten ticks of rise intent lift the held player by 0.2 in total.
        assertEquals(target.f_82480_ - 0.9 + 0.2, p.m_20186_(), 1e-6);

        press(p, false);
        host.tick();
        assertTrue(hook.m_213877_());
        assertFalse(p.m_20068_());
        // Release removes the hook and resets the stored hook id to 0.
        assertEquals(0, HookLauncherState.getHookEntityId(p));
        press(p, true);
        host.tick();
        HookLauncherHookEntity again = hook(p);
        assertNotNull(again);
        host.logout(p);
        host.tick();
        // Logging out with a hook out removes that hook on the next tick.
        assertTrue(again.m_213877_());
    }

    @Test
    void afterARelogWithTheHookOutTheLauncherKeepsItsEnergyAndTheFirstPressLaunches() {
        ItemStack held = launcher(100_000);
        ServerPlayer p = player(held);
        press(p, true);
        host.tick();
        assertNotNull(hook(p));
        host.logout(p);
        host.tick();
        ServerPlayer back = host.login(p.m_36316_());
        // The same ItemStack object goes back into the hand, so its Energy tag shows whether the
        // relog cost anything.
        back.m_8061_(EquipmentSlot.MAINHAND, held);
        IStamina.get(back).set(1_000_000);
        int e = energy(held);
        host.tick(10);
        // Ten ticks after the relog the energy is unchanged, so the hook left out before logout
        // causes no drain.
        assertEquals(e, energy(held));
        press(back, true);
        host.tick();
        assertNotNull(hook(back));
    }

    @Test
    void maxLengthUpgradesRaiseRangeAndSpeed() {
        // No wall is built, so both hooks fly until they reach their range.
        ServerPlayer base = player(launcher(100_000), false);
        ServerPlayer upgraded = player(launcher(100_000, ModItems.HL_MAX_LENGTH_UPGRADE_3.get()), false);
        press(base, true);
        press(upgraded, true);
        host.tick();
        assertEquals(2.0, hook(base).m_20184_().m_82553_(), 1e-6);
        // Base hook speed is 2.0 per tick. Max length upgrade 3 multiplies it by 1.45, giving 2.9.
        assertEquals(2.0 * 1.45, hook(upgraded).m_20184_().m_82553_(), 1e-6);
        double[] retractedAt = new double[2];
        for (int i = 0; i < 60; i++) {
            host.tick();
            ServerPlayer[] ps = {base, upgraded};
            for (int k = 0; k < 2; k++) {
                HookLauncherHookEntity h = hook(ps[k]);
                // Records, once per player, the hook's distance plus 1.2 on the first tick it
                // reports retracting.
                if (retractedAt[k] == 0 && h != null && h.isRetracting()) retractedAt[k] = h.m_20182_().m_82554_(ps[k].m_20182_()) + 1.2;
            }
        }
        assertTrue(retractedAt[0] > 48 && retractedAt[0] <= 48 + 2.0, "base " + retractedAt[0]);
        // The allowed overshoot is one tick of travel: 2.0 past the base range of 48, and 2.9 past
        // the upgraded range of 84.
        assertTrue(retractedAt[1] > 84 && retractedAt[1] <= 84 + 2.9, "upgraded " + retractedAt[1]);
    }

    @Test
    void theEnderUpgradeTeleportsToTheAnchorAndSendsTheEffect() throws Exception {
        ServerPlayer p = player(launcher(100_000, ModItems.HL_ENDER_UPGRADE.get()));
        Vec3 from = p.m_20182_();
        press(p, true);
        HookLauncherHookEntity hook = null;
        // Ticks until the player has moved past z 1, or gives up after 20 ticks.
        for (int i = 0; i < 20 && p.m_20189_() < 1; i++) {
            host.tick();
            hook = hook(p);
        }
        // The player ends 0.5 short of z 9.999, just in front of the wall at z 10.
        assertEquals(9.999 - 0.5, p.m_20189_(), 1e-6);
        assertTrue(hook.isRetracting() || hook.m_213877_());
        Field queue = HookLauncherEnderFxClient.class.getDeclaredField("QUEUE");
        queue.setAccessible(true);
        // QUEUE is private, so the newest queued effect is read by reflection.
        Object fx = ((Deque<?>) queue.get(null)).peekLast();
        assertNotNull(fx);
        assertEquals(0, from.m_82554_((Vec3) field(fx, "from")), 1e-9);
        // The effect runs from the starting position to where the player ended up.
        assertEquals(0, p.m_20182_().m_82554_((Vec3) field(fx, "to")), 1e-9);
    }

    @Test
    void energyDrainsWhileActiveAndRunningOutStopsTheHook() {
        ServerPlayer plain = player(launcher(100_000));
        ServerPlayer ergonomic = player(launcher(100_000, ModItems.HL_HANDLES_ERGONOMICS_UPGRADE_3.get()));
        press(plain, true);
        press(ergonomic, true);
        host.tick();
        int a = energy(plain.m_21205_()), b = energy(ergonomic.m_21205_());
        host.tick(10);
        assertEquals(50, a - energy(plain.m_21205_()));
        // Over ten ticks the plain launcher drains 50, or 5 per tick. Ergonomics upgrade 3 cuts
        // that to 20, or 2 per tick.
        assertEquals(20, b - energy(ergonomic.m_21205_()));
        press(plain, false);
        int c = energy(plain.m_21205_());
        host.tick(10);
        // After release, energy stays the same for ten ticks.
        assertEquals(c, energy(plain.m_21205_()));

        // 520 covers the 500 launch cost and the first tick's 5, leaving 15, which runs out within
        // the next few ticks.
        ServerPlayer poor = player(launcher(520));
        press(poor, true);
        host.tick();
        HookLauncherHookEntity hook = hook(poor);
        assertNotNull(hook);
        host.tick(5);
        assertFalse(HookLauncherState.isActive(poor));
        // Once energy runs out, the state turns inactive and the hook is either retracting or
        // removed.
        assertTrue(hook.isRetracting() || hook.m_213877_());
    }

    private static ServerPlayer player(ItemStack held) {
        return player(held, true);
    }

    private static ServerPlayer player(ItemStack held, boolean wall) {
        // Takes the next lane and advances the counter.
        int lane = 4 * lanes++;
        ServerPlayer p = host.login("P" + lane);
        p.m_6034_(lane + 0.5, 64, 0.5);
        p.m_8061_(EquipmentSlot.MAINHAND, held);
        IStamina.get(p).set(1_000_000);
        // The local client player also gets stamina, since keybind-driven tests act through it.
        IStamina.get(Minecraft.m_91087_().f_91074_).set(1_000_000);
        // Builds a column of blocks at z 10 from y 55 to 74 in this player's lane, which the hook
        // latches onto.
        for (int y = 55; wall && y < 75; y++) p.m_9236_().m_7731_(new BlockPos(lane, y, 10), Blocks.f_50083_.m_49966_(), 3);
        return p;
    }

    private static ItemStack launcher(int energy, Item... upgrades) {
        ItemStack s = new ItemStack(ModItems.HOOK_LAUNCHER.get());
        s.m_41784_().m_128405_("Energy", energy);
        ListTag augments = new ListTag();
        // Each upgrade item is saved as a tag into the Augments list.
        for (Item u : upgrades) augments.add(new ItemStack(u).m_41739_(new CompoundTag()));
        s.m_41784_().m_128365_("Augments", augments);
        return s;
    }

    private static void press(ServerPlayer p, boolean down) {
        SimpleChannel.clientPlayer = p;
        NetworkHandler.CHANNEL.sendToServer(new C2SUseHookLauncherPacket(down));
    }

    private static HookLauncherHookEntity hook(ServerPlayer p) {
        // Looks the hook up by the id stored in HookLauncherState. The result is null when nothing
        // has that id.
        return (HookLauncherHookEntity) p.m_9236_().m_6815_(HookLauncherState.getHookEntityId(p));
    }

    private static HookLauncherHookEntity tickUntilLatched(ServerPlayer p) {
        for (int i = 0; i < 20; i++) {
            host.tick();
            HookLauncherHookEntity h = hook(p);
            if (h != null && h.getModeSynced() == HookLauncherHookEntity.Mode.LATCHED) return h;
        }
        // Fails the test if the hook has not latched after 20 ticks.
        throw new AssertionError("the hook never latched");
    }

    private static int energy(ItemStack s) {
        // Reads the launcher's charge straight from its Energy tag.
        return s.m_41783_().m_128451_("Energy");
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
