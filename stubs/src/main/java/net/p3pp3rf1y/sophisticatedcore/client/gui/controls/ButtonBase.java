// Stand-in for Sophisticated Core: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedcore.client.gui.controls;

import java.util.function.IntConsumer;
import net.p3pp3rf1y.sophisticatedcore.client.gui.utils.Dimension;
import net.p3pp3rf1y.sophisticatedcore.client.gui.utils.Position;

public abstract class ButtonBase extends WidgetBase {
    private final IntConsumer onClick;

    protected ButtonBase(Position position, Dimension dimension, IntConsumer onClick) {
        super(position, dimension);
        this.onClick = onClick;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!m_5953_(mouseX, mouseY)) return false;
        onClick.accept(button);
        return true;
    }
}
