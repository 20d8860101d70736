// Stand-in for Sophisticated Core: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedcore.client.gui.controls;

import java.util.function.IntConsumer;
import net.p3pp3rf1y.sophisticatedcore.client.gui.utils.Position;

public class Button extends ButtonBase {
    public Button(Position position, ButtonDefinition buttonDefinition, IntConsumer onClick) {
        super(position, buttonDefinition.getDimension(), onClick);
    }
}
