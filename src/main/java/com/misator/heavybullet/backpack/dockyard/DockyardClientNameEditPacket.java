/*
 * Carries a slot index and a requested ship display name from client to server, where the rename
 * is applied. encode and decode write and read the int slot, then the string capped at 32
 * characters. On the server, handle queues work that checks the click cooldown, the slot range and
 * the name, and finds the ship id in the owner's saved dockyard data. It then rejects names
 * already taken, writes the name to the ship registry and the stored ship tag, and resyncs the
 * client.
 */
package com.misator.heavybullet.backpack.dockyard;

import com.misator.heavybullet.network.NetworkHandler;
import com.misator.heavybullet.shipregistry.ShipRegistryService;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class DockyardClientNameEditPacket {
	/**
	 * Default packet for name editings
	 * From client to server
	 */
	
    private final int slot;
    private final String newName;

    public DockyardClientNameEditPacket(int slot, String newName) {
        this.slot = slot;
        this.newName = newName;
    }

    public static void send(int slot, String newName) {
        NetworkHandler.CHANNEL.sendToServer(new DockyardClientNameEditPacket(slot, newName));
    }

    public static void encode(DockyardClientNameEditPacket pkt, FriendlyByteBuf buf) {
        buf.writeInt(pkt.slot);
        // decode reads with the same limit of 32, so the two sides must change together.
        buf.m_130072_(pkt.newName, 32); // max 32 symbols
    }

    public static DockyardClientNameEditPacket decode(FriendlyByteBuf buf) {
        int slot = buf.readInt();
        String name = buf.m_130136_(32);
        return new DockyardClientNameEditPacket(slot, name);
    }

    public static void handle(DockyardClientNameEditPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            
            if (!DockyardUiCooldowns.tryBeginAnyClick(player, "")) {
                return;
            }
            
         // Проверка что слот корректен
            int slot = pkt.slot;
            // Only slots 0 and 1 exist; they select the saved keys ship0/ship1 and
            // slot_binding_0/slot_binding_1.
            if (slot < 0 || slot > 1) return;

            UUID owner = player.m_20148_();
            ServerLevel level = player.m_284548_();

            // Whitespace at the ends is trimmed before comparing, so " set ship name " is ignored
            // just like the placeholder.
            String candidate = pkt.newName == null ? "" : pkt.newName.trim();
         // Пустое имя или имя-заглушка — игнорируем
            if (candidate.isEmpty() || "SET SHIP NAME".equalsIgnoreCase(candidate)) {
                return;
            }

         // Загрузка данных dockyard и поиск ship id
            CompoundTag root = DockyardSavedData.get(level).getDockyardData(owner);
            long shipId = 0L;
            CompoundTag shipNbt = null;
            String key = "ship" + slot;
            if (root.m_128441_(key)) {
                shipNbt = root.m_128469_(key);
                if (shipNbt.m_128441_("vs_ship_id")) shipId = shipNbt.m_128454_("vs_ship_id");
            }
            // When the ship tag is absent or has no vs_ship_id, the slot_binding_ entry supplies
            // the id, so a slot holding only a binding can still be renamed.
            if (shipId == 0L) {
                String bKey = "slot_binding_" + slot;
                if (root.m_128441_(bKey)) shipId = root.m_128454_(bKey);
            }
            // Если нет ship id — нечего переименовывать
            if (shipId == 0L) return;

            // Проверка на дубликаты
            if (DockyardShipIOLogic.isNameTakenByServerBlueprint(level, candidate)) {
                // Each rejection sets a 5000 ms status for the owner and resyncs the player,
                // unlike the earlier checks, which return silently.
                DockyardUiCooldowns.setStatus(level, owner, "Name conflicts with server blueprint: " + candidate, 5000L);
                DockyardUpgradeLogic.syncDockyardToClient(player);
                return;
            }
            if (DockyardUpgradeLogic.isNameTaken(level, owner, slot, candidate)) {
                DockyardUiCooldowns.setStatus(level, owner, "Name is already taken: " + candidate, 5000L);
                DockyardUpgradeLogic.syncDockyardToClient(player);
                return;
            }

            // Нормальный slug (и только после того, как имя точно можно)
            String rawSlug = DockyardUpgradeLogic.getSlotSlug(level, owner, slot, root);
            String slug = DockyardUpgradeLogic.sanitizeSlug(rawSlug);
            // A blank slug falls back to "ship", giving for example
            // heavybullet:ships/<uuid>_slot1_ship.
            if (slug == null || slug.isBlank()) slug = "ship";
            String fileRl = "heavybullet:ships/" + owner.toString() + "_slot" + slot + "_" + slug;

         // Запись названия
            ShipRegistryService.setSlotMeta(level, owner, slot, slug, fileRl, candidate);
            // The name is stored on the ship tag only when that tag exists; a slot holding only a
            // binding is renamed through the registry alone.
            if (shipNbt != null) {
                shipNbt.m_128359_("displayName", candidate);
                root.m_128365_(key, shipNbt);
            }
            DockyardSavedData.get(level).setDockyardData(owner, root);

            DockyardUpgradeLogic.syncDockyardToClient(player);
        });
        // The packet is marked handled at once, while the queued work runs later.
        ctx.get().setPacketHandled(true);
    }
}
