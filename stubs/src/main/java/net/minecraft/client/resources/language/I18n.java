// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.resources.language;

import java.util.IllegalFormatException;

public class I18n {
    public static String m_118938_(String key, Object... args) {
        try {
            return String.format(key, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + key;
        }
    }
}
