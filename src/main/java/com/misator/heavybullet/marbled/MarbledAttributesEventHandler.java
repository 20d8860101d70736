/*
 * Rewrites item attribute modifiers when the attribute-modifier event fires, choosing by the
 * item's registry namespace. For marbledsmelees items with a config line, main-hand modifiers are
 * replaced by two fixed ADDITION modifiers taken from that line. For marbledsarsenal armor, three
 * attributes each have their original ADDITION amounts summed, multiplied by a config factor and
 * put back as one modifier. Each replacement reuses a fixed UUID, so it keeps the same identity
 * every time the event fires. getConfiguredRange reads the range column of the same melee lines
 * for the attack-range hook.
 */
package com.misator.heavybullet.marbled;

import com.google.common.collect.Multimap;
import com.misator.heavybullet.config.ModConfigHandler;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.ItemAttributeModifierEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

public final class MarbledAttributesEventHandler {

    private static final String NS_MELEES = "marbledsmelees";
    private static final String NS_ARSENAL = "marbledsarsenal";

    // Стабильные UUID для модификаторов
    private static final UUID UUID_MELEE_DAMAGE = UUID.fromString("9e3f4a7b-9c5c-4f63-9ab8-2f7a6a8a7b01");
    private static final UUID UUID_MELEE_SPEED  = UUID.fromString("9e3f4a7b-9c5c-4f63-9ab8-2f7a6a8a7b02");

    private static final UUID UUID_ARMOR        = UUID.fromString("c5e6b3e2-2c5e-4bd0-a96a-b1f8d1f2a201");
    private static final UUID UUID_TOUGHNESS    = UUID.fromString("c5e6b3e2-2c5e-4bd0-a96a-b1f8d1f2a202");
    private static final UUID UUID_KNOCKBACK    = UUID.fromString("c5e6b3e2-2c5e-4bd0-a96a-b1f8d1f2a203");

    /**
     * range is not used by this handler; only getConfiguredRange reads it.
     */
    private record MeleeOverride(String itemId, double damage, double speed, double range) {

        static MeleeOverride find(List<? extends String> cfg, ResourceLocation id) {
            if (cfg == null || cfg.isEmpty() || id == null) return null;
            // Matches the full namespace:path string, lowercased; every call reparses the list,
            // and the first matching line wins.
            String want = id.toString().toLowerCase(Locale.ROOT);

            for (String raw : cfg) {
                MeleeOverride ov = parse(raw);
                if (ov == null) continue;
                if (want.equals(ov.itemId)) return ov;
            }
            return null;
        }

        static MeleeOverride parse(String raw) {
            try {
                if (raw == null) return null;
                String s = raw.trim();
                if (s.isEmpty()) return null;

                // Limit 4 keeps any further ';' inside the range field, which then fails to parse
                // and rejects the line. For example, "marbledsmelees:x;7;-2.4;4.5" gives damage 7,
                // speed -2.4 and range 4.5.
                String[] p = s.split(";", 4);
                if (p.length != 4) return null;

                String id = p[0].trim().toLowerCase(Locale.ROOT);
                double dmg = Double.parseDouble(p[1].trim());
                double spd = Double.parseDouble(p[2].trim());
                double range = Double.parseDouble(p[3].trim());

                return new MeleeOverride(id, dmg, spd, range);
            } catch (Throwable ignored) {
                return null;
            }
        }
    }

    @SubscribeEvent
    public static void onItemAttributes(ItemAttributeModifierEvent event) {
        if (event == null) return;
        ItemStack stack = event.getItemStack();
        if (stack == null || stack.m_41619_()) return;

        ResourceLocation id;
        try {
            // If the registry lookup throws, the stack is left as it is.
            id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        } catch (Throwable ignored) {
            return;
        }
        if (id == null) return;

        // Items from any other namespace pass through unchanged.
        String ns = id.m_135827_();
        if (NS_MELEES.equals(ns)) {
            applyMelees(event, id);
        } else if (NS_ARSENAL.equals(ns)) {
            applyArsenal(event);
        }
    }

    private static void applyMelees(ItemAttributeModifierEvent event, ResourceLocation id) {
        if (ModConfigHandler.COMMON == null) return;
        if (!ModConfigHandler.COMMON.marbledMeleesEnabled.get()) return;

        // Меняем только mainhand
        if (event.getSlotType() != EquipmentSlot.MAINHAND) return;

        // Other slot types keep their modifiers. Without a matching line nothing is removed; with
        // one, both attributes lose every modifier first, so only the configured value remains.
        MeleeOverride ov = MeleeOverride.find(ModConfigHandler.COMMON.marbledMeleesOverrides.get(), id);
        if (ov == null) return;

        // Убираем все существующие модификаторы урона и скорости атаки
        event.removeAttribute(Attributes.f_22281_);
        event.removeAttribute(Attributes.f_22283_);

        // Устанавливаем значения из конфига через стабильные UUID
        event.addModifier(
                Attributes.f_22281_,
                new AttributeModifier(UUID_MELEE_DAMAGE, "HeavyBullet marbledsmelees damage", ov.damage, AttributeModifier.Operation.ADDITION)
        );

        // Config numbers are the whole ADDITION amount, not offsets from the item's own values:
        // speed -2.4 becomes an ADDITION of -2.4.
        event.addModifier(
                Attributes.f_22283_,
                new AttributeModifier(UUID_MELEE_SPEED, "HeavyBullet marbledsmelees speed", ov.speed, AttributeModifier.Operation.ADDITION)
        );
    }

    private static void applyArsenal(ItemAttributeModifierEvent event) {
        if (ModConfigHandler.COMMON == null) return;
        if (!ModConfigHandler.COMMON.marbledArsenalEnabled.get()) return;

        // Только armor items
        if (!(event.getItemStack().m_41720_() instanceof ArmorItem)) return;

        double armorMul = ModConfigHandler.COMMON.marbledArsenalArmorMultiplier.get();
        double toughMul = ModConfigHandler.COMMON.marbledArsenalToughnessMultiplier.get();
        double kbMul = ModConfigHandler.COMMON.marbledArsenalKnockbackResMultiplier.get();

        scaleAdditionAttribute(event, Attributes.f_22284_, armorMul, UUID_ARMOR, "HeavyBullet marbledsarsenal armor");
        scaleAdditionAttribute(event, Attributes.f_22285_, toughMul, UUID_TOUGHNESS, "HeavyBullet marbledsarsenal toughness");
        scaleAdditionAttribute(event, Attributes.f_22278_, kbMul, UUID_KNOCKBACK, "HeavyBullet marbledsarsenal knockback");
    }

    private static void scaleAdditionAttribute(ItemAttributeModifierEvent event,
                                               Attribute attr,
                                               double mul,
                                               UUID uuid,
                                               String name) {
        // A multiplier of 0 or less, or exactly 1, leaves the attribute as it is.
        if (mul <= 0.0 || mul == 1.0) return;

        // Summed from the original modifiers, so changes made by earlier listeners are not
        // counted. For example, original additions of 2 and 1 with multiplier 1.5 become one
        // ADDITION of 4.5.
        double base = sumAdditions(event.getOriginalModifiers(), attr);
        // With no ADDITION amount to scale, nothing is removed.
        if (base == 0.0) return;

        // Убираем все модификаторы атрибута, добавляем один масштабированный ADDITION
        event.removeAttribute(attr);
        event.addModifier(attr, new AttributeModifier(uuid, name, base * mul, AttributeModifier.Operation.ADDITION));
    }

    private static double sumAdditions(Multimap<Attribute, AttributeModifier> map, Attribute attr) {
        if (map == null || attr == null) return 0.0;
        Collection<AttributeModifier> mods = map.get(attr);
        if (mods == null || mods.isEmpty()) return 0.0;

        double sum = 0.0;
        for (AttributeModifier m : mods) {
            if (m == null) continue;
            // Only ADDITION modifiers are summed; other operations add nothing.
            if (m.m_22217_() != AttributeModifier.Operation.ADDITION) continue;
            sum += m.m_22218_();
        }
        return sum;
    }

    /**
     * Helper для BetterCombat: вернуть конфигурированный range для marbledsmelees предмета.
     * Если оверрайда нет — вернём 0 (значит “не вмешиваемся”).
     */
    public static double getConfiguredRange(ResourceLocation itemId) {
        // A configured range of 0 or less returns the same as a missing line, and the hook then
        // leaves reach alone.
        if (itemId == null) return 0.0;
        if (ModConfigHandler.COMMON == null) return 0.0;
        if (!ModConfigHandler.COMMON.marbledMeleesEnabled.get()) return 0.0;

        MeleeOverride ov = MeleeOverride.find(ModConfigHandler.COMMON.marbledMeleesOverrides.get(), itemId);
        return ov == null ? 0.0 : ov.range;
    }
}
