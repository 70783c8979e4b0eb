// Stand-in for Minecraft 1.21.1 (not the game): the overlay an item is drawn with; any other value tints it.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** The packed overlay coordinates (u low, v high) of the untinted row. */
    public static final int NO_OVERLAY = 10 << 16;
}
