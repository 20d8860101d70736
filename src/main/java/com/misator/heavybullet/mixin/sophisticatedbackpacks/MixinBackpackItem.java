/*
 * Makes SophisticatedBackpacks backpack items that carry the playerbinding upgrade drop as an
 * EverlastingBackpackItemEntity. hasCustomEntity answers true for such stacks, so createEntity is
 * reached, where on the server the drop time is stamped, the binding id is found in the stack's
 * NBT or restored from the dropping player's saved binding, and PlayerBindingSavedData is asked
 * for an owner. With an owner, the everlasting entity is built at the dropper's position, a marker
 * packet goes to the owner if online, and it replaces the normal drop. Three recursive NBT walkers
 * search for the upgrade id, read the binding id and write it back. In createEntity any missing
 * piece or exception leaves the original method to run.
 */
package com.misator.heavybullet.mixin.sophisticatedbackpacks;

import com.misator.heavybullet.backpack.playerbinding.PlayerBindingS2CMarkerPacket;
import com.misator.heavybullet.backpack.playerbinding.PlayerBindingSavedData;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackItem;
import net.p3pp3rf1y.sophisticatedbackpacks.init.ModItems;
import net.p3pp3rf1y.sophisticatedbackpacks.upgrades.everlasting.EverlastingBackpackItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Injects into BackpackItem so that PlayerBinding backpacks drop as EverlastingBackpackItemEntity,
 * like everlasting backpacks.
 */
@Mixin(value = BackpackItem.class, remap = false)
public abstract class MixinBackpackItem {

    /**
     * Matched by its string form, heavybullet:playerbinding_upgrade, against string id fields in
     * the backpack's NBT.
     */
    private static final ResourceLocation PLAYERBINDING_UPGRADE_ID =
            new ResourceLocation("heavybullet", "playerbinding_upgrade");

    private static final String SBP_NAMESPACE = "sophisticatedbackpacks";
    private static final String DROP_TIME_TAG = "HB_BoundDropTime";

    /**
     * Report a custom entity for any SophisticatedBackpacks *backpack* item
     * that has the playerbinding upgrade installed.
     */
    @Inject(method = "hasCustomEntity", at = @At("HEAD"), cancellable = true)
    private void heavybullet_hasCustomEntity(ItemStack stack, CallbackInfoReturnable<Boolean> cir) {
        // Only registry keys in the sophisticatedbackpacks namespace whose path contains
        // "backpack" qualify; every other stack falls through to BackpackItem's own answer.
        if (stack == null || stack.m_41619_()) return;

        var key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (key == null || !SBP_NAMESPACE.equals(key.m_135827_())) return;
        if (!key.m_135815_().contains("backpack")) return;

        CompoundTag tag = stack.m_41783_();
        if (tag == null) return;

        // If the backpack upgrades contain our playerbinding upgrade id, we want the everlasting entity.
        if (containsUpgradeIdRecursively(tag, PLAYERBINDING_UPGRADE_ID)) {
            // Forge only calls createEntity for items reporting a custom entity, so this is what
            // lets the createEntity injection below act on bound backpacks.
            cir.setReturnValue(true);
            cir.cancel();
        }
    }

    @Inject(method = "createEntity", at = @At("HEAD"), cancellable = true)
    private void heavybullet_createEverlasting(
            Level level,
            Entity entity,
            ItemStack stack,
            CallbackInfoReturnable<Entity> cir
    ) {
        try {
            // On a client level nothing is changed and the original createEntity runs.
            if (!(level instanceof ServerLevel serverLevel)) return;

            var keyCheck = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            if (keyCheck == null || !SBP_NAMESPACE.equals(keyCheck.m_135827_())) return;
            if (!keyCheck.m_135815_().contains("backpack")) return;

            CompoundTag tag = stack.m_41783_();
            if (tag == null) return;

            if (!containsUpgradeIdRecursively(tag, PLAYERBINDING_UPGRADE_ID)) return;

            // Record the drop time on the stack.
            long dropTime = serverLevel.m_46467_();
            // The time is written before any later check can bail out, so a stack that turns out
            // unbound at the owner check still carries this key.
            stack.m_41784_().m_128356_(DROP_TIME_TAG, dropTime);

            // Takes the first PlayerBindingId found in depth-first order anywhere in the stack's
            // tag.
            UUID bindingId = findBindingIdRecursively(tag);

            // If PlayerBindingId is missing from the item, restore it from the dropping
            // player's active binding in PlayerBindingSavedData.
            if (bindingId == null && entity instanceof ServerPlayer sp) {
                // The dropping player's recorded backpack id is adopted only if it was written
                // into at least one playerbinding upgrade entry, so a stack without such an entry
                // stays unbound.
                UUID active = PlayerBindingSavedData.get(serverLevel).getBackpack(sp.m_20148_());
                if (active != null && writeBindingIdToUpgradeItems(stack, active)) {
                    bindingId = active;
                }
            }

            if (bindingId == null) return;
            // A binding id with no owner in saved data counts as unbound, and the normal drop
            // entity is kept.
            UUID owner = PlayerBindingSavedData.getOwnerByBackpack(serverLevel, bindingId);

            if (owner == null) return; // not a bound backpack

            // A null entity here returns without setting cir, so the original createEntity still
            // runs.
            EverlastingBackpackItemEntity everlasting = ModItems.EVERLASTING_BACKPACK_ITEM_ENTITY.get().m_20615_(level);
            if (everlasting == null) return;

            // With no dropping entity the position falls back to the origin; the 0.25 lift applies
            // only when an entity exists.
            double x = entity != null ? entity.m_20185_() : 0;
            double y = entity != null ? entity.m_20186_() + 0.25 : 0;
            double z = entity != null ? entity.m_20189_() : 0;
            everlasting.m_6034_(x, y, z);
            everlasting.m_32045_(stack);
            // A failure in this extra call is ignored so the entity is still returned.
            try { everlasting.m_32060_(); } catch (Throwable ignored) {}

            // Send marker to owner, if online
            ServerPlayer ownerPlayer = serverLevel.m_7654_().m_6846_().m_11259_(owner);
            // The drop goes ahead whether or not the owner lookup finds a player; only the marker
            // depends on it.
            if (ownerPlayer != null) {
                PlayerBindingS2CMarkerPacket.send(
                        ownerPlayer, owner, BlockPos.m_274561_(x, y, z), true, serverLevel.m_46472_()
                );
            }

            // Cancelling with this value replaces the original createEntity result with the
            // everlasting entity.
            cir.setReturnValue(everlasting);
            cir.cancel();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Recursively check nested NBT for a matching upgrade id.
     */
    private static boolean containsUpgradeIdRecursively(Tag tag, ResourceLocation targetId) {
        // Depth-first over compounds and lists: a compound at any depth whose string id equals the
        // target matches, not only entries in an upgrade list; other tag types end the branch with
        // false.
        if (tag == null) return false;
        if (tag instanceof CompoundTag nbt) {
            // 8 = string tag
            if (nbt.m_128425_("id", 8) && targetId.toString().equals(nbt.m_128461_("id"))) return true;
            for (String k : nbt.m_128431_()) {
                if (containsUpgradeIdRecursively(nbt.m_128423_(k), targetId)) return true;
            }
        } else if (tag instanceof ListTag list) {
            for (int i = 0; i < list.size(); i++) {
                if (containsUpgradeIdRecursively(list.get(i), targetId)) return true;
            }
        }
        return false;
    }

    private static UUID findBindingIdRecursively(Tag tag) {
        if (tag == null) return null;
        if (tag instanceof CompoundTag nbt) {
            // 10 = compound tag
            if (nbt.m_128425_("tag", 10)) {
                // A PlayerBindingId is found only inside a compound stored under the key tag; a
                // value that fails to read is skipped and the search goes on into the children.
                CompoundTag inner = nbt.m_128469_("tag");
                try {
                    if (inner.m_128403_("PlayerBindingId")) return inner.m_128342_("PlayerBindingId");
                } catch (Throwable ignored) {
                }
            }
            for (String k : nbt.m_128431_()) {
                UUID res = findBindingIdRecursively(nbt.m_128423_(k));
                if (res != null) return res;
            }
        } else if (tag instanceof ListTag list) {
            for (int i = 0; i < list.size(); i++) {
                UUID res = findBindingIdRecursively(list.get(i));
                if (res != null) return res;
            }
        }
        return null;
    }

    private static boolean writeBindingIdToUpgradeItems(ItemStack backpackStack, UUID bindingId) {
        // Works on the stack's root tag so the writes land on the stack itself; the result tells
        // whether any upgrade entry got the id.
        CompoundTag root = backpackStack.m_41784_();
        return writeBindingIdToUpgradeItems0(root, bindingId);
    }

    private static boolean writeBindingIdToUpgradeItems0(Tag node, UUID bindingId) {
        if (node == null) return false;
        boolean any = false;
        if (node instanceof CompoundTag nbt) {
            // 9 = list tag, 10 = compound tag
            if (nbt.m_128425_("upgradeItems", 9)) {
                // Each upgradeItems entry is read as a compound, and entries without an id are
                // never treated as playerbinding upgrades.
                ListTag upgrades = nbt.m_128437_("upgradeItems", 10);
                for (int i = 0; i < upgrades.size(); i++) {
                    CompoundTag upgradeEntry = upgrades.m_128728_(i);
                    String id = upgradeEntry.m_128441_("id") ? upgradeEntry.m_128461_("id") : "";
                    if (PLAYERBINDING_UPGRADE_ID.toString().equals(id)) {
                        // Putting the compound back under tag keeps the written id attached to the
                        // entry even if the fetched compound was not already stored there.
                        CompoundTag upgradeTag = upgradeEntry.m_128469_("tag");
                        upgradeEntry.m_128365_("tag", upgradeTag);
                        try {
                            upgradeTag.m_128362_("PlayerBindingId", bindingId);
                            any = true;
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
            // Recursion continues past the list handled above, so upgradeItems lists nested deeper
            // are updated too; any single success makes the whole result true.
            for (String k : nbt.m_128431_()) {
                if (writeBindingIdToUpgradeItems0(nbt.m_128423_(k), bindingId)) any = true;
            }
        } else if (node instanceof ListTag list) {
            for (int i = 0; i < list.size(); i++) {
                if (writeBindingIdToUpgradeItems0(list.get(i), bindingId)) any = true;
            }
        }
        return any;
    }
}
