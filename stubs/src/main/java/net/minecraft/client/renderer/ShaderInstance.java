// Stand-in for Minecraft 1.21.1 (not the game): a shader program.
package net.minecraft.client.renderer;

public record ShaderInstance(String name) {
}
