// Stand-in for More Red: only the members this mod calls.
package commoble.morered.wires;

import net.minecraft.world.level.block.state.properties.BooleanProperty;

public abstract class AbstractWireBlock {
    public static final BooleanProperty[] INTERIOR_FACES = {
            BooleanProperty.m_61465_("down"),
            BooleanProperty.m_61465_("up"),
            BooleanProperty.m_61465_("north"),
            BooleanProperty.m_61465_("south"),
            BooleanProperty.m_61465_("west"),
            BooleanProperty.m_61465_("east")
    };
}
