// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Held in memory by name only; Minecraft's cache also maps ids and saves to disk.
 */
public class GameProfileCache {
    private final Map<String, GameProfile> profilesByName = new ConcurrentHashMap<>();

    public void m_11061_(GameProfile profile) {
        profilesByName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
    }

    public Optional<GameProfile> m_10996_(String name) {
        return Optional.ofNullable(profilesByName.get(name.toLowerCase(Locale.ROOT)));
    }
}
