// Stand-in for Portable Blueprints: only the members this mod calls.
package nimble.portable_blueprints.client.screen.tablet.mineprint;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class TabletMinePrintScreen extends Screen {
    public TabletMinePrintScreen(PageType page) {
        super(Component.m_237119_());
    }

    public static void OpenGUI(PageType page) {
        Minecraft.m_91087_().m_91152_(new TabletMinePrintScreen(page));
    }

    public enum PageType {
        SERVER
    }
}
