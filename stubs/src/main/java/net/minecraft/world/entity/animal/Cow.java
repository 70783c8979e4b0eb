// Stand-in for Minecraft 1.21.1 (not the game): a peaceful mob (10 health).
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Cow extends Mob {
    public Cow(Level level) {
        super(level, 0.9F, 1.4F, 10.0F, 0.0F);
    }
}
