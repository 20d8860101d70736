package com.misator.heavybullet.backpack.restrictedslots;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> Server: toggle a restricted category for the current player.
 * The server validates and updates state, then sends the new mask back to the client.
 */
public class C2SRestrictedCategoryTogglePacket {
    /**
     * Index into Category.values(); the server checks it against that array before use.
     */
    private final int categoryOrdinal;

    public C2SRestrictedCategoryTogglePacket(int categoryOrdinal) {
        this.categoryOrdinal = categoryOrdinal;
    }

    public static void encode(C2SRestrictedCategoryTogglePacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.categoryOrdinal);
    }

    public static C2SRestrictedCategoryTogglePacket decode(FriendlyByteBuf buf) {
        // Must read the value in the same form that encode writes it.
        return new C2SRestrictedCategoryTogglePacket(buf.m_130242_());
    }

    public static void handle(C2SRestrictedCategoryTogglePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // Runs on the server thread. The sender is looked up inside the task, and the packet is
        // dropped if there is none.
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;

            RestrictedCategoriesToggleManager.Category[] cats = RestrictedCategoriesToggleManager.Category.values();
            // Out-of-range ordinals, negatives included, are ignored and get no reply.
            if (pkt.categoryOrdinal < 0 || pkt.categoryOrdinal >= cats.length) return;

            RestrictedCategoriesToggleManager.toggle(sp, cats[pkt.categoryOrdinal]);

            // Reads the state after the toggle, so this branch runs only when the category has
            // just been turned back on.
            if (!RestrictedCategoriesToggleManager.isCategoryDisabled(sp, cats[pkt.categoryOrdinal])) {
                // When re-enabling, enforce and top up every slot mapped to this category.
                ServerLevel level = sp.m_284548_();
                for (String sel : RestrictedCategoriesToggleManager.collectSlotsForCategory(level, cats[pkt.categoryOrdinal])) {
                    RestrictedSlotsManager.enforceForSelector(sp, sel);
                    RestrictedSlotsManager.topUpForSelector(sp, sel);
                }
            }
            // NOTE: The manager already sends the new mask to the originating client.
        });
        // Marked handled at once, before the queued work has run.
        ctx.get().setPacketHandled(true);
    }
}
