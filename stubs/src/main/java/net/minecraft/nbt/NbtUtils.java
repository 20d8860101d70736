// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.nbt;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;

public final class NbtUtils {
    private NbtUtils() {}

    public static CompoundTag m_129224_(BlockPos pos) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("X", pos.m_123341_());
        tag.m_128405_("Y", pos.m_123342_());
        tag.m_128405_("Z", pos.m_123343_());
        return tag;
    }

    public static BlockPos m_129239_(CompoundTag tag) {
        return new BlockPos(tag.m_128451_("X"), tag.m_128451_("Y"), tag.m_128451_("Z"));
    }

    /**
     * Writes only Name and Id; Minecraft also writes any profile properties under Properties.
     */
    public static CompoundTag m_129230_(CompoundTag tag, GameProfile profile) {
        if (profile.getName() != null && !profile.getName().isEmpty()) tag.m_128359_("Name", profile.getName());
        if (profile.getId() != null) tag.m_128362_("Id", profile.getId());
        return tag;
    }
}
