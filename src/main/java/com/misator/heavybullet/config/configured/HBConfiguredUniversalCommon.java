/*
 * Presents the heavybullet COMMON config to Configured as a one-level, read-only tree. The
 * constructor builds the root once by reflecting over the public fields of ModConfigHandler.COMMON
 * and wrapping each Forge config value in a ValueNode. Each node holds a SimpleValue that reads
 * the live value through suppliers. Setters, update, restore and loadWorldConfig do nothing, and
 * isReadOnly returns true. Errors while reading a field are swallowed, so that field is simply
 * left out.
 */
package com.misator.heavybullet.config.configured;

import com.mrcrayfish.configured.api.ConfigType;
import com.mrcrayfish.configured.api.IConfigEntry;
import com.mrcrayfish.configured.api.IConfigValue;
import com.mrcrayfish.configured.api.IModConfig;
import com.misator.heavybullet.config.ModConfigHandler;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraftforge.common.ForgeConfigSpec;

import org.jetbrains.annotations.Nullable;

/**
 * Универсальный read-only вид общего конфига.
 * Обходим публичные поля ModConfigHandler.Common:
 * - корень содержит все обнаруженные ForgeConfigSpec.*Value;
 * - значения берём через Supplier (get/def), запись — no-op.
 */
final class HBConfiguredUniversalCommon implements IModConfig {
    private final String modId;
    private final RootEntry root;

    HBConfiguredUniversalCommon(String modId) {
        // A null mod id falls back to "heavy_bullet".
        this.modId = modId != null ? modId : "heavy_bullet";
        // The set of entries is fixed here, but the values stay live because each one is read
        // through a supplier on every call.
        this.root = buildRoot();
    }

    @Override public IConfigEntry getRoot() { return root; }
    @Override public ConfigType getType() { return ConfigType.UNIVERSAL; }
    @Override public String getFileName() { return "Common"; }
    @Override public String getModId() { return modId; }
    @Override public boolean isReadOnly() { return true; }
    @Override public void loadWorldConfig(Path path, java.util.function.Consumer<IModConfig> consumer) {}
    @Override public void update(IConfigEntry entry) { /* read-only */ }

    // ===== Построение корня =====

    private RootEntry buildRoot() {
        List<IConfigEntry> children = new ArrayList<>();
        try {
            ModConfigHandler.Common common = ModConfigHandler.COMMON;
            // Обходим публичные поля объекта Common и добавляем любые ForgeConfigSpec.*Value
            for (Field f : common.getClass().getFields()) {
                try {
                    Object v = f.get(common);
                    // IntValue, DoubleValue and BooleanValue are subclasses of ConfigValue, so
                    // they must be tested before the generic branch; otherwise they would be shown
                    // as strings.
                    if (v instanceof ForgeConfigSpec.IntValue iv) {
                        children.add(new ValueNode(f.getName(), new SimpleValue<>(iv::get, iv::getDefault, null, ignored -> {}, Integer.class)));
                    } else if (v instanceof ForgeConfigSpec.DoubleValue dv) {
                        children.add(new ValueNode(f.getName(), new SimpleValue<>(dv::get, dv::getDefault, null, ignored -> {}, Double.class)));
                    } else if (v instanceof ForgeConfigSpec.BooleanValue bv) {
                        children.add(new ValueNode(f.getName(), new SimpleValue<>(bv::get, bv::getDefault, null, ignored -> {}, Boolean.class)));
                    } else if (v instanceof ForgeConfigSpec.ConfigValue<?> cv) {
                        // обобщённый путь для prim/enum/list — показываем строковое представление (read-only)
                        Supplier<String> sup = () -> {
                            Object cur = cv.get();
                            return String.valueOf(cur);
                        };
                        children.add(new ValueNode(f.getName(), new SimpleValue<>(sup, () -> String.valueOf(cv.getDefault()), null, newValue -> {}, String.class)));
                    }
                } catch (Throwable ignored) {}
            }
            // отсортируем по имени поля
            children.sort((a,b) -> a.getEntryName().compareToIgnoreCase(b.getEntryName()));
        } catch (Throwable ignored) {}
        return new RootEntry("Heavy Bullet: Common", children);
    }

    // ===== Вспомогательные классы =====

    private static final class RootEntry implements IConfigEntry {
        private final String name;
        private final List<IConfigEntry> children;

        RootEntry(String name, List<IConfigEntry> children) {
            this.name = name != null ? name : "Common";
            // getChildren hands out a fresh mutable copy, so callers can change their list without
            // touching this one.
            this.children = children != null ? List.copyOf(children) : List.of();
        }

        @Override public String getEntryName() { return name; }
        @Override public List<IConfigEntry> getChildren() { return new ArrayList<>(children); }
        @Override public boolean isRoot() { return true; }
        @Override public boolean isLeaf() { return false; }
        @Override public @Nullable IConfigValue<?> getValue() { return null; }
        @Override public @Nullable Component getTooltip() { return null; }
        @Override public @Nullable String getTranslationKey() { return null; }
    }

    /**
     * A leaf entry with no children; it exposes one IConfigValue under the field name.
     */
    private static final class ValueNode<T> implements IConfigEntry {
        private final String name;
        private final IConfigValue<T> value;

        ValueNode(String name, IConfigValue<T> value) {
            this.name = name;
            this.value = value;
        }

        @Override public String getEntryName() { return name; }
        @Override public List<IConfigEntry> getChildren() { return Collections.emptyList(); }
        @Override public boolean isRoot() { return false; }
        @Override public boolean isLeaf() { return true; }
        @Override public IConfigValue<?> getValue() { return value; }
        @Override public @Nullable Component getTooltip() { return null; }
        @Override public @Nullable String getTranslationKey() { return null; }
    }

    private static final class SimpleValue<T> implements IConfigValue<T> {
        private final Supplier<T> getter;
        private final Supplier<T> defGetter;
        private final String translationKey;
        private final Consumer<T> setterNoop;
        private final Class<T> type;
        /**
         * The value captured at construction, when the root was built; isChanged compares against
         * it, so it reports true once the config differs from that moment.
         */
        private final T initialSnapshot;

        SimpleValue(Supplier<T> getter, Supplier<T> defaultGetter, String translationKey, Consumer<T> setterNoop, Class<T> type) {
            this.getter = getter;
            // Without a default getter, the default falls back to the current value, so isDefault
            // compares the value with itself.
            this.defGetter = defaultGetter != null ? defaultGetter : getter;
            this.translationKey = translationKey;
            this.setterNoop = setterNoop != null ? setterNoop : (x -> {}); // read-only
            this.type = type;
            this.initialSnapshot = safeGet(getter);
        }

        @Override public T get() { return safeGet(getter); }
        @Override public T getDefault() { return safeGet(defGetter); }
        @Override public void set(T value) { setterNoop.accept(value); } // no-op
        /**
         * Every value is accepted because set never stores anything.
         */
        @Override public boolean isValid(T value) { return true; }
        @Override public boolean isDefault() {
            T cur = safeGet(getter);
            T def = safeGet(defGetter);
            // Objects.equals treats two nulls as equal, so if both reads fail the entry still
            // counts as default.
            return Objects.equals(cur, def);
        }
        @Override public boolean isChanged() {
            T cur = safeGet(getter);
            return !Objects.equals(cur, initialSnapshot);
        }
        @Override public void restore() { /* no-op */ }
        @Override public @Nullable Component getComment() { return null; }
        @Override public @Nullable String getTranslationKey() { return translationKey; }
        @Override public @Nullable Component getValidationHint() { return null; }
        /**
         * The name is the type's simple name, such as "Integer", or "value" when no type was
         * given.
         */
        @Override public String getName() { return type != null ? type.getSimpleName() : "value"; }
        @Override public void cleanCache() { /* нет кэша */ }
        @Override public boolean requiresWorldRestart() { return false; }
        @Override public boolean requiresGameRestart() { return false; }

        private T safeGet(Supplier<T> s) {
            // Any Throwable from the supplier becomes null, so get, getDefault and the snapshot
            // may be null.
            try { return s.get(); } catch (Throwable t) { return null; }
        }
    }
}
