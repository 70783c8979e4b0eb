// Stand-in for Minecraft 1.21.1 (not the game): the built-in shaders.
package net.minecraft.client.renderer;

public final class GameRenderer {
    /**
     * Fixed here; the game loads shaders from resources.
     */
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance("position_tex_color");

    private GameRenderer() {
    }

    public static ShaderInstance getPositionColorShader() {
        return POSITION_COLOR;
    }

    public static ShaderInstance getPositionTexColorShader() {
        return POSITION_TEX_COLOR;
    }
}
