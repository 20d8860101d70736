// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * Escape closes the screen when the screen allows it. Unlike Minecraft, Tab and the arrow keys
 * move no focus, and widgets are never added to the narration list.
 */
public abstract class Screen extends AbstractContainerEventHandler implements Renderable {
    protected final Component f_96539_;
    private final List<GuiEventListener> f_96540_ = new ArrayList<>();
    private final List<Renderable> f_169369_ = new ArrayList<>();
    private final List<NarratableEntry> f_169368_ = new ArrayList<>();
    protected Minecraft f_96541_;
    protected Font f_96547_;
    public int f_96543_;
    public int f_96544_;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        for (Renderable r : f_169369_) r.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    public boolean m_6913_() {
        return true;
    }

    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    protected <T extends GuiEventListener & Renderable> T m_142416_(T widget) {
        f_169369_.add(widget);
        f_96540_.add(widget);
        return widget;
    }

    protected void m_169413_() {
        f_169369_.clear();
        f_96540_.clear();
    }

    @Override
    public List<? extends GuiEventListener> m_6702_() {
        return f_96540_;
    }

    public void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Pre(this, this::addEventWidget))) {
            m_169413_();
            m_7522_(null);
            m_7856_();
        }
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, this::addEventWidget));
    }

    private void addEventWidget(GuiEventListener listener) {
        if (listener instanceof Renderable r) f_169369_.add(r);
        f_96540_.add(listener);
    }

    protected void m_7856_() {
    }

    public void m_86600_() {
    }

    public boolean m_7043_() {
        return true;
    }

    /**
     * Draws nothing here, unlike Minecraft, which darkens the background.
     */
    public void m_280273_(GuiGraphics g) {
    }
}
