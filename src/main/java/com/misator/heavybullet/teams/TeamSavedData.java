/*
 * Keeps the server-side team registry: each team has a captain, a fixed-length list of member
 * slots, a parallel list of pending invites per slot, and remembered player names. Two reverse
 * indexes (player to captain, invited player to captain plus slot) are kept in step with the
 * per-team lists by every mutating method, and every mutation ends by calling m_77762_ and then
 * syncAll. syncAll and sendSync build S2CTeamStatePacket messages for connected players. Separate
 * broadcast methods send teammates' positions and ReviveMe fallen state to each player in a team.
 * m_7176_ writes the state to NBT, and load rebuilds the lists and both indexes from it.
 */
package com.misator.heavybullet.teams;

import com.misator.heavybullet.network.NetworkHandler;
import com.misator.heavybullet.network.S2CAllyPositionsPacket;
import com.misator.heavybullet.network.S2CTeamReviveMeStatusPacket;
import com.misator.heavybullet.network.S2CTeamStatePacket;

import invoker54.reviveme.common.capability.FallenCapability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

public class TeamSavedData extends SavedData {

    /**
     * One team's data, with slot index 0 holding the captain and indexes 1 to N-1 holding members,
     * where N is TeamSizing.size().
     */
    public static class Team {
        public String name;
        public UUID captain;
        public List<UUID> slots; // [captain, members...]
        public List<UUID> invited; // приглашённые по слотам, индекс 0 не используется
        public Map<UUID, String> lastKnownNames; // Для вывода имён (по uuid)

        public Team() {
            this.slots = new ArrayList<>();
            this.invited = new ArrayList<>();
            this.lastKnownNames = new HashMap<>();
            // Both lists start as N nulls, so slot and invite positions can be read with get(i)
            // without bounds checks as long as N has not changed since.
            int n = TeamSizing.size();
            for (int i = 0; i < n; i++) slots.add(null);
            for (int i = 0; i < n; i++) invited.add(null);
        }

        /**
         * Гарантирует актуальный размер списков под текущий размер команды.
         */
        public void ensureSize(int n) {
            // A negative size is treated as zero. Lists are padded with nulls or cut from the end,
            // so for a change from 4 to 3 the entry at index 3 is dropped. The reverse indexes in
            // TeamSavedData are not updated here; ensureAllSizes does that first.
            if(n < 0) n = 0;
            while (slots.size() < n) slots.add(null);
            while (invited.size() < n) invited.add(null);
            while (slots.size() > n) slots.remove(slots.size() - 1);
            while (invited.size() > n) invited.remove(invited.size() - 1);
        }
    }

    /**
     * Primary store, keyed by the captain's UUID; the captain UUID also serves as the team's id in
     * the other two maps.
     */
    private final Map<UUID, Team> teamByCaptain = new HashMap<>();
    /**
     * Maps every player in a slot, the captain included, to their captain's UUID; a player can be
     * in only one team at a time through this map.
     */
    private final Map<UUID, UUID> playerToTeam = new HashMap<>();
    /**
     * Maps each player with a pending invite to the inviting captain and the slot, mirroring the
     * non-null entries of each Team.invited list.
     */
    private final Map<UUID, InviteInfo> invitedToTeam = new HashMap<>();

    // Invite info: captain + slot. Slot index is 1..(N-1) (0 is captain).
    public static class InviteInfo {
        public final UUID captain;
        public final int slot;

        public InviteInfo(UUID captain, int slot) {
            this.captain = captain;
            this.slot = slot;
        }
    }

    /**
     * Returns the live internal map, not a copy, so changes made through it skip the index upkeep
     * and the m_77762_/syncAll calls.
     */
    public Map<UUID, Team> getTeamMap() {
        return teamByCaptain;
    }

    private static int teamSize() {
        return TeamSizing.size();
    }

    /**
     * Slot 0 is excluded because it is reserved for the captain; with N = 4, only 1, 2 and 3 pass.
     */
    private static boolean isMemberSlotIndex(int slot) {
        return slot >= 1 && slot < teamSize();
    }

    /**
     * Brings every team in line with the current TeamSizing.size() before an invite or slot
     * operation reads by index. Players in slots at or beyond the new size are removed from
     * playerToTeam, except the captain, and invites there are removed from invitedToTeam. This
     * happens before ensureSize truncates the lists, so no orphaned index entries remain.
     */
    private void ensureAllSizes() {
        int n = Math.max(teamSize(), 0);
        for (Team t : teamByCaptain.values()) {
            for (int j = n; j < t.slots.size(); j++) {
                UUID u = t.slots.get(j);
                if (u != null && !u.equals(t.captain)) playerToTeam.remove(u);
            }
            for (int j = n; j < t.invited.size(); j++) {
                UUID u = t.invited.get(j);
                if (u != null) invitedToTeam.remove(u);
            }
            // Only a shrink counts as a change to persist; padding with nulls alone does not call
            // m_77762_.
            if (t.slots.size() > n || t.invited.size() > n) m_77762_();
            t.ensureSize(n);
        }
    }

    // --- TEAM MANAGEMENT ---
    public void createTeam(UUID captain, String name) {
        // The new team replaces any team already stored under this captain UUID.
        Team team = new Team();
        team.ensureSize(teamSize());
        team.name = name;
        team.captain = captain;
        // The check guards against a team size of zero, where set(0) would throw.
        if (!team.slots.isEmpty()) team.slots.set(0, captain);
        // Сохраняем никнейм капитана сразу
        ServerPlayer player = getPlayerByUUID(captain);
        // If the captain is not found among connected players, "Steve" is stored as the
        // placeholder name.
        String capName = player != null ? player.m_7755_().getString() : "Steve";
        team.lastKnownNames.put(captain, capName);
        teamByCaptain.put(captain, team);
        playerToTeam.put(captain, captain);
        m_77762_();
        syncAll();
    }

    public void deleteTeam(UUID captain) {
        // Removing the team first and then clearing both indexes for every slot and invite holder
        // leaves no player mapped to the deleted captain.
        Team team = teamByCaptain.remove(captain);
        if (team != null) {
            for (UUID uuid : team.slots) if (uuid != null) playerToTeam.remove(uuid);
            for (UUID inv : team.invited) if (inv != null) invitedToTeam.remove(inv);
            m_77762_();
            syncAll();
        }
    }

    public Team getTeamByPlayer(UUID player) {
        // Works for the captain as well, because createTeam maps the captain to itself.
        UUID captain = playerToTeam.get(player);
        return captain != null ? teamByCaptain.get(captain) : null;
    }

    public Team getTeamByCaptain(UUID captain) {
        return teamByCaptain.get(captain);
    }

    public int getPlayerSlot(UUID captain, UUID player) {
        Team team = teamByCaptain.get(captain);
        if (team != null) {
            for (int i = 0; i < team.slots.size(); i++) {
                UUID v = team.slots.get(i);
                if (v != null && player.equals(v)) return i;
            }
        }
        // Returns -1 when there is no team for this captain or the player is in no slot; the
        // captain yields 0.
        return -1;
    }

    // --- INVITE MANAGEMENT ---
    public boolean invitePlayer(UUID captain, UUID player, int slot) {
        Team team = teamByCaptain.get(captain);
        if (team == null) return false;
        // Resizing runs before the slot index is validated, so lists and indexes match the current
        // size that isMemberSlotIndex checks against.
        ensureAllSizes();

        // The checks run in order, and the first failing one returns false with nothing changed:
        // the slot must be a member slot, the player must not be the captain, must not already be
        // invited here, must not be in any team, and must not have an invite elsewhere.
        if(!isMemberSlotIndex(slot)) return false; // not a member slot
        if (player.equals(captain)) return false; // не в себя инвайт
        // проверочкис: НЕЛЬЗЯ инвайтить того, кто уже в invite-списке!
        if (team.invited.contains(player)) return false;
        // Нельзя инвайтить того, кто уже состоит в команде
        if (playerToTeam.containsKey(player))
            return false;
        if (invitedToTeam.containsKey(player))
            return false;
        // The target slot must be empty both as a member and as an invite, so one slot never holds
        // a member and an invite together.
        if (team.slots.get(slot) != null || team.invited.get(slot) != null)
            return false;
        // The per-team list and the global invite index are written together; cancelInvite,
        // joinTeam and deleteTeam rely on both being set.
        team.invited.set(slot, player);
        invitedToTeam.put(player, new InviteInfo(captain, slot));
        // Сохраняем ник приглашенного
        ServerPlayer p = getPlayerByUUID(player);
        // An offline invitee falls back to any previously remembered name; an empty result is not
        // stored, so an unknown name never overwrites the map.
        String name = p != null ? p.m_7755_().getString() : team.lastKnownNames.getOrDefault(player, "");
        if (name != null && !name.isEmpty()) team.lastKnownNames.put(player, name);
        m_77762_();
        syncAll();
        return true;
    }

    public void cancelInvite(UUID captain, int slot) {
        Team team = teamByCaptain.get(captain);
        if (team == null) return;
        ensureAllSizes();

        // Slot 0 and out-of-range slots are ignored, and an empty invite slot causes no save or
        // sync.
        if(!isMemberSlotIndex(slot)) return;

        UUID inv = team.invited.get(slot);
        if (inv != null) {
            invitedToTeam.remove(inv);
            team.invited.set(slot, null);
            m_77762_();
            syncAll();
        }
    }

    public boolean joinTeam(UUID player) {
        // The player's own invite record decides the team and slot, so a player can only join
        // where they were invited.
        InviteInfo info = invitedToTeam.get(player);
        if (info == null) return false;
        Team team = teamByCaptain.get(info.captain);
        if (team == null) return false;
        // Resizing may have dropped the invite's slot, so the bounds check below rejects an invite
        // whose slot no longer exists.
        ensureAllSizes();
        if (info.slot >= 0 && info.slot < team.slots.size()) {
            // Не разрешаем дублировать вход (гонка)
            if (team.slots.get(info.slot) != null) return false;
            team.slots.set(info.slot, player);
            playerToTeam.put(player, info.captain);
            team.invited.set(info.slot, null);
            invitedToTeam.remove(player);
            ServerPlayer p = getPlayerByUUID(player);
            String name = p != null ? p.m_7755_().getString() : team.lastKnownNames.getOrDefault(player, "");
            if (name != null && !name.isEmpty()) team.lastKnownNames.put(player, name); // Сохраняем ник
            m_77762_();
            syncAll();
            return true;
        }
        return false;
    }

    public void kickPlayer(UUID captain, int slot) {
        Team team = teamByCaptain.get(captain);
        if (team == null) return;
        ensureAllSizes();

        // Slot 0 is rejected, so the captain can never be kicked; kicking does not touch any
        // invite in that slot.
        if(!isMemberSlotIndex(slot)) return;

        // An empty slot makes this a no-op without save or sync.
        UUID member = team.slots.get(slot);
        if (member != null) {
            playerToTeam.remove(member);
            team.slots.set(slot, null);
            m_77762_();
            syncAll();
        }
    }


    public void leaveTeam(UUID player) {
        UUID captain = playerToTeam.get(player);
        Team team = captain != null ? teamByCaptain.get(captain) : null;
        if (team == null) return;
        ensureAllSizes();

        // The scan starts at 1, so a captain calling this stays in slot 0 and nothing changes;
        // only deleteTeam removes a captain.
        for (int slot = 1; slot < team.slots.size(); slot++) {
            UUID v = team.slots.get(slot);
            if (v != null && player.equals(v)) {
                team.slots.set(slot, null);
                playerToTeam.remove(player);
                m_77762_();
                syncAll();
                break;
            }
        }
    }

    // --- PLAYER STATE QUERIES ---
    /**
     * @param player – UUID проверяемого игрока
     * @return true, если игрок УЖЕ приглашён в любую команду (глобально)
     */
    public boolean isPlayerInvited(UUID player) {
        return invitedToTeam.containsKey(player);
    }

    /**
     * @param player – UUID игрока
     * @return InviteInfo если приглашён, иначе null
     */
    public InviteInfo getInviteInfo(UUID player) {
        return invitedToTeam.get(player);
    }

    /**
     * @param player – UUID игрока
     * @return true если игрок состоит в команде (глобально)
     */
    public boolean isPlayerInTeam(UUID player) {
        return playerToTeam.containsKey(player);
    }

    /**
     * Глобальная проверка: состоит ли игрок в любой ДРУГОЙ команде (отличной от captain)
     * @param player – UUID игрока
     * @param captain – UUID капитана выбранной команды
     * @return true, если уже в другой команде
     */
    public boolean isPlayerInOtherTeam(UUID player, UUID captain) {
        // False when the player has no team or their team's captain is the given one.
        UUID teamCap = playerToTeam.get(player);
        return teamCap != null && !teamCap.equals(captain);
    }
    // --- LAST KNOWN NAME UPDATE ---
    public void updateLastKnownNames() {
        // Only players found among connected players are refreshed; offline players keep their
        // stored names. m_77762_ is called only when a name actually differs, so an unchanged
        // roster causes no save.
        for (Team team : teamByCaptain.values()) {
            for (UUID uuid : team.slots) {
                if (uuid == null) continue;
                ServerPlayer player = getPlayerByUUID(uuid);
                if (player == null) continue;
                String name = player.m_7755_().getString();
                if (!name.equals(team.lastKnownNames.get(uuid))) {
                    team.lastKnownNames.put(uuid, name);
                    m_77762_();
                }
            }
            for (UUID uuid : team.invited) {
                if (uuid == null) continue;
                ServerPlayer player = getPlayerByUUID(uuid);
                if (player == null) continue;
                String name = player.m_7755_().getString();
                if (!name.equals(team.lastKnownNames.get(uuid))) {
                    team.lastKnownNames.put(uuid, name);
                    m_77762_();
                }
            }
        }
    }

    // --- UTILS ---
    private ServerPlayer getPlayerByUUID(UUID uuid) {
        // Returns null when no server level is available; otherwise it compares the m_20148_ of
        // each player reached through that level's server with the given UUID, a linear scan per
        // lookup.
        ServerLevel level = getAnyLevel();
        if (level == null) return null;
        for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
            if (p.m_20148_().equals(uuid)) return p;
        }
        return null;
    }

    // --- SAVE / LOAD ---
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Each team becomes a compound with captain, name, slots, invited and lastKnownNames
        // entries, collected into a list stored under "teams".
        ListTag teamsTag = new ListTag();
        for (Team team : teamByCaptain.values()) {
            CompoundTag teamTag = new CompoundTag();
            teamTag.m_128362_("captain", team.captain);
            teamTag.m_128359_("name", team.name);
            ListTag slotTag = new ListTag();
            for (UUID member : team.slots) {
                // Empty slots are written as empty strings so the list keeps its positions; load
                // turns empty strings back into null.
                slotTag.add(member != null ? StringTag.m_129297_(member.toString()) : StringTag.m_129297_(""));
            }
            teamTag.m_128365_("slots", slotTag);
            ListTag invitedTag = new ListTag();
            for (UUID inv : team.invited) {
                invitedTag.add(inv != null ? StringTag.m_129297_(inv.toString()) : StringTag.m_129297_(""));
            }
            teamTag.m_128365_("invited", invitedTag);
            // lastKnownNames: CompoundTag (UUID -> name)
            CompoundTag namesTag = new CompoundTag();
            for (Map.Entry<UUID, String> nameEntry : team.lastKnownNames.entrySet()) {
                // Names are keyed by the UUID's string form, since NBT compound keys are strings.
                namesTag.m_128359_(nameEntry.getKey().toString(), nameEntry.getValue());
            }
            teamTag.m_128365_("lastKnownNames", namesTag);
            teamsTag.add(teamTag);
        }
        tag.m_128365_("teams", teamsTag);
        return tag;
    }

    public static TeamSavedData load(CompoundTag tag) {
        TeamSavedData data = new TeamSavedData();
        // Type 10 selects compound entries and type 8 below selects string entries in the NBT list
        // reads.
        ListTag teamsTag = tag.m_128437_("teams", 10);

        int desiredSize = teamSize();

        for (int i = 0; i < teamsTag.size(); i++) {
            CompoundTag teamTag = teamsTag.m_128728_(i);
            Team team = new Team();
            team.ensureSize(desiredSize);

            team.captain = teamTag.m_128342_("captain");
            team.name = teamTag.m_128461_("name");

            // Saved slots fill positions from 0; if fewer were saved than the current size, the
            // remaining positions stay null.
            ListTag slotTag = teamTag.m_128437_("slots", 8);
            // Лишние сохранённые слоты сверх текущего размера команды отбрасываются
            int readSlots = Math.min(slotTag.size(), desiredSize);
            for (int j = 0; j < readSlots; j++) {
                String str = slotTag.m_128778_(j);
                // A non-empty string that is not a valid UUID makes UUID.fromString throw, which
                // is not caught here, unlike the name keys below.
                team.slots.set(j, str.isEmpty() ? null : UUID.fromString(str));
            }

            ListTag invitedTag = teamTag.m_128437_("invited", 8);
            int readInv = Math.min(invitedTag.size(), desiredSize);
            for (int j = 0; j < readInv; j++) {
                String str = invitedTag.m_128778_(j);
                team.invited.set(j, str.isEmpty() ? null : UUID.fromString(str));
            }

            // lastKnownNames CompoundTag UUID->name
            if (teamTag.m_128425_("lastKnownNames", 10)) {
                CompoundTag namesTag = teamTag.m_128469_("lastKnownNames");
                for (String key : namesTag.m_128431_()) {
                    try {
                        UUID uuid = UUID.fromString(key);
                        String name = namesTag.m_128461_(key);
                        team.lastKnownNames.put(uuid, name);
                    } catch (Exception ignored) {}
                }
            }

            // Both reverse indexes are rebuilt from the lists rather than saved, so the invite
            // slot recorded is the position j in the invited list.
            data.teamByCaptain.put(team.captain, team);
            for (int j = 0; j < team.slots.size(); j++) {
                UUID u = team.slots.get(j);
                if (u != null) data.playerToTeam.put(u, team.captain);
            }
            for (int j = 0; j < team.invited.size(); j++) {
                UUID u = team.invited.get(j);
                if (u != null) data.invitedToTeam.put(u, new InviteInfo(team.captain, j));
            }
        }
        return data;
    }

    public static TeamSavedData get(ServerLevel level) {
        // Always resolves through the level keyed Level.f_46428_, so every level passed in gets
        // the same instance, stored under "heavybullet_teams"; load is used when saved data
        // exists, the no-argument constructor otherwise.
        return level.m_7654_().m_129880_(Level.f_46428_).m_8895_().m_164861_(
                TeamSavedData::load,
                TeamSavedData::new,
                "heavybullet_teams"
        );
    }

    // Для sync-пакета
    public List<S2CTeamStatePacket.TeamData> getAllTeamsForSync() {
        List<S2CTeamStatePacket.TeamData> result = new ArrayList<>();
        for (Team team : teamByCaptain.values()) {
            // Lists and name maps are copied so later mutations of a Team do not alter packets
            // already built.
            List<UUID> slotsCopy = new ArrayList<>(team.slots);
            List<UUID> invitedCopy = new ArrayList<>(team.invited);
            Map<UUID, String> lastKnownNamesCopy = new HashMap<>(team.lastKnownNames);
            result.add(new S2CTeamStatePacket.TeamData(
                    team.name,
                    team.captain,
                    slotsCopy,
                    invitedCopy,
                    lastKnownNamesCopy
            ));
        }
        return result;
    }

    public void syncAll() {
        ServerLevel level = getAnyLevel();
        if (level == null) return;
        // Names are refreshed before the team list is built, so the packets carry current names.
        updateLastKnownNames();
        List<S2CTeamStatePacket.TeamData> allTeams = getAllTeamsForSync();

        // Для синхронизации здоровья всех (слотов)
        Map<UUID, Float> healthMap = new HashMap<>();
        Map<UUID, Float> maxHealthMap = new HashMap<>();
        for (Team team : teamByCaptain.values()) {
            for (UUID uuid : team.slots) {
                if (uuid == null) continue;
                ServerPlayer player = getPlayerByUUID(uuid);
                // For example, an offline member gets health 0 and max health 20 in the maps.
                float health = player != null ? player.m_21223_() : 0f;
                float maxHealth = player != null ? player.m_21233_() : 20f;
                healthMap.put(uuid, health);
                maxHealthMap.put(uuid, maxHealth);
            }
        }
        // Every connected player gets a packet, including players with no team, who receive the
        // empty form with the full team list.
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            sendSync(player, allTeams, healthMap, maxHealthMap);
        }
    }

    public void sendSync(ServerPlayer player) {
        List<S2CTeamStatePacket.TeamData> allTeams = getAllTeamsForSync();
        Team team = getTeamByPlayer(player.m_20148_());
        // Unlike syncAll, this builds health only for the receiving player's own team and does not
        // refresh names first.
        Map<UUID, String> lastKnownNames = team != null ? new HashMap<>(team.lastKnownNames) : new HashMap<>();
        Map<UUID, Float> healthMap = new HashMap<>();
        Map<UUID, Float> maxHealthMap = new HashMap<>();
        // The captain, slots and invited lists are those of the player's own team; a player in no
        // team gets an empty name, null captain and empty lists, but still the list of all teams.
        if (team != null) {
            for (UUID uuid : team.slots) {
                if (uuid == null) continue;
                ServerPlayer pl = getPlayerByUUID(uuid);
                float health = pl != null ? pl.m_21223_() : 0f;
                float maxHealth = pl != null ? pl.m_21233_() : 20f;
                healthMap.put(uuid, health);
                maxHealthMap.put(uuid, maxHealth);
            }
        }
        if (team != null) {
            NetworkHandler.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new S2CTeamStatePacket(
                            team.name,
                            team.captain,
                            team.slots,
                            team.invited,
                            allTeams,
                            lastKnownNames,
                            healthMap,
                            maxHealthMap
                    )
            );
        } else {
            NetworkHandler.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new S2CTeamStatePacket(
                            "", null, List.of(), List.of(),
                            allTeams, // актуальный список всех команд
                            new HashMap<>(),
                            new HashMap<>(), new HashMap<>()
                    )
            );
        }
    }

    /**
     * Per-player sender used by syncAll; health maps come precomputed and shared instead of being
     * rebuilt for each recipient.
     */
    private void sendSync(ServerPlayer player, List<S2CTeamStatePacket.TeamData> allTeams, Map<UUID, Float> healthMap, Map<UUID, Float> maxHealthMap) {
        Team team = getTeamByPlayer(player.m_20148_());
        Map<UUID, String> lastKnownNames = team != null ? new HashMap<>(team.lastKnownNames) : new HashMap<>();
        if (team != null) {
            NetworkHandler.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new S2CTeamStatePacket(
                            team.name,
                            team.captain,
                            team.slots,
                            team.invited,
                            allTeams,
                            lastKnownNames,
                            healthMap,
                            maxHealthMap
                    )
            );
        } else {
            NetworkHandler.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new S2CTeamStatePacket(
                            "", null, List.of(), List.of(),
                            allTeams,
                            new HashMap<>(),
                            new HashMap<>(), new HashMap<>()
                    )
            );
        }
    }

    private ServerLevel getAnyLevel() {
        MinecraftServer server =
                ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            // Returns the first level the server iterates, or null when no server is running,
            // which makes every caller return early.
            for (ServerLevel level : server.m_129785_()) return level;
        }
        return null;
    }

    // === ALLY STREAM ===
    /**
     * Рассылает актуальные позиции всех напарников, находящихся онлайн.
     * Позиция берётся с сервера, dimension — тоже для определения, где напарник находится.
     */
    public void sendAllyPositionsToAll() {
        ServerLevel level = getAnyLevel();
        if (level == null) return;
        // Players outside any team are skipped. For each other player, teammates found among
        // connected players are collected, excluding the viewer.
        List<ServerPlayer> playerList = level.m_7654_().m_6846_().m_11314_();

        for (ServerPlayer viewer : playerList) {
            Team team = getTeamByPlayer(viewer.m_20148_());
            if (team == null) continue;
            Map<UUID, S2CAllyPositionsPacket.Entry> map = new HashMap<>();
            for (int i = 0; i < team.slots.size(); i++) {
                UUID member = team.slots.get(i);
                if (member == null || member.equals(viewer.m_20148_())) continue;
                ServerPlayer mate = getPlayerByUUID(member);
                if (mate != null) {
                    // The dimension id travels with the coordinates, so the receiver can tell
                    // whether the teammate is in its own dimension.
                    ResourceLocation dim = mate.m_9236_().m_46472_().m_135782_();
                    map.put(member, new S2CAllyPositionsPacket.Entry(
                            dim,
                            mate.m_20185_(),
                            mate.m_20186_(),
                            mate.m_20189_()
                    ));
                }
            }
            // No packet is sent when no teammate is online, so the client receives nothing instead
            // of an empty map.
            if (!map.isEmpty()) {
                NetworkHandler.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> viewer),
                        new S2CAllyPositionsPacket(map)
                );
            }
        }
    }

    /**
     * Сервер собирает для каждого игрока состояние fallen (ReviveMe) его напарников онлайн и рассылает его.
     */
    public void sendAllyReviveMeStatusToAll() {
        ServerLevel level = getAnyLevel();
        if (level == null) return;
        List<ServerPlayer> playerList = level.m_7654_().m_6846_().m_11314_();

        for (ServerPlayer viewer : playerList) {
            Team team = getTeamByPlayer(viewer.m_20148_());
            if (team == null) continue;

            Map<UUID, S2CTeamReviveMeStatusPacket.Entry> statusMap = new HashMap<>();
            for (int i = 0; i < team.slots.size(); i++) {
                UUID member = team.slots.get(i);
                if (member == null || member.equals(viewer.m_20148_())) continue;
                ServerPlayer mate = getPlayerByUUID(member);
                if (mate != null) {
                    // Reads the ReviveMe capability of each online teammate, again excluding the
                    // viewer and skipping offline members.
                    FallenCapability cap = FallenCapability.get(mate);
                    // Each entry holds, in this order, isFallen, whether getOtherPlayer is
                    // non-null, getTimeLeft(true), getTimeLeft(false) and the overheal percentage.
                    statusMap.put(member, new S2CTeamReviveMeStatusPacket.Entry(
                            cap.isFallen(),
                            cap.getOtherPlayer() != null,
                            cap.getTimeLeft(true),
                            cap.getTimeLeft(false),
                            cap.getOverhealPercentage()
                    ));
                }
            }
            if (!statusMap.isEmpty()) {
                NetworkHandler.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> viewer),
                        new S2CTeamReviveMeStatusPacket(statusMap)
                );
            }
        }
    }
}
