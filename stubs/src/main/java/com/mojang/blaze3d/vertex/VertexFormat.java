// Stand-in for Minecraft 1.21.1 (not the game): the layout of a vertex.
package com.mojang.blaze3d.vertex;

public record VertexFormat(boolean hasUv) {
    public enum Mode {
        QUADS
    }
}
