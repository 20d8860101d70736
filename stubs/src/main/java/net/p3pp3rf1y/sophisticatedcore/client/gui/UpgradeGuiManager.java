// Stand-in for Sophisticated Core: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedcore.client.gui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.p3pp3rf1y.sophisticatedcore.client.gui.utils.Position;
import net.p3pp3rf1y.sophisticatedcore.common.gui.UpgradeContainerBase;
import net.p3pp3rf1y.sophisticatedcore.common.gui.UpgradeContainerType;
import net.p3pp3rf1y.sophisticatedcore.upgrades.IUpgradeWrapper;

public class UpgradeGuiManager {
    private static final Map<UpgradeContainerType<?, ?>, ITabFactory<?, ?>> UPGRADE_TABS = new ConcurrentHashMap<>();

    public static <W extends IUpgradeWrapper, C extends UpgradeContainerBase<W, C>, T extends UpgradeSettingsTab<C>> void registerTab(UpgradeContainerType<W, C> containerType, ITabFactory<C, T> tabFactory) {
        // Factories are only put into the map here and nothing in this stub reads them back,
        // unlike Sophisticated Core, which builds an upgrade's settings tab from the factory
        // registered for its container type.
        UPGRADE_TABS.put(containerType, tabFactory);
    }

    public interface ITabFactory<C extends UpgradeContainerBase<?, ?>, T extends UpgradeSettingsTab<C>> {
        T create(C container, Position position, StorageScreenBase<?> screen);
    }
}
