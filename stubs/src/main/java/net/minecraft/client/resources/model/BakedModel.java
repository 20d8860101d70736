// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.resources.model;

public interface BakedModel {
}
