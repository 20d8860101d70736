// Stand-in for Brigadier: only the members this mod calls.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
