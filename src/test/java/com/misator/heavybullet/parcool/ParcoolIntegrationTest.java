/*
 * Checks, by posting events on the Forge bus, how the mod gates ParCool actions and charges
 * stamina. One test registers the ParCool and glider mods as loaded and logs in a player. It then
 * steps through ground gating, glider gating, glider stamina drain and the stamina cost of
 * attacks, changing common config values between steps. Each assertion depends on the world, item
 * and config state left by the previous step, so the steps must keep this order.
 */
package com.misator.heavybullet.parcool;

import com.alrex.parcool.api.unstable.action.ParCoolActionEvent;
import com.alrex.parcool.common.action.Action;
import com.alrex.parcool.common.action.impl.ClimbUp;
import com.alrex.parcool.common.action.impl.ClingToCliff;
import com.alrex.parcool.common.capability.IStamina;
import com.misator.heavybullet.ModBlocks;
import com.misator.heavybullet.TestHost;
import com.misator.heavybullet.config.ModConfigHandler;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.StandInHost;
import net.minecraftforge.registries.ForgeRegistries;
import net.venturecraft.gliders.common.item.GliderItem;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ParcoolIntegrationTest {
    /**
     * Counts an action as refused when either the start event or the continue event is cancelled.
     * The non-short-circuit | posts both events every time, so a handler on either event is
     * exercised.
     */
    private static boolean refused(Player p, Action a) {
        return MinecraftForge.EVENT_BUS.post(new ParCoolActionEvent.TryToStartEvent(p, a))
                | MinecraftForge.EVENT_BUS.post(new ParCoolActionEvent.TryToContinueEvent(p, a));
    }

    @Test
    void actionsAreRefusedOnTheGroundAndWhileGlidingAndStaminaIsDrained() throws Exception {
        StandInHost host = TestHost.start(Dist.CLIENT);
        ModList.get().markLoaded("parcool", "3.2.1.0");
        ModList.get().markLoaded("vc_gliders", "2.1.0");
        ServerPlayer server = host.login("Alex");
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        Action cling = new ClingToCliff(), climb = new ClimbUp();
        // Only ClingToCliff is listed for the ground gate, which is why ClimbUp is not refused
        // later on the same ground.
        ModConfigHandler.COMMON.parcoolGroundGateActionClasses.set(List.of(ClingToCliff.class.getName()));

        // Before the block goes in, nothing gates the cling.
        assertFalse(refused(p, cling));
        // Puts a SHIP_REPAIRER_ROTOR state at the position one below the player's m_20185_,
        // m_20186_ and m_20189_.
        p.m_9236_().m_7731_(BlockPos.m_274561_(p.m_20185_(), p.m_20186_() - 1, p.m_20189_()), ModBlocks.SHIP_REPAIRER_ROTOR.get().m_49966_(), 3);
        assertTrue(refused(p, cling));
        // ClimbUp is not in the gate list, so the same ground does not refuse it.
        assertFalse(refused(p, climb));
        // Turning this switch off lifts the ground refusal even though ClingToCliff is still
        // listed.
        ModConfigHandler.COMMON.parcoolBlockWallActionsWhileOnGround.set(false);
        assertFalse(refused(p, cling));

        Item glider = new GliderItem(new Item.Properties());
        ForgeRegistries.ITEMS.register(new ResourceLocation("vc_gliders", "paraglider_wood"), glider);
        ItemStack stack = new ItemStack(glider);
        // The stack only counts as gliding once it carries the glide flag. It is then placed in
        // slot 0 of the curios glider handler.
        stack.m_41784_().m_128379_("glide", true);
        CuriosApi.getCuriosInventory(p).orElse(null).getStacksHandler("glider").get().getStacks().setStackInSlot(0, stack);
        // ClimbUp is now refused because a gliding glider is worn, not because of the ground gate.
        assertTrue(refused(p, climb));
        ModConfigHandler.COMMON.parcoolBlockActionsWhileGliding.set(false);
        assertFalse(refused(p, climb));

        IStamina stamina = IStamina.get(p);
        stamina.set(3);
        host.tick();
        // With no override, one tick of gliding costs 1 stamina: 3 becomes 2.
        assertEquals(2, stamina.get());
        // The first entry has a non-numeric value and is skipped. The second still matches despite
        // the spaces and upper case, so this glider costs 2 per tick and takes 2 to 0.
        ModConfigHandler.COMMON.parcoolGliderStaminaPerTickOverrides.set(List.of("vc_gliders:paraglider_wood=x", " VC_Gliders:Paraglider_Wood = 2"));
        host.tick();
        assertEquals(0, stamina.get());
        // Running out of stamina clears the glide flag. The next tick therefore costs nothing, and
        // stamina stays at 0 instead of going negative.
        assertFalse(stack.m_41783_().m_128471_("glide"));
        host.tick();
        assertEquals(0, stamina.get());

        stamina.set(25);
        stamina.setExhaustion(false);
        MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(p, server));
        // An attack by the client player costs 10 stamina: 25 becomes 15.
        assertEquals(15, stamina.get());
        IStamina.get(server).set(25);
        MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(server, p));
        // The cost is not charged when the attacker is the server-side player.
        assertEquals(25, IStamina.get(server).get());
        stamina.set(4);
        MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(p, server));
        // With 4 left, the 10 cost clamps at 0 rather than going negative.
        assertEquals(0, stamina.get());
    }
}
