/*
 * Persists the radar mode and two on/active flags as Minecraft saved data. Each setter marks the
 * data as changed so it gets written, the save override writes three keys, and load reads them
 * back into a new instance.
 */
package com.misator.heavybullet.radar;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Сохраняемый менеджер режима радара через Minecraft SavedData.
 * Можно сохранять как mode, так и isOn/isActive.
 */
public class RadarScanModeManager extends SavedData {
    public enum RadarMode {
        OFF, PASSIVE, ACTIVE
    }

    /**
     * The mode is saved by ordinal, so reordering RadarMode changes what stored numbers mean;
     * ACTIVE is saved as 2.
     */
    private RadarMode currentMode = RadarMode.OFF;
    private boolean isOn = false;
    private boolean isActive = false;

    public RadarMode getCurrentMode() { return currentMode; }
    public void setMode(RadarMode mode) {
        this.currentMode = mode;
        m_77762_();
    }

    public boolean isOn() { return isOn; }
    public void setOn(boolean on) {
        this.isOn = on;
        m_77762_();
    }
    public boolean isActive() { return isActive; }
    public void setActive(boolean active) {
        this.isActive = active;
        m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("mode", currentMode.ordinal());
        tag.m_128379_("isOn", isOn);
        tag.m_128379_("isActive", isActive);
        return tag;
    }

    public static RadarScanModeManager load(CompoundTag tag) {
        RadarScanModeManager data = new RadarScanModeManager();
        try {
            // An out-of-range ordinal such as 5 throws on the array index and falls back to OFF
            // instead of failing the load.
            data.currentMode = RadarMode.values()[tag.m_128451_("mode")];
        } catch (Exception e) {
            data.currentMode = RadarMode.OFF;
        }
        data.isOn = tag.m_128471_("isOn");
        data.isActive = tag.m_128471_("isActive");
        return data;
    }
}
