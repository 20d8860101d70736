/*
 * Holds the client radar's scan mode and its on and active flags, and turns them into and out of
 * an NBT compound tag. Each setter stores its value and then calls m_77762_, while load fills a
 * fresh instance's fields directly without those calls.
 */
package com.misator.heavybullet.radar;

public class RadarClientSavedData extends net.minecraft.world.level.saveddata.SavedData {
    private RadarScanMode globalRadarMode = RadarScanMode.OFF;
    private boolean isOn = false;
    private boolean isActive = false;

    public RadarScanMode getGlobalRadarMode() {
        return globalRadarMode;
    }
    public void setGlobalRadarMode(RadarScanMode mode) {
        this.globalRadarMode = mode;
        m_77762_();
    }

    public boolean isOn() { return isOn; }
    public void setOn(boolean on) { this.isOn = on; m_77762_(); }
    public boolean isActive() { return isActive; }
    public void setActive(boolean active) { this.isActive = active; m_77762_(); }

    @Override
    public net.minecraft.nbt.CompoundTag m_7176_(net.minecraft.nbt.CompoundTag tag) {
        // The mode is stored as its ordinal, so saved files depend on the declaration order of
        // RadarScanMode constants; reordering them changes what old files load as.
        tag.m_128405_("globalRadarMode", globalRadarMode.ordinal());
        tag.m_128379_("isOn", isOn);
        tag.m_128379_("isActive", isActive);
        return tag;
    }

    public static RadarClientSavedData load(net.minecraft.nbt.CompoundTag tag) {
        RadarClientSavedData data = new RadarClientSavedData();
        // The stored number indexes values() directly, so a number outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        data.globalRadarMode = RadarScanMode.values()[tag.m_128451_("globalRadarMode")];
        data.isOn = tag.m_128471_("isOn");
        data.isActive = tag.m_128471_("isActive");
        return data;
    }
}
