// Stand-in for Minecraft (Blaze3D): only the members this mod calls.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public class VertexBuffer {
    public void m_253207_(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
    }
}
