// Stand-in for Sophisticated Backpacks: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedbackpacks.network;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.simple.SimpleChannel;
import net.p3pp3rf1y.sophisticatedbackpacks.common.gui.BackpackContainer;
import net.p3pp3rf1y.sophisticatedbackpacks.common.gui.BackpackContext;

public class SBPPacketHandler {
    public static final SBPPacketHandler INSTANCE = new SBPPacketHandler();

    // Reaches the server player of this in-process client: a BackpackOpenMessage opens that backpack's container.
    public void sendToServer(Object message) {
        ServerPlayer player = SimpleChannel.clientPlayer;
        if (player == null || !(message instanceof BackpackOpenMessage m)) return;
        BackpackContext.Item context = new BackpackContext.Item(m.handlerName(), m.identifier(), m.slotIndex());
        NetworkHooks.openScreen(player, new MenuProvider() {
            @Override
            public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player p) {
                return new BackpackContainer(id, p, context);
            }

            @Override
            public Component m_5446_() {
                // The title is fixed here; Sophisticated Backpacks shows the backpack item's name.
                return Component.m_237113_("Backpack");
            }
        }, context::toBuffer);
    }
}
