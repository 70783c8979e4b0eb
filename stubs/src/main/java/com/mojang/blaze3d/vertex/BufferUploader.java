// Stand-in for Minecraft 1.21.1 (not the game): draws a mesh with the current shader; the stand-in counts the vertices.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

public final class BufferUploader {
    public static long verticesDrawn;
    /** The last mesh drawn, with where its vertices lie (relative to the camera). */
    public static MeshData lastDrawn;

    private BufferUploader() {
    }

    public static void drawWithShader(MeshData mesh) {
        if (RenderSystem.shader == null) {
            throw new IllegalStateException("No shader set");
        }
        verticesDrawn += mesh.vertexCount();
        lastDrawn = mesh;
    }
}
