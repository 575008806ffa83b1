/*
 * Stand-in for Minecraft's MultiBufferSource: vertex buffers by render type. The BufferSource
 * records what each batch draws instead of sending it to the GPU: text from Font and textured
 * quads from getBuffer, both kept until endBatch moves them into drawn.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.main.Drawn;

import org.joml.Vector3f;

/** Hands out a vertex consumer per render type. */
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** The immediate source: batches are drawn, here recorded, on endBatch. */
    class BufferSource implements MultiBufferSource {
        private final List<Drawn> pending = new ArrayList<>();
        /** What the ended batches drew, in camera-relative coordinates. */
        public final List<Drawn> drawn = new ArrayList<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return new Quads(type);
        }

        /** Queues a text draw into the current batch; Font calls this for each string. */
        public void addText(Drawn text) {
            pending.add(text);
        }

        public void endBatch() {
            drawn.addAll(pending);
            pending.clear();
        }

        /** Gathers vertices; every fourth closes a quad, recorded at its centre. */
        private final class Quads implements VertexConsumer {
            private final RenderType type;
            private final Vector3f sum = new Vector3f();
            private int count;
            private int color = 0xFFFFFFFF;

            Quads(RenderType type) {
                this.type = type;
            }

            @Override
            public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
                if (count == 4) { count = 0; sum.zero(); }
                sum.add(pose.pose().transformPosition(new Vector3f(x, y, z)));
                count++;
                return this;
            }

            @Override
            public VertexConsumer setColor(int argb) {
                color = argb;
                return this;
            }

            @Override
            public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
                // The normal is the last attribute, so the quad is complete after the fourth one.
                if (count == 4) {
                    pending.add(new Drawn("world-quad", sum.x / 4, sum.y / 4, sum.z / 4, 1f, color, type.toString()));
                }
                return this;
            }

            @Override public VertexConsumer setUv(float u, float v) { return this; }
            @Override public VertexConsumer setOverlay(int overlay) { return this; }
            @Override public VertexConsumer setLight(int light) { return this; }
        }
    }
}
