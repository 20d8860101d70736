// Stand-in for Configured: only the members this mod calls.
package com.mrcrayfish.configured.api;

import net.minecraft.network.chat.Component;

public interface IConfigValue<T> {
    T get();

    T getDefault();

    void set(T value);

    boolean isValid(T value);

    boolean isDefault();

    boolean isChanged();

    void restore();

    Component getComment();

    String getTranslationKey();

    Component getValidationHint();

    String getName();

    void cleanCache();

    boolean requiresWorldRestart();

    boolean requiresGameRestart();
}
