// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.resources.model;

public class ModelManager {
    private final BakedModel missingModel = new BakedModel() {
    };

    public BakedModel m_119422_(ModelResourceLocation location) {
        return missingModel;
    }

    public BakedModel m_119409_() {
        return missingModel;
    }
}
