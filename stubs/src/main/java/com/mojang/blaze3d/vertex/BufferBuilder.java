// Stand-in for Minecraft 1.21.1 (not the game): collects vertices where the pose puts them; a vertex is complete once it has every part its format asks.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private final List<Vector3f> positions = new ArrayList<>();
    private boolean hasColor = true;
    private boolean hasUv = true;

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    @Override
    public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        checkLastVertex();
        positions.add(pose.transformPosition(x, y, z, new Vector3f()));
        hasColor = false;
        hasUv = !format.hasUv();
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        hasColor = true;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        if (!format.hasUv()) {
            throw new IllegalStateException("This format has no texture coordinates");
        }
        hasUv = true;
        return this;
    }

    /** The mesh, or null when nothing was written, as in the game. */
    public MeshData build() {
        checkLastVertex();
        if (positions.size() % 4 != 0) {
            throw new IllegalStateException("Quads need four vertices each, got " + positions.size());
        }
        return positions.isEmpty() ? null : new MeshData(mode, format, positions);
    }

    private void checkLastVertex() {
        if (!hasColor || !hasUv) {
            throw new IllegalStateException("Missing elements in vertex");
        }
    }
}
