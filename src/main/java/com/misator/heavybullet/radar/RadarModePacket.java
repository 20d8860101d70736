/*
 * Carries a player's chosen radar scan mode to the server and keeps a per-player table of modes.
 * encode and decode move the enum through the buffer. handle queues the work, records the mode
 * under the sender's UUID and asks for a ship scan update. It then sends a RadarControlPacket that
 * enables the radar view at the radar block linked to the player's interface, or disables it.
 * Entries stay in the table until removePlayer drops them.
 */
package com.misator.heavybullet.radar;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public class RadarModePacket {
    private final RadarScanMode mode;

    public RadarModePacket(RadarScanMode mode) {
        this.mode = mode;
    }

    public RadarScanMode getMode() {
        return mode;
    }

    public static void encode(RadarModePacket pkt, FriendlyByteBuf buf) {
        // Writes the mode enum. decode must read it back as the same enum class.
        buf.m_130068_(pkt.mode);
    }

    public static RadarModePacket decode(FriendlyByteBuf buf) {
        RadarScanMode mode = buf.m_130066_(RadarScanMode.class);
        return new RadarModePacket(mode);
    }

    public static void handle(RadarModePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // With no sending player, nothing is recorded or sent.
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            UUID uuid = player.m_20148_();
            // The mode is stored even when the player's level is not a ServerLevel.
            PLAYER_MODES.put(uuid, pkt.mode);

            Level level = player.m_9236_();
            if (level instanceof ServerLevel serverLevel) {
                // Update radar on mode change for this player
                RadarBlock.sendShipScanUpdate(player, serverLevel);

                // Radar view is enabled only if radar is ON and a radar block is found through the player's radar interface
                if (pkt.mode == RadarScanMode.OFF) {
                    // Disabling sends a fixed position with the flag false.
                    RadarBlock.NETWORK.sendTo(
                        new RadarBlock.RadarControlPacket(BlockPos.f_121853_, false),
                        player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT
                    );
                } else {
                    // Find the radar block linked to the player's radar interface
                    BlockPos radarPos = RadarBlock.getRadarBlockPosFromInterface(player);
                    if (radarPos != null) {
                        RadarBlock.NETWORK.sendTo(
                            new RadarBlock.RadarControlPacket(radarPos, true),
                            player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT
                        );
                    } else {
                        // no radar block found -> disable radar view
                        RadarBlock.NETWORK.sendTo(
                            new RadarBlock.RadarControlPacket(BlockPos.f_121853_, false),
                            player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT
                        );
                    }
                }
            }
        });
        // The packet is marked handled at once, before the queued work has run.
        ctx.get().setPacketHandled(true);
    }

    /**
     * A concurrent map, so handle and the static accessors need no extra locking.
     */
    private static final Map<UUID, RadarScanMode> PLAYER_MODES = new ConcurrentHashMap<>();

    public static RadarScanMode getPlayerRadarMode(UUID uuid) {
        // Players with no recorded mode count as OFF.
        return PLAYER_MODES.getOrDefault(uuid, RadarScanMode.OFF);
    }

    public static void setPlayerRadarMode(UUID uuid, RadarScanMode mode) {
        // Null becomes OFF, so getPlayerRadarMode never returns null for a stored entry.
        if(mode == null)
            mode = RadarScanMode.OFF;
        PLAYER_MODES.put(uuid, mode);
    }

    public static void removePlayer(UUID uuid) {
        PLAYER_MODES.remove(uuid);
    }
}
