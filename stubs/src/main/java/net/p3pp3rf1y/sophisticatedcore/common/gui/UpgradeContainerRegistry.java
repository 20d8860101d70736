// Stand-in for Sophisticated Core: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedcore.common.gui;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;
import net.p3pp3rf1y.sophisticatedcore.upgrades.IUpgradeWrapper;

public class UpgradeContainerRegistry {
    private static final Map<ResourceLocation, UpgradeContainerType<?, ?>> UPGRADE_CONTAINERS = new ConcurrentHashMap<>();

    public static void register(ResourceLocation upgradeName, UpgradeContainerType<?, ?> containerFactory) {
        UPGRADE_CONTAINERS.put(upgradeName, containerFactory);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Optional<UpgradeContainerBase<?, ?>> instantiateContainer(Player player, int containerId, IUpgradeWrapper wrapper) {
        ResourceLocation name = ForgeRegistries.ITEMS.getKey(wrapper.getUpgradeStack().m_41720_());
        UpgradeContainerType type = name == null ? null : UPGRADE_CONTAINERS.get(name);
        return type == null ? Optional.empty() : Optional.of((UpgradeContainerBase<?, ?>) type.create(player, containerId, wrapper));
    }
}
