// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, PASS, FAIL;

    public boolean m_19077_() {
        return this == SUCCESS || this == CONSUME;
    }
}
