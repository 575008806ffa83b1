/*
 * Stand-in for Minecraft 26.x's VertexConsumer: the builder custom geometry writes its vertices
 * into, one attribute call after another.
 */
package com.mojang.blaze3d.vertex;

/** Takes vertices: a position, then colour, texture, overlay, light and normal. */
public interface VertexConsumer {
    VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z);

    VertexConsumer setColor(int argb);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setOverlay(int overlay);

    VertexConsumer setLight(int light);

    VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z);
}
