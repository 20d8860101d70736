// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft;

public enum ChatFormatting {
    DARK_AQUA, DARK_GRAY, BLUE, GREEN, AQUA, RED, GOLD, GRAY, YELLOW, WHITE, BOLD
}
