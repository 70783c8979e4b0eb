// Stand-in for Minecraft 1.21.1 (not the game): key codes.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final int KEY_G = 71;
    public static final int KEY_R = 82;
    public static final int KEY_V = 86;
    public static final int MOUSE_BUTTON_LEFT = 0;

    private InputConstants() {
    }
}
