// Stand-in for Minecraft 1.21.1 (not the game): a sword, which adds its attack damage to the holder's.
package net.minecraft.world.item;

public class SwordItem extends Item {
    private final float attackDamageBonus;

    public SwordItem(float attackDamageBonus, Properties properties) {
        super(properties);
        this.attackDamageBonus = attackDamageBonus;
    }

    public float getAttackDamageBonus() {
        return attackDamageBonus;
    }
}
