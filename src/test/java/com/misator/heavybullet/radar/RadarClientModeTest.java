/*
 * Drives the client side of the radar through a recording JourneyMap button display. It checks
 * what the mode buttons change: the client scan mode, the mode the server holds for the player,
 * the minimap, map markers and the client state file under config. start writes that file before
 * the first tick so the restore can be seen. start also places a radar, binds an interface to it
 * and gives a charged stack taken from it to the client player. The first test then runs in order
 * through restore, toggling, the ACTIVE refusal, an energy cut and a registered ship marker. The
 * second test checks that overlay registration is kept per mode.
 */
package com.misator.heavybullet.radar;

import com.misator.heavybullet.ModBlocks;
import com.misator.heavybullet.ModItems;
import com.misator.heavybullet.TestHost;
import com.misator.heavybullet.shipregistry.ShipRegistryService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Map;

import journeymap.client.api.display.IThemeButton;
import journeymap.client.api.display.ThemeButtonDisplay;
import journeymap.client.api.event.forge.FullscreenDisplayEvent;
import journeymap.client.api.impl.ClientAPI;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.StandInHost;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.mod.common.assembly.ShipAssembler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RadarClientModeTest {
    static StandInHost host;
    static ServerPlayer alex;
    static Minecraft mc;
    static ItemStack radarInterface;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(Dist.CLIENT);
        alex = host.login("Alex");
        mc = Minecraft.m_91087_();
        // The file is written before any tick, so the first tick in start reads it back. It stores
        // OFF as the mode but true for isActive.
        File file = new File(mc.f_91069_, "config/heavybullet_radar_client.dat");
        file.getParentFile().mkdirs();
        CompoundTag saved = new CompoundTag();
        // The mode is stored by ordinal, so reordering RadarScanMode would change what a saved
        // file means.
        saved.m_128405_("globalRadarMode", RadarScanMode.OFF.ordinal());
        saved.m_128379_("isActive", true);
        try (FileOutputStream out = new FileOutputStream(file)) {
            NbtIo.m_128947_(saved, out);
        }
        ServerLevel level = host.server.m_129880_(Level.f_46428_);
        BlockPos pos = new BlockPos(0, 70, 0);
        level.m_7731_(pos, ModBlocks.RADAR.get().m_49966_(), 3);
        ItemStack bound = new ItemStack(ModItems.RADAR_INTERFACE.get());
        alex.m_21008_(InteractionHand.MAIN_HAND, bound);
        bound.m_41720_().m_6225_(new UseOnContext(alex, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false)));
        host.tick();
        // Taken from the bound stack after the bind, so it carries the binding. The test later
        // switches the client's power through this stack's Energy tag.
        radarInterface = bound.m_41777_();
        radarInterface.m_41784_().m_128405_("Energy", 1000);
        mc.f_91074_.m_150109_().f_35974_.set(0, radarInterface);
    }

    /**
     * A ThemeButtonDisplay that records each button's toggle state by label and keeps a runnable
     * to press it, so the test can read and press the buttons the mod adds.
     */
    static final class Buttons implements ThemeButtonDisplay {
        final Map<String, Runnable> presses = new HashMap<>();
        final Map<String, Boolean> toggled = new HashMap<>();

        @Override
        public IThemeButton addThemeToggleButton(String label, String tooltip, String icon, boolean on, IThemeButton.Action press) {
            // The start state is recorded here and each setToggled from the mod overwrites it, so
            // toggled shows the latest state.
            toggled.put(label, on);
            IThemeButton button = new IThemeButton() {
                public void setToggled(boolean t) { toggled.put(label, t); }
                public void setTooltip(String... t) {}
            };
            // Pressing passes this same button to the action, so the mod's setToggled calls reach
            // the map.
            presses.put(label, () -> press.doAction(button));
            return button;
        }

        @Override
        public IThemeButton addThemeButton(String label, String tooltip, String icon, IThemeButton.Action press) {
            // Plain buttons are stored as toggles that start off.
            return addThemeToggleButton(label, tooltip, icon, false, press);
        }

        void press(String label) {
            // Throws NullPointerException for a label the mod did not add.
            presses.get(label).run();
        }
    }

    static Buttons openFullscreenMap() {
        Buttons b = new Buttons();
        // Posting the event makes the mod add its buttons to b. Each call starts from a fresh
        // Buttons, so every state read comes from the mod.
        MinecraftForge.EVENT_BUS.post(new FullscreenDisplayEvent.AddonButtonDisplayEvent(b));
        return b;
    }

    static CompoundTag savedClientFile() throws Exception {
        try (FileInputStream in = new FileInputStream(new File(mc.f_91069_, "config/heavybullet_radar_client.dat"))) {
            // Reads back the state file the client wrote, at the same path used in start.
            return NbtIo.m_128939_(in);
        }
    }

    @Test
    void modeButtonsGateTheMinimapAndTheMapMarkersAndTheStateIsSavedAndRestored() throws Exception {
        // The first client tick (in start) restored the file written before it.
        assertFalse(RadarInterfaceClient.isDrawingMap());
        Buttons buttons = openFullscreenMap();
        assertTrue(buttons.toggled.get("PASSIVE/ACTIVE"), "the saved ACTIVE choice is restored");
        // ON/OFF starts off because the saved mode is OFF.
        assertFalse(buttons.toggled.get("ON/OFF"));

        // The first press turns ACTIVE off, so switching the radar on next selects PASSIVE.
        buttons.press("PASSIVE/ACTIVE");
        buttons.press("ON/OFF");
        assertEquals(RadarScanMode.PASSIVE, RadarJourneyMapPlugin.getCurrentScanMode());
        // The server also records the mode, keyed by the player's UUID.
        assertEquals(RadarScanMode.PASSIVE, RadarModePacket.getPlayerRadarMode(alex.m_20148_()));
        assertTrue(buttons.toggled.get("ON/OFF"));
        assertNotNull(ClientAPI.INSTANCE.displays.get("heavybullet:radar_block"), "the bound radar is put on the map");

        buttons.press("PASSIVE/ACTIVE");
        assertEquals(RadarScanMode.PASSIVE, RadarJourneyMapPlugin.getCurrentScanMode(), "ACTIVE needs a bound radar on a heavy ship");
        // The refused press leaves the toggle off and shows a chat message whose key names the
        // active minimum mass.
        assertFalse(buttons.toggled.get("PASSIVE/ACTIVE"));
        Component refusal = mc.f_91074_.shownMessages.get(mc.f_91074_.shownMessages.size() - 1);
        assertTrue(refusal.toString().contains("heavybullet.radar.error.active_min_mass"), refusal.toString());

        // Ten ticks let the client apply the mode and write the state file.
        host.tick(10);
        assertTrue(RadarInterfaceClient.isDrawingMap());
        assertTrue(RadarJourneyMapPlugin.isMinimapEnabled());
        CompoundTag written = savedClientFile();
        // The file keeps the mode by ordinal, plus separate isOn and isActive flags.
        assertEquals(RadarScanMode.PASSIVE.ordinal(), written.m_128451_("globalRadarMode"));
        assertTrue(written.m_128471_("isOn"));
        assertFalse(written.m_128471_("isActive"));

        // Emptying the client stack's energy drops both sides to OFF, stops the map drawing, saves
        // isOn as false and removes the radar marker.
        radarInterface.m_41784_().m_128405_("Energy", 0);
        host.tick(10);
        assertEquals(RadarScanMode.OFF, RadarJourneyMapPlugin.getCurrentScanMode());
        assertEquals(RadarScanMode.OFF, RadarModePacket.getPlayerRadarMode(alex.m_20148_()));
        assertFalse(RadarInterfaceClient.isDrawingMap());
        assertFalse(savedClientFile().m_128471_("isOn"));
        assertNull(ClientAPI.INSTANCE.displays.get("heavybullet:radar_block"));

        ServerLevel level = host.server.m_129880_(Level.f_46428_);
        Set<BlockPos> blocks = new LinkedHashSet<>();
        for (int dx = 0; dx < 3; dx++) blocks.add(new BlockPos(60 + dx, 64, 0));
        for (BlockPos p : blocks) level.m_7731_(p, ModBlocks.SHIP_REPAIRER_ROTOR.get().m_49966_(), 3);
        ServerShip ship = ShipAssembler.assembleToShip(level, blocks, 1.0);
        // Binds slot 0 of Alex's ship registry to the new ship and names it Flagship; that
        // registration is what brings a ship marker.
        ShipRegistryService.bindSlotToShipId(level, alex.m_20148_(), 0, ship.getId());
        ShipRegistryService.setSlotMeta(level, alex.m_20148_(), 0, "", "", "Flagship");
        // Both the stack from alex.m_21205_() and the client's stack are charged again before the
        // radar is switched back on.
        alex.m_21205_().m_41784_().m_128405_("Energy", 1000);
        radarInterface.m_41784_().m_128405_("Energy", 1000);
        openFullscreenMap().press("ON/OFF");
        Thread.sleep(600); // the interface-only marker update runs at most every 500 ms
        host.tick(10);
        // The ship marker id is the prefix plus the ship id; the failure message lists the ids
        // present.
        assertNotNull(ClientAPI.INSTANCE.displays.get("heavybullet:radar_ship_" + ship.getId()), ClientAPI.INSTANCE.displays.keySet().toString());
    }

    @Test
    void eachModeToggleKeepsItsOwnRegistration() {
        // Registers one toggle per mode, then OFF a second time.
        for (RadarScanMode mode : RadarScanMode.values()) RadarOverlayManager.INSTANCE.registerOverlay(new RadarModeToggleOverlay(mode));
        RadarOverlayManager.INSTANCE.registerOverlay(new RadarModeToggleOverlay(RadarScanMode.OFF));
        // After sorting in enum order exactly one toggle per mode remains, so a second
        // registration for a mode does not add a second entry.
        assertEquals(List.of(RadarScanMode.OFF, RadarScanMode.PASSIVE, RadarScanMode.ACTIVE), RadarOverlayManager.INSTANCE.getOverlays().values().stream()
                .filter(o -> o instanceof RadarModeToggleOverlay).map(o -> ((RadarModeToggleOverlay) o).getMode()).sorted().toList());
    }
}
