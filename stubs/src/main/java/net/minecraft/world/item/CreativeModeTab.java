// Stand-in for Minecraft 1.21.1 (not the game): a creative inventory tab.
package net.minecraft.world.item;

public final class CreativeModeTab {
}
