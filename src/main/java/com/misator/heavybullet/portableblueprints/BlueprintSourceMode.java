/*
 * Selects which blueprint storage location a file lookup searches.
 */
package com.misator.heavybullet.portableblueprints;

public enum BlueprintSourceMode {
    PERSONAL,
    SHARED_OWNER,
    SERVER,
    GLOBAL
}
