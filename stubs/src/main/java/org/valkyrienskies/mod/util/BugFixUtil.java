// Stand-in for Valkyrien Skies 2: only the members this mod calls.
package org.valkyrienskies.mod.util;

import net.minecraft.world.phys.AABB;

public final class BugFixUtil {
    public static final BugFixUtil INSTANCE = new BugFixUtil();

    private BugFixUtil() {}

    // A box is "too big" when any of its edges is longer than 1000 blocks.
    public boolean isCollisionBoxTooBig(AABB box) {
        return box.m_82362_() > 1000.0 || box.m_82376_() > 1000.0 || box.m_82385_() > 1000.0;
    }
}
