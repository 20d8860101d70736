/*
 * Runs the client-side team menu: it shows either a lobby (create a team, or join one from the
 * captains who invited this player) or a team view (name box, one row per team slot, per-slot
 * invite menus and kick, cancel or leave buttons). Server state arrives through setSyncedTeamState
 * into the shared syncedState, and refreshUI turns it into widgets; rebuilding every widget only
 * when fullUiNeedsRebuild is set. Every user action ends in a TeamNetHandler request, except
 * creating a team, which stays local until a valid name is confirmed. The drop-down menus are
 * drawn by hand after the normal widgets. Their rows can be picked both from the render pass and
 * from the click handler.
 */
package com.misator.heavybullet.teams;

import com.misator.heavybullet.network.TeamNetHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntConsumer;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineLabel;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * Holds two view modes chosen by inTeam and pendingCreateTeam: the lobby when both are false, the
 * team view otherwise. Most handlers branch on the same pair, so changing either flag without
 * calling refreshUI leaves widgets from the other mode on screen.
 */
public class TeamsMenuScreen extends Screen {
    private static final int WIDTH = 260;
    private static final int HEIGHT = 320;
    private static final int TEAM_NAME_MAX_LENGTH = 15;
    /**
     * Accepts one or more ASCII letters, digits, spaces, underscores or hyphens; an empty string
     * does not match, so emptiness is handled separately by the box filter and by
     * exitTeamNameEdit.
     */
    private static final Pattern TEAM_NAME_PATTERN = Pattern.compile("^[A-Za-z0-9 _-]+$");

    // Placeholder shown in the name box while the team has no name
    private static final String DEFAULT_TEAM_NAME = "SET TEAM NAME";

    private boolean inTeam;
    private boolean editingTeamName;
    private boolean teamNameError;
    private String teamNameErrorMessage = "";
    /**
     * Recomputed on every render pass from the join menu and the invite menus; it is a cached copy
     * of what isAnyContextMenuOpen computes on demand.
     */
    private boolean anyContextMenuOpen;

    private Button createButton;
    private Button closeButton;
    private Button joinButton;
    private Button trashButton;
    private Button closeButtonInTeam;

    private MultiLineLabel infoLabel;
    private EditBox teamNameBox;

    /**
     * One widget per slot of the synced team, in slot order, so a list index equals the slot index
     * used as a key in the invite-menu maps and sent to the server.
     */
    private List<TeamSlotWidget> playerSlots = new ArrayList<>();

    private boolean joinMenuOpen = false;
    private static final int joinMenuWidth = 240;
    private static final int joinMenuMaxHeight = 80; // 4 lines * 20px
    private static final int joinMenuItemHeight = 20;
    private List<String> joinPlayers = new ArrayList<>();
    private String joinSelectedPlayer = null;
    private int joinMenuScroll = 0;
    /**
     * Remembers whether the left button was down on the previous frame, so the menu drawing code
     * can react only to the frame on which a press begins.
     */
    private boolean joinMenuMouseWasDown = false;
    private boolean inviteMenuMouseWasDown = false;

    // Invite menu, supporting multiple
    private Map<Integer, Boolean> inviteMenuOpenBySlot = new HashMap<>();
    /**
     * Keyed by slot index; each open invite menu keeps its own first-visible-row offset, kept in
     * range by clampMenuScroll.
     */
    private Map<Integer, Integer> inviteMenuScrollBySlot = new HashMap<>();

    private static final String CROSS_ICON = "❌";
    private static final String TRASH_ICON = "\uD83D\uDDD1";

    private UUID localPlayerUUID;
    private String localPlayerName;

    /**
     * Static, so it outlives this screen; each invite menu lists a copy of it.
     */
    public static List<String> allOnlinePlayers = new ArrayList<>();

    /**
     * Together with tempEditingTeamName, keeps the text being typed so refreshUI can put it back
     * into a freshly built name box instead of the synced name.
     */
    private boolean tempEditingTeamNameActive;
    private String tempEditingTeamName = null;

    /**
     * Set by onCreateTeam before the server knows about the team; while set, the player is treated
     * as captain and the team view is shown with no slots.
     */
    private boolean pendingCreateTeam = false;

    private TeamModel.Team currentTeam;
    /**
     * Static and shared with any later instance of this screen, so the last state received from
     * the server is kept even when no menu is open.
     */
    public static TeamModel.TeamSyncedState syncedState = new TeamModel.TeamSyncedState();

    private boolean fullUiNeedsRebuild = true;

    /**
     * Without a local player, a random UUID and a fixed fallback name are used, so the screen can
     * still be built; the synced state is then read once to pick the initial view.
     */
    public TeamsMenuScreen() {
        super(Component.m_237115_("heavybullet.teams.menu.title"));
        Player p = Minecraft.m_91087_().f_91074_;
        this.localPlayerUUID = p != null ? p.m_20148_() : UUID.randomUUID();
        this.localPlayerName = p != null ? p.m_7755_().getString() : "Steve";
        updateStateFromSync();
    }

    /**
     * Copies the two synced fields into the screen; once the server reports membership, a pending
     * local creation is dropped because the real team has replaced it.
     */
    private void updateStateFromSync() {
        inTeam = syncedState.inTeam;
        currentTeam = syncedState.team;
        if (inTeam) pendingCreateTeam = false;
    }

    /**
     * True only while the name box exists, has focus, and the player may and does edit it;
     * setSyncedTeamState uses this to avoid rebuilding under the cursor.
     */
    public boolean isEditingTeamNameActive() {
        return teamNameBox != null && teamNameBox.m_93696_() && isCaptain() && editingTeamName;
    }

    public boolean isAnyContextMenuOpen() {
        if (joinMenuOpen) return true;
        for (Boolean v : inviteMenuOpenBySlot.values()) if (Boolean.TRUE.equals(v)) return true;
        return false;
    }

    /**
     * Stores the new state in every case. When this screen is open, it also reloads the mode
     * flags, marks a rebuild and asks the sidebar to redraw; when it is closed, only the static
     * field changes and the next screen reads it in its constructor.
     */
    public static void setSyncedTeamState(TeamModel.TeamSyncedState newState) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof TeamsMenuScreen screen) {
            // A rebuild would drop and recreate the name box and slot widgets, losing an edit in
            // progress or an open menu. The new state is still stored and a rebuild is flagged, so
            // the next refresh picks it up.
            boolean shouldRebuildUI = true;
            if (screen.isEditingTeamNameActive()) shouldRebuildUI = false;
            if (screen.isAnyContextMenuOpen()) shouldRebuildUI = false;

            syncedState = newState;
            screen.updateStateFromSync();

            screen.fullUiNeedsRebuild = true;
            if (shouldRebuildUI) screen.refreshUI();

            TeamSidebarOverlay.invalidateCache();
            TeamSidebarGuiHandler.forceSidebarUpdate();
        } else {
            syncedState = newState;
        }
    }

    /**
     * Looks the UUID up first in the synced name map, then among players in the loaded world, and
     * returns an empty string when neither has it; callers treat empty as unknown.
     */
    public static String getPlayerNameByUUID(UUID uuid) {
        for (Map.Entry<String, UUID> e : syncedState.nameToUUID.entrySet())
            if (e.getValue().equals(uuid)) return e.getKey();
        for (Player p : Minecraft.m_91087_().f_91073_.m_6907_())
            if (p.m_20148_().equals(uuid)) return p.m_7755_().getString();
        return "";
    }

    /**
     * False whenever this player has no team, so every invite check below passes for anyone while
     * currentTeam is null.
     */
    private boolean isPlayerInCurrentTeam(UUID uuid) {
        return currentTeam != null && currentTeam.memberUUIDs().contains(uuid);
    }

    /**
     * Scans the slot array for an invited entry with this UUID; null slots are skipped.
     */
    private boolean isPlayerInvited(UUID uuid) {
        if (currentTeam == null || currentTeam.slots == null) return false;
        for (TeamModel.TeamMember m : currentTeam.slots)
            if (m != null && m.invited && m.uuid.equals(uuid)) return true;
        return false;
    }

    /**
     * Other teams are told apart by captain: any team whose captain differs from this team's
     * captain counts as another team. Without a current team nothing counts as another team.
     */
    private boolean isPlayerInOtherTeam(UUID uuid) {
        if (syncedState.allTeams == null || currentTeam == null) return false;
        for (TeamModel.Team t : syncedState.allTeams)
            if (t != null && t.captain != null && !t.captain.equals(currentTeam.captain)) {
                if (t.memberUUIDs().contains(uuid)) return true;
            }
        return false;
    }

    /**
     * Runs when the screen is shown or resized: it asks the server for fresh team state and the
     * player list, then builds the widgets at once from whatever state is already stored, so the
     * panel appears before the replies come in.
     */
    @Override
    protected void m_7856_() {
        fullUiNeedsRebuild = true;
        TeamNetHandler.sendRequestTeamState();
        TeamNetHandler.sendRequestAllPlayers();
        refreshUI();

        TeamSidebarOverlay.invalidateCache();
        TeamSidebarGuiHandler.forceSidebarUpdate();
    }

    /**
     * Lays out a panel of WIDTH by HEIGHT centred on the screen; for a 854 by 480 screen, left =
     * 427 - 130 = 297 and top = 240 - 160 = 80. With fullUiNeedsRebuild set, all widgets are
     * removed first and recreated below; without it, existing widgets are kept and only positions,
     * text and the join list are refreshed.
     */
    public void refreshUI() {
        updateStateFromSync();
        int cx = this.f_96543_ / 2, cy = this.f_96544_ / 2;
        int left = cx - WIDTH / 2, top = cy - HEIGHT / 2;
        if (fullUiNeedsRebuild) this.m_169413_();

        // Lobby mode: the description label and the create, join and close buttons, created only
        // on a full rebuild.
        if (!inTeam && !pendingCreateTeam) {
            if (fullUiNeedsRebuild) {
                infoLabel = MultiLineLabel.m_94341_(
                        f_96547_,
                        Component.m_237115_("heavybullet.teams.menu.description"),
                        WIDTH - 20
                );
                createButton = Button.m_253074_(
                        Component.m_237115_("heavybullet.teams.menu.create"),
                        b -> onCreateTeam()
                ).m_252987_(left + 10, top + 70, WIDTH - 20, 22).m_253136_();
                closeButton = Button.m_253074_(
                        Component.m_237115_("gui.close"),
                        b -> onCloseScreen()
                ).m_252987_(left + 10, top + HEIGHT - 35, WIDTH - 20, 22).m_253136_();
                joinButton = Button.m_253074_(
                        Component.m_237115_("heavybullet.teams.menu.join"),
                        b -> toggleJoinMenu()
                ).m_252987_(left + 10, top + 100, WIDTH - 20, 22).m_253136_();
                m_142416_(createButton);
                m_142416_(joinButton);
                m_142416_(closeButton);
            }
            // The join list is recomputed on every refresh, and the stored scroll is pulled back
            // into range in case the list got shorter.
            joinPlayers = getJoinInvitedCaptains();
            joinMenuScroll = clampMenuScroll(joinMenuScroll, joinPlayers.size(), joinMenuMaxHeight, joinMenuItemHeight);
        } else {
            // During a pending creation, the shown name is the text being typed; otherwise it is
            // the synced team name, and null or empty is shown as the placeholder.
            String teamName = pendingCreateTeam ? tempEditingTeamName : (currentTeam != null ? currentTeam.name : null);
            boolean teamNameIsEmpty = (teamName == null || teamName.isEmpty());
            boolean restoreEditing = tempEditingTeamNameActive && isCaptain();
            String nameToShow = restoreEditing ? tempEditingTeamName : (teamNameIsEmpty ? "" : teamName);

            if (fullUiNeedsRebuild || teamNameBox == null) {
                teamNameBox = new EditBox(
                        f_96547_,
                        left + 10,
                        top + 40,
                        WIDTH - 60,
                        22,
                        Component.m_237115_("heavybullet.teams.menu.teamname")
                );
                // The filter rejects any edit that would leave the text invalid, but still lets it
                // become empty so the player can clear it before typing a new name.
                teamNameBox.m_94153_(s -> s.isEmpty() || (
                        TEAM_NAME_PATTERN.matcher(s).matches() &&
                                s.length() <= TEAM_NAME_MAX_LENGTH));
                teamNameBox.m_94199_(TEAM_NAME_MAX_LENGTH);
                teamNameBox.m_94186_(isCaptain());

                this.m_142416_(teamNameBox);
            } else {
                teamNameBox.m_94186_(isCaptain());
                teamNameBox.m_264152_(left + 10, top + 40);
                teamNameBox.m_93674_(WIDTH - 60);
                teamNameBox.m_94199_(TEAM_NAME_MAX_LENGTH);
            }
            // An unfocused box is reset to the current name or the placeholder. A focused box
            // keeps the user's text, except that a leftover placeholder is cleared so typing does
            // not append to it.
            if (!teamNameBox.m_93696_()) {
                teamNameBox.m_94144_(teamNameIsEmpty ? DEFAULT_TEAM_NAME : nameToShow);
                teamNameBox.m_93692_(false);
            } else {
                if (teamNameBox.m_94155_().equals(DEFAULT_TEAM_NAME)) teamNameBox.m_94144_("");
            }
            // Editing resumes after a rebuild only if an edit was in progress and the player may
            // still edit.
            editingTeamName = restoreEditing;
            // Slot rows and action buttons are rebuilt only on a full rebuild, or when no rows
            // exist yet; clearing the invite-menu maps here closes every open invite menu.
            if (fullUiNeedsRebuild || playerSlots.isEmpty()) {
                trashButton = Button.m_253074_(
                        Component.m_237113_(TRASH_ICON),
                        b -> onDeleteTeam()
                ).m_252987_(left + WIDTH - 42, top + 40, 32, 22).m_253136_();
                // The delete button is always created but only added to the screen for the
                // captain; mouseClicked still tests its bounds directly, and onDeleteTeam rejects
                // non-captains itself.
                if (isCaptain()) m_142416_(trashButton);

                playerSlots.clear();
                inviteMenuOpenBySlot.clear();
                inviteMenuScrollBySlot.clear();
                int startY = top + 80;
                // Uses the synced team's slot array; during a pending creation onCreateTeam has
                // cleared the synced team, so no rows are made.
                TeamModel.TeamMember[] slots = (syncedState.team != null && syncedState.team.slots != null)
                        ? syncedState.team.slots : new TeamModel.TeamMember[0];
                int slotCount = slots.length;
                for (int i = 0; i < slotCount; ++i) {
                    final int idx = i;
                    // Rows are 26 pixels apart starting 80 below the panel top; slot 2, for
                    // example, sits at top + 132. Rows after the first are 36 pixels narrower to
                    // leave room for a 26-pixel button at left + WIDTH - 36.
                    int y = startY + i * 26;
                    // Only the captain gets a menu, never on slot 0 (the captain's own row), and
                    // only on rows that are empty or hold a pending invite.
                    boolean slotHasMenu = isCaptain() && i > 0 && (slots[i] == null || slots[i].invited);
                    TeamSlotWidget slot = new TeamSlotWidget(
                            left + 10,
                            y,
                            WIDTH - 20 - (i > 0 ? 36 : 0),
                            26,
                            idx,
                            slotHasMenu,
                            joinMenuWidth,
                            joinMenuMaxHeight,
                            joinMenuItemHeight,
                            getSlotLabelForIndex(i, slots),
                            () -> {
                                // Opening a menu is refused while any other menu is open. The
                                // player list is requested again so the menu fills with current
                                // names.
                                if (slotHasMenu && !isAnyContextMenuOpen()) {
                                    TeamNetHandler.sendRequestAllPlayers();
                                    inviteMenuOpenBySlot.put(idx, true);
                                    // Marks the button as already down so the press that opened
                                    // the menu is not taken as a pick on the row drawn under the
                                    // cursor.
                                    inviteMenuMouseWasDown = true;
                                    inviteMenuScrollBySlot.putIfAbsent(idx, 0);
                                    refreshUI();

                                    TeamSidebarOverlay.invalidateCache();
                                    TeamSidebarGuiHandler.forceSidebarUpdate();
                                }
                            }
                    );

                    playerSlots.add(slot);
                    m_142416_(slot.getButton());
                    if (i > 0) {
                        TeamModel.TeamMember mem = slots[i];
                        // At most one cross button per row: a kick for a joined non-captain
                        // member, a cancel for a pending invite (both captain only), or a leave on
                        // the local player's own row when not captain.
                        if (mem != null && mem.joined && !mem.isCaptain && isCaptain()) {
                            Button kickButton = Button.m_253074_(Component.m_237113_(CROSS_ICON), b -> kickPlayer(idx))
                                    .m_252987_(left + WIDTH - 36, y, 26, 26).m_253136_();
                            slot.setActionButton(kickButton);
                            m_142416_(kickButton);
                        } else if (mem != null && mem.invited && isCaptain()) {
                            Button cancelInviteButton = Button.m_253074_(Component.m_237113_(CROSS_ICON), b -> cancelInvite(idx))
                                    .m_252987_(left + WIDTH - 36, y, 26, 26).m_253136_();
                            slot.setActionButton(cancelInviteButton);
                            m_142416_(cancelInviteButton);
                        } else if (mem != null && localPlayerUUID.equals(mem.uuid) && mem.joined && !isCaptain()) {
                            Button leaveButton = Button.m_253074_(Component.m_237113_(CROSS_ICON), b -> leaveTeam())
                                    .m_252987_(left + WIDTH - 36, y, 26, 26).m_253136_();
                            slot.setActionButton(leaveButton);
                            m_142416_(leaveButton);
                        }
                    }
                }
                closeButtonInTeam = Button.m_253074_(
                        Component.m_237115_("gui.close"),
                        b -> onCloseScreen()
                ).m_252987_(left + 10, top + HEIGHT - 35, WIDTH - 20, 22).m_253136_();
                m_142416_(closeButtonInTeam);
            }
            // Any change to the name text hides the previous validation error.
            if (isCaptain() && teamNameBox != null) {
                teamNameBox.m_94151_(s -> {
                    teamNameError = false;
                    teamNameErrorMessage = "";
                });
            }
        }
        // Cleared only after both branches have run, so a refresh called from inside a widget
        // callback rebuilds nothing unless the flag has been set again.
        fullUiNeedsRebuild = false;
    }

    /**
     * A member counts as online when their UUID is in the synced name map. Offline members take
     * their last known name, which is also written back into the member along with the offline
     * flag. Invited members are blue and joined members green, both grey when offline; an empty
     * slot, or a member neither invited nor joined, gets the empty-slot text.
     */
    private Component getSlotLabelForIndex(int i, TeamModel.TeamMember[] slots) {
        TeamModel.TeamMember m = slots != null && i < slots.length ? slots[i] : null;
        if (m != null) {
            boolean isOnline = false;
            String nickname = null;
            if (m.uuid != null) {
                for (Map.Entry<String, UUID> entry : syncedState.nameToUUID.entrySet()) {
                    if (entry.getValue().equals(m.uuid)) {
                        isOnline = true;
                        nickname = entry.getKey();
                        break;
                    }
                }
            }
            if (isOnline && (nickname == null || nickname.isEmpty())) {
                nickname = getPlayerNameByUUID(m.uuid);
            }
            if (!isOnline) {
                if (syncedState.uuidToLastKnownName != null && m.uuid != null) {
                    String lastKnown = syncedState.uuidToLastKnownName.get(m.uuid);
                    if (lastKnown != null && !lastKnown.isEmpty()) {
                        nickname = lastKnown;
                        m.lastKnownName = lastKnown;
                        m.offline = true;
                    } else {
                        m.offline = true;
                    }
                } else {
                    m.offline = true;
                }
            } else {
                m.offline = false;
            }
            if (m.invited)
                return Component.m_237113_(nickname != null ? nickname : "").m_130940_(
                        m.offline ? ChatFormatting.DARK_GRAY : ChatFormatting.BLUE
                );
            if (m.joined)
                return Component.m_237113_(nickname != null ? nickname : "").m_130940_(
                        m.offline ? ChatFormatting.DARK_GRAY : ChatFormatting.GREEN
                );
        }
        return Component.m_237115_("heavybullet.teams.menu.slot.empty");
    }

    /**
     * A pending creation makes the local player captain before the server has a team; otherwise
     * the team's captain UUID must equal the local UUID.
     */
    private boolean isCaptain() {
        return pendingCreateTeam || (currentTeam != null && currentTeam.captain != null && currentTeam.captain.equals(localPlayerUUID));
    }

    /**
     * Collects one entry per team that lists this player among its invites. The entry is the
     * captain's name from the synced map, then from the world, and otherwise the captain UUID as a
     * string, which onJoinPlayer can parse back.
     */
    private List<String> getJoinInvitedCaptains() {
        List<String> invitedCaptains = new ArrayList<>();
        UUID myUUID = localPlayerUUID;
        if (syncedState.allTeams != null) {
            for (TeamModel.Team team : syncedState.allTeams) {
                if (team != null && team.captain != null && team.invitedUUIDs().contains(myUUID)) {
                    String captainName = syncedState.nameToUUID.entrySet().stream()
                            .filter(e -> e.getValue().equals(team.captain))
                            .map(Map.Entry::getKey)
                            .findFirst()
                            .orElse(getPlayerNameByUUID(team.captain));
                    invitedCaptains.add(captainName != null && !captainName.isEmpty() ? captainName : team.captain.toString());
                }
            }
        }
        return invitedCaptains;
    }

    /**
     * Every slot gets the same list of all online players, copied so the menu's list does not
     * change while it is open.
     */
    private List<String> getInvitePlayersForSlot(int slotIndex) {
        return new ArrayList<>(allOnlinePlayers);
    }

    /**
     * Draws the dimmed background, the translucent panel and the title, then the mode's own text.
     * Open menus are queued and drawn only after the regular widgets, at a raised depth, so they
     * cover the buttons beneath them.
     */
    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        int cx = this.f_96543_ / 2, cy = this.f_96544_ / 2;
        int left = cx - WIDTH / 2, top = cy - HEIGHT / 2;
        m_280273_(guiGraphics);
        guiGraphics.m_280509_(left, top, left + WIDTH, top + HEIGHT, 0xB0000000);
        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, cx, top + 10, 0xFFFFFF);

        boolean contextOpen = false;
        // The lobby join menu counts only in lobby mode and the invite menus only in team mode, so
        // stale flags from the other mode never mark a menu as open.
        if (!inTeam && !pendingCreateTeam && joinMenuOpen) contextOpen = true;
        if (inTeam || pendingCreateTeam) {
            for (int i = 0; i < playerSlots.size(); ++i)
                if (inviteMenuOpenBySlot.getOrDefault(i, false)) { contextOpen = true; break; }
        }
        anyContextMenuOpen = contextOpen;

        List<Runnable> deferredMenuRenders = new ArrayList<>();

        if (!inTeam && !pendingCreateTeam && infoLabel != null) {
            infoLabel.m_6276_(guiGraphics, cx, top + 35);
        }

        if (!inTeam && !pendingCreateTeam) {
            // The join menu opens just under the join button: that button starts at top + 100 and
            // is 22 high, so rows start at top + 122.
            int joinMenuX = left + 10, joinMenuY = top + 122;
            if (joinMenuOpen)
                deferredMenuRenders.add(() -> drawJoinContextMenu(
                        guiGraphics, mouseX, mouseY,
                        joinMenuX, joinMenuY,
                        joinMenuWidth, joinMenuMaxHeight, joinMenuItemHeight,
                        joinPlayers,
                        idx -> {
                            // Runs during drawing when a row is newly pressed; it records the
                            // pick, sends the join request and closes the menu.
                            joinSelectedPlayer = joinPlayers.get(idx);
                            onJoinPlayer(joinSelectedPlayer);
                            joinMenuOpen = false;

                            TeamSidebarOverlay.invalidateCache();
                            TeamSidebarGuiHandler.forceSidebarUpdate();
                        },
                        joinMenuScroll
                ));
        } else {
            guiGraphics.m_280430_(this.f_96547_, Component.m_237115_("heavybullet.teams.menu.teamname"), left + 10, top + 25, 0xCCCCCC);

            for (int i = 0; i < playerSlots.size(); ++i) {
                TeamSlotWidget slot = playerSlots.get(i);
                if (inviteMenuOpenBySlot.getOrDefault(i, false)) {
                    int menuX = slot.getButton().m_252754_();
                    // Each invite menu hangs directly below its slot's button, at that button's
                    // left edge.
                    int menuY = slot.getButton().m_252907_() + slot.getButton().m_93694_();
                    int idx = i;
                    List<String> invitePlayers = getInvitePlayersForSlot(idx);
                    int scroll = inviteMenuScrollBySlot.getOrDefault(idx, 0);
                    // The stored offset is clamped against the current list size and written back
                    // before use, so a shrinking player list never leaves the menu scrolled past
                    // its end.
                    scroll = clampMenuScroll(scroll, invitePlayers.size(), joinMenuMaxHeight, joinMenuItemHeight);
                    inviteMenuScrollBySlot.put(idx, scroll);
                    int scrollFinal = scroll;
                    deferredMenuRenders.add(() -> drawInviteContextMenu(
                            guiGraphics, mouseX, mouseY,
                            menuX, menuY,
                            joinMenuWidth, joinMenuMaxHeight, joinMenuItemHeight,
                            invitePlayers,
                            j -> {
                                String name = invitePlayers.get(j);
                                onInvitePlayer(name, idx);
                                inviteMenuOpenBySlot.put(idx, false);
                                refreshUI();

                                TeamSidebarOverlay.invalidateCache();
                                TeamSidebarGuiHandler.forceSidebarUpdate();
                            },
                            scrollFinal, idx
                    ));
                }
            }

            if (teamNameError) {
                guiGraphics.m_280653_(
                        this.f_96547_,
                        Component.m_237113_(teamNameErrorMessage).m_130940_(ChatFormatting.RED),
                        cx, top + 66, 0xFF3333
                );
            }
        }

        // Regular widgets are drawn here, before the queued menus.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);

        // Pushing the pose and moving 500 units toward the viewer keeps the menus in front of
        // buttons drawn earlier; the pop restores the transform for later drawing.
        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_252880_(0.0f, 0.0f, 500.0f);
        for (Runnable r : deferredMenuRenders) r.run();
        guiGraphics.m_280168_().m_85849_();
    }

    /**
     * Scroll input is taken only when the pointer is over an open menu; otherwise it goes to the
     * default handling.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int cx = this.f_96543_ / 2, cy = this.f_96544_ / 2;
        int left = cx - WIDTH / 2, top = cy - HEIGHT / 2;

        // Only the sign of delta counts: a positive delta (wheel up) moves the first visible row
        // up one, a negative one moves it down one, whatever the size of the step.
        int dir = (delta > 0) ? -1 : (delta < 0) ? 1 : 0;
        if (dir == 0) return super.m_6050_(mouseX, mouseY, delta);

        // Join menu scroll
        if (!inTeam && !pendingCreateTeam && joinMenuOpen) {
            int joinMenuX = left + 10, joinMenuY = top + 122;
            boolean inJoinMenu = mouseX >= joinMenuX && mouseX < joinMenuX + joinMenuWidth &&
                                 mouseY >= joinMenuY && mouseY < joinMenuY + joinMenuMaxHeight;
            if (inJoinMenu) {
                // The new offset is clamped, so scrolling past either end leaves the menu where it
                // is while still consuming the event.
                joinMenuScroll = clampMenuScroll(joinMenuScroll + dir, joinPlayers.size(), joinMenuMaxHeight, joinMenuItemHeight);
                return true;
            }
        }

        // Invite context menus, supports all open
        if (inTeam || pendingCreateTeam) {
            // Only check slots with index > 0 (skip captain)
            for (int i = 1; i < playerSlots.size(); ++i) {
                if (inviteMenuOpenBySlot.getOrDefault(i, false)) {
                    TeamSlotWidget slot = playerSlots.get(i);
                    int menuX = slot.getButton().m_252754_();
                    int menuY = slot.getButton().m_252907_() + slot.getButton().m_93694_();
                    boolean inMenu = mouseX >= menuX && mouseX < menuX + joinMenuWidth
                            && mouseY >= menuY && mouseY < menuY + joinMenuMaxHeight;
                    if (inMenu) {
                        List<String> items = getInvitePlayersForSlot(i);
                        int old = inviteMenuScrollBySlot.getOrDefault(i, 0);
                        int next = clampMenuScroll(old + dir, items.size(), joinMenuMaxHeight, joinMenuItemHeight);
                        // The map is written only on an actual change, but the event is consumed
                        // even when the menu is already at its limit.
                        if (next != old) inviteMenuScrollBySlot.put(i, next);
                        return true;
                    }
                }
            }
        }

        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * Returns the offset of the first visible row, limited to 0 .. listSize - visible. With the
     * menus here, 80 / 20 gives 4 visible rows; for 6 entries the largest offset is 2, so a
     * request for 3 becomes 2 and -1 becomes 0. A list of 4 or fewer always gives 0. The Math.max
     * guards keep a zero row height from dividing by zero.
     */
    private static int clampMenuScroll(int current, int listSize, int menuMaxHeight, int menuItemHeight) {
        final int visible = Math.max(1, menuMaxHeight / Math.max(1, menuItemHeight));
        final int maxScroll = Math.max(0, listSize - visible);
        if (current < 0) return 0;
        if (current > maxScroll) return maxScroll;
        return current;
    }

    private void drawJoinContextMenu(GuiGraphics guiGraphics, int mouseX, int mouseY,
        int x, int y, int menuWidth, int menuMaxHeight, int menuItemHeight,
        List<String> items, IntConsumer onClick, int scroll) {

        // Draws up to four rows starting at the scroll offset and stops early at the end of the
        // list, so a list of 2 draws only 2 rows.
        int itemsVisible = menuMaxHeight / menuItemHeight;
        int listSize = items.size();
        // Reads the left button state straight from the mouse handler each frame; comparing it
        // with the last frame's value gives the start of a press.
        boolean mouseDown = Minecraft.m_91087_().f_91067_.m_91560_();
        boolean pressStarted = mouseDown && !joinMenuMouseWasDown;
        joinMenuMouseWasDown = mouseDown;

        for (int i = 0; i < itemsVisible; i++) {
            int idx = i + scroll;
            if (idx >= listSize) break;
            int itemY = y + i * menuItemHeight;
            boolean isHovered = mouseY >= itemY && mouseY < itemY + menuItemHeight
                    && mouseX >= x && mouseX < x + menuWidth;
            guiGraphics.m_280509_(x, itemY, x + menuWidth, itemY + menuItemHeight,
                    isHovered ? 0xFF4444FF : 0xFF333333);
            guiGraphics.m_280430_(this.f_96547_, Component.m_237113_(items.get(idx)).m_130940_(ChatFormatting.BLUE),
                    x + 8, itemY + 4, 0x3399FF);

            // The pick runs from the render pass, only on the frame a press begins while the
            // pointer is over a row. A press held from before or dragged onto a row does not pick.
            if (isHovered && onClick != null && pressStarted) {
                onClick.accept(idx);
            }
        }
    }

    /**
     * Works like the join menu, but colours each name by that player's relation to this team and
     * refuses picks on players who cannot be invited.
     */
    private void drawInviteContextMenu(GuiGraphics guiGraphics, int mouseX, int mouseY,
        int x, int y, int menuWidth, int menuMaxHeight, int menuItemHeight,
        List<String> items, IntConsumer onClick, int scroll, int slotIndex) {

        int itemsVisible = menuMaxHeight / menuItemHeight;
        int listSize = items.size();
        boolean mouseDown = Minecraft.m_91087_().f_91067_.m_91560_();
        boolean pressStarted = mouseDown && !inviteMenuMouseWasDown;
        inviteMenuMouseWasDown = mouseDown;
        for (int i = 0; i < itemsVisible; i++) {
            int idx = i + scroll;
            if (idx >= listSize) break;
            int itemY = y + i * menuItemHeight;

            String name = items.get(idx);
            // A name with no synced UUID is treated as neither in a team nor invited, so it is
            // drawn white and stays pickable.
            UUID uuid = syncedState.getUUIDForName(name);

            boolean isInTeam = uuid != null && isPlayerInCurrentTeam(uuid);
            boolean isInvited = uuid != null && isPlayerInvited(uuid);
            boolean isInOtherTeam = uuid != null && isPlayerInOtherTeam(uuid);

            // When several states apply, being in this team wins over being in another team, which
            // wins over a pending invite.
            ChatFormatting format = isInTeam ? ChatFormatting.GREEN
                                  : isInOtherTeam ? ChatFormatting.RED
                                  : isInvited ? ChatFormatting.BLUE : ChatFormatting.WHITE;
            int drawColor = isInTeam ? 0x33FF33 : isInOtherTeam ? 0xFFAAAA : isInvited ? 0x3399FF : 0xFFFFFF;

            boolean isHovered = mouseY >= itemY && mouseY < itemY + menuItemHeight &&
                    mouseX >= x && mouseX < x + menuWidth;

            guiGraphics.m_280509_(x, itemY, x + menuWidth, itemY + menuItemHeight, isHovered ? 0xFF444444 : 0xFF333333);

            guiGraphics.m_280430_(this.f_96547_, Component.m_237113_(name).m_130940_(format),
                    x + 8, itemY + 4, drawColor);

            boolean canInvite = !isInTeam && !isInvited && !isInOtherTeam;

            // As in the join menu, the pick fires during rendering, only on the frame a press
            // begins. Rows for players already in this team, already invited, or in another team
            // are drawn but can never be picked.
            if (isHovered && onClick != null && pressStarted && canInvite) {
                onClick.accept(idx);
            }
        }
    }

    /**
     * Resolves the name through the synced map and, failing that, through players in the world,
     * where the last player with that name wins. The same checks as the menu run again here, and
     * nothing is sent for an unknown player, a non-captain, or a player already in this team,
     * already invited or in another team.
     */
    private void onInvitePlayer(String playerName, int slotIndex) {
        UUID playerUUID = syncedState.getUUIDForName(playerName);
        if (playerUUID == null) {
            for (Player p : Minecraft.m_91087_().f_91073_.m_6907_()) {
                if (p.m_7755_().getString().equals(playerName)) {
                    playerUUID = p.m_20148_();
                }
            }
        }

        boolean isInTeam = playerUUID != null && isPlayerInCurrentTeam(playerUUID);
        boolean isInvited = playerUUID != null && isPlayerInvited(playerUUID);
        boolean isInOtherTeam = playerUUID != null && isPlayerInOtherTeam(playerUUID);

        if (playerUUID == null || !isCaptain() || isInTeam || isInvited || isInOtherTeam) {
            return;
        }
        TeamNetHandler.sendInvitePlayer(playerUUID, slotIndex);
    }

    /**
     * Sends only the slot index; the server decides which invite that slot holds.
     */
    private void cancelInvite(int slotIndex) {
        if (!isCaptain()) return;
        TeamNetHandler.sendCancelInvite(slotIndex);
    }

    /**
     * Like cancelInvite, only the slot index is sent and non-captains send nothing.
     */
    private void kickPlayer(int slotIndex) {
        if (!isCaptain()) return;
        TeamNetHandler.sendKickPlayer(slotIndex);
    }

    private void leaveTeam() {
        TeamNetHandler.sendLeaveTeam();
    }

    /**
     * Handles clicks in a fixed order: close the screen on a click outside the panel and every
     * open menu, then join-menu rows, then (in team mode) the name box, the delete button, ending
     * a name edit, and finally invite-menu rows. Each handled case returns at once, so later
     * checks never see that click.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int cx = this.f_96543_ / 2, cy = this.f_96544_ / 2;
        int left = cx - WIDTH / 2, top = cy - HEIGHT / 2;
        // Panel edges count as inside here, unlike the menu bounds below, which exclude their
        // right and bottom edges.
        boolean inMenu = mouseX >= left && mouseX <= left + WIDTH && mouseY >= top && mouseY <= top + HEIGHT;
        boolean inJoinMenu = false;
        if (!inTeam && !pendingCreateTeam && joinMenuOpen) {
            int joinMenuX = left + 10, joinMenuY = top + 122;
            inJoinMenu = mouseX >= joinMenuX && mouseX < joinMenuX + joinMenuWidth
                    && mouseY >= joinMenuY && mouseY < joinMenuY + joinMenuMaxHeight;
        }
        else if (inTeam || pendingCreateTeam) {
            for (int i = 1; i < playerSlots.size(); ++i) {
                if (inviteMenuOpenBySlot.getOrDefault(i, false)) {
                    int menuX = playerSlots.get(i).getButton().m_252754_();
                    int menuY = playerSlots.get(i).getButton().m_252907_() + playerSlots.get(i).getButton().m_93694_();
                    if (mouseX >= menuX && mouseX < menuX + joinMenuWidth
                            && mouseY >= menuY && mouseY < menuY + joinMenuMaxHeight) {
                        inJoinMenu = true;
                        break;
                    }
                }
            }
        }

        if (!inMenu && !inJoinMenu) {
            onCloseScreen();

            TeamSidebarOverlay.invalidateCache();
            TeamSidebarGuiHandler.forceSidebarUpdate();
            return true;
        }

        if (!inTeam && !pendingCreateTeam && joinMenuOpen) {
            int joinMenuX = left + 10, joinMenuY = top + 122;
            // Four rows, matching the 80-pixel menu height with 20-pixel rows used when drawing.
            int itemsVisible = 4;
            int listSize = joinPlayers.size();
            for (int i = 0; i < itemsVisible; i++) {
                int idx = i + joinMenuScroll;
                if (idx >= listSize) break;
                int itemY = joinMenuY + i * joinMenuItemHeight;
                if (mouseX >= joinMenuX && mouseX < joinMenuX + joinMenuWidth
                        && mouseY >= itemY && mouseY <= itemY + joinMenuItemHeight) {
                    onJoinPlayer(joinPlayers.get(idx));
                    joinMenuOpen = false;

                    TeamSidebarOverlay.invalidateCache();
                    TeamSidebarGuiHandler.forceSidebarUpdate();
                    return true;
                }
            }
            // A click inside the menu but not on a row (below the last entry of a short list)
            // keeps the menu open and passes the click on; a click anywhere else closes the menu
            // and is consumed.
            if (mouseX >= joinMenuX && mouseX < joinMenuX + joinMenuWidth
                    && mouseY >= joinMenuY && mouseY < joinMenuY + joinMenuMaxHeight) {
            } else {
                joinMenuOpen = false;

                TeamSidebarOverlay.invalidateCache();
                TeamSidebarGuiHandler.forceSidebarUpdate();
                return true;
            }
        }

        if (inTeam || pendingCreateTeam) {
            // A click on the name box by the captain focuses it and starts an edit, clearing a
            // showing placeholder so the player starts from empty.
            if (isCaptain() && teamNameBox != null &&
                    mouseX >= teamNameBox.m_252754_() && mouseX <= teamNameBox.m_252754_() + teamNameBox.m_5711_() &&
                    mouseY >= teamNameBox.m_252907_() && mouseY <= teamNameBox.m_252907_() + teamNameBox.m_93694_()) {
                teamNameBox.m_93692_(true);

                editingTeamName = true;
                tempEditingTeamNameActive = true;
                if (teamNameBox.m_94155_().equals(DEFAULT_TEAM_NAME)) {
                    teamNameBox.m_94144_("");
                    tempEditingTeamName = "";
                } else {
                    tempEditingTeamName = teamNameBox.m_94155_();
                }

                TeamSidebarOverlay.invalidateCache();
                TeamSidebarGuiHandler.forceSidebarUpdate();
                return true;
            }
            // Ignored while any menu is open, so a click meant for a menu covering the button does
            // not delete the team.
            if (!isAnyContextMenuOpen() && trashButton != null &&
                    mouseX >= trashButton.m_252754_() && mouseX <= trashButton.m_252754_() + trashButton.m_5711_() &&
                    mouseY >= trashButton.m_252907_() && mouseY <= trashButton.m_252907_() + trashButton.m_93694_()) {
                onDeleteTeam();

                TeamSidebarOverlay.invalidateCache();
                TeamSidebarGuiHandler.forceSidebarUpdate();
                return true;
            }

            // Click outside EditBox
            if (editingTeamName && 
                    !(mouseX >= teamNameBox.m_252754_() && mouseX <= teamNameBox.m_252754_() + teamNameBox.m_5711_() &&
                    mouseY >= teamNameBox.m_252907_() && mouseY <= teamNameBox.m_252907_() + teamNameBox.m_93694_())) {
                teamNameBox.m_93692_(false);
                exitTeamNameEdit();
                editingTeamName = false;
                
                TeamSidebarOverlay.invalidateCache();
                TeamSidebarGuiHandler.forceSidebarUpdate();
                return true;
            }

            // Invite context menu (supporting multiple), skip slot 0
            for (int i = 1; i < playerSlots.size(); ++i) {
                if (inviteMenuOpenBySlot.getOrDefault(i, false)) {
                    int menuX = playerSlots.get(i).getButton().m_252754_();
                    int menuY = playerSlots.get(i).getButton().m_252907_() + playerSlots.get(i).getButton().m_93694_();
                    List<String> invitePlayers = getInvitePlayersForSlot(i);
                    int itemsVisible = 4;
                    int listSize = invitePlayers.size();
                    int scroll = inviteMenuScrollBySlot.getOrDefault(i, 0);
                    for (int k = 0; k < itemsVisible; k++) {
                        int idx = k + scroll;
                        if (idx >= listSize) break;
                        int itemY = menuY + k * joinMenuItemHeight;
                        UUID uuid = syncedState.getUUIDForName(invitePlayers.get(idx));
                        boolean isInTeam = uuid != null && isPlayerInCurrentTeam(uuid);
                        boolean isInvited = uuid != null && isPlayerInvited(uuid);
                        boolean isInOtherTeam = uuid != null && isPlayerInOtherTeam(uuid);
                        boolean canInvite = !isInTeam && !isInvited && !isInOtherTeam;
                        if (mouseX >= menuX && mouseX < menuX + joinMenuWidth
                                && mouseY >= itemY && mouseY <= itemY + joinMenuItemHeight
                                && canInvite) {
                            onInvitePlayer(invitePlayers.get(idx), i);
                            inviteMenuOpenBySlot.put(i, false);
                            refreshUI();

                            TeamSidebarOverlay.invalidateCache();
                            TeamSidebarGuiHandler.forceSidebarUpdate();
                            return true;
                        }
                    }
                    // Only a click outside this menu closes it; a click on the menu's empty area
                    // below its rows leaves it open.
                    if (mouseX >= menuX && mouseX < menuX + joinMenuWidth
                            && mouseY >= menuY && mouseY < menuY + joinMenuMaxHeight) {
                    } else {
                        inviteMenuOpenBySlot.put(i, false);
                        refreshUI();
                        
                        TeamSidebarOverlay.invalidateCache();
                        TeamSidebarGuiHandler.forceSidebarUpdate();
                        return true;
                    }
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * A focused name box gets keys first; only keys it does not use reach the Enter check and the
     * default handling.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (teamNameBox != null && teamNameBox.m_93696_()) {
            if (teamNameBox.m_7933_(keyCode, scanCode, modifiers)) {
                return true;
            }
        }
        if ((inTeam || pendingCreateTeam) && editingTeamName) {
            // ENTER or NUMPAD_ENTER
            if (keyCode == 257 || keyCode == 335) {
                teamNameBox.m_93692_(false);
                exitTeamNameEdit();
                editingTeamName = false;

                TeamSidebarOverlay.invalidateCache();
                TeamSidebarGuiHandler.forceSidebarUpdate();
                return true;
            }
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Typed characters go to the focused name box first, where the box filter drops any that would
     * make the name invalid.
     */
    @Override
    public boolean m_5534_(char c, int modifiers) {
        if (teamNameBox != null && teamNameBox.m_93696_()) {
            if (teamNameBox.m_5534_(c, modifiers)) {
                return true;
            }
        }
        return super.m_5534_(c, modifiers);
    }

    /**
     * Each tick while the captain's name box has focus, the typed text is copied into
     * tempEditingTeamName, so a rebuild triggered by new server state puts it back into the new
     * box.
     */
    @Override
    public void m_86600_() {
        if ((inTeam || pendingCreateTeam) && teamNameBox != null && teamNameBox.m_93696_() && isCaptain()) {
            editingTeamName = true;
            tempEditingTeamNameActive = true;
            tempEditingTeamName = teamNameBox.m_94155_();
        }
    }

    /**
     * Opening the menu marks the button as already down, so the click on the join button is not
     * read as a pick on a row drawn under the cursor in the next frame.
     */
    private void toggleJoinMenu() {
        joinMenuOpen = !joinMenuOpen;
        if (joinMenuOpen) joinMenuMouseWasDown = true;
    }

    /**
     * Creating a team only changes local state: the synced team is cleared, the team view is shown
     * with an empty name, and nothing is sent until exitTeamNameEdit accepts a name.
     */
    private void onCreateTeam() {
        pendingCreateTeam = true;
        syncedState.inTeam = false;
        syncedState.team = null;
        tempEditingTeamNameActive = true;
        tempEditingTeamName = "";
        editingTeamName = false;
        teamNameError = false;
        teamNameErrorMessage = "";
        fullUiNeedsRebuild = true;
        refreshUI();

        TeamSidebarOverlay.invalidateCache();
        TeamSidebarGuiHandler.forceSidebarUpdate();
    }

    private void onJoinPlayer(String capNameOrUUID) {
        // Names in the synced map, or a captain UUID string, can be joined. Any other entry is
        // ignored without feedback, and the menu stays open.
        UUID captainUUID = syncedState.getUUIDForName(capNameOrUUID);
        // A string that is neither a synced name nor a valid UUID makes UUID.fromString throw,
        // which ends the method without a request.
        if (captainUUID == null) {
            try {
                captainUUID = UUID.fromString(capNameOrUUID);
            } catch (IllegalArgumentException e) {
                return;
            }
        }
        TeamNetHandler.sendJoinTeam(captainUUID);
        joinMenuOpen = false;
    }

    /**
     * A pending creation exists only locally, so it is discarded without a network call; a real
     * team is deleted only by request of its captain.
     */
    private void onDeleteTeam() {
        if (pendingCreateTeam) {
            pendingCreateTeam = false;
            tempEditingTeamNameActive = false;
            tempEditingTeamName = null;
            editingTeamName = false;
            teamNameError = false;
            teamNameErrorMessage = "";
            fullUiNeedsRebuild = true;
            refreshUI();

            TeamSidebarOverlay.invalidateCache();
            TeamSidebarGuiHandler.forceSidebarUpdate();
            return;
        }
        if (currentTeam == null || !isCaptain()) return;
        TeamNetHandler.sendDeleteTeam();
    }

    /**
     * Setting the current screen to null closes this menu; the sidebar is refreshed so it matches
     * the latest team state.
     */
    private void onCloseScreen() {
        Minecraft.m_91087_().m_91152_(null);

        TeamSidebarOverlay.invalidateCache();
        TeamSidebarGuiHandler.forceSidebarUpdate();
    }

    /**
     * Trims the text and checks it in order: empty or placeholder, too long, bad characters. The
     * first failure sets an error message and leaves edit mode, keeping the rejected text in the
     * box. For example, "  Red Team  " trims to "Red Team" and passes, while "Team!" fails the
     * pattern. A valid name either completes a pending creation or renames the existing team.
     */
    private void exitTeamNameEdit() {
        if (teamNameBox == null) return;
        String newName = teamNameBox.m_94155_().trim();
        if (newName.isEmpty() || newName.equals(DEFAULT_TEAM_NAME)) {
            teamNameError = true;
            teamNameErrorMessage = I18n.m_118938_("heavybullet.teams.menu.error.empty_or_placeholder");

            editingTeamName = false;
            tempEditingTeamNameActive = false;
            tempEditingTeamName = null;

            TeamSidebarOverlay.invalidateCache();
            TeamSidebarGuiHandler.forceSidebarUpdate();
            return;
        }
        if (newName.length() > TEAM_NAME_MAX_LENGTH) {
            teamNameError = true;
            teamNameErrorMessage = I18n.m_118938_("heavybullet.teams.menu.error.max_length", TEAM_NAME_MAX_LENGTH);

            editingTeamName = false;
            tempEditingTeamNameActive = false;
            tempEditingTeamName = null;

            TeamSidebarOverlay.invalidateCache();
            TeamSidebarGuiHandler.forceSidebarUpdate();
            return;
        }
        if (!TEAM_NAME_PATTERN.matcher(newName).matches()) {
            teamNameError = true;
            teamNameErrorMessage = I18n.m_118938_("heavybullet.teams.menu.error.pattern");

            editingTeamName = false;
            tempEditingTeamNameActive = false;
            tempEditingTeamName = null;

            TeamSidebarOverlay.invalidateCache();
            TeamSidebarGuiHandler.forceSidebarUpdate();
            return;
        }
        teamNameError = false;
        teamNameErrorMessage = "";
        // For a pending creation, the local flags are cleared before the create request is sent,
        // and the rebuild shows the team view with no slots until the server's reply arrives
        // through setSyncedTeamState.
        if (pendingCreateTeam) {
            pendingCreateTeam = false;
            tempEditingTeamName = null;
            tempEditingTeamNameActive = false;
            editingTeamName = false;
            fullUiNeedsRebuild = true;
            TeamNetHandler.sendCreateTeam(newName);
            refreshUI();

            TeamSidebarOverlay.invalidateCache();
            TeamSidebarGuiHandler.forceSidebarUpdate();
        } else {
            TeamNetHandler.sendEditTeamName(newName);
            editingTeamName = false;
            tempEditingTeamNameActive = false;
            tempEditingTeamName = null;
            teamNameBox.m_93692_(false);
        }
    }
}
