/*
 * Contract for JourneyMap toggle buttons: init receives the client API, onToggle handles clicks,
 * and the getters supply the label, icon, order and toggled state.
 */
package com.misator.heavybullet.radar;

import journeymap.client.api.IClientAPI;
import journeymap.client.api.display.IThemeButton;
import journeymap.client.api.event.ClientEvent;

public interface RadarOverlay {
    void init(IClientAPI jmAPI);
    void onToggle(IThemeButton button);
    void onJMEvent(ClientEvent jmClientEvent);
    boolean isEnabled();
    String getButtonLabel();
    String getButtonIconName();
    int getOrder();
    boolean isActivated();
}
