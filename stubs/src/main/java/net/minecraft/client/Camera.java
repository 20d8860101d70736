// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

public class Camera {
    /**
     * Position, angles and direction vectors keep their starting values, because nothing in this
     * stub moves the camera.
     */
    private Vec3 position = Vec3.f_82478_;
    private float xRot;
    private float yRot;
    private final Vector3f forwards = new Vector3f(0, 0, 1);
    private final Vector3f up = new Vector3f(0, 1, 0);

    public Vec3 m_90583_() {
        return position;
    }

    public float m_90589_() {
        return xRot;
    }

    public float m_90590_() {
        return yRot;
    }

    public Vector3f m_253058_() {
        return forwards;
    }

    public Vector3f m_253028_() {
        return up;
    }
}
