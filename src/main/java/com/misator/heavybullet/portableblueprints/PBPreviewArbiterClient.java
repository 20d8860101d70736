package com.misator.heavybullet.portableblueprints;

import com.misator.heavybullet.backpack.dockyard.DockyardBlueprintClientCache;
import com.misator.heavybullet.backpack.dockyard.DockyardPreviewClientState;
import com.misator.heavybullet.shiprepairer.ShipRepairerBlueprintClientCache;

import java.util.Collection;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PBHUD/PBPreview exclusivity:
 * Only one source can control preview at a time:
 *   - HAND (Portable Blueprints tablet item in hand)
 *   - DOCKYARD (Dockyard preview pipeline)
 *   - SHIPREPAIRER (Ship Repairer preview pipeline)
 *
 * Policy:
 * - HAND activation => cleanupOnlyBlueprint() (kills ANY preview)
 * - SHIPREPAIRER/DOCKYARD start => set active forced source => evicts HAND (and any other)
 * - STOP/CANCEL => stop forced and cleanup
 *
 * DOCKYARD BEHAVIOR:
 * - Dockyard preview is applied via a bounded once-only retry (~10 ticks) while DOCKYARD stays active.
 * - The stack comes from the ready slot reported by DockyardPreviewClientState, else EMPTY.
 */
public final class PBPreviewArbiterClient {

    private static final Logger logger = LoggerFactory.getLogger(PBPreviewArbiterClient.class);

    public enum Source {
        NONE,
        HAND,
        DOCKYARD,
        SHIPREPAIRER
    }

    /**
     * Each field is volatile on its own; a payload update is several separate writes, not one
     * atomic step.
     */
    private static volatile Source active = Source.NONE;

    // Forced preview payload (latest start from packet/UI)
    private static volatile UUID forcedOwner;
    private static volatile String forcedName = "";
    /**
     * Packed BlockPos. 0L is treated as unset, so an origin at 0,0,0, which packs to 0, yields no
     * anchor.
     */
    private static volatile long forcedOriginLong; // origin pos (barrier block)
    private static volatile boolean forcedCompensateBarrierBlock;

    // Bounded once-only retry for Dockyard preview
    private static volatile boolean dockyardRetryPending;
    private static volatile int dockyardRetryTicks;

    public static Source getActive() {
        return active;
    }

    // ===== INPUT HOOKS (call these from your handlers) =====

    /**
     * Call when PB Tablet item is equipped/clicked as active (hand).
     * This EVICTS any forced source preview.
     */
    public static void activateHand(Player player, String reason) {
        if (player == null) return;

        // Setting HAND first makes a pending Dockyard retry cancel itself on the next tick.
        active = Source.HAND;

        // Hand takes control => kill ANY preview immediately; evict forced sources
        dockyardRetryPending = false;
        dockyardRetryTicks = 0;
        PBPreviewController.stopForced();
        // The old preview is wiped before the hand item's preview is applied.
        PBReflectionCache.cleanupOnlyBlueprint();

        // Apply last hand item preview (if any)
        applyHandPreviewNow(player);
    }

    /**
     * Call from UI packet handlers to signal preview start for Dockyard/ShipRepairer.
     * When called, the forced source takes ownership; HAND gets evicted.
     */
    public static void onForcedStartFromPacket(boolean dockyard,
                                              UUID owner,
                                              String name,
                                              long originLong,
                                              boolean compensateBarrierBlock) {
        // Store payload
        forcedOwner = owner;
        // A null name is stored as "", so later calls and logging never see null.
        forcedName = name == null ? "" : name;
        forcedOriginLong = originLong;
        forcedCompensateBarrierBlock = compensateBarrierBlock;

        // Set new active source (evict HAND)
        active = dockyard ? Source.DOCKYARD : Source.SHIPREPAIRER;

        // Reset Dockyard retry machinery
        dockyardRetryPending = false;
        dockyardRetryTicks = 0;

        // We do NOT start forced preview here.
    }

    /**
     * Call from UI packet handlers (or cancel handlers) when forced preview ends.
     * Clears the forced payload, stops forced preview and cleans up.
     */
    public static void onForcedStopFromPacket(String reason) {
        active = Source.NONE;

        forcedOwner = null;
        forcedName = "";
        forcedOriginLong = 0L;
        forcedCompensateBarrierBlock = false;
        dockyardRetryPending = false;
        dockyardRetryTicks = 0;

        PBPreviewController.stopForced();
        PBReflectionCache.cleanupOnlyBlueprint();
    }

    /**
     * Schedules a single Dockyard preview apply after a short delay, if DOCKYARD is active and none is pending.
     */
    public static void scheduleDockyardRetryOnce() {
        // Only one retry can be pending, and a repeat call leaves the running countdown alone.
        if (active != Source.DOCKYARD) return;
        if (dockyardRetryPending) return;
        dockyardRetryPending = true;
        // With 10, the tick handler counts down on ten END-phase ticks and applies on the
        // eleventh.
        dockyardRetryTicks = 10;
    }

    // ===== TICK LOOP: bounded Dockyard apply =====

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Counting only the END phase makes each client tick count once.
        if (event.phase != TickEvent.Phase.END) return;

        if (!dockyardRetryPending) return;

        // A retry is dropped, not deferred, once DOCKYARD loses control.
        if (active != Source.DOCKYARD) {
            // Only allow retry while DOCKYARD is active; if we got evicted again, stop retrying
            dockyardRetryPending = false;
            dockyardRetryTicks = 0;
            return;
        }

        if (dockyardRetryTicks > 0) {
            dockyardRetryTicks--;
            return;
        }

        // Retry once (it may be a no-op if stack not ready yet, but that's acceptable)
        dockyardRetryPending = false;
        dockyardRetryTicks = 0;

        applyForcedPreviewNow("dockyard_retry_once");
    }

    // ===== INTERNAL =====

    /**
     * Returns EMPTY when no usable forced stack exists.
     *
     * Dockyard: the cached stack of the ready slot (0 or 1), else EMPTY.
     * Ship Repairer: the cached blueprint stack.
     */
    public static ItemStack getForcedStackCopyOrEmpty() {
        if (active == Source.DOCKYARD) {
            int slot = DockyardPreviewClientState.getReadySlotOrMinus1();
            // Only slots 0 and 1 exist; -1 means no slot is ready.
            if (slot >= 0 && slot <= 1) {
                return DockyardBlueprintClientCache.getSlot(slot);
            }

            // No slot ready => no preview apply
            return ItemStack.f_41583_;
        }
        if (active == Source.SHIPREPAIRER) {
            return ShipRepairerBlueprintClientCache.getCopy();
        }
        return ItemStack.f_41583_;
    }

    /**
     * Anchor computed from forcedOriginLong + compensateBarrierBlock.
     */
    public static BlockPos getForcedAnchorOrNull() {
        if (!isForcedActive()) return null;
        if (forcedOriginLong == 0L) return null;
        BlockPos origin = BlockPos.m_122022_(forcedOriginLong);
        // With compensation, the anchor is one block away from the barrier-block origin.
        return forcedCompensateBarrierBlock
                ? origin.m_122030_(1)
                : origin;
    }

    public static boolean isForcedActive() {
        Source s = active;
        return s == Source.DOCKYARD || s == Source.SHIPREPAIRER;
    }

    /**
     * Apply forced preview using current active forced source and its cached payload.
     * Safe: will not crash if stack/payload missing.
     *
     * Invariants:
     * - Only starts if active is DOCKYARD/SHIPREPAIRER.
     * - Never falls back to HAND.
     * - If stack empty/not PB => returns false.
     */
    public static boolean applyForcedPreviewNow(String reason) {
        if (!isForcedActive()) return false;

        // Ensure anchor
        BlockPos anchor = getForcedAnchorOrNull();
        if (anchor == null) return false;

        ItemStack chosen = getForcedStackCopyOrEmpty();
        if (chosen.m_41619_()) return false;
        if (!isPBBlueprintItem(chosen.m_41720_())) return false;

        // Tags go on before startForced, so the stack the controller keeps already has originPos
        // and visualizeBuild.
        ensurePreviewTags(chosen, forcedOriginLong);

        // Clean only blueprint (no HUD wipe)
        PBReflectionCache.cleanupOnlyBlueprint();

        // Start forced preview controller
        PBPreviewController.startForced(anchor, chosen);

        // Align PB preview anchor
        PBReflectionCache.setVisualizeBlueprintOriginPos(anchor);
        PBReflectionCache.setRenderPreparedFalseIfSupported();
        PBReflectionCache.setPbRenderOriginImmediate(new Vec3(anchor.m_123341_(), anchor.m_123342_(), anchor.m_123343_()));

        // Start render with correct API based on owner availability
        boolean ok = (forcedOwner == null)
                ? PBReflectionCache.newVisualizeBlueprintServer(forcedName)
                : PBReflectionCache.newVisualizeBlueprint(forcedOwner, forcedName);

        // On failure the controller stops and the preview is wiped, but active keeps its forced
        // source, so a later apply can try again.
        if (!ok) {
            // If PB couldn't start, kill forced mode to avoid stuck source.
            PBPreviewController.stopForced();
            PBReflectionCache.cleanupOnlyBlueprint();
            logger.info("PBPreviewArbiter: forced preview apply failed (reason={}, name={}, owner={}, originLong={})",
                    reason, forcedName, forcedOwner, forcedOriginLong);
        }

        return ok;
    }

    private static void applyHandPreviewNow(Player player) {
        ItemStack hand = player.m_21205_();
        if (hand == null || hand.m_41619_()) return;
        if (!isPBBlueprintItem(hand.m_41720_())) return;

        CompoundTag tag = hand.m_41783_();
        if (tag == null) return;

        String nome = tag.m_128461_("nome");
        String ownerKey = tag.m_128461_("owner");
        // A missing "nome" key reads as an empty string, so it ends here.
        if (nome == null || nome.isBlank()) return;

        // Align anchor using current preview anchor first (if any), else player position
        BlockPos anchor = PBReflectionCache.getVisualizeBlueprintOriginPosOrNull();
        if (anchor == null) anchor = player.m_20183_();

        PBReflectionCache.setVisualizeBlueprintOriginPos(anchor);
        PBReflectionCache.setRenderPreparedFalseIfSupported();
        PBReflectionCache.setPbRenderOriginImmediate(new Vec3(anchor.m_123341_(), anchor.m_123342_(), anchor.m_123343_()));

        // The owner key "server" selects a server blueprint; any other value is resolved to a
        // UUID.
        if ("server".equals(ownerKey)) {
            PBReflectionCache.newVisualizeBlueprintServer(nome);
        } else {
            UUID owner = parseOwnerUuidOrFallback(ownerKey, player.m_20148_());
            if (owner == null) return;
            PBReflectionCache.newVisualizeBlueprint(owner, nome);
        }
    }

    /**
     * A blank, "worn" or unparseable key resolves to the fallback UUID; a null fallback gives null
     * and no preview is started.
     */
    private static UUID parseOwnerUuidOrFallback(String ownerKey, UUID fallback) {
        if (fallback == null) return null;
        if (ownerKey == null || ownerKey.isBlank()) return fallback;
        if ("worn".equals(ownerKey)) return fallback;
        try {
            return UUID.fromString(ownerKey);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static void ensurePreviewTags(ItemStack stack, long originLong) {
        try {
            // Creates the tag when the stack has none.
            CompoundTag tag = stack.m_41784_();
            tag.m_128356_("originPos", originLong);
            tag.m_128379_("visualizeBuild", true);
        } catch (Throwable ignored) {}
    }

    /**
     * Membership in Portable Blueprints' item collection; an unavailable collection or any error
     * gives false.
     */
    private static boolean isPBBlueprintItem(Item item) {
        if (item == null) return false;
        try {
            Collection<?> items = PBReflectionCache.getBlueprintItemsOrNull();
            return items != null && items.contains(item);
        } catch (Throwable ignored) {
            return false;
        }
    }
}
