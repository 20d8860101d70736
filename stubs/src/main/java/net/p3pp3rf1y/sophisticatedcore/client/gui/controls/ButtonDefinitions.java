// Stand-in for Sophisticated Core: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedcore.client.gui.controls;

import java.util.Map;
import net.p3pp3rf1y.sophisticatedcore.client.gui.utils.Dimension;
import net.p3pp3rf1y.sophisticatedcore.client.gui.utils.GuiHelper;
import net.p3pp3rf1y.sophisticatedcore.common.gui.SortBy;

public class ButtonDefinitions {
    public static final ButtonDefinition SORT = new ButtonDefinition(new Dimension(11, 11), GuiHelper.DEFAULT_BUTTON_BACKGROUND, GuiHelper.DEFAULT_BUTTON_HOVERED_BACKGROUND);
    /**
     * Empty state data here; Sophisticated Core gives each sort order its own icon.
     */
    public static final ButtonDefinition.Toggle<SortBy> SORT_BY = new ButtonDefinition.Toggle<>(new Dimension(11, 11), GuiHelper.DEFAULT_BUTTON_BACKGROUND, Map.of(), GuiHelper.DEFAULT_BUTTON_HOVERED_BACKGROUND);

    public static <T> ButtonDefinition.Toggle<T> createToggleButtonDefinition(Map<T, ToggleButton.StateData> stateData) {
        return new ButtonDefinition.Toggle<>(Dimension.SQUARE_18, GuiHelper.DEFAULT_BUTTON_BACKGROUND, stateData, GuiHelper.DEFAULT_BUTTON_HOVERED_BACKGROUND);
    }
}
