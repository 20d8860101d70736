// Stand-in for Portable Blueprints: only the members this mod calls.
package nimble.portable_blueprints.client;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import org.joml.Matrix4f;

public class BlueprintsPreviewMethods {
    public static boolean hideAllHud;
    public static List<Object> ConvertStructureToTextureDataInput = new ArrayList<>();

    public static class BlueprintPreviewData {
        public void renderStructureCustomPosestack(PoseStack poseStack, Matrix4f projection, RenderLevelStageEvent.Stage stage, Vec3 originPos, boolean renderDeep) {
        }
    }
}
