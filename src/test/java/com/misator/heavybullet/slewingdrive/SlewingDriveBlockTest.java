/*
 * Runs the slewing drive end to end on a client-side test host, sharing one server level and the
 * player Alex across tests. The helpers build a 3x3 stone ship on fresh ground for each call,
 * place a drive on it with a two-block payload, charge it through the Forge energy capability and
 * put a constant-signal block beside it, which turns the payload into a pseudo ship. The tests
 * build on that path to cover the GUI and area packets, the energy drain, turning under a signal,
 * disassembly, breaking, nesting limits and unfilling a ship rotated off the grid. The level, the
 * player and nextX persist between tests.
 */
package com.misator.heavybullet.slewingdrive;

import com.misator.heavybullet.ModBlocks;
import com.misator.heavybullet.TestHost;
import com.misator.heavybullet.config.ModConfigHandler;
import com.misator.heavybullet.network.C2SSlewingDriveAction;
import com.misator.heavybullet.network.C2SSlewingDriveAdjustAreaParam;
import com.misator.heavybullet.network.C2SSlewingDriveControlPacket;
import com.misator.heavybullet.network.NetworkHandler;
import com.misator.heavybullet.slewingdrive.client.SlewingDriveTorqueAngleClientCache;
import com.misator.heavybullet.slewingdrive.move.UnfillShipUtil;
import com.misator.heavybullet.slewingdrive.ui.SlewingDriveScreen;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fml.StandInHost;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.core.api.ships.properties.ShipTransform;
import org.valkyrienskies.core.impl.game.ships.ShipData;
import org.valkyrienskies.core.impl.game.ships.ShipObjectServerWorld;
import org.valkyrienskies.core.impl.game.ships.ShipTransformImpl;
import org.valkyrienskies.mod.common.VSGameUtilsKt;
import org.valkyrienskies.mod.common.assembly.ShipAssembler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SlewingDriveBlockTest {
    /**
     * Plain block whose overridden method returns 15 for every state, position and side. Setting
     * it beside a drive gives the steady full-strength power the tests switch on and off.
     */
    static final Block REDSTONE = new Block(BlockBehaviour.Properties.m_284310_()) {
        @Override
        public int m_6378_(BlockState state, BlockGetter level, BlockPos pos, Direction dir) {
            return 15;
        }
    };
    static final Block STONE = Blocks.f_50083_;
    static StandInHost host;
    static ServerLevel level;
    static ServerPlayer player;
    /**
     * Starts at 0 and grows by 10 for every new ship. A platform spans x-1 to x+1, so ships from
     * different calls and tests never overlap. The plain world drives at x -20 and -30 stay clear
     * of them.
     */
    static int nextX;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(Dist.CLIENT);
        level = host.server.m_129880_(Level.f_46428_);
        player = host.login("Alex");
    }

    /** A 3x3 platform made into a ship, a drive placed by the player on its top face, a payload of two blocks above. */
    private static BlockPos driveOnShip() {
        // Claims the next x slot first, so two drives in one test, as in the energy test, get
        // separate platforms.
        int x = (nextX += 10);
        Set<BlockPos> platform = new HashSet<>();
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) platform.add(new BlockPos(x + dx, 64, dz));
        for (BlockPos p : platform) level.m_7731_(p, STONE.m_49966_(), 3);
        ServerShip ship = ShipAssembler.assembleToShip(level, platform, 1.0);
        // After assembly the platform lives at ship coordinates. The world centre of the middle
        // block is therefore mapped into ship space, and the drive is placed against that shipyard
        // position.
        Vector3d c = ship.getTransform().getWorldToShip().transformPosition(new Vector3d(x + 0.5, 64.5, 0.5));
        return payloadAbove(place(BlockPos.m_274561_(c.x, c.y, c.z), Direction.UP, ModBlocks.SLEWING_DRIVE.get()));
    }

    /**
     * Puts the two payload blocks at the drive's top neighbour and at that block's offset
     * neighbour. The energy, disassembly and breaking tests check those same offsets to find the
     * blocks later.
     */
    private static BlockPos payloadAbove(BlockPos drive) {
        level.m_7731_(drive.m_7494_(), STONE.m_49966_(), 3);
        level.m_7731_(drive.m_7494_().m_122012_(), STONE.m_49966_(), 3);
        return drive;
    }

    /**
     * Simulates a main-hand click on the face side of against. As usual for BlockPlaceContext, the
     * chosen position is the neighbour of against on that face, not against itself. That position
     * is returned, so callers always get the drive's real spot.
     */
    private static BlockPos place(BlockPos against, Direction face, Block block) {
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(against), face, against, false);
        BlockPlaceContext ctx = new BlockPlaceContext(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
        BlockState state = block.m_5573_(ctx);
        level.m_7731_(ctx.m_8083_(), state, 3);
        block.m_6402_(level, ctx.m_8083_(), state, player, ItemStack.f_41583_);
        return ctx.m_8083_();
    }

    /**
     * Plain cast with no check. An empty position yields null, and a different block entity type
     * throws ClassCastException.
     */
    private static SlewingDriveBlockEntity be(BlockPos drive) {
        return (SlewingDriveBlockEntity) level.m_7702_(drive);
    }

    private static void charge(BlockPos drive, int fe) {
        // The energy goes in for real (simulate is false) through the north-side capability. If
        // that side offers no capability, ifPresent skips silently, and the only symptom is a
        // drive that stays inactive.
        be(drive).getCapability(ForgeCapabilities.ENERGY, Direction.NORTH).ifPresent(e -> e.receiveEnergy(fe, false));
    }

    private static boolean active(BlockPos drive) {
        return level.m_8055_(drive).m_61143_(SlewingDriveBlock.ACTIVE);
    }

    private static ServerShip pseudo(BlockPos drive) {
        // Reads the id the drive records for its pseudo ship and looks it up among all server
        // ships. The result is null while no ship exists, which assembled() turns into a failed
        // assertion.
        return ShipObjectServerWorld.of(level).getAllShips().getById(be(drive).getPseudoShipIdForRegistry(level));
    }

    /** Charges the drive and powers its north face to make its ship; waitForInputs lets the barriers clear and the 5 s pass in which inputs are ignored. */
    private static ServerShip assembled(BlockPos drive, boolean waitForInputs) throws InterruptedException {
        // 100000 FE leaves plenty of headroom for the 40 FE per tick drain that the energy test
        // measures over 40 ticks.
        charge(drive, 100000);
        level.m_7731_(drive.m_122012_(), REDSTONE.m_49966_(), 3);
        // A single tick after the signal appears must be enough to create the pseudo ship.
        host.tick();
        ServerShip pseudo = pseudo(drive);
        assertNotNull(pseudo);
        if (waitForInputs) {
            // Uses Thread.sleep rather than more ticks, so the input lockout runs on wall-clock
            // time. The final tick lets the drive notice that the lockout has ended.
            host.tick(25);
            Thread.sleep(5100);
            host.tick();
        }
        return pseudo;
    }

    private static double yawDeg(Ship ship) {
        // Takes the Y term of the YXZ Euler angles of the ship-to-world rotation, in degrees. A
        // ship turned 30 degrees about the vertical reads about 30.
        return Math.toDegrees(ship.getTransform().getShipToWorldRotation().getEulerAnglesYXZ(new Vector3d()).y);
    }

    @Test
    void useOpensTheGuiAndPacketsChangeTheArea() {
        // Uses negative x, away from the ship platforms that nextX lays out along positive x.
        level.m_7731_(new BlockPos(-20, 64, 0), STONE.m_49966_(), 3);
        BlockPos drive = place(new BlockPos(-20, 64, 0), Direction.UP, ModBlocks.SLEWING_DRIVE.get());
        assertSame(Direction.UP, level.m_8055_(drive).m_61143_(SlewingDriveBlock.FACING));
        BlockState state = level.m_8055_(drive);
        // Using the drive must set the client screen to SlewingDriveScreen. This works only
        // because the host started with the client side.
        state.m_60734_().m_6227_(state, level, drive, player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(drive), Direction.UP, drive, false));
        assertInstanceOf(SlewingDriveScreen.class, Minecraft.m_91087_().f_91080_);

        // The drive's packets are taken only within reach.
        player.m_6021_(-19.5, 65.0, 1.5);
        // The expected values show each delta being applied and then bounded. sizeX gains 2 and
        // reads 5. offX asks for 10 but stops at 2. sizeY asks for -10 but stops at 1. offZ asks
        // for -3 and ends at 0. All four packets and the stab override are handled on the one tick
        // that follows.
        NetworkHandler.CHANNEL.sendToServer(new C2SSlewingDriveAdjustAreaParam(drive, "sizeX", 2));
        NetworkHandler.CHANNEL.sendToServer(new C2SSlewingDriveAdjustAreaParam(drive, "offX", 10));
        NetworkHandler.CHANNEL.sendToServer(new C2SSlewingDriveAdjustAreaParam(drive, "sizeY", -10));
        NetworkHandler.CHANNEL.sendToServer(new C2SSlewingDriveAdjustAreaParam(drive, "offZ", -3));
        // Value 1 turns the GUI stabiliser flag on.
        NetworkHandler.CHANNEL.sendToServer(new C2SSlewingDriveControlPacket(drive, C2SSlewingDriveControlPacket.Kind.SET_STAB_OVERRIDE, 1));
        host.tick();
        assertEquals(5, be(drive).getAreaSizeX());
        assertEquals(2, be(drive).getAreaOffX());
        assertEquals(1, be(drive).getAreaSizeY());
        assertEquals(0, be(drive).getAreaOffZ());
        assertTrue(be(drive).getGuiStabEnabled());

        // Even when charged and asked through the ASSEMBLE packet, this drive stays inactive,
        // because it stands on a plain world block rather than on a ship. The redstone test shows
        // the same refusal for a powered drive.
        charge(drive, 1000);
        NetworkHandler.CHANNEL.sendToServer(new C2SSlewingDriveAction(drive, C2SSlewingDriveAction.Action.ASSEMBLE));
        host.tick();
        assertFalse(active(drive));
    }

    @Test
    void redstoneAssemblesTheSelectionIntoANewShipAndDrainsEnergy() throws Exception {
        BlockPos drive = driveOnShip();
        // Kept to prove that the pseudo ship is a new ship, and to map payload positions out of
        // the parent's space.
        Ship parent = VSGameUtilsKt.getShipManagingPos(level, drive);
        ServerShip pseudo = assembled(drive, false);
        assertTrue(active(drive));
        assertNotEquals(parent.getId(), pseudo.getId());
        // The payload has left, and a timed barrier now holds its place above the drive.
        assertSame(ModBlocks.TIMED_BARRIER.get(), level.m_8055_(drive.m_7494_()).m_60734_());
        // Maps the centre of the upper payload block from parent ship space to world, and then
        // into the pseudo ship's space. The stone must be found there.
        Vector3d payload = pseudo.getTransform().getWorldToShip().transformPosition(
                parent.getTransform().getShipToWorld().transformPosition(new Vector3d(drive.m_7494_().m_123341_() + 0.5, drive.m_123342_() + 1.5, drive.m_123343_() + 0.5)));
        assertSame(STONE, level.m_8055_(BlockPos.m_274561_(payload.x, payload.y, payload.z)).m_60734_());
        int energy = be(drive).getEnergyStored();
        host.tick(40);
        // 40 ticks at 40 FE each must remove exactly 1600 FE. By then the barrier above the drive
        // has cleared.
        assertEquals(energy - 40 * 40, be(drive).getEnergyStored());
        assertTrue(level.m_8055_(drive.m_7494_()).m_60795_());

        // Two refusals checked on one tick. The second ship's drive is powered but never charged.
        // The drive at x -30 is charged and powered, but it stands in the world and not on a ship.
        BlockPos empty = driveOnShip();
        level.m_7731_(empty.m_122012_(), REDSTONE.m_49966_(), 3);
        level.m_7731_(new BlockPos(-30, 64, 0), STONE.m_49966_(), 3);
        BlockPos inWorld = payloadAbove(place(new BlockPos(-30, 64, 0), Direction.UP, ModBlocks.SLEWING_DRIVE.get()));
        charge(inWorld, 1000);
        level.m_7731_(inWorld.m_122012_(), REDSTONE.m_49966_(), 3);
        host.tick();
        assertFalse(active(empty));
        assertFalse(active(inWorld));
    }

    @Test
    void aSignalSpinsTheNewShipAboutTheDriveAxis() throws Exception {
        BlockPos drive = driveOnShip();
        ServerShip pseudo = assembled(drive, true);
        // 40 ticks, 110 ms of wall time and one more tick. The yaw must land above 5 and below 90
        // degrees.
        host.tick(40);
        Thread.sleep(110);
        host.tick();
        double turned = yawDeg(pseudo);
        assertTrue(turned > 5 && turned < 45 * 2, "yaw " + turned);
        // The client cache must hold the same angle, in radians, for the pseudo ship's id, within
        // 0.05.
        assertEquals(Math.toRadians(turned), SlewingDriveTorqueAngleClientCache.getOrNaN(pseudo.getId()), 0.05);
        // Power moves from one neighbour to another. After 60 ticks the yaw must be below its
        // earlier value, so the side of the signal picks the turning direction.
        level.m_7731_(drive.m_122012_(), Blocks.f_50016_.m_49966_(), 3);
        level.m_7731_(drive.m_122019_(), REDSTONE.m_49966_(), 3);
        host.tick(60);
        assertTrue(yawDeg(pseudo) < turned, "yaw " + yawDeg(pseudo));
    }

    @Test
    void disassemblyPutsTheBlocksBackInPlace() throws Exception {
        BlockPos drive = driveOnShip();
        ServerShip pseudo = assembled(drive, true);
        host.tick(20);
        // Reach is measured in the world, where the ship carries the drive.
        Vector3d w = VSGameUtilsKt.getShipManagingPos(level, drive).getTransform().getShipToWorld().transformPosition(new Vector3d(drive.m_123341_() + 0.5, drive.m_123342_() + 1.0, drive.m_123343_() + 2.5));
        player.m_6021_(w.x, w.y, w.z);
        NetworkHandler.CHANNEL.sendToServer(new C2SSlewingDriveAction(drive, C2SSlewingDriveAction.Action.DISASSEMBLE));
        // 200 ticks for disassembly to put both payload blocks back, delete the pseudo ship and
        // clear ACTIVE.
        host.tick(200);
        assertSame(STONE, level.m_8055_(drive.m_7494_()).m_60734_());
        assertSame(STONE, level.m_8055_(drive.m_7494_().m_122012_()).m_60734_());
        assertNull(ShipObjectServerWorld.of(level).getAllShips().getById(pseudo.getId()));
        assertFalse(active(drive));
    }

    @Test
    void breakingTheDriveGivesBackItsShip() throws Exception {
        BlockPos drive = driveOnShip();
        ServerShip pseudo = assembled(drive, false);
        host.tick(50);
        // Breaking the drive while its pseudo ship exists must return everything. Within 20 ticks
        // the drive spot is empty, the stone is back above it, and the pseudo ship no longer
        // exists.
        level.m_46961_(drive, true);
        host.tick(20);
        assertTrue(level.m_8055_(drive).m_60795_());
        assertSame(STONE, level.m_8055_(drive.m_7494_()).m_60734_());
        assertNull(ShipObjectServerWorld.of(level).getAllShips().getById(pseudo.getId()));
    }

    @Test
    void aNestedDriveIsRefusedPastTheConfiguredLimits() throws Exception {
        BlockPos drive = driveOnShip();
        ServerShip child = assembled(drive, false);
        // Maps the top payload position from the parent ship into the child ship. The nested drive
        // therefore sits one level deeper in the chain, while sibling is placed on the drive's own
        // parent ship.
        Vector3d top = child.getTransform().getWorldToShip().transformPosition(
                VSGameUtilsKt.getShipManagingPos(level, drive).getTransform().getShipToWorld().transformPosition(new Vector3d(drive.m_123341_() + 0.5, drive.m_123342_() + 1.5, drive.m_123343_() + 0.5)));
        BlockPos nested = payloadAbove(place(BlockPos.m_274561_(top.x, top.y, top.z), Direction.UP, ModBlocks.SLEWING_DRIVE.get()));
        BlockPos sibling = payloadAbove(place(drive.m_7495_().m_122029_(), Direction.UP, ModBlocks.SLEWING_DRIVE.get()));
        // With a depth limit of 1 and one active child per parent, both drives are refused. The
        // nested drive would be depth 2, and sibling would be a second child beside the active
        // one.
        ModConfigHandler.COMMON.slewingDriveMaxChainDepth.set(1);
        ModConfigHandler.COMMON.slewingDriveMaxActiveChildrenPerParent.set(1);
        try {
            Thread.sleep(1100);
            charge(nested, 1000);
            charge(sibling, 1000);
            level.m_7731_(nested.m_122012_(), REDSTONE.m_49966_(), 3);
            level.m_7731_(sibling.m_122012_(), REDSTONE.m_49966_(), 3);
            host.tick();
            assertFalse(active(nested));
            assertFalse(active(sibling));
        } finally {
            // Reset to 2 and 3 even when an assertion fails, because these config values are
            // shared by the whole test run.
            ModConfigHandler.COMMON.slewingDriveMaxChainDepth.set(2);
            ModConfigHandler.COMMON.slewingDriveMaxActiveChildrenPerParent.set(3);
        }
        // With the limits raised again, removing and re-adding the signal block must make each
        // drive active at once, before any tick runs. The tick after the first drive lets it
        // settle before the second is checked.
        for (BlockPos d : new BlockPos[] {nested, sibling}) {
            BlockPos power = d.m_122012_();
            level.m_7731_(power, Blocks.f_50016_.m_49966_(), 3);
            level.m_7731_(power, REDSTONE.m_49966_(), 3);
            assertTrue(active(d));
            host.tick();
        }
    }

    @Test
    void aShipTurnedOffTheQuarterTurnsIsUnfilledWithoutLosingBlocks() {
        // Claims its own x slot, so this plate cannot touch the drive platforms.
        int x = (nextX += 10);
        Set<BlockPos> plate = new HashSet<>();
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) plate.add(new BlockPos(x + dx, 64, dz));
        for (BlockPos p : plate) level.m_7731_(p, STONE.m_49966_(), 3);
        ServerShip ship = ShipAssembler.assembleToShip(level, plate, 1.0);
        ShipTransform t = ship.getTransform();
        ((ShipData) ship).unsafeSetTransform(ShipTransformImpl.Companion.create(t.getPositionInWorld(), t.getPositionInShip(),
                new Quaterniond().rotateY(Math.toRadians(30)), t.getShipToWorldScaling()));
        // unfillShip must report success, and exactly nine stones must be counted in the 7x7 area
        // at y 64 around the plate, so none is lost or doubled.
        assertTrue(UnfillShipUtil.unfillShip(level, ship));
        int stone = 0;
        for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) if (level.m_8055_(new BlockPos(x + dx, 64, dz)).m_60713_(STONE)) stone++;
        assertEquals(9, stone);
    }
}
