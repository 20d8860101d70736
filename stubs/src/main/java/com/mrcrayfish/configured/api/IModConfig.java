// Stand-in for Configured: only the members this mod calls.
package com.mrcrayfish.configured.api;

import java.nio.file.Path;
import java.util.function.Consumer;

public interface IModConfig {
    void update(IConfigEntry entry);

    IConfigEntry getRoot();

    ConfigType getType();

    String getFileName();

    String getModId();

    void loadWorldConfig(Path path, Consumer<IModConfig> result);

    boolean isReadOnly();
}
