// Stand-in for Portable Blueprints: only the members this mod calls.
package nimble.portable_blueprints.robautile;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;

public class RenderingGraphics {
    public static void renderBorderBox(PoseStack poseStack, Matrix4f projection, Vec3 angolo1, Vec3 angolo2, Vec3 color, float alpha, boolean hasTexture) {
    }
}
