/*
 * Keeps the stacks in configured protected slots across a death when the keepInventory rule is
 * off. It also strips Sophisticated Backpacks down to the first row of their Default slots, so the
 * rest of their contents drop. On death, backpacks are emptied first. Then protected stacks are
 * written to a subtree of the player's persistent data and cleared from their slots. With the
 * Corpse mod loaded, backpack contents wait in a UUID-keyed map until the drops event adds them to
 * the death drops. The clone event copies the subtree to the new player and sets a root flag, and
 * a later server end-of-tick restores the stacks.
 */
package com.misator.heavybullet.backpack.protectedslots;

import com.misator.heavybullet.backpack.restrictedslots.RestrictedCategoriesToggleManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.p3pp3rf1y.sophisticatedbackpacks.api.CapabilityBackpackWrapper;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.IBackpackWrapper;
import net.p3pp3rf1y.sophisticatedcore.inventory.InventoryHandler;
import net.p3pp3rf1y.sophisticatedcore.inventory.InventoryPartitioner;

/**
 * Data flow on death (keepInventory == false):
 * 1 process backpacks,
 * 2 store protected stacks to playerdata and remove them from player,
 * 3 death drops normally,
 * 4 clone copies playerdata to the respawned player,
 * 5 first tick after respawn restores stacks.
 * <p>
 * keepInventory == true:
 * 1 no processing,
 * 2 any previous playerdata is cleared so nothing is restored later either.
 */
@Mod.EventBusSubscriber
public class ProtectedSlotsEventHandler {

	// side map for backpack contents that are attached to the death drops when Corpse is installed
	private static final Map<UUID, List<ItemStack>> PENDING_BACKPACK_DROPS = new HashMap<>();

	// Root-safe flag key
	private static final String RESTORE_PENDING_FLAG = "heavybullet_protected_slots_restore_pending";

	/**
	 * Runs only for server players. Backpacks are emptied before the protected slots are read, so
	 * a backpack sitting in a protected slot is saved holding only its kept first row, and the
	 * rest of its contents still leave with the death.
	 */
	@SubscribeEvent
	public static void onPlayerDeath(LivingDeathEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;

		// if keepInventory is enabled, do nothing here (and later cleanup in clone)
		if (keepInventory(player)) {
			return;
		}

		// do backpack processing before protected slots save
		processAllBackpacksOnDeath(player);

		// save configured protected slots and clear them
		saveAndClearProtectedSelectors(player);

		// clear any stale restore flag on the dying player; the clone sets it on the new one
		try {
			player.getPersistentData().m_128473_(RESTORE_PENDING_FLAG);
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Consumes the buffer that processAllBackpacksOnDeath fills only when Corpse is loaded. Each
	 * non-empty stack becomes an item entity at the player's position, raised by half a block, and
	 * is added to the regular death drops.
	 */
	@SubscribeEvent
	public static void onLivingDrops(LivingDropsEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;

		// if keepInventory is enabled, backpacks were not processed, so do not attach
		// any pending drops
		if (keepInventory(player)) {
			return;
		}

		List<ItemStack> pending;
		synchronized (PENDING_BACKPACK_DROPS) {
			// Removing the entry rather than reading it means a second drops event for the same
			// player finds nothing and adds no duplicates.
			pending = PENDING_BACKPACK_DROPS.remove(player.m_20148_());
		}
		if (pending == null || pending.isEmpty())
			return;

		ServerLevel level = player.m_284548_();
		Collection<ItemEntity> drops = event.getDrops();
		for (ItemStack it : pending) {
			if (!it.m_41619_()) {
				// Each entity gets its own copy, so the buffered stack itself is left untouched.
				drops.add(new ItemEntity(level, player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(),
						it.m_41777_()));
			}
		}
		// do not clear PlayerDATA here; we clear it post-respawn
	}

	/**
	 * Clones that are not caused by a death are ignored. With keepInventory on, both the old and
	 * the new player lose any saved stacks and the flag, so nothing is restored later.
	 */
	@SubscribeEvent
	public static void onPlayerClone(PlayerEvent.Clone event) {
		if (!event.isWasDeath())
			return;

		Player original = event.getOriginal();

		if (!(event.getEntity() instanceof ServerPlayer newPlayer))
			return;

		// if keepInventory was enabled, clean up any stored data and exit
		if (keepInventory(newPlayer)) {
			ProtectedSlotsManager.clearSavedProtectedStacks(original);
			ProtectedSlotsManager.clearSavedProtectedStacks(newPlayer);
			try {
				original.getPersistentData().m_128473_(RESTORE_PENDING_FLAG);
				newPlayer.getPersistentData().m_128473_(RESTORE_PENDING_FLAG);
			} catch (Throwable ignored) {
			}
			return;
		}

		// copy only our heavybullet_protected_slots subtree into the root of the new
		// player
		CompoundTag originalRoot = original.getPersistentData();
		if (originalRoot != null && originalRoot.m_128441_("heavybullet_protected_slots")) {
			// A copy of the subtree is stored, so the new player does not share the compound with
			// the original entity. Only this subtree is carried across here.
			CompoundTag hb = originalRoot.m_128469_("heavybullet_protected_slots").m_6426_();
			newPlayer.getPersistentData().m_128365_("heavybullet_protected_slots", hb);
		}

		// mark restore pending after respawn on the new player to be safe; do not
		// inherit from original
		try {
			// The flag is set on the new player even when no subtree was copied. The tick handler
			// then finds no saved entries and simply removes the flag.
			newPlayer.getPersistentData().m_128379_(RESTORE_PENDING_FLAG, true);
			// ensure the original's flag is cleared so that a second clone does not
			// duplicate restore
			original.getPersistentData().m_128473_(RESTORE_PENDING_FLAG);
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Restores once per death. It runs on the server at the end of a tick and does nothing unless
	 * the root flag is true. Each of its three exits past the flag check removes the flag, so
	 * later ticks stop at that check.
	 */
	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.side != LogicalSide.SERVER || event.phase != TickEvent.Phase.END)
			return;
		if (!(event.player instanceof ServerPlayer player))
			return;

		CompoundTag root = player.getPersistentData();
		if (root == null || !root.m_128471_(RESTORE_PENDING_FLAG))
			return;

		// read data from our subtree
		List<Map.Entry<String, ItemStack>> saved = ProtectedSlotsManager.loadProtectedStacksFromPlayerData(player);
		if (saved.isEmpty()) {
			// there is no data to restore; clear the flag from the root
			root.m_128473_(RESTORE_PENDING_FLAG);
			return;
		}

		// if keepInventory now enabled, clear storage and do not restore
		if (keepInventory(player)) {
			ProtectedSlotsManager.clearSavedProtectedStacks(player);
			root.m_128473_(RESTORE_PENDING_FLAG);
			return;
		}

		for (Map.Entry<String, ItemStack> e : saved) {
			// The saved stack is copied before placement, because tryPlaceBack changes stack
			// counts in place when it merges.
			ItemStack stack = (e.getValue() == null) ? ItemStack.f_41583_ : e.getValue().m_41777_();
			if (stack.m_41619_())
				continue;

			// A false result means the selector was unknown, out of range or unparsable, or that
			// the Curios slot was already occupied. The stack then goes to free inventory space or
			// is dropped at the player.
			boolean placed = tryPlaceBack(player, e.getKey(), stack.m_41777_());
			if (!placed) {
				addToInvOrDrop(player, stack.m_41777_());
				markInvChanged(player);
			}
		}

		// clear our stored data
		ProtectedSlotsManager.clearSavedProtectedStacks(player);

		// and drop the root flag
		root.m_128473_(RESTORE_PENDING_FLAG);
	}

	@SubscribeEvent
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer sp))
			return;
		// push current server config to the client
		ProtectedSlotsSync.sendTo(sp);
	}

	/**
	 * Reads the protected selectors for this level and skips any whose slot currently has a
	 * disabled category. It records a copy of each non-empty stack under its selector, keeping
	 * selector order. Everything is saved in one call before any slot is cleared, so each cleared
	 * stack already has its stored copy.
	 */
	private static void saveAndClearProtectedSelectors(ServerPlayer player) {
		ServerLevel level = player.m_284548_();
		ProtectedSlotsManager.init(level);
		Set<String> selectors = ProtectedSlotsManager.getSelectors(level);
		if (selectors.isEmpty())
			return;

		Map<String, ItemStack> toKeep = new LinkedHashMap<>();
		for (String sel : selectors) {
			if (RestrictedCategoriesToggleManager.slotHasDisabledCategory(player, level, sel)) {
				continue;
			}
			ItemStack st = ProtectedSlotsManager.getStackBySelector(player, sel);
			if (!st.m_41619_())
				toKeep.put(sel, st.m_41777_());
		}
		if (toKeep.isEmpty())
			return;

		ProtectedSlotsManager.saveProtectedStacksToPlayerData(player, toKeep);
		for (String sel : toKeep.keySet()) {
			ProtectedSlotsManager.clearSlotBySelector(player, sel);
		}
	}

	// death-time processing for all backpacks without calling dropEquipment()

	private static void processAllBackpacksOnDeath(ServerPlayer player) {
		// Covers the 36 main inventory slots, the offhand, the chest equipment slot and, when
		// present, the Curios slots. Without Corpse, each backpack is emptied and its contents are
		// dropped at once. With Corpse, the contents are collected and parked in the map for
		// onLivingDrops.
		boolean corpse = isCorpseInstalled();

		// clear side map to avoid stale entries
		synchronized (PENDING_BACKPACK_DROPS) {
			// A leftover entry from an earlier death would otherwise be merged into this death's
			// drops.
			PENDING_BACKPACK_DROPS.remove(player.m_20148_());
		}

		// With Corpse installed we buffer all extracted entries to attach to LivingDrops
		List<ItemStack> toDropLater = corpse ? new ArrayList<>() : null;

		// A failure anywhere stops the remaining slots. Stacks already collected in toDropLater
		// are still buffered below, because the list lives outside the try.
		try {
			// 1) main inventory
			for (int i = 0; i < 36; i++) {
				ItemStack s = player.m_150109_().m_8020_(i);
				if (isSophisticatedBackpack(s)) {
					if (corpse) {
						toDropLater.addAll(extractAllFromBackpackPreservingFirstRow(s));
					} else {
						dropAndEmptyBackpackNowPreservingFirstRow(player, s);
					}
				}
			}

			// 2) offhand
			ItemStack off = player.m_21206_();
			if (isSophisticatedBackpack(off)) {
				if (corpse) {
					toDropLater.addAll(extractAllFromBackpackPreservingFirstRow(off));
				} else {
					dropAndEmptyBackpackNowPreservingFirstRow(player, off);
				}
			}

			// 2b) chest armor slot
			ItemStack chest = player.m_6844_(EquipmentSlot.CHEST);
			if (isSophisticatedBackpack(chest)) {
				if (corpse) {
					toDropLater.addAll(extractAllFromBackpackPreservingFirstRow(chest));
				} else {
					dropAndEmptyBackpackNowPreservingFirstRow(player, chest);
				}
			}

			// 3) Curios
			if (CuriosReflectionHelper.isCuriosPresent()) {
				for (CuriosReflectionHelper.CuriosEntry e : CuriosReflectionHelper.listCuriosStacks(player, false)) {
					if (e.stack.m_41619_() || !isSophisticatedBackpack(e.stack))
						continue;
					// Curios stacks are handled on a copy, which is emptied and then written back
					// through the helper, instead of changing the live stack as the other slots
					// do.
					ItemStack copy = e.stack.m_41777_();

					// extract preserving first row
					List<ItemStack> extracted = extractAllFromBackpackPreservingFirstRow(copy);
					if (corpse) {
						toDropLater.addAll(extracted);
					} else {
						for (ItemStack ex : extracted) {
							if (!ex.m_41619_())
								player.m_36176_(ex.m_41777_(), false);
						}
					}
					// write back emptied backpack but leaving first row
					CuriosReflectionHelper.setCuriosStack(player, e.slotId, e.index, copy);
				}
			}
		} catch (Throwable ignored) {
		}

		// The entry was removed above, so merge normally just inserts the list. The merge function
		// only concatenates lists if something was stored in between.
		if (corpse && toDropLater != null && !toDropLater.isEmpty()) {
			synchronized (PENDING_BACKPACK_DROPS) {
				PENDING_BACKPACK_DROPS.merge(player.m_20148_(), toDropLater, (a, b) -> {
					a.addAll(b);
					return a;
				});
			}
		}
	}

	/**
	 * Returns the stacks removed from the backpack, leaving the first grid row of its Default-part
	 * slots in place; non-Default slots are never touched. A backpack that is empty, lacks the
	 * capability or fails yields whatever was collected so far, possibly an empty list.
	 */
	private static List<ItemStack> extractAllFromBackpackPreservingFirstRow(ItemStack backpack) {
		List<ItemStack> out = new ArrayList<>();
		if (backpack == null || backpack.m_41619_())
			return out;
		try {
			IBackpackWrapper wrapper = backpack.getCapability(CapabilityBackpackWrapper.getCapabilityInstance())
					.orElse(null);
			if (wrapper == null)
				return out;
			InventoryHandler storage = wrapper.getInventoryHandler();
			if (storage == null)
				return out;

			// collect Default indices; the first row of them is kept
			List<Integer> defaultIndices = collectDefaultSlotIndices(storage);

			int rows = Math.max(1, wrapper.getNumberOfSlotRows());
			int columnsTaken = Math.max(0, wrapper.getColumnsTaken());
			int slotsVisible = storage.getSlots();
			int baseSlots = slotsVisible + rows * columnsTaken;
			// Grid width is estimated from the slot count plus rows times columns taken. Example:
			// 54 slots, 6 rows and no columns taken give 54, which is at most 81, so 9 columns and
			// the first 9 Default slots are kept. 120 slots, 10 rows and 1 column taken give 130,
			// so 12 columns and 11 kept slots.
			int gridColumns = (baseSlots <= 81) ? 9 : 12;
			int protectedFirstRow = Math.max(0, gridColumns - columnsTaken);
			int protectedCount = Math.min(protectedFirstRow, defaultIndices.size());

			// the exact set of indices we must not touch
			Set<Integer> protectedDefault = new LinkedHashSet<>(defaultIndices.subList(0, protectedCount));

			// Default indices come in ascending slot order, so the protected set is the
			// lowest-numbered Default slots.
			for (int idx : defaultIndices) {
				if (protectedDefault.contains(idx))
					continue;
				int guard = 0;
				// One extraction may return less than the slot holds, so extraction repeats until
				// the slot is empty, capped at 512 attempts per slot.
				while (guard++ < 512) {
					ItemStack in = storage.getStackInSlot(idx);
					if (in.m_41619_())
						break;
					ItemStack ex = storage.extractItem(idx, in.m_41613_(), false);
					if (!ex.m_41619_())
						out.add(ex);
					else {
						// If extraction returns nothing while the slot still holds items, the slot
						// is cleared directly and a copy of what it held is taken instead, which
						// ends the loop.
						ItemStack copy = in.m_41777_();
						storage.setStackInSlot(idx, ItemStack.f_41583_);
						if (!copy.m_41619_())
							out.add(copy);
						break;
					}
				}
			}
		} catch (Throwable ignored) {
		}
		return out;
	}

	/**
	 * Uses the same slot selection and extraction loop as
	 * extractAllFromBackpackPreservingFirstRow, but each removed stack is dropped through the
	 * player at once instead of being returned.
	 */
	private static void dropAndEmptyBackpackNowPreservingFirstRow(ServerPlayer player, ItemStack backpack) {
		if (backpack == null || backpack.m_41619_())
			return;
		try {
			IBackpackWrapper wrapper = backpack.getCapability(CapabilityBackpackWrapper.getCapabilityInstance())
					.orElse(null);
			if (wrapper == null)
				return;
			InventoryHandler storage = wrapper.getInventoryHandler();
			if (storage == null)
				return;

			// collect Default indices and protect as first row

			List<Integer> defaultIndices = collectDefaultSlotIndices(storage);

			int rows = Math.max(1, wrapper.getNumberOfSlotRows());
			int columnsTaken = Math.max(0, wrapper.getColumnsTaken());
			int slotsVisible = storage.getSlots();
			int baseSlots = slotsVisible + rows * columnsTaken;
			int gridColumns = (baseSlots <= 81) ? 9 : 12;
			int protectedFirstRow = Math.max(0, gridColumns - columnsTaken);
			int protectedCount = Math.min(protectedFirstRow, defaultIndices.size());

			// the exact set of indices we must not touch
			Set<Integer> protectedDefault = new LinkedHashSet<>(defaultIndices.subList(0, protectedCount));

			for (int idx : defaultIndices) {
				if (protectedDefault.contains(idx))
					continue;
				int guard = 0;
				while (guard++ < 512) {
					ItemStack in = storage.getStackInSlot(idx);
					if (in.m_41619_())
						break;
					ItemStack ex = storage.extractItem(idx, in.m_41613_(), false);
					if (!ex.m_41619_()) {
						player.m_36176_(ex, false);
					} else {
						ItemStack copy = in.m_41777_();
						storage.setStackInSlot(idx, ItemStack.f_41583_);
						if (!copy.m_41619_())
							player.m_36176_(copy, false);
						break;
					}
				}
			}
		} catch (Throwable ignored) {
		}
	}
	// collect all Default slot indices

	private static java.util.List<Integer> collectDefaultSlotIndices(InventoryHandler storage) {
		// Returns, in ascending order, the slot indices whose partition handler is the Default
		// part, matched by runtime class name. A failure part-way returns the indices found up to
		// that point.
		java.util.List<Integer> indices = new ArrayList<>();
		if (storage == null)
			return indices;
		try {
			final String defaultClassName = "net.p3pp3rf1y.sophisticatedcore.inventory.IInventoryPartHandler$Default";
			InventoryPartitioner partitioner = storage.getInventoryPartitioner();
			int slots = storage.getSlots();
			for (int i = 0; i < slots; i++) {
				Object part = partitioner.getPartBySlot(i);
				if (part != null && part.getClass().getName().equals(defaultClassName)) {
					indices.add(i);
				}
			}
		} catch (Throwable ignored) {
		}
		return indices;
	}

	/**
	 * Reads the keepInventory game rule from the level the player is in at the time of the call.
	 */
	private static boolean keepInventory(Player p) {
		return p.m_9236_().m_46469_().m_46207_(GameRules.f_46133_);
	}

	/**
	 * Adding to the inventory shrinks the stack by the amount that fit. Any remainder is dropped
	 * as a copy at the player.
	 */
	private static void addToInvOrDrop(ServerPlayer player, ItemStack stack) {
		if (stack.m_41619_())
			return;
		boolean added = player.m_150109_().m_36054_(stack);
		if (!added && !stack.m_41619_())
			player.m_36176_(stack.m_41777_(), false);
	}

	/**
	 * Marks the inventory as changed and broadcasts changes of the player's open menu, so the
	 * client sees restored stacks.
	 */
	private static void markInvChanged(ServerPlayer player) {
		try {
			player.m_150109_().m_6596_();
			if (player.f_36096_ != null)
				player.f_36096_.m_38946_();
		} catch (Throwable ignored) {
		}
	}

	/**
	 * True for any non-empty item registered under the sophisticatedbackpacks namespace, not only
	 * one specific backpack item.
	 */
	private static boolean isSophisticatedBackpack(ItemStack stack) {
		if (stack == null || stack.m_41619_())
			return false;
		try {
			ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
			return id != null && "sophisticatedbackpacks".equals(id.m_135827_());
		} catch (Throwable ignored) {
			return false;
		}
	}

	/**
	 * Any failure counts as Corpse being absent, which sends backpack contents down the
	 * immediate-drop path.
	 */
	private static boolean isCorpseInstalled() {
		try {
			return ModList.get().isLoaded("corpse");
		} catch (Throwable ignored) {
			return false;
		}
	}

	/**
	 * Puts a restored stack back in the slot its selector names. Selectors are lowercased and
	 * trimmed first, so MAIN:3 and main:3 match. Returns true whenever the stack has been dealt
	 * with, even if part of it went elsewhere; false hands it to the caller's fallback.
	 */
	private static boolean tryPlaceBack(ServerPlayer player, String selector, ItemStack stack) {
		if (stack == null || stack.m_41619_())
			return false;
		selector = (selector == null) ? "" : selector.toLowerCase(Locale.ROOT).trim();

		try {
			if (selector.startsWith("main:")) {
				int idx = Integer.parseInt(selector.substring("main:".length()));
				if (idx < 0 || idx >= 36)
					return false;

				ItemStack cur = player.m_150109_().m_8020_(idx);
				if (cur.m_41619_()) {
					player.m_150109_().m_6836_(idx, stack);
					markInvChanged(player);
					return true;
				}
				// When the item and tags match, the existing stack is filled up to its max size.
				// Example: 40 existing and 30 restored with a max of 64 moves 24 into the slot,
				// and the other 6 go to free space or the ground.
				if (ItemStack.m_150942_(cur, stack)) {
					int space = Math.max(0, cur.m_41741_() - cur.m_41613_());
					if (space > 0) {
						int move = Math.min(space, stack.m_41613_());
						cur.m_41769_(move);
						stack.m_41774_(move);
						player.m_150109_().m_6836_(idx, cur);
						markInvChanged(player);
						if (stack.m_41619_())
							return true;
					}
					addToInvOrDrop(player, stack.m_41777_());
					markInvChanged(player);
					return true;
				}
				// The restored stack takes the slot before the displaced stack is added back, so the
				// displaced stack cannot land in that slot and be overwritten.
				ItemStack toMove = cur.m_41777_();
				player.m_150109_().m_6836_(idx, stack);
				addToInvOrDrop(player, toMove);
				markInvChanged(player);
				return true;
			}
			if (selector.equals("offhand")) {
				ItemStack cur = player.m_21206_();
				if (cur.m_41619_()) {
					// The offhand is written directly into the inventory's offhand list.
					player.m_150109_().f_35976_.set(0, stack);
					markInvChanged(player);
					return true;
				}
				if (ItemStack.m_150942_(cur, stack)) {
					int space = Math.max(0, cur.m_41741_() - cur.m_41613_());
					if (space > 0) {
						int move = Math.min(space, stack.m_41613_());
						cur.m_41769_(move);
						stack.m_41774_(move);
						player.m_150109_().f_35976_.set(0, cur);
						markInvChanged(player);
						if (stack.m_41619_())
							return true;
					}
					addToInvOrDrop(player, stack.m_41777_());
					markInvChanged(player);
					return true;
				}
				// The offhand is emptied before the displaced copy is re-added, so the re-add sees
				// the slot as empty. The restored stack is written last.
				ItemStack toMove = cur.m_41777_();
				player.m_150109_().f_35976_.set(0, ItemStack.f_41583_);
				addToInvOrDrop(player, toMove);
				player.m_150109_().f_35976_.set(0, stack);
				markInvChanged(player);
				return true;
			}
			if (selector.startsWith("armor:")) {
				String p = selector.substring("armor:".length());
				// Only the four armor names are accepted; any other name returns false.
				EquipmentSlot slot = switch (p) {
				case "head" -> EquipmentSlot.HEAD;
				case "chest" -> EquipmentSlot.CHEST;
				case "legs" -> EquipmentSlot.LEGS;
				case "feet" -> EquipmentSlot.FEET;
				default -> null;
				};
				if (slot == null)
					return false;

				ItemStack cur = player.m_6844_(slot);
				if (cur.m_41619_()) {
					player.m_8061_(slot, stack);
					markInvChanged(player);
					return true;
				}
				if (ItemStack.m_150942_(cur, stack)) {
					int space = Math.max(0, cur.m_41741_() - cur.m_41613_());
					if (space > 0) {
						int move = Math.min(space, stack.m_41613_());
						cur.m_41769_(move);
						stack.m_41774_(move);
						player.m_8061_(slot, cur);
						markInvChanged(player);
						if (stack.m_41619_())
							return true;
					}
					addToInvOrDrop(player, stack.m_41777_());
					markInvChanged(player);
					return true;
				}
				// Follows the same order as the offhand branch: clear the slot, re-add the
				// displaced copy, then equip the restored stack.
				ItemStack toMove = cur.m_41777_();
				player.m_8061_(slot, ItemStack.f_41583_);
				addToInvOrDrop(player, toMove);
				player.m_8061_(slot, stack);
				markInvChanged(player);
				return true;
			}
			// The format is curios:<slot id>:<index>, split at the last colon so the id may itself
			// contain colons; a missing id or missing colon fails. An occupied Curios slot is
			// never overwritten and returns false, leaving the stack to the caller's fallback.
			if (selector.startsWith("curios:")) {
				String rest = selector.substring("curios:".length());
				int lastColon = rest.lastIndexOf(':');
				if (lastColon <= 0)
					return false;
				String slotId = rest.substring(0, lastColon).trim();
				// A non-numeric index throws here, and the catch below turns that into false.
				int idx = Integer.parseInt(rest.substring(lastColon + 1).trim());
				ItemStack current = CuriosReflectionHelper.getCuriosStack(player, slotId, idx);
				if (!current.m_41619_())
					return false;
				boolean ok = CuriosReflectionHelper.setCuriosStack(player, slotId, idx, stack);
				if (ok)
					markInvChanged(player);
				return ok;
			}
		} catch (Throwable ignored) {
		}
		return false;
	}
}
