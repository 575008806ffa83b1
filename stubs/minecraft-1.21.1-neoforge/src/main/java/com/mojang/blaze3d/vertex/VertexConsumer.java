/*
 * Stand-in for Minecraft's VertexConsumer: receives the vertices of what is drawn.
 */
package com.mojang.blaze3d.vertex;

/** Builds vertices one attribute at a time; addVertex starts each vertex. */
public interface VertexConsumer {
    VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z);
    VertexConsumer setColor(int argb);
    VertexConsumer setUv(float u, float v);
    VertexConsumer setOverlay(int overlay);
    VertexConsumer setLight(int light);
    VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z);
}
