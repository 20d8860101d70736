/*
 * Replies to a client with current and maximum health for each UUID entry in the sender's team
 * from TeamSavedData. Members found in the server player list report their live values. Members
 * not found report 0 current and 20 maximum. Both maps share the same keys and go to the sender
 * alone. A sender without a team gets no reply.
 */
package com.misator.heavybullet.network;

import com.misator.heavybullet.teams.TeamSavedData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class C2SRequestTeamHealthPacket {

    public static void encode(C2SRequestTeamHealthPacket pkt, FriendlyByteBuf buf) {}

    public static C2SRequestTeamHealthPacket decode(FriendlyByteBuf buf) {
        return new C2SRequestTeamHealthPacket();
    }

    public static void handle(C2SRequestTeamHealthPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null || sender.f_8924_ == null) return;
            ServerLevel level = sender.m_284548_();
            TeamSavedData data = TeamSavedData.get(level);
            TeamSavedData.Team team = data.getTeamByPlayer(sender.m_20148_());
            if (team == null) return;

            Map<UUID, Float> healthMap = new HashMap<>();
            Map<UUID, Float> maxHealthMap = new HashMap<>();

            for (Object slotObj : team.slots) {
                // team.slots is typed as plain Objects; entries that are not UUIDs are skipped and
                // appear in neither map.
                if (!(slotObj instanceof UUID memberUuid)) continue;
                ServerPlayer member = null;
                // Cerca il player online per ottenere la vita attuale
                for (ServerPlayer found : level.m_7654_().m_6846_().m_11314_()) {
                    if (found.m_20148_().equals(memberUuid)) {
                        member = found;
                        break;
                    }
                }
                float health = member != null ? member.m_21223_() : 0.0F;
                // A member not online reports 0 of 20.0F.
                float maxHealth = member != null ? member.m_21233_() : 20.0F;
                healthMap.put(memberUuid, health);
                maxHealthMap.put(memberUuid, maxHealth);
            }
            NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sender), new S2CTeamHealthPacket(healthMap, maxHealthMap));
        });
        ctx.get().setPacketHandled(true);
    }
}
