// Stand-in for Minecraft 1.21.1 (not the game): how an interaction ended.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    CONSUME,
    PASS,
    FAIL
}
