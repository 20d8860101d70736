// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.model.geom;

public final class PartPose {
    public static final PartPose f_171404_ = new PartPose();
}
