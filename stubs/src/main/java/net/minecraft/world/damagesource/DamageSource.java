// Stand-in for Minecraft 1.21.1 (not the game): what caused a hit.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public record DamageSource(String type, Entity causingEntity) {
    public Entity getEntity() {
        return causingEntity;
    }
}
