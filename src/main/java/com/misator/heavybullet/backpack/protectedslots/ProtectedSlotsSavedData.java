/*
 * Holds the level-wide selector set that ProtectedSlotsManager edits and merges with config
 * defaults. It is saved as a list of strings under "selectors" and rebuilt by load.
 */
package com.misator.heavybullet.backpack.protectedslots;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class ProtectedSlotsSavedData extends SavedData {

    /**
     * Insertion-ordered and free of duplicates, so addSelector and removeSelector report whether
     * anything changed, and getSelectors hands out copies.
     */
    private final Set<String> selectors = new LinkedHashSet<>();

    public Set<String> getSelectors() {
        return new LinkedHashSet<>(selectors);
    }

    public boolean addSelector(String s) {
        return selectors.add(s);
    }

    public boolean removeSelector(String s) {
        return selectors.remove(s);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        // Writing in set order means the saved list keeps insertion order across save and load.
        for (String s : selectors) {
            list.add(StringTag.m_129297_(s));
        }
        tag.m_128365_("selectors", list);
        return tag;
    }

    public static ProtectedSlotsSavedData load(CompoundTag tag) {
        ProtectedSlotsSavedData data = new ProtectedSlotsSavedData();
        // 8 = string tag
        ListTag list = tag.m_128437_("selectors", 8);
        for (int i = 0; i < list.size(); i++) {
            data.selectors.add(list.m_128778_(i));
        }
        return data;
    }

    public static ProtectedSlotsSavedData get(ServerLevel level) {
        return level.m_8895_()
                .m_164861_(
                        ProtectedSlotsSavedData::load,
                        ProtectedSlotsSavedData::new,
                        ProtectedSlotsManager.PERSISTENT_KEY
                );
    }
}
