// Stand-in for Sophisticated Core: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedcore.client.gui.controls;

import java.util.function.IntConsumer;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.p3pp3rf1y.sophisticatedcore.client.gui.utils.Position;
import net.p3pp3rf1y.sophisticatedcore.client.gui.utils.TextureBlitData;

public class ToggleButton<T> extends ButtonBase {
    /**
     * Ignores getState and the definition's states, which the real button reads to choose what it
     * shows.
     */
    public ToggleButton(Position position, ButtonDefinition.Toggle<T> buttonDefinition, IntConsumer onClick, Supplier<T> getState) {
        super(position, buttonDefinition.getDimension(), onClick);
    }

    public record StateData(TextureBlitData texture, Component tooltip) {
    }
}
