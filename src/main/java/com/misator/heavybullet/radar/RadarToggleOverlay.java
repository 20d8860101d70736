/*
 * Supplies a JourneyMap overlay button for the radar that flips an in-memory on/off flag on each
 * press and mirrors it to the button's toggled state; it is always enabled, sorts with order 10
 * and ignores map events.
 */
package com.misator.heavybullet.radar;

import journeymap.client.api.IClientAPI;
import journeymap.client.api.display.IThemeButton;
import journeymap.client.api.event.ClientEvent;

/**
 * Простой overlay-компонент для радара, реализующий переключение ON/OFF.
 */
public class RadarToggleOverlay implements RadarOverlay {
    private boolean activated = false;
    private IClientAPI jmAPI;

    @Override
    public void init(IClientAPI jmAPI) {
        this.jmAPI = jmAPI;
    }

    @Override
    public void onToggle(IThemeButton button) {
        // The flag lives only in this object and starts false for each new instance.
        activated = !activated;
        button.setToggled(activated);
    }

    @Override
    public void onJMEvent(ClientEvent event) {
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String getButtonLabel() {
        return "Радар";
    }

    @Override
    public String getButtonIconName() {
        return "grid"; // имя нужной иконки из Journeymap ThemeButton.Icon
    }

    @Override
    public int getOrder() {
        return 10;
    }

    @Override
    public boolean isActivated() {
        return activated;
    }
}
