// Stand-in for Sophisticated Core: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedcore.settings;

import java.util.Map;
import java.util.LinkedHashMap;
import net.p3pp3rf1y.sophisticatedcore.settings.memory.MemorySettingsCategory;
import net.p3pp3rf1y.sophisticatedcore.settings.nosort.NoSortSettingsCategory;

public class SettingsHandler {
    private final Map<Class<?>, Object> typeCategories = new LinkedHashMap<>();

    public SettingsHandler() {
        typeCategories.put(NoSortSettingsCategory.class, new NoSortSettingsCategory());
        typeCategories.put(MemorySettingsCategory.class, new MemorySettingsCategory());
    }

    public <T> T getTypeCategory(Class<T> categoryClazz) {
        return categoryClazz.cast(typeCategories.get(categoryClazz));
    }
}
