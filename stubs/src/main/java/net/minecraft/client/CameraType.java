// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON
}
