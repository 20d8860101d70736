/*
 * Tests the dockyard backpack's buttons on a server host that also runs client code, with one
 * shared player and level. Each test places a diamond backpack holding the dockyard upgrade, opens
 * it, and then sends client packets. The PICK and PLACE buttons are checked by whether the
 * backpack is a block in the world or an item on the player's back, and by which kind of backpack
 * context then opens. A second test checks that a blueprint swapped into the dockyard slot comes
 * back when the backpack is reopened. Before each button packet, the stored `_until` deadlines are
 * pushed back so that the next press is not refused.
 */
package com.misator.heavybullet.backpack.dockyard;

import com.misator.heavybullet.ModItems;
import com.misator.heavybullet.TestHost;
import com.misator.heavybullet.network.C2SDockyardBackpackButtonPacket;
import com.misator.heavybullet.network.C2SInteractDockyardBlueprintSlotPacket;
import com.misator.heavybullet.network.NetworkHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.StandInHost;
import net.minecraftforge.registries.ForgeRegistries;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackBlockEntity;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackItem;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.BackpackWrapper;
import net.p3pp3rf1y.sophisticatedbackpacks.common.gui.BackpackContainer;
import net.p3pp3rf1y.sophisticatedbackpacks.common.gui.BackpackContext;
import net.p3pp3rf1y.sophisticatedbackpacks.init.ModBlocks;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DockyardBackpackButtonTest {
    static StandInHost host;
    static ServerPlayer alex;
    static ServerLevel level;

    /**
     * One host and one player are shared by both tests, so each test uses its own block position
     * to keep the placed backpacks apart.
     */
    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(Dist.CLIENT);
        TestHost.registerOtherMods(ModBlocks.BLOCKS, net.p3pp3rf1y.sophisticatedbackpacks.init.ModItems.ITEMS, nimble.portable_blueprints.init.ModItems.ITEMS);
        alex = host.login("Alex");
        level = alex.m_284548_();
        host.tick();
    }

    private static BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false);
    }

    /**
     * Builds a fresh backpack with the dockyard upgrade in upgrade slot 0 and places it at pos by
     * hand. The hand is then emptied before the block is used, so the click opens the placed
     * backpack's menu and does not place or use an item.
     */
    private static void placeDockyardAndOpenIt(BlockPos pos) {
        ItemStack backpack = new ItemStack(net.p3pp3rf1y.sophisticatedbackpacks.init.ModItems.DIAMOND_BACKPACK.get());
        new BackpackWrapper(backpack).getUpgradeHandler().setStackInSlot(0, new ItemStack(ModItems.DOCKYARD_UPGRADE.get()));
        alex.m_21008_(InteractionHand.MAIN_HAND, backpack);
        ((BackpackItem) backpack.m_41720_()).tryPlace(alex, Direction.UP, new BlockPlaceContext(new UseOnContext(alex, InteractionHand.MAIN_HAND, hit(pos))));
        alex.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        alex.f_8941_.m_7179_(alex, level, ItemStack.f_41583_, InteractionHand.MAIN_HAND, hit(pos));
    }

    /**
     * Every dockyard key ending in "_until" is moved 10,001 ms earlier, one more than ten seconds,
     * so a deadline set just before is already past. Keys starting with "dockyard_status" are
     * skipped, so status timers keep their values. The tag is written back because changing the
     * copy alone would not be seen by the saved data.
     */
    private static void letTenSecondsPass() {
        CompoundTag tag = DockyardSavedData.get(level).getDockyardData(alex.m_20148_());
        for (String k : tag.m_128431_()) if (k.endsWith("_until") && !k.startsWith("dockyard_status")) tag.m_128356_(k, tag.m_128454_(k) - 10_001L);
        DockyardSavedData.get(level).setDockyardData(alex.m_20148_(), tag);
    }

    private static BackpackContext openContext() {
        return ((BackpackContainer) alex.f_36096_).getBackpackContext();
    }

    @Test
    void aPickedBackpackGoesOnTheBackAndReopensAndAPlacedOneOpensAsABlock() {
        BlockPos placed = new BlockPos(2, 0, 0);
        placeDockyardAndOpenIt(placed);
        // The flag and the packed position tell the server which placed block to pick up. The
        // asserts then expect the block cell to be empty, the backpack in "back" curios slot 0,
        // and the open menu switched to an item context.
        NetworkHandler.CHANNEL.sendToServer(new C2SDockyardBackpackButtonPacket(C2SDockyardBackpackButtonPacket.Action.PICK, true, placed.m_121878_()));
        assertTrue(level.m_8055_(placed).m_60795_());
        ItemStack back = CuriosApi.getCuriosInventory(alex).orElse(null).getStacksHandler("back").get().getStacks().getStackInSlot(0);
        assertTrue(back.m_41720_() instanceof BackpackItem);
        assertSame(BackpackContext.ContextType.ITEM_BACKPACK, openContext().getType());

        // A plain block registered as minecraft:stone serves as a wall at (0,1,4). The PLACE
        // request then expects the backpack at (0,1,3), one cell short of the wall along z.
        Block wall = new Block(BlockBehaviour.Properties.m_284310_());
        ForgeRegistries.BLOCKS.register(new ResourceLocation("minecraft", "stone"), wall);
        level.m_7731_(new BlockPos(0, 1, 4), wall.m_49966_(), 3);
        letTenSecondsPass();
        NetworkHandler.CHANNEL.sendToServer(new C2SDockyardBackpackButtonPacket(C2SDockyardBackpackButtonPacket.Action.PLACE, false, 0L));
        BlockPos again = new BlockPos(0, 1, 3);
        assertTrue(level.m_7702_(again) instanceof BackpackBlockEntity);
        assertTrue(CuriosApi.getCuriosInventory(alex).orElse(null).getStacksHandler("back").get().getStacks().getStackInSlot(0).m_41619_());
        // The context is only checked after a tick, since the switch to the block menu is expected
        // then and not straight after the packet.
        host.tick();
        assertSame(BackpackContext.ContextType.BLOCK_BACKPACK, openContext().getType());
        assertEquals(again, openContext().getBackpackPosition(alex));
    }

    @Test
    void aBlueprintSwapsIntoTheDockyardSlotAndStaysWithTheBackpack() {
        BlockPos pos = new BlockPos(-3, 0, 0);
        placeDockyardAndOpenIt(pos);
        ItemStack blueprint = new ItemStack(nimble.portable_blueprints.init.ModItems.BLUEPRINT.get());
        // The blueprint is set as the menu's carried stack, so the slot click below swaps it in
        // and leaves the cursor empty.
        alex.f_36096_.m_142503_(blueprint);
        letTenSecondsPass();
        NetworkHandler.CHANNEL.sendToServer(new C2SInteractDockyardBlueprintSlotPacket(0));
        assertTrue(alex.f_36096_.m_142621_().m_41619_());
        assertSame(blueprint.m_41720_(), DockyardBlueprintClientCache.getSlot(0).m_41720_());

        // A second click with a chain carried puts the chain back on the cursor. So a
        // non-blueprint is not taken, and the blueprint stays in the slot.
        alex.f_36096_.m_142503_(new ItemStack(Items.CHAIN));
        letTenSecondsPass();
        NetworkHandler.CHANNEL.sendToServer(new C2SInteractDockyardBlueprintSlotPacket(0));
        assertSame(Items.CHAIN, alex.f_36096_.m_142621_().m_41720_());

        // The client cache is cleared after the menu closes, so the final assertion only passes if
        // reopening the placed block syncs slot 0 from the server again.
        alex.m_6915_();
        DockyardBlueprintClientCache.setAll(ItemStack.f_41583_, ItemStack.f_41583_);
        alex.f_8941_.m_7179_(alex, level, ItemStack.f_41583_, InteractionHand.MAIN_HAND, hit(pos));
        assertSame(blueprint.m_41720_(), DockyardBlueprintClientCache.getSlot(0).m_41720_());
    }
}
