/*
 * Tests the dockyard blueprint preview button through its stages on a host that runs both sides.
 * An empty slot reports "No blueprint in slot". A server blueprint swapped into slot 0 is
 * previewed on the first press. The next press refuses to build when the player lacks blocks. In
 * creative mode the build starts and returns a ship id, and a further press stops it. Each press
 * first moves the stored `_until` deadlines back so that it is not refused.
 */
package com.misator.heavybullet.backpack.dockyard;

import com.misator.heavybullet.ModItems;
import com.misator.heavybullet.TestHost;
import com.misator.heavybullet.network.C2SDockyardBlueprintPreviewButtonPacket;
import com.misator.heavybullet.network.C2SInteractDockyardBlueprintSlotPacket;
import com.misator.heavybullet.network.NetworkHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.StandInHost;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackItem;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.BackpackWrapper;
import net.p3pp3rf1y.sophisticatedbackpacks.init.ModBlocks;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DockyardPreviewTest {
    static StandInHost host;
    static ServerPlayer alex;
    static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(Dist.CLIENT);
        TestHost.registerOtherMods(ModBlocks.BLOCKS, net.p3pp3rf1y.sophisticatedbackpacks.init.ModItems.ITEMS, nimble.portable_blueprints.init.ModItems.ITEMS);
        alex = host.login("Alex");
        level = alex.m_284548_();
        host.tick();
    }

    /**
     * Moves every non-status "_until" deadline back by 10,001 ms so that the next button press
     * counts as a new click.
     */
    private static void letTenSecondsPass() {
        CompoundTag tag = DockyardSavedData.get(level).getDockyardData(alex.m_20148_());
        for (String k : tag.m_128431_()) if (k.endsWith("_until") && !k.startsWith("dockyard_status")) tag.m_128356_(k, tag.m_128454_(k) - 10_001L);
        DockyardSavedData.get(level).setDockyardData(alex.m_20148_(), tag);
    }

    @Test
    void aBlueprintIsPreviewedThenBuiltWhenMaterialsAllowAndTheBuildCanBeStopped() {
        // Places a diamond backpack with the dockyard upgrade in upgrade slot 0 at (3,0,3), then
        // uses it with an empty hand so its menu is open for the packets below.
        BlockPos pos = new BlockPos(3, 0, 3);
        ItemStack backpack = new ItemStack(net.p3pp3rf1y.sophisticatedbackpacks.init.ModItems.DIAMOND_BACKPACK.get());
        new BackpackWrapper(backpack).getUpgradeHandler().setStackInSlot(0, new ItemStack(ModItems.DOCKYARD_UPGRADE.get()));
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false);
        alex.m_21008_(InteractionHand.MAIN_HAND, backpack);
        ((BackpackItem) backpack.m_41720_()).tryPlace(alex, Direction.UP, new BlockPlaceContext(new UseOnContext(alex, InteractionHand.MAIN_HAND, hit)));
        alex.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        alex.f_8941_.m_7179_(alex, level, ItemStack.f_41583_, InteractionHand.MAIN_HAND, hit);

        // Pressing preview before any blueprint is in the slot only sets the status text.
        NetworkHandler.CHANNEL.sendToServer(new C2SDockyardBlueprintPreviewButtonPacket(0));
        assertEquals("No blueprint in slot", DockyardClientCache.getStatusText());

        // The blueprint tag gives a name, a "server" owner and sizes of 3 by 2 by 3 under the keys
        // "lunghezzaX", "altezza" and "lunghezzaZ".
        ItemStack blueprint = new ItemStack(nimble.portable_blueprints.init.ModItems.SERVER_BLUEPRINT.get());
        CompoundTag tag = blueprint.m_41784_();
        tag.m_128359_("nome", "Gull");
        tag.m_128359_("owner", "server");
        tag.m_128405_("lunghezzaX", 3);
        tag.m_128405_("altezza", 2);
        tag.m_128405_("lunghezzaZ", 3);
        alex.f_36096_.m_142503_(blueprint);
        letTenSecondsPass();
        // With the blueprint on the cursor, clicking dockyard slot 0 moves it into the slot.
        NetworkHandler.CHANNEL.sendToServer(new C2SInteractDockyardBlueprintSlotPacket(0));

        letTenSecondsPass();
        // The first press with a blueprint present only marks slot 0 as ready for preview and does
        // not start a build.
        NetworkHandler.CHANNEL.sendToServer(new C2SDockyardBlueprintPreviewButtonPacket(0));
        assertTrue(DockyardPreviewClientState.isReady(0));
        assertFalse(DockyardPreviewClientState.isBuilding(0));

        letTenSecondsPass();
        // A second press tries to build. The player is still in the starting game mode, and the
        // status "NOT ENOUGH BLOCKS" is expected with no build running.
        NetworkHandler.CHANNEL.sendToServer(new C2SDockyardBlueprintPreviewButtonPacket(0));
        assertEquals("NOT ENOUGH BLOCKS", DockyardClientCache.getStatusText());
        assertFalse(DockyardPreviewClientState.isBuilding(0));

        // Switching to creative mode lets the same press start the build, which also sends a
        // non-zero ship id for slot 0.
        alex.f_8941_.m_143473_(GameType.CREATIVE);
        letTenSecondsPass();
        NetworkHandler.CHANNEL.sendToServer(new C2SDockyardBlueprintPreviewButtonPacket(0));
        assertTrue(DockyardPreviewClientState.isBuilding(0));
        assertNotEquals(0L, DockyardClientCache.getShipId(0));

        letTenSecondsPass();
        // Pressing again while building stops the build.
        NetworkHandler.CHANNEL.sendToServer(new C2SDockyardBlueprintPreviewButtonPacket(0));
        assertFalse(DockyardPreviewClientState.isBuilding(0));
    }
}
