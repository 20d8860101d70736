package com.misator.heavybullet.client.overlay;

/**
 * Overlay effects; each has its own screen whitelist in the config.
 */
public enum OverlayKind {
    /**
     * Each constant needs its own case in OverlayRegistry.compileFor, or it gets an empty
     * whitelist.
     */
    YBT_TABS,
    RESTRICTED_BUTTONS,
    RESTRICTED_ICONS,
    PROTECTED_FRAMES,
    TRASHSLOT_LAYOUT,
}
