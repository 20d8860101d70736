package com.misator.heavybullet.teams;

import com.mojang.blaze3d.systems.RenderSystem;
import com.misator.heavybullet.network.C2SRequestTeamHealthPacket;
import com.misator.heavybullet.network.NetworkHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Client-side "tab-like" sidebar listing team nicknames with heads and hearts.
 * Uses server-sent health data received via NetworkHandler when available.
 */
public class TeamSidebarOverlay {
    // Layout constants
    private static final int LINE_HEIGHT = 26;
    private static final int HEAD_SIZE = 8;
    private static final int TEXT_X_OFFSET = 26;
    private static final int HEART_SIZE = 9;
    private static final int HEART_Y_OFFSET = 10;
    /**
     * Both heart modes span this width: ten hearts at 10px spacing end at 90+9=99, and compressed
     * mode puts the last heart at 99-9=90.
     */
    private static final int HEARTS_ROW_WIDTH = 99;

    // Cache last known health to avoid popping between updates
    private static Map<UUID, Float> lastHealthMap = new HashMap<>();
    private static Map<UUID, Float> lastMaxHealthMap = new HashMap<>();
    /**
     * Shared timestamp for the health request throttle in render(), which only sends requests
     * while it has teammates to show.
     */
    private static long lastHealthRequestTime = 0L;

    public static void invalidateCache() {
        // No-op
    }

    // Should be called by network packet handler to update health info.
    // The server sends the actual maxHealth.
    public static void updateHealthMap(Map<UUID, Float> healthMap, Map<UUID, Float> maxHealthMap) {
        // The maps are copied, so later changes to the caller's maps don't show here; a null
        // argument keeps the previous map.
        if (healthMap != null) lastHealthMap = new HashMap<>(healthMap);
        if (maxHealthMap != null) lastMaxHealthMap = new HashMap<>(maxHealthMap);
    }

    /**
     * Draws nothing unless the synced state says the player is in a team and at least one other
     * joined member passes the filter below.
     */
    public static void render(GuiGraphics guiGraphics, int screenWidth, int screenHeight) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null || mc.m_91403_() == null) return;
        UUID localPlayerUUID = mc.f_91074_.m_20148_();
        TeamModel.Team team = TeamsMenuScreen.syncedState != null ? TeamsMenuScreen.syncedState.team : null;
        boolean inTeam = TeamsMenuScreen.syncedState != null && TeamsMenuScreen.syncedState.inTeam;
        if (!inTeam || team == null) return;

        // Collect joined teammates present in tab list (excluding local)
        List<TeamModel.TeamMember> members = Arrays.stream(team.slots)
                .filter(tm -> tm != null && tm.joined &&
                        mc.m_91403_().m_104949_(tm.uuid) != null &&
                        !tm.uuid.equals(localPlayerUUID))
                .collect(Collectors.toList());
        // Because this return comes before the throttle, no health packets are sent when there are
        // no teammates to show.
        if (members.isEmpty()) return;

        // Request health updates from server
        long now = System.currentTimeMillis();
        // This runs on every frame, so at most one request goes out per 950 ms, and none while the
        // overlay is hidden.
        if (now - lastHealthRequestTime > 950) { // request ~1x/sec
            lastHealthRequestTime = now;
            NetworkHandler.CHANNEL.sendToServer(new C2SRequestTeamHealthPacket());
        }

        // Panel position (left edge, vertically centered)
        int overlayHeight = LINE_HEIGHT * members.size() + 18;
        // Example: two members give a height of 26*2+18=70, so on a 240px screen the panel starts
        // at y=85.
        int overlayX = 0;
        int overlayY = (screenHeight - overlayHeight) / 2;

        // Draw header title (team name) — tab-like
        String teamName = (team.name != null && !team.name.isEmpty()) ? team.name : I18n.m_118938_("heavybullet.teams.sidebar.title");
        guiGraphics.m_280430_(mc.f_91062_, Component.m_237113_(teamName), overlayX + 8, overlayY, 0xFFDD44);

        // Member rows start 14px below the header line.
        int y = overlayY + 14;
        for (TeamModel.TeamMember member : members) {
            String nick = (member.name != null && !member.name.isEmpty()) ? member.name : "Unknown";
            // Until the first server reply arrives, a member shows 0 health over 20 max, which is
            // ten empty hearts.
            float health = lastHealthMap.getOrDefault(member.uuid, 0f);
            float maxHealth = lastMaxHealthMap.getOrDefault(member.uuid, 20f);

            // Head
            drawPlayerHead(guiGraphics, overlayX + 8, y, HEAD_SIZE, member.uuid);

            // Nickname
            guiGraphics.m_280430_(mc.f_91062_, Component.m_237113_(nick), overlayX + 8 + TEXT_X_OFFSET, y + 2, 0xFFFFFF);

            // Hearts row (uses a fixed pixel-width row, so maxHealth can be any value)
            renderHearts(guiGraphics, overlayX + 8 + TEXT_X_OFFSET, y + HEART_Y_OFFSET, health, maxHealth);
            
            // Render revive progress circle if needed
            int circleRadius = 10;
            // With overlayX 0 this is 8+26+99+6+10=149, so the circle sits 6px right of the hearts
            // row; its centre Y is the middle of the heart icons.
            int circleCenterX = overlayX + 8 + TEXT_X_OFFSET + HEARTS_ROW_WIDTH + 6 + circleRadius;
            int circleCenterY = y + HEART_Y_OFFSET + (HEART_SIZE / 2);
            ReviveMeRenderSupport.renderIfNeeded(guiGraphics, circleCenterX, circleCenterY, circleRadius, member.uuid);

            y += LINE_HEIGHT;
        }
    }

    /**
     * Draw a 2D player head using skin texture (tab-list style).
     */
    private static void drawPlayerHead(GuiGraphics guiGraphics, int x, int y, int size, UUID uuid) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.m_91403_() == null) return;
        if (uuid == null) return;

        ResourceLocation skin;
        PlayerInfo info = mc.m_91403_().m_104949_(uuid);
        // Falls back to the default skin texture when mc.m_91403_() has no entry for the UUID.
        if (info != null)
            skin = info.m_105337_();
        else
            skin = new ResourceLocation("textures/entity/steve.png");

        // Face and hat overlay
        RenderSystem.setShaderTexture(0, skin);
        guiGraphics.m_280411_(
                skin,
                x, y, 16, 16,
                8F, 8F, size, size, 64, 64);
        // Blending is on only for the hat layer, so its transparent pixels leave the face visible;
        // it is switched off again so later draws don't inherit it.
        RenderSystem.enableBlend();
        guiGraphics.m_280411_(
                skin,
                x, y, 16, 16,
                40F, 8F, size, size, 64, 64);
        RenderSystem.disableBlend();
    }

    /**
     * Render hearts for a given health/maxHealth in a fixed pixel-width row.
     * Each heart = 2 health points; partial hearts supported.
     * Works for any maxHealth value (e.g. 40, 100, etc.).
     */
    private static void renderHearts(GuiGraphics guiGraphics, int x, int y, float health, float maxHealth) {
        // Example: maxHealth 40 gives 20 hearts, and health 7 gives 3 full hearts plus a half.
        int totalHearts = Math.round(maxHealth / 2f);
        int fullHearts = (int)(health / 2f);
        // Any health that is not an exact multiple of 2 shows a half heart, so 4.2 gives 2 full
        // hearts and a half.
        boolean halfHeart = (health % 2f) != 0;

        ResourceLocation icons = new ResourceLocation("textures/gui/icons.png");
        RenderSystem.setShaderTexture(0, icons);

        // Fixed-width row: distribute hearts across HEARTS_ROW_WIDTH
        // If totalHearts <= 10, use 10px spacing to match vanilla look; otherwise compress symmetric
        if (totalHearts <= 10) {
            for (int i = 0; i < totalHearts; i++) {
                int heartX = x + i * 10;
                // Empty heart
                guiGraphics.m_280163_(icons, heartX, y, 16f, 0f, HEART_SIZE, HEART_SIZE, 256, 256);
                // Full/half heart overlay
                if (i < fullHearts) {
                    guiGraphics.m_280163_(icons, heartX, y, 52f, 0f, HEART_SIZE, HEART_SIZE, 256, 256);
                } else if (i == fullHearts && halfHeart) {
                    guiGraphics.m_280163_(icons, heartX, y, 61f, 0f, HEART_SIZE, HEART_SIZE, 256, 256);
                }
            }
            return;
        }

        // Compressed mode: fit all hearts into fixed width
        float spacing = (float) (HEARTS_ROW_WIDTH - HEART_SIZE) / (float) (totalHearts - 1);
        // totalHearts is above 10 here, so the divisor is at least 10; with 20 hearts the spacing
        // is 90/19 ≈ 4.74 and the last heart lands at x+90.
        for (int i = 0; i < totalHearts; i++) {
            int heartX = Math.round(x + i * spacing);
            // Empty heart
            guiGraphics.m_280163_(icons, heartX, y, 16f, 0f, HEART_SIZE, HEART_SIZE, 256, 256);
            // Full/half heart overlay
            if (i < fullHearts) {
                guiGraphics.m_280163_(icons, heartX, y, 52f, 0f, HEART_SIZE, HEART_SIZE, 256, 256);
            } else if (i == fullHearts && halfHeart) {
                guiGraphics.m_280163_(icons, heartX, y, 61f, 0f, HEART_SIZE, HEART_SIZE, 256, 256);
            }
        }
    }
}
