// Stand-in for Minecraft 1.21.1 (not the game): how an item model is posed when drawn.
package net.minecraft.world.item;

public enum ItemDisplayContext {
    NONE,
    GUI
}
