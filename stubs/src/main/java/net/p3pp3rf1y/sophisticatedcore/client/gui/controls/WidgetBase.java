// Stand-in for Sophisticated Core: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedcore.client.gui.controls;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.p3pp3rf1y.sophisticatedcore.client.gui.utils.Dimension;
import net.p3pp3rf1y.sophisticatedcore.client.gui.utils.Position;

public abstract class WidgetBase implements GuiEventListener {
    protected int x;
    protected int y;
    private final Dimension dimension;
    private boolean focused;

    protected WidgetBase(Position position, Dimension dimension) {
        setPosition(position);
        this.dimension = dimension;
    }

    public void setPosition(Position position) {
        x = position.x();
        y = position.y();
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return dimension.width();
    }

    public int getHeight() {
        return dimension.height();
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + getWidth() && mouseY >= y && mouseY < y + getHeight();
    }

    @Override
    public void m_93692_(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean m_93696_() {
        return focused;
    }
}
