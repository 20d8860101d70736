/*
 * Decides on the client whether a name tag is drawn. Non-player entities always keep theirs.
 * Players keep theirs only when a synced team exists and they are the local player or in that
 * team's member list. Every other case denies the render event.
 */
package com.misator.heavybullet.client;

import com.misator.heavybullet.teams.TeamModel;
import com.misator.heavybullet.teams.TeamsMenuScreen;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(
        modid = "heavybullet",
        value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class NameplateRenderHandler {
    private NameplateRenderHandler() {}

    /**
     * The team check comes before the self check, so with no synced team even the local player's
     * own tag is hidden.
     */
    public static boolean shouldRenderNameplate(Entity e) {
        if (!(e instanceof Player target)) return true;

        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null) return false;

        UUID targetId = target.m_20148_();
        if (targetId == null) return false;

        if (TeamsMenuScreen.syncedState == null || TeamsMenuScreen.syncedState.team == null) {
            return false;
        }

        if (targetId.equals(mc.f_91074_.m_20148_())) return true;

        TeamModel.Team team = TeamsMenuScreen.syncedState.team;
        List<UUID> members = team.memberUUIDs();
        if (members == null || members.isEmpty()) return false;

        return members.contains(targetId);
    }

    @SubscribeEvent
    public static void onRenderNameTag(RenderNameTagEvent ev) {
        // Only DENY is set; an allowed tag leaves the result untouched, so the normal name tag
        // rules still apply.
        if (!shouldRenderNameplate(ev.getEntity())) ev.setResult(Event.Result.DENY);
    }
}
