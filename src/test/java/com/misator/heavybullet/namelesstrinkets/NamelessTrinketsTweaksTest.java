/*
 * Runs the trinket tweaks on a client-side test host with two logged-in players. They run first
 * with the trinket mod not loaded, to show that empty slots trigger nothing, and then after the
 * mod is marked loaded and items are registered under its namespace. Each trinket is put into its
 * Curios slot, and its effect is checked through attack events, ticks or damage, with private
 * Entity and LivingEntity fields read by reflection. Finally the creeper-sense ability is
 * triggered through its packet, and its cooldown is shown to carry on across logout and login.
 */
package com.misator.heavybullet.namelesstrinkets;

import com.cozary.nameless_trinkets.init.ModItems;
import com.cozary.nameless_trinkets.items.trinkets.CreeperSense;
import com.misator.heavybullet.TestHost;
import com.misator.heavybullet.config.ModConfigHandler;
import com.misator.heavybullet.network.C2SCreeperSenseTriggerPacket;
import com.misator.heavybullet.network.NetworkHandler;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.StandInHost;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NamelessTrinketsTweaksTest {
    /**
     * Registers a plain Item so that its registry id is nameless_trinkets:<path>.
     */
    private static Item trinket(String path) {
        Item item = new Item(new Item.Properties());
        ForgeRegistries.ITEMS.register(new ResourceLocation("nameless_trinkets", path), item);
        return item;
    }

    /**
     * Puts the item, or an empty stack for null, into slot 0 of the named Curios slot type; a
     * missing inventory or slot type throws here.
     */
    private static void wear(LivingEntity e, String slot, Item item) {
        CuriosApi.getCuriosInventory(e).orElse(null).getStacksHandler(slot).get().getStacks()
                .setStackInSlot(0, item == null ? ItemStack.f_41583_ : new ItemStack(item));
    }

    /**
     * getDeclaredField does not search superclasses, so owner must be the class that declares the
     * field.
     */
    private static Object field(Class<?> owner, Object o, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Gives a fresh DamageType holder the single tag from DamageTypeTags and no causing entity, so
     * tag checks on the source see it without a registry.
     */
    private static DamageSource explosion() {
        Holder.Reference<DamageType> type = new Holder.Reference<>(null, new DamageType());
        type.m_205769_(List.of(DamageTypeTags.f_268415_));
        return new DamageSource(type, null);
    }

    @Test
    void equippedTrinketsApplyTheirTweaksAndCreeperSenseCooldownSurvivesRelog() throws Exception {
        StandInHost host = TestHost.start(Dist.CLIENT);
        ServerPlayer p = host.login("Alex");
        ServerPlayer target = host.login("Steve");
        // While the trinkets are not registered, empty slots match none of them.
        p.m_150110_().f_35935_ = true;
        // Twenty ticks with the flag set and no trinkets leave health at 20.0; this is the
        // baseline for the wings check.
        host.tick(20);
        MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(p, target));
        assertFalse(p.m_20145_());
        assertEquals(20.0f, p.m_21223_());
        assertEquals(0, field(Entity.class, target, "remainingFireTicks"));
        p.m_150110_().f_35935_ = false;
        // The mod is marked loaded and its items registered only now, so the checks above ran
        // against an unloaded mod.
        ModList.get().markLoaded("nameless_trinkets", "1.20.1-1.0");
        TestHost.registerOtherMods(ModItems.ITEMS);
        Item nucleus = trinket("blaze_nucleus"), blindfold = trinket("blindfold");
        Item wings = trinket("ethereal_wings"), jacket = trinket("explosion_proof_jacket");

        // Attacking without the nucleus sets no fire; wearing it in the charm slot sets 300 fire
        // ticks on the target.
        MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(p, target));
        assertEquals(0, field(Entity.class, target, "remainingFireTicks"));
        wear(p, "charm", nucleus);
        MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(p, target));
        assertEquals(300, field(Entity.class, target, "remainingFireTicks"));

        wear(p, "head", blindfold);
        host.tick();
        assertTrue(p.m_20145_());
        assertTrue(((Map<?, ?>) field(LivingEntity.class, p, "effects")).containsKey(MobEffects.f_19610_));

        wear(p, "back", wings);
        p.m_150110_().f_35935_ = true;
        // With wings on and the flag set, 19 ticks leave health at 20.0 and the 20th tick takes
        // 1.0.
        host.tick(19);
        assertEquals(20.0f, p.m_21223_());
        host.tick();
        assertEquals(19.0f, p.m_21223_(), 1e-4);

        // Without the jacket an explosion of 5.0 takes the full 5, from 19 to 14; with it the same
        // hit takes 2, and a non-explosion hit of 2.0 still takes 2.
        p.m_6469_(explosion(), 5.0f);
        assertEquals(14.0f, p.m_21223_(), 1e-4);
        wear(p, "body", jacket);
        p.m_6469_(explosion(), 5.0f);
        assertEquals(12.0f, p.m_21223_(), 1e-4);
        p.m_6469_(p.m_269291_().m_269264_(), 2.0f);
        assertEquals(10.0f, p.m_21223_(), 1e-4);

        Item sense = ModItems.CREEPER_SENSE.get();
        // 10 seconds is 200 ticks.
        ModConfigHandler.COMMON.creeperSenseCooldownSeconds.set(10);
        CreeperSense.INSTANCE.getConfig().isEnable = true;
        // Triggering without the necklace starts no cooldown, and neither does triggering while
        // wearing it with the trinket's own config disabled.
        NetworkHandler.CHANNEL.sendToServer(new C2SCreeperSenseTriggerPacket());
        assertFalse(p.m_36335_().m_41519_(sense));
        wear(p, "necklace", sense);
        CreeperSense.INSTANCE.getConfig().isEnable = false;
        NetworkHandler.CHANNEL.sendToServer(new C2SCreeperSenseTriggerPacket());
        assertFalse(p.m_36335_().m_41519_(sense));
        CreeperSense.INSTANCE.getConfig().isEnable = true;
        NetworkHandler.CHANNEL.sendToServer(new C2SCreeperSenseTriggerPacket());
        // With both in place the cooldown starts full, at 1.0.
        assertEquals(1.0f, p.m_36335_().m_41521_(sense, 0.0f), 1e-4);

        // After 50 of 200 ticks, 150/200 = 0.75 remains.
        host.tick(50);
        assertEquals(0.75f, p.m_36335_().m_41521_(sense, 0.0f), 1e-4);
        host.logout(p);
        ServerPlayer back = host.login("Alex");
        // After relog the HB_CreeperSenseCooldown key is gone from persistent data, yet the
        // cooldown still runs: 50 ticks before logout plus 150 after reach the 200-tick total.
        assertFalse(back.getPersistentData().m_128441_("HB_CreeperSenseCooldown"));
        host.tick(149);
        assertTrue(back.m_36335_().m_41519_(sense));
        host.tick();
        assertFalse(back.m_36335_().m_41519_(sense));
    }
}
