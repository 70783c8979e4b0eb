// Stand-in for Minecraft 1.21.1 (not the game): the vertices a BufferBuilder built, where the pose put them.
package com.mojang.blaze3d.vertex;

import java.util.List;

import org.joml.Vector3f;

public record MeshData(VertexFormat.Mode mode, VertexFormat format, List<Vector3f> positions) {
    public int vertexCount() {
        return positions.size();
    }
}
