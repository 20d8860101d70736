package com.misator.heavybullet.autohoist;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * Only the top strip (0–17) and the player inventory (71–166) of the dispenser texture are drawn.
 * The middle rows 17–71 are left undrawn.
 */
public class AutoHoistScreen extends AbstractContainerScreen<AutoHoistMenu> {

    // Background drawn from the vanilla dispenser texture
    private static final ResourceLocation BG = new ResourceLocation("minecraft", "textures/gui/container/dispenser.png");

    // Layout: 176 wide, top UI 17 px, player inventory starts at y=71 and is 95 px tall.
    private static final int TEX_W = 176;
    private static final int TEX_H = 166;
    private static final int TOP_STRIP_H = 17;
    private static final int PLAYER_INV_Y = 71;
    private static final int PLAYER_INV_H = 95;

    public AutoHoistScreen(AutoHoistMenu menu, Inventory inv, Component title) {
        // The title argument is ignored; a fixed translatable title is used instead.
        super(menu, inv, Component.m_237115_("gui.heavybullet.auto_hoist.title"));
        this.f_97726_ = TEX_W;
        this.f_97727_ = TEX_H;
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // Draw TOP part of dispenser
        g.m_280218_(BG, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, TOP_STRIP_H);

        // Draw vanilla PLAYER inventory part (rows + hotbar) from the dispenser texture
        g.m_280218_(BG, this.f_97735_, this.f_97736_ + PLAYER_INV_Y, 0, PLAYER_INV_Y, this.f_97726_, PLAYER_INV_H);

        // Custom label for the chain section
        Component chainsLabel = Component.m_237115_("gui.heavybullet.auto_hoist.slot.chains");
        int chainsX = this.f_97735_ + this.f_97726_ - this.f_97728_ - this.f_96547_.m_92852_(chainsLabel);
        g.m_280614_(this.f_96547_, chainsLabel, chainsX, this.f_97736_ + this.f_97729_, 0x404040, false);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        this.m_280072_(g, mouseX, mouseY);
    }
}
