// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Every draw call has an empty body here, unlike Minecraft, which renders. The text calls only
 * return x plus the stub font's width, so layout sums still run.
 */
public class GuiGraphics {
    private final PoseStack pose = new PoseStack();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
    }

    public PoseStack m_280168_() {
        return pose;
    }

    public void m_280246_(float r, float g, float b, float a) {
    }

    public void m_280656_(int minX, int maxX, int y, int color) {
    }

    public void m_280315_(int x, int minY, int maxY, int color) {
    }

    public void m_280509_(int minX, int minY, int maxX, int maxY, int color) {
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return x + font.m_92895_(text);
    }

    public int m_280430_(Font font, Component text, int x, int y, int color) {
        return m_280614_(font, text, x, y, color, true);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return x + font.m_92852_(text);
    }

    public void m_280653_(Font font, Component text, int x, int y, int color) {
    }

    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
    }

    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int texWidth, int texHeight) {
    }

    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight, int texWidth, int texHeight) {
    }

    public void m_280480_(ItemStack stack, int x, int y) {
    }

    public void m_280370_(Font font, ItemStack stack, int x, int y) {
    }

    public void m_280557_(Font font, Component text, int mouseX, int mouseY) {
    }

    public void m_280666_(Font font, java.util.List<Component> lines, int mouseX, int mouseY) {
    }

    public void m_280153_(Font font, ItemStack stack, int mouseX, int mouseY) {
    }
}
