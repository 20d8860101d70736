// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * The respawn button only deactivates itself and the title-screen button does nothing, unlike
 * Minecraft, which respawns the player or leaves the world.
 */
public class DeathScreen extends Screen {
    private int delayTicker;
    private final boolean hardcore;
    private final List<Button> exitButtons = new ArrayList<>();

    public DeathScreen(Component causeOfDeath, boolean hardcore) {
        super(Component.m_237115_(hardcore ? "deathScreen.title.hardcore" : "deathScreen.title"));
        this.hardcore = hardcore;
    }

    @Override
    protected void m_7856_() {
        delayTicker = 0;
        exitButtons.clear();
        Component respawn = Component.m_237115_(hardcore ? "deathScreen.spectate" : "deathScreen.respawn");
        exitButtons.add(m_142416_(Button.m_253074_(respawn, b -> b.f_93623_ = false).m_252987_(f_96543_ / 2 - 100, f_96544_ / 4 + 72, 200, 20).m_253136_()));
        exitButtons.add(m_142416_(Button.m_253074_(Component.m_237115_("deathScreen.titleScreen"), b -> {
        }).m_252987_(f_96543_ / 2 - 100, f_96544_ / 4 + 96, 200, 20).m_253136_()));
        setButtonsActive(false);
    }

    @Override
    public boolean m_6913_() {
        return false;
    }

    @Override
    public void m_86600_() {
        if (++delayTicker == 20) setButtonsActive(true);
    }

    private void setButtonsActive(boolean active) {
        for (Button b : exitButtons) b.f_93623_ = active;
    }
}
