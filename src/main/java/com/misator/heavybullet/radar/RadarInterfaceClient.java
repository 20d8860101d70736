/*
 * Decides on the client whether the radar minimap and JourneyMap markers are shown, and keeps the
 * radar mode and on/active flags in a config file. cachePlayerState is the driver: its first call
 * loads the file and pushes the saved values into PlatformEventListener. Each call then checks for
 * a charged radar interface (Curios slots first, then the inventory's f_35974_ list) and a PASSIVE
 * or ACTIVE mode. It shows or hides the minimap and markers and writes the file back. File errors
 * are silently ignored.
 */
package com.misator.heavybullet.radar;

import com.misator.heavybullet.ModItems;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;

public class RadarInterfaceClient {
    /**
     * Tracks whether the minimap is shown, so displayMinimap and removeMinimap run only when the
     * state actually flips.
     */
    private static boolean isDrawingMap = false;
    private static boolean initializedMapState = false;
    private static RadarScanMode cachedMode = RadarScanMode.OFF;
    private static RadarClientSavedData persistentRadarData = null;
    /**
     * Set once the first load has been attempted, so a missing or unreadable file is not retried
     * on every call.
     */
    private static boolean persistentLoaded = false;

    private static final String CLIENT_FILE = "heavybullet_radar_client.dat";

    /**
     * Returns true at the first stack that is the radar interface item with energy above zero,
     * searching Curios results before the inventory list; the test is the same one isValidRadar
     * applies.
     */
    public static boolean hasRadarInterfaceWithEnergy(Player player) {
        if (player == null) return false;
        var curios = CuriosApi.getCuriosHelper().findCurios(player, (Item) ModItems.RADAR_INTERFACE.get());
        for (var cur : curios) {
            ItemStack stack = cur.stack();
            if (!stack.m_41619_() && stack.m_41720_() == ModItems.RADAR_INTERFACE.get() && getEnergyStored(stack) > 0) {
                return true;
            }
        }
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (!stack.m_41619_() && stack.m_41720_() == ModItems.RADAR_INTERFACE.get() && getEnergyStored(stack) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same search order and test as hasRadarInterfaceWithEnergy, but returns the matching stack,
     * or ItemStack.f_41583_ when none qualifies or the player is null.
     */
    public static ItemStack findFirstRadarWithEnergy(Player player) {
        if (player == null) return ItemStack.f_41583_;
        var curios = CuriosApi.getCuriosHelper().findCurios(player, (Item) ModItems.RADAR_INTERFACE.get());
        for (var cur : curios) {
            ItemStack stack = cur.stack();
            if (!stack.m_41619_() && stack.m_41720_() == ModItems.RADAR_INTERFACE.get() && getEnergyStored(stack) > 0) {
                return stack;
            }
        }
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (!stack.m_41619_() && stack.m_41720_() == ModItems.RADAR_INTERFACE.get() && getEnergyStored(stack) > 0) {
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }

    public static void cachePlayerState(Player player) {
        if (!persistentLoaded) {
            loadPersistentRadarData();
            persistentLoaded = true;
        }
        boolean validRadar = hasRadarInterfaceWithEnergy(player);
        // Read after the load so that a mode restored from the file already applies on the first
        // call.
        cachedMode = PlatformEventListener.getGlobalRadarMode();
        boolean correctMode = cachedMode == RadarScanMode.PASSIVE || cachedMode == RadarScanMode.ACTIVE;

        if (validRadar && correctMode) {
            if (!isDrawingMap) {
                RadarMinimapController.displayMinimap(player);
                isDrawingMap = true;
            }
            // JourneyMap marker calls are made only when isClient confirms the client
            // distribution.
            if (isClient()) {
                RadarJourneyMapPlugin.validateMarkers();
                ensureRadarMarkerInstance();
            }
            initializedMapState = true;
            // Both branches save on every call, so the file always reflects
            // PlatformEventListener's current values.
            savePersistentRadarData();
        } else {
            if (isDrawingMap) {
                RadarMinimapController.removeMinimap(player);
                isDrawingMap = false;
            }
            if (isClient()) {
                RadarJourneyMapPlugin.removeAllShipMarkers();
                ensureRadarMarkerInstance();
                // An empty list clears every radar marker that is currently shown.
                RadarMarker.INSTANCE.updateRadarMarkers(new ArrayList<>());
            }
            initializedMapState = false;
            savePersistentRadarData();
        }
    }

    private static void loadPersistentRadarData() {
        try {
            File file = new File(Minecraft.m_91087_().f_91069_, "config/" + CLIENT_FILE);
            if (file.exists()) {
                try (FileInputStream fis = new FileInputStream(file)) {
                    CompoundTag tag = NbtIo.m_128939_(fis);
                    persistentRadarData = RadarClientSavedData.load(tag);
                    if (persistentRadarData != null) {
                        PlatformEventListener.setGlobalRadarMode(persistentRadarData.getGlobalRadarMode());
                        PlatformEventListener.restoreOnActive(persistentRadarData.isOn(), persistentRadarData.isActive());
                    }
                }
            }
        } catch (Exception e) {}
    }

    private static void savePersistentRadarData() {
        try {
            // Created on demand when nothing was loaded, and reused by later saves.
            if (persistentRadarData == null) persistentRadarData = new RadarClientSavedData();
            persistentRadarData.setGlobalRadarMode(PlatformEventListener.getGlobalRadarMode());
            persistentRadarData.setOn(PlatformEventListener.isOn());
            persistentRadarData.setActive(PlatformEventListener.isActive());
            File dir = new File(Minecraft.m_91087_().f_91069_, "config");
            // Creates the config directory first so that opening the output stream does not fail
            // when it is absent.
            dir.mkdirs();
            File file = new File(dir, CLIENT_FILE);
            CompoundTag tag = new CompoundTag();
            persistentRadarData.m_7176_(tag);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                NbtIo.m_128947_(tag, fos);
            }
        } catch (Exception e) {}
    }

    /**
     * Reads FMLEnvironment.dist by reflection and compares its text with "CLIENT"; if the class or
     * field cannot be reached, the result is false and marker work is skipped.
     */
    private static boolean isClient() {
        try {
            Class<?> envClass = Class.forName("net.minecraftforge.fml.loading.FMLEnvironment");
            Object distObj = envClass.getField("dist").get(null);
            return distObj.toString().equals("CLIENT");
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void ensureRadarMarkerInstance() {
        if (RadarMarker.INSTANCE == null) {
            RadarMarker.INSTANCE = new RadarMarker();
        }
    }

    public static boolean isValidRadar(ItemStack radar) {
        return !radar.m_41619_() && radar.m_41720_() == ModItems.RADAR_INTERFACE.get() && getEnergyStored(radar) > 0;
    }

    public static boolean isDrawingMap() { return isDrawingMap; }
    public static void setIsDrawingMap(boolean state) { isDrawingMap = state; }
    public static boolean isInitializedMapState() { return initializedMapState; }
    public static void setInitializedMapState(boolean state) { initializedMapState = state; }
    public static RadarScanMode getCachedMode() { return cachedMode; }

    /**
     * Energy is the "Energy" int in the stack's tag; a null stack or a missing tag gives 0, and
     * negatives are clamped, so a stored -5 reads as 0 and counts as uncharged.
     */
    public static int getEnergyStored(ItemStack stack) {
        if (stack == null) return 0;
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return 0;
        return Math.max(0, tag.m_128451_("Energy"));
    }
}
