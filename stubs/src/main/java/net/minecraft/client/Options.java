// Stand-in for Minecraft 1.21.1 (not the game): the client's key bindings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class Options {
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.MOUSE_BUTTON_LEFT, "key.categories.gameplay");
}
