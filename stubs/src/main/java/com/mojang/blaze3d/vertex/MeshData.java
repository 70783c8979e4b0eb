// Stand-in for Minecraft 1.21.1 (not the game): the vertices a BufferBuilder built.
package com.mojang.blaze3d.vertex;

public record MeshData(VertexFormat.Mode mode, int vertexCount) {
}
