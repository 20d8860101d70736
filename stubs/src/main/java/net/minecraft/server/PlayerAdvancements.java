// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.server;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;

public class PlayerAdvancements {
    private void m_135985_(Advancement advancement, AdvancementProgress progress) {
    }
}
