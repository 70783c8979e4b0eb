// Stand-in for Minecraft 1.21.1 (not the game): marks a hostile mob.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
