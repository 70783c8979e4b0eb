// Stand-in for Minecraft 1.21.1 (not the game): a mob that can hit another entity with its attack damage.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    protected Mob(Level level, float width, float height, float maxHealth, float attackDamage) {
        super(level, width, height, maxHealth, attackDamage);
    }

    public boolean doHurtTarget(Entity target) {
        return target instanceof LivingEntity living
                && living.hurt(level.damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
    }
}
