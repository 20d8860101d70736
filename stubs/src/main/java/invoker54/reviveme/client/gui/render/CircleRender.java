// Stand-in for ReviveMe: only the members this mod calls.
package invoker54.reviveme.client.gui.render;

import com.mojang.blaze3d.vertex.PoseStack;

public class CircleRender {
    public static void drawArc(PoseStack stack, double x, double y, double radius, double startAngle, double endAngle, int color) {
    }
}
