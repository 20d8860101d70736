/*
 * Tests the player binding upgrade: who may open a bound backpack and when the owner's JourneyMap
 * marker is shown. Two players share one level. Alex binds backpacks through the bind packet while
 * a backpack menu is open. Steve tries to open, break or pick up the bound backpack. The marker is
 * read from the JourneyMap client displays under a key built from Alex's UUID. Messages over the
 * hotbar are read from the packets recorded for a player, so cooldown texts can be checked.
 */
package com.misator.heavybullet.backpack.playerbinding;

import com.misator.heavybullet.ModItems;
import com.misator.heavybullet.TestHost;
import com.misator.heavybullet.network.NetworkHandler;

import java.util.UUID;

import journeymap.client.api.impl.ClientAPI;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.StandInHost;
import net.minecraftforge.network.NetworkHooks;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackItem;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.BackpackWrapper;
import net.p3pp3rf1y.sophisticatedbackpacks.common.gui.BackpackContainer;
import net.p3pp3rf1y.sophisticatedbackpacks.common.gui.BackpackContext;
import net.p3pp3rf1y.sophisticatedbackpacks.init.ModBlocks;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PlayerBindingGuardTest {
    static StandInHost host;
    static ServerPlayer alex;
    static ServerPlayer steve;
    static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(Dist.CLIENT);
        TestHost.registerOtherMods(ModBlocks.BLOCKS, net.p3pp3rf1y.sophisticatedbackpacks.init.ModItems.ITEMS);
        alex = host.login("Alex");
        steve = host.login("Steve");
        level = alex.m_284548_();
        host.tick();
    }

    /**
     * Each call gives a diamond backpack with the binding upgrade in upgrade slot 0 and a new
     * random "contentsUuid". This way each placed or held backpack has its own identity to bind.
     */
    private static ItemStack boundableBackpack() {
        ItemStack backpack = new ItemStack(net.p3pp3rf1y.sophisticatedbackpacks.init.ModItems.DIAMOND_BACKPACK.get());
        new BackpackWrapper(backpack).getUpgradeHandler().setStackInSlot(0, new ItemStack(ModItems.PLAYER_BINDING_UPGRADE.get()));
        backpack.m_41784_().m_128362_("contentsUuid", UUID.randomUUID());
        return backpack;
    }

    private static BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false);
    }

    private static void place(ItemStack backpack, BlockPos pos) {
        alex.m_21008_(InteractionHand.MAIN_HAND, backpack);
        ((BackpackItem) backpack.m_41720_()).tryPlace(alex, Direction.UP, new BlockPlaceContext(new UseOnContext(alex, InteractionHand.MAIN_HAND, hit(pos))));
        alex.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
    }

    /**
     * Uses the block at pos with whatever stack the player holds in the main hand, and returns the
     * game-mode result so that a refusal can be checked.
     */
    private static InteractionResult use(ServerPlayer p, BlockPos pos) {
        return p.f_8941_.m_7179_(p, level, p.m_21205_(), InteractionHand.MAIN_HAND, hit(pos));
    }

    private static boolean markerShown() {
        return ClientAPI.INSTANCE.displays.containsKey("heavybullet_playerbinding:playerbinding_backpack_marker_" + alex.m_20148_());
    }

    /**
     * Takes the text of the last overlay system chat packet sent to p. The reduce keeps the latest
     * match and gives "" if there is none.
     */
    private static String lastOverlay(ServerPlayer p) {
        return p.f_8906_.sent.stream().filter(m -> m instanceof ClientboundSystemChatPacket c && c.overlay())
                .map(m -> ((ClientboundSystemChatPacket) m).content().getString()).reduce("", (a, b) -> b);
    }

    /**
     * Reads the binding id stored in the backpack block entity at pos. It is null once the binding
     * no longer matches.
     */
    private static UUID bindingOf(BlockPos pos) {
        return PlayerBindingAccessGuard.findPlayerBindingIdFromBackpackBlock(level.m_7702_(pos));
    }

    @Test
    void aBoundBackpackBlockOpensOnlyForItsOwnerAndShowsTheOwnerItsMarker() {
        BlockPos pos = new BlockPos(2, 0, 2);
        place(boundableBackpack(), pos);
        use(alex, pos);
        assertTrue(alex.f_36096_ instanceof BackpackContainer);
        // Binding only works while Alex has this backpack open. After that, the saved binding for
        // Alex must equal the id read from the block.
        NetworkHandler.CHANNEL.sendToServer(new PlayerBindingC2SBindPacket());
        assertEquals(PlayerBindingSavedData.getBackpack(level, alex.m_20148_()), bindingOf(pos));
        assertTrue(markerShown());
        alex.m_6915_();
        assertNull(PlayerBindingUpgradeLogic.getOpenContainer(alex));

        // Steve is refused. His open menu stays the same object as his own inventory menu, so no
        // backpack screen was opened for him.
        assertSame(InteractionResult.FAIL, use(steve, pos));
        assertSame(steve.f_36095_, steve.f_36096_);
        host.tick();
        assertTrue(markerShown());

        // The block is used with Alex's m_20260_ flag set, and the menu is then closed. This hides
        // the marker, and the next tick shows it again.
        alex.m_20260_(true);
        use(alex, pos);
        alex.m_20260_(false);
        alex.m_6915_();
        assertFalse(markerShown());
        host.tick();
        assertTrue(markerShown());

        // When Steve's game-mode call on the block returns true, the block is gone and Alex's
        // marker is hidden straight away.
        assertTrue(steve.f_8941_.m_9280_(pos));
        assertFalse(markerShown());
    }

    @Test
    void aRemovedBlockOrAStaleBindingHidesTheMarker() {
        BlockPos pos = new BlockPos(-2, 0, 2);
        placeAndBind(pos);
        host.tick(10);
        assertTrue(markerShown());
        // The marker stays for ten ticks after binding, and is gone within ten ticks after the
        // block is removed without drops.
        level.m_7471_(pos, false);
        host.tick(10);
        assertFalse(markerShown());

        placeAndBind(pos);
        assertTrue(markerShown());
        // Binding Alex to an unrelated random id makes the placed block's binding stale. After one
        // tick, the block reports no binding and the marker is hidden.
        PlayerBindingSavedData.bind(level, alex.m_20148_(), UUID.randomUUID());
        host.tick();
        assertNull(bindingOf(pos));
        assertFalse(markerShown());
        level.m_7471_(pos, false);
    }

    private static void placeAndBind(BlockPos pos) {
        place(boundableBackpack(), pos);
        use(alex, pos);
        NetworkHandler.CHANNEL.sendToServer(new PlayerBindingC2SBindPacket());
        alex.m_6915_();
    }

    @Test
    void aDroppedBoundBackpackWaitsOutTheCooldownForOthersButNotForItsOwner() {
        // The backpack sits in main inventory slot 3, and the item context "main", slot 3 opens
        // that stack as a menu so that it can be bound while held.
        alex.m_150109_().m_6836_(3, boundableBackpack());
        BackpackContext.Item context = new BackpackContext.Item("main", "", 3);
        NetworkHooks.openScreen(alex, new MenuProvider() {
            @Override
            public AbstractContainerMenu m_7208_(int id, Inventory inv, Player p) {
                return new BackpackContainer(id, p, context);
            }

            @Override
            public Component m_5446_() {
                return Component.m_237113_("Backpack");
            }
        }, context::toBuffer);
        NetworkHandler.CHANNEL.sendToServer(new PlayerBindingC2SBindPacket());
        alex.m_6915_();
        ItemStack bound = alex.m_150109_().m_8020_(3);
        assertEquals(PlayerBindingSavedData.getBackpack(level, alex.m_20148_()), PlayerBindingAccessGuard.findPlayerBindingId(bound.m_41783_()));

        alex.m_150109_().m_6836_(3, ItemStack.f_41583_);
        // The bound stack is dropped from a slot that has just been emptied, and as a dropped item
        // it still shows the marker.
        ItemEntity dropped = alex.m_36176_(bound, false);
        assertTrue(markerShown());
        // The value passed to m_32010_ is reset to 0 before each touch, so only the binding rule
        // decides the pickup. Steve's touch leaves the item in the world and ends with an overlay
        // countdown ending "10:00".
        dropped.m_32010_(0);
        dropped.m_6123_(steve);
        assertFalse(dropped.m_213877_());
        assertTrue(lastOverlay(steve).endsWith("10:00"), lastOverlay(steve));

        dropped.m_32010_(0);
        // The owner picks it up at once, which removes the entity and hides the marker.
        dropped.m_6123_(alex);
        assertTrue(dropped.m_213877_());
        assertFalse(markerShown());
    }
}
