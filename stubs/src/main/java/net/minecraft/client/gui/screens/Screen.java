// Stand-in for Minecraft 1.21.1 (not the game): an open screen (menu, inventory) that takes the input.
package net.minecraft.client.gui.screens;

public class Screen {
}
