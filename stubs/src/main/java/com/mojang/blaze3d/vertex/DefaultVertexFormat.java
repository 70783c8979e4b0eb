// Stand-in for Minecraft 1.21.1 (not the game): the vertex layouts the mod draws with.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat POSITION_COLOR = new VertexFormat(false);
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat(true);

    private DefaultVertexFormat() {
    }
}
