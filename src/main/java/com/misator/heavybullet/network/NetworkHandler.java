/*
 * Builds the heavybullet:main SimpleChannel and registers every message on it with a fixed
 * direction. register walks one fixed list, and c2s and s2c each take the next value of the shared
 * id counter, so a message's wire id is its position in that list, whatever its direction. Client
 * and server must both run register to end up with the same id table.
 */
package com.misator.heavybullet.network;

import com.misator.heavybullet.autohoist.C2SAutoHoistAttachPacket;
import com.misator.heavybullet.autohoist.C2SAutoHoistControlPacket;
import com.misator.heavybullet.autohoist.S2CAutoHoistStatusPacket;
import com.misator.heavybullet.backpack.dockyard.DockyardClientNameEditPacket;
import com.misator.heavybullet.backpack.dockyard.DockyardClientUnregisterPacket;
import com.misator.heavybullet.backpack.playerbinding.PlayerBindingC2SBindPacket;
import com.misator.heavybullet.backpack.playerbinding.PlayerBindingS2CMarkerPacket;
import com.misator.heavybullet.backpack.protectedslots.S2CProtectedSlotsSyncPacket;
import com.misator.heavybullet.backpack.restrictedslots.C2SRestrictedCategoryTogglePacket;
import com.misator.heavybullet.backpack.restrictedslots.S2CRestrictedCategoriesSyncPacket;
import com.misator.heavybullet.backpack.upgradeitems.C2SBackpackUpgradeItemsCleanupRequestPacket;
import com.misator.heavybullet.config.sync.S2CCommonConfigPacket;
import com.misator.heavybullet.network.hooklauncher.C2SHookLauncherHoldRiseIntentPacket;
import com.misator.heavybullet.network.hooklauncher.C2SUseHookLauncherPacket;
import com.misator.heavybullet.network.hooklauncher.S2CHookLauncherEnderFxPacket;
import com.misator.heavybullet.network.hooklauncher.S2CHookLauncherStatePacket;
import com.misator.heavybullet.ping.C2SPingPacket;
import com.misator.heavybullet.ping.S2CPingPacket;
import com.misator.heavybullet.radar.RadarModePacket;
import com.misator.heavybullet.respawn.network.C2SRandomRespawnUiStartPacket;
import com.misator.heavybullet.respawn.network.S2CRandomRespawnStatusPacket;
import com.misator.heavybullet.shiprepairer.C2SShipRepairerActionPacket;
import com.misator.heavybullet.shiprepairer.S2CStartPBPreviewPacket;
import com.misator.heavybullet.shiprepairer.S2CSyncShipRepairerBlueprintSlotPacket;

import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The mod's main channel. The radar's own packets and the config sync stay on RadarBlock.NETWORK.
 */
public final class NetworkHandler {
    private NetworkHandler() {}

    /**
     * Both acceptance predicates compare the peer's version string with this one by equals, so
     * peers connect on this channel only when their strings match exactly.
     */
    private static final String PROTOCOL_VERSION = "1";

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("heavybullet", "main"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals
    );

    /**
     * Counter shared by c2s and s2c; it starts at 0 and stands at 54 after register, one past the
     * last id handed out.
     */
    private static int id = 0;

    /**
     * Message ids come from registration order, so both sides must register in this order; new
     * messages go at the end.
     */
    public static void register() {
        // A non-zero counter means register already ran, so a second call returns rather than
        // registering each class again under ids from 54 upward.
        if (id != 0) return;
        // Team messages hold ids 0 to 7: three client-to-server requests (0 to 2), then five
        // server-to-client messages (3 to 7).
        c2s(C2STeamActionPacket.class, C2STeamActionPacket::encode, C2STeamActionPacket::decode, C2STeamActionPacket::handle);
        c2s(C2SRequestAllPlayersPacket.class, C2SRequestAllPlayersPacket::encode, C2SRequestAllPlayersPacket::decode, C2SRequestAllPlayersPacket::handle);
        c2s(C2SRequestTeamHealthPacket.class, C2SRequestTeamHealthPacket::encode, C2SRequestTeamHealthPacket::decode, C2SRequestTeamHealthPacket::handle);
        s2c(S2CTeamStatePacket.class, S2CTeamStatePacket::encode, S2CTeamStatePacket::decode, S2CTeamStatePacket::handle);
        s2c(S2CTeamHealthPacket.class, S2CTeamHealthPacket::encode, S2CTeamHealthPacket::decode, S2CTeamHealthPacket::handle);
        s2c(S2CTeamReviveMeStatusPacket.class, S2CTeamReviveMeStatusPacket::encode, S2CTeamReviveMeStatusPacket::decode, S2CTeamReviveMeStatusPacket::handle);
        s2c(S2CAllPlayersPacket.class, S2CAllPlayersPacket::encode, S2CAllPlayersPacket::decode, S2CAllPlayersPacket::handle);
        s2c(S2CAllyPositionsPacket.class, S2CAllyPositionsPacket::encode, S2CAllyPositionsPacket::decode, S2CAllyPositionsPacket::handle);
        // Dockyard messages hold ids 8 to 17: ids 8 to 14 go to the server, 15 to 17 to the
        // client.
        c2s(C2SDockyardBackpackButtonPacket.class, C2SDockyardBackpackButtonPacket::encode, C2SDockyardBackpackButtonPacket::decode, C2SDockyardBackpackButtonPacket::handle);
        c2s(C2SDockyardBlueprintPreviewButtonPacket.class, C2SDockyardBlueprintPreviewButtonPacket::encode, C2SDockyardBlueprintPreviewButtonPacket::decode, C2SDockyardBlueprintPreviewButtonPacket::handle);
        c2s(C2SInteractDockyardBlueprintSlotPacket.class, C2SInteractDockyardBlueprintSlotPacket::encode, C2SInteractDockyardBlueprintSlotPacket::decode, C2SInteractDockyardBlueprintSlotPacket::handle);
        c2s(C2SRequestDockyardBlueprintForSlotPacket.class, C2SRequestDockyardBlueprintForSlotPacket::encode, C2SRequestDockyardBlueprintForSlotPacket::decode, C2SRequestDockyardBlueprintForSlotPacket::handle);
        c2s(C2SRequestDockyardBlueprintFromShipPacket.class, C2SRequestDockyardBlueprintFromShipPacket::encode, C2SRequestDockyardBlueprintFromShipPacket::decode, C2SRequestDockyardBlueprintFromShipPacket::handle);
        c2s(C2SSetDockyardBlueprintFromTabletPacket.class, C2SSetDockyardBlueprintFromTabletPacket::encode, C2SSetDockyardBlueprintFromTabletPacket::decode, C2SSetDockyardBlueprintFromTabletPacket::handle);
        c2s(C2SDockyardSetServerBlueprintSlotPacket.class, C2SDockyardSetServerBlueprintSlotPacket::encode, C2SDockyardSetServerBlueprintSlotPacket::decode, C2SDockyardSetServerBlueprintSlotPacket::handle);
        s2c(S2CSyncDockyardBlueprintSlotsPacket.class, S2CSyncDockyardBlueprintSlotsPacket::encode, S2CSyncDockyardBlueprintSlotsPacket::decode, S2CSyncDockyardBlueprintSlotsPacket::handle);
        s2c(S2CSyncDockyardClientPacket.class, S2CSyncDockyardClientPacket::encode, S2CSyncDockyardClientPacket::decode, S2CSyncDockyardClientPacket::handle);
        s2c(S2CSyncDockyardPreviewStatePacket.class, S2CSyncDockyardPreviewStatePacket::encode, S2CSyncDockyardPreviewStatePacket::decode, S2CSyncDockyardPreviewStatePacket::handle);
        // Slewing drive messages hold ids 18 to 22, three toward the server and two toward the
        // client.
        c2s(C2SSlewingDriveAction.class, C2SSlewingDriveAction::encode, C2SSlewingDriveAction::decode, C2SSlewingDriveAction::handle);
        c2s(C2SSlewingDriveAdjustAreaParam.class, C2SSlewingDriveAdjustAreaParam::encode, C2SSlewingDriveAdjustAreaParam::decode, C2SSlewingDriveAdjustAreaParam::handle);
        c2s(C2SSlewingDriveControlPacket.class, C2SSlewingDriveControlPacket::encode, C2SSlewingDriveControlPacket::decode, C2SSlewingDriveControlPacket::handle);
        s2c(S2COpenSlewingDriveGui.class, S2COpenSlewingDriveGui::encode, S2COpenSlewingDriveGui::decode, S2COpenSlewingDriveGui::handle);
        s2c(S2CSlewingDriveTorqueAnglePacket.class, S2CSlewingDriveTorqueAnglePacket::encode, S2CSlewingDriveTorqueAnglePacket::decode, S2CSlewingDriveTorqueAnglePacket::handle);
        // Ids 23 and 24 go to the server, 25 to the client.
        c2s(ServerboundToggleFlashlightPacket.class, ServerboundToggleFlashlightPacket::encode, ServerboundToggleFlashlightPacket::decode, ServerboundToggleFlashlightPacket::handle);
        c2s(C2SCreeperSenseTriggerPacket.class, C2SCreeperSenseTriggerPacket::encode, C2SCreeperSenseTriggerPacket::decode, C2SCreeperSenseTriggerPacket::handle);
        s2c(S2CUpdateMissileTargetPacket.class, S2CUpdateMissileTargetPacket::encode, S2CUpdateMissileTargetPacket::decode, S2CUpdateMissileTargetPacket::handle);
        // Hook launcher messages hold ids 26 to 29: two to the server, then two to the client.
        c2s(C2SUseHookLauncherPacket.class, C2SUseHookLauncherPacket::encode, C2SUseHookLauncherPacket::decode, C2SUseHookLauncherPacket::handle);
        c2s(C2SHookLauncherHoldRiseIntentPacket.class, C2SHookLauncherHoldRiseIntentPacket::encode, C2SHookLauncherHoldRiseIntentPacket::decode, C2SHookLauncherHoldRiseIntentPacket::handle);
        s2c(S2CHookLauncherStatePacket.class, S2CHookLauncherStatePacket::encode, S2CHookLauncherStatePacket::decode, S2CHookLauncherStatePacket::handle);
        s2c(S2CHookLauncherEnderFxPacket.class, S2CHookLauncherEnderFxPacket::encode, S2CHookLauncherEnderFxPacket::decode, S2CHookLauncherEnderFxPacket::handle);
        // AutoHoist messages hold ids 30 to 32.
        c2s(C2SAutoHoistAttachPacket.class, C2SAutoHoistAttachPacket::encode, C2SAutoHoistAttachPacket::decode, C2SAutoHoistAttachPacket::handle);
        c2s(C2SAutoHoistControlPacket.class, C2SAutoHoistControlPacket::encode, C2SAutoHoistControlPacket::decode, C2SAutoHoistControlPacket::handle);
        s2c(S2CAutoHoistStatusPacket.class, S2CAutoHoistStatusPacket::encode, S2CAutoHoistStatusPacket::decode, S2CAutoHoistStatusPacket::handle);
        // Ids 33 and 34 come from the dockyard package and sit apart from the other Dockyard ids 8
        // to 17, because list position alone decides an id.
        c2s(DockyardClientNameEditPacket.class, DockyardClientNameEditPacket::encode, DockyardClientNameEditPacket::decode, DockyardClientNameEditPacket::handle);
        c2s(DockyardClientUnregisterPacket.class, DockyardClientUnregisterPacket::encode, DockyardClientUnregisterPacket::decode, DockyardClientUnregisterPacket::handle);
        // Id 35; its client-to-server partner PlayerBindingC2SBindPacket comes much later at 52.
        s2c(PlayerBindingS2CMarkerPacket.class, PlayerBindingS2CMarkerPacket::encode, PlayerBindingS2CMarkerPacket::decode, PlayerBindingS2CMarkerPacket::handle);
        // Protected and restricted slot messages hold ids 36 to 38, and the cleanup request takes
        // 39.
        s2c(S2CProtectedSlotsSyncPacket.class, S2CProtectedSlotsSyncPacket::encode, S2CProtectedSlotsSyncPacket::decode, S2CProtectedSlotsSyncPacket::handle);
        c2s(C2SRestrictedCategoryTogglePacket.class, C2SRestrictedCategoryTogglePacket::encode, C2SRestrictedCategoryTogglePacket::decode, C2SRestrictedCategoryTogglePacket::handle);
        s2c(S2CRestrictedCategoriesSyncPacket.class, S2CRestrictedCategoriesSyncPacket::encode, S2CRestrictedCategoriesSyncPacket::decode, S2CRestrictedCategoriesSyncPacket::handle);
        c2s(C2SBackpackUpgradeItemsCleanupRequestPacket.class, C2SBackpackUpgradeItemsCleanupRequestPacket::encode, C2SBackpackUpgradeItemsCleanupRequestPacket::decode, C2SBackpackUpgradeItemsCleanupRequestPacket::handle);
        // Ping pair: C2SPingPacket gets 40 and S2CPingPacket gets 41.
        c2s(C2SPingPacket.class, C2SPingPacket::encode, C2SPingPacket::decode, C2SPingPacket::handle);
        s2c(S2CPingPacket.class, S2CPingPacket::encode, S2CPingPacket::decode, S2CPingPacket::handle);
        // RadarModePacket takes id 42 here and is only accepted on the way to the server.
        c2s(RadarModePacket.class, RadarModePacket::encode, RadarModePacket::decode, RadarModePacket::handle);
        // Random respawn status takes id 43, while its start message is at 53.
        s2c(S2CRandomRespawnStatusPacket.class, S2CRandomRespawnStatusPacket::encode, S2CRandomRespawnStatusPacket::decode, S2CRandomRespawnStatusPacket::handle);
        // Ship repairer messages hold ids 44 to 46.
        c2s(C2SShipRepairerActionPacket.class, C2SShipRepairerActionPacket::encode, C2SShipRepairerActionPacket::decode, C2SShipRepairerActionPacket::handle);
        s2c(S2CStartPBPreviewPacket.class, S2CStartPBPreviewPacket::encode, S2CStartPBPreviewPacket::decode, S2CStartPBPreviewPacket::handle);
        s2c(S2CSyncShipRepairerBlueprintSlotPacket.class, S2CSyncShipRepairerBlueprintSlotPacket::encode, S2CSyncShipRepairerBlueprintSlotPacket::decode, S2CSyncShipRepairerBlueprintSlotPacket::handle);
        // Config sync takes id 47 and travels only to the client.
        s2c(S2CCommonConfigPacket.class, S2CCommonConfigPacket::encode, S2CCommonConfigPacket::decode, S2CCommonConfigPacket::handle);
        // Ids 48 and 49 are Dockyard requests appended after the config sync instead of next to
        // ids 8 to 17; putting them there would move every later id by two.
        c2s(C2SRequestDockyardStatePacket.class, C2SRequestDockyardStatePacket::encode, C2SRequestDockyardStatePacket::decode, C2SRequestDockyardStatePacket::handle);
        c2s(C2SHandleDockyardShipPacket.class, C2SHandleDockyardShipPacket::encode, C2SHandleDockyardShipPacket::decode, C2SHandleDockyardShipPacket::handle);
        // Ids 50 and 51, both to the client.
        s2c(S2COpenSbpBackpackPacket.class, S2COpenSbpBackpackPacket::encode, S2COpenSbpBackpackPacket::decode, S2COpenSbpBackpackPacket::handle);
        s2c(S2CUseBackpackBlockPacket.class, S2CUseBackpackBlockPacket::encode, S2CUseBackpackBlockPacket::decode, S2CUseBackpackBlockPacket::handle);
        c2s(PlayerBindingC2SBindPacket.class, PlayerBindingC2SBindPacket::encode, PlayerBindingC2SBindPacket::decode, PlayerBindingC2SBindPacket::handle);
        // Last entry, id 53; the counter then stands at 54, so the next message appended would get
        // 54.
        c2s(C2SRandomRespawnUiStartPacket.class, C2SRandomRespawnUiStartPacket::encode, C2SRandomRespawnUiStartPacket::decode, C2SRandomRespawnUiStartPacket::handle);
    }

    private static <T> void c2s(Class<T> type, BiConsumer<T, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, T> decoder,
                                BiConsumer<T, Supplier<NetworkEvent.Context>> handler) {
        // The post-increment hands the current value to this message and then advances, so the
        // first message registered gets 0.
        CHANNEL.registerMessage(id++, type, encoder, decoder, handler, Optional.of(NetworkDirection.PLAY_TO_SERVER));
    }

    private static <T> void s2c(Class<T> type, BiConsumer<T, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, T> decoder,
                                BiConsumer<T, Supplier<NetworkEvent.Context>> handler) {
        // Uses the same counter as c2s, so ids run on across directions: S2CTeamStatePacket gets 3
        // because three c2s messages came before it.
        CHANNEL.registerMessage(id++, type, encoder, decoder, handler, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }
}
