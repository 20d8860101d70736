/*
 * Drives the mod's client screens and upgrade tabs the way a player would, by finding widgets by
 * their text and sending clicks at their coordinates, then checks the effect on the server side:
 * block entity values, statuses, bindings and team state. One client host, level and player Alex
 * are shared by all tests. Screens that come from using a block are opened by the block's own use
 * call; screens for menu types are built by hand from the constructors registered in MenuScreens,
 * the same path the client takes on an open-screen packet. Reflection reads private fields and
 * static tables that have no accessor.
 */
package com.misator.heavybullet.client;

import com.misator.heavybullet.ModBlocks;
import com.misator.heavybullet.TestHost;
import com.misator.heavybullet.slewingdrive.SlewingDriveBlockEntity;
import com.misator.heavybullet.slewingdrive.ui.SlewingDriveScreen;
import com.misator.heavybullet.teams.TeamSavedData;
import com.misator.heavybullet.teams.TeamsMenuScreen;

import com.misator.heavybullet.HeavyBulletMod;
import com.misator.heavybullet.autohoist.AutoHoistMenu;
import com.misator.heavybullet.autohoist.AutoHoistScreen;
import com.misator.heavybullet.ModItems;
import com.misator.heavybullet.backpack.dockyard.DockyardClientCache;
import com.misator.heavybullet.backpack.dockyard.DockyardUpgradeContainer;
import com.misator.heavybullet.backpack.dockyard.DockyardUpgradeItem;
import com.misator.heavybullet.backpack.playerbinding.PlayerBindingSavedData;
import com.misator.heavybullet.backpack.playerbinding.PlayerBindingUpgradeContainer;
import com.misator.heavybullet.backpack.playerbinding.PlayerBindingUpgradeItem;
import com.misator.heavybullet.backpack.playerbinding.PlayerBindingUpgradeWrapper;
import com.misator.heavybullet.shipregistry.ShipRegistryService;
import com.misator.heavybullet.shiprepairer.ShipRepairerBlockEntity;
import com.misator.heavybullet.shiprepairer.ShipRepairerMenu;
import com.misator.heavybullet.shiprepairer.ShipRepairerScreen;

import io.netty.buffer.Unpooled;
import java.lang.reflect.Field;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.StandInHost;
import net.p3pp3rf1y.sophisticatedcore.client.gui.UpgradeGuiManager;
import net.p3pp3rf1y.sophisticatedcore.client.gui.UpgradeSettingsTab;
import net.p3pp3rf1y.sophisticatedcore.client.gui.controls.WidgetBase;
import net.p3pp3rf1y.sophisticatedcore.client.gui.utils.Position;
import org.joml.primitives.AABBic;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.mod.common.assembly.ShipAssembler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClientScreensTest {
    static StandInHost host;
    static ServerLevel level;
    static ServerPlayer alex;
    static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(Dist.CLIENT);
        level = host.server.m_129880_(Level.f_46428_);
        alex = host.login("Alex");
        mc = Minecraft.m_91087_();
    }

    /**
     * Returns the nth widget, counting from zero, on the current screen whose m_6035_ component
     * reads as text; because of the short-circuit, nth is only decremented on a match, so with nth
     * 4 the fifth match is returned. Fails with an AssertionError naming the screen when there are
     * fewer matches.
     */
    static AbstractWidget widget(String text, int nth) {
        for (GuiEventListener l : mc.f_91080_.m_6702_()) {
            if (l instanceof AbstractWidget w && w.m_6035_().getString().equals(text) && nth-- == 0) return w;
        }
        throw new AssertionError("no widget " + text + " on " + mc.f_91080_);
    }

    /**
     * Sends a button-0 click offset by one in each axis from the widget's reported coordinates, so
     * the point falls inside its bounds rather than on the edge.
     */
    static void click(AbstractWidget w) {
        mc.f_91080_.m_6375_(w.m_252754_() + 1, w.m_252907_() + 1, 0);
    }

    /**
     * Looks only at fields declared on the object's runtime class; an inherited field is not found
     * and throws NoSuchFieldException.
     */
    static Object field(Object o, String name) throws ReflectiveOperationException {
        return field(o.getClass(), o, name);
    }

    /**
     * Reads a field declared on c from o, or a static field when o is null, after lifting access
     * checks.
     */
    static Object field(Class<?> c, Object o, String name) throws ReflectiveOperationException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    void theSlewingDriveScreenSendsAreaChangesAndAssembleRequests() throws Exception {
        BlockPos pos = new BlockPos(3, 70, 3);
        // The block is placed first so a block entity exists at the position for the cast below.
        level.m_7731_(pos, ModBlocks.SLEWING_DRIVE.get().m_49966_(), 3);
        // The drive's packets are taken only within reach.
        alex.m_6021_(3.5, 71.0, 5.5);
        SlewingDriveBlockEntity be = (SlewingDriveBlockEntity) level.m_7702_(pos);
        // Using the block as Alex opens the screen on the client within the same call, which the
        // assertion right after depends on.
        ModBlocks.SLEWING_DRIVE.get().m_6227_(level.m_8055_(pos), level, pos, alex, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        Screen opened = assertInstanceOf(SlewingDriveScreen.class, mc.f_91080_);

        // The first "+" and the fifth "-" are clicked, and the expected changes tie them to the X
        // size and the Y offset, so reordering the screen's buttons breaks this test.
        int sizeX = be.getAreaSizeX(), offY = be.getAreaOffY();
        click(widget("+", 0));
        click(widget("-", 4));
        assertEquals(sizeX + 1, be.getAreaSizeX());
        assertEquals(offY - 1, be.getAreaOffY());

        // Assembling away from a ship is refused; the server's reply opens a new screen instance
        // whose private serverStatusKey holds the refusal key.
        click(widget("gui.heavybullet.slewing_drive.button.assemble", 0));
        assertNotSame(opened, mc.f_91080_);
        assertEquals("gui.heavybullet.slewing_drive.status.only_on_ship_allowed", field(mc.f_91080_, "serverStatusKey"));
        // Alex's position is reset with the same call so later tests do not inherit it.
        alex.m_6021_(0, 0, 0);
    }

    @Test
    @SuppressWarnings("unchecked")
    void theShipRepairerScreenOpensForItsMenuAndItsScanButtonScansTheShip() throws Exception {
        TestHost.registerOtherMods(nimble.portable_blueprints.init.ModItems.ITEMS);
        Set<BlockPos> blocks = new LinkedHashSet<>();
        // Three rotors in a row at y 64, with the repairer on top of the middle one, make up the
        // ship; the repairer's position joins the set only after the rotor loop, so no rotor is
        // placed there.
        for (int dx = 0; dx < 3; dx++) blocks.add(new BlockPos(100 + dx, 64, 0));
        for (BlockPos p : blocks) level.m_7731_(p, ModBlocks.SHIP_REPAIRER_ROTOR.get().m_49966_(), 3);
        blocks.add(new BlockPos(101, 65, 0));
        level.m_7731_(new BlockPos(101, 65, 0), ModBlocks.SHIP_REPAIRER.get().m_49966_(), 3);
        // Assembly moves the blocks into ship space, so the repairer is found again from the
        // ship's bounding box: one up and one across from its minimum corner, matching its place
        // above the middle rotor.
        ServerShip ship = ShipAssembler.assembleToShip(level, blocks, 1.0);
        ShipRegistryService.bindSlotToShipId(level, alex.m_20148_(), 0, ship.getId());
        AABBic b = ship.getShipAABB();
        BlockPos pos = new BlockPos(b.minX() + 1, b.minY() + 1, b.minZ());
        host.tick();

        ModBlocks.SHIP_REPAIRER.get().m_6227_(level.m_8055_(pos), level, pos, alex, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        // The server has opened its menu on Alex; the served menu's f_38840_ value is passed to
        // the client menu so both halves agree.
        ShipRepairerMenu served = assertInstanceOf(ShipRepairerMenu.class, alex.f_36096_);
        // The client's half of the open-screen packet: the menu type's factory reads the position,
        // and the screen registered for the type is built around the client menu.
        FriendlyByteBuf extra = new FriendlyByteBuf(Unpooled.buffer());
        extra.m_130064_(pos);
        ShipRepairerMenu menu = new ShipRepairerMenu(served.f_38840_, mc.f_91074_.m_150109_(), extra);
        Map<MenuType<?>, MenuScreens.ScreenConstructor<ShipRepairerMenu, ?>> screens =
                (Map<MenuType<?>, MenuScreens.ScreenConstructor<ShipRepairerMenu, ?>>) field(MenuScreens.class, null, "SCREENS");
        // Looks up the constructor registered for the menu type, builds the screen around the
        // client menu and makes it current.
        mc.m_91152_(screens.get(ModBlocks.SHIP_REPAIRER_MENU.get()).m_96214_(menu, mc.f_91074_.m_150109_(), Component.m_237113_("Repairer")));
        assertInstanceOf(ShipRepairerScreen.class, mc.f_91080_);

        // The status is read straight after the click, so the scan triggered from the client
        // screen has to finish on the server within the click.
        click(widget("gui.heavybullet.ship_repairer.scan_and_save", 0));
        assertEquals("gui.heavybullet.ship_repairer.status.scanning_done",
                ((ShipRepairerBlockEntity) level.m_7702_(pos)).getStatus());
    }

    @Test
    @SuppressWarnings("unchecked")
    void theBindingTabBindsTheBackpackOpenOnTheServer() throws Exception {
        // Two containers are built from separate wrappers: one on Alex's server player, whose
        // wrapper is checked, and one on the client player, which feeds the tab, so the bind only
        // counts if the click travels to the server side.
        PlayerBindingUpgradeItem item = (PlayerBindingUpgradeItem) ModItems.PLAYER_BINDING_UPGRADE.get();
        PlayerBindingUpgradeWrapper served = item.getType().create(null, new ItemStack(item), s -> {});
        new PlayerBindingUpgradeContainer(alex, 0, served, HeavyBulletMod.PLAYER_BINDING_TYPE);
        PlayerBindingUpgradeContainer shown = new PlayerBindingUpgradeContainer(mc.f_91074_, 0,
                item.getType().create(null, new ItemStack(item), s -> {}), HeavyBulletMod.PLAYER_BINDING_TYPE);
        Map<Object, UpgradeGuiManager.ITabFactory<PlayerBindingUpgradeContainer, ?>> tabs =
                (Map<Object, UpgradeGuiManager.ITabFactory<PlayerBindingUpgradeContainer, ?>>) field(UpgradeGuiManager.class, null, "UPGRADE_TABS");
        UpgradeSettingsTab<?> tab = tabs.get(HeavyBulletMod.PLAYER_BINDING_TYPE).create(shown, new Position(0, 0), null);
        // A first click near the tab's origin comes before the bind button's position is read, so
        // the second click targets the button where it sits after that click.
        tab.m_6375_(1, 1, 0);
        WidgetBase bind = (WidgetBase) field(tab, "bindButton");
        tab.m_6375_(bind.getX() + 1, bind.getY() + 1, 0);
        assertNotNull(served.getBindingId());
        // The binding id set on the server wrapper is also the one saved for Alex in the level's
        // binding data.
        assertEquals(served.getBindingId(), PlayerBindingSavedData.getBackpack(level, alex.m_20148_()));
    }

    @Test
    @SuppressWarnings("unchecked")
    void theDockyardTabsPackButtonGetsTheServersRefusalBack() throws Exception {
        DockyardUpgradeItem item = (DockyardUpgradeItem) ModItems.DOCKYARD_UPGRADE.get();
        DockyardUpgradeContainer shown = new DockyardUpgradeContainer(mc.f_91074_, 0,
                item.getType().create(null, new ItemStack(item), s -> {}), HeavyBulletMod.DOCKYARD_TYPE);
        Map<Object, UpgradeGuiManager.ITabFactory<DockyardUpgradeContainer, ?>> tabs =
                (Map<Object, UpgradeGuiManager.ITabFactory<DockyardUpgradeContainer, ?>>) field(UpgradeGuiManager.class, null, "UPGRADE_TABS");
        UpgradeSettingsTab<?> tab = tabs.get(HeavyBulletMod.DOCKYARD_TYPE).create(shown, new Position(0, 0), null);
        tab.m_6375_(1, 1, 0);

        // The first slot button is used as the pack button; with item mode disabled on the server,
        // the refusal text ends up in the client cache.
        WidgetBase pack = ((WidgetBase[]) field(tab, "slotButtons"))[0];
        tab.m_6375_(pack.getX() + 1, pack.getY() + 1, 0);
        assertEquals("Item mode is disabled by server", DockyardClientCache.getStatusText());
    }

    @Test
    @SuppressWarnings("unchecked")
    void theAutoHoistScreenIsBuiltAroundTheChainSlotAndThePlayerInventory() throws Exception {
        FriendlyByteBuf extra = new FriendlyByteBuf(Unpooled.buffer());
        // The buffer carries only the block position, which the menu's factory reads.
        extra.m_130064_(new BlockPos(9, 70, 9));
        AutoHoistMenu menu = new AutoHoistMenu(1, mc.f_91074_.m_150109_(), extra);
        Map<MenuType<?>, MenuScreens.ScreenConstructor<AutoHoistMenu, ?>> screens =
                (Map<MenuType<?>, MenuScreens.ScreenConstructor<AutoHoistMenu, ?>>) field(MenuScreens.class, null, "SCREENS");
        mc.m_91152_(screens.get(ModBlocks.AUTO_HOIST_MENU.get()).m_96214_(menu, mc.f_91074_.m_150109_(), Component.m_237113_("Hoist")));
        assertInstanceOf(AutoHoistScreen.class, mc.f_91080_);
        // One chain slot plus the 36 player inventory slots; a change in slot count on either side
        // breaks this check.
        assertEquals(1 + 36, menu.f_38839_.size());
    }

    @Test
    void theTeamsMenuCreatesANamedTeamAndInvitesAnOnlinePlayer() {
        // Bob logs in here so he is among the online players the invite list shows.
        ServerPlayer bob = host.login("Bob");
        mc.m_91152_(new TeamsMenuScreen());
        click(widget("heavybullet.teams.menu.create", 0));
        AbstractWidget nameBox = widget("heavybullet.teams.menu.teamname", 0);
        click(nameBox);
        // Typed characters, one m_86600_ call, then key code 257, which GLFW assigns to Enter,
        // submit the name.
        for (char c : "Alpha".toCharArray()) mc.f_91080_.m_5534_(c, 0);
        mc.f_91080_.m_86600_();
        mc.f_91080_.m_7933_(257, 0, 0);
        // The name and captain are read from the screen's static synced state, so the server's
        // reply is in place by the time the Enter press returns.
        assertEquals("Alpha", TeamsMenuScreen.syncedState.team.name);
        assertEquals(alex.m_20148_(), TeamsMenuScreen.syncedState.team.captain);

        AbstractWidget slot1 = widget("heavybullet.teams.menu.slot.empty", 0);
        click(slot1);
        int bobRow = TeamsMenuScreen.allOnlinePlayers.indexOf("Bob");
        // Rows are taken to start where the slot widget ends and to be 20 units tall: with the
        // widget at y 50, 20 tall, and Bob second in the list, rowY is 50 + 20 + 20 + 1 = 91, one
        // unit into Bob's row.
        int rowY = slot1.m_252907_() + slot1.m_93694_() + 20 * bobRow + 1;
        // The list is driven by render calls, so each run of frame is one poll of the mouse state
        // at Bob's row.
        Runnable frame = () -> mc.f_91080_.m_88315_(new GuiGraphics(mc, null), slot1.m_252754_() + 1, rowY, 0);
        // The button still held from the click that opened the menu picks no row; a new press does.
        mc.f_91067_.leftPressed = true;
        frame.run();
        assertFalse(TeamSavedData.get(level).isPlayerInvited(bob.m_20148_()));
        mc.f_91067_.leftPressed = false;
        // A release followed by a fresh press is what selects the row and sends the invite.
        frame.run();
        mc.f_91067_.leftPressed = true;
        frame.run();
        mc.f_91067_.leftPressed = false;
        assertTrue(TeamSavedData.get(level).isPlayerInvited(bob.m_20148_()));
    }
}
