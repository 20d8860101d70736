// Stand-in for Configured: only the members this mod calls.
package com.mrcrayfish.configured.api;

public enum ConfigType {
    UNIVERSAL
}
