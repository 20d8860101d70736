// Stand-in for InvoCore: only the members this mod calls.
package invoker54.invocore.client.util;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.resources.ResourceLocation;

/**
 * Image.render draws nothing here, while InvoCore's draws the image.
 */
public class ClientUtil {
    public static class Image {
        private final InvoZone zone;

        public Image(ResourceLocation resource, int x, int width, int y, int height, int imageSize) {
            this.zone = new InvoZone(0, 0, width, height);
        }

        public InvoZone getRenderZone() {
            return zone;
        }

        public void render(PoseStack stack) {
        }
    }
}
