// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ItemProperties {
    private static final Map<Item, Map<ResourceLocation, ClampedItemPropertyFunction>> PROPERTIES = new HashMap<>();

    public static void m_174570_(Item item, ResourceLocation name, ClampedItemPropertyFunction property) {
        // Stored only; nothing here reads these back.
        PROPERTIES.computeIfAbsent(item, k -> new HashMap<>()).put(name, property);
    }
}
