// Stand-in for InvoCore: only the members this mod calls.
package invoker54.invocore.client.util;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.network.chat.Component;

public class TextUtil {
    public static void renderText(PoseStack stack, Component text, boolean shadow, float scale, InvoZone zone, txtAlignment alignment) {
    }

    public enum txtAlignment {
        MIDDLE
    }
}
