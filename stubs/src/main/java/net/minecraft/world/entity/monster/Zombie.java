// Stand-in for Minecraft 1.21.1 (not the game): a hostile mob (20 health, 3 attack damage).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Zombie extends Mob implements Enemy {
    public Zombie(Level level) {
        super(level, 0.6F, 1.95F, 20.0F, 3.0F);
    }
}
