// Stand-in for the Simply Swords mod's API (not that mod): the delegated hit that Weapon Arts calls through reflection.
package net.sweenus.simplyswords.api;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class SimplySwordsAPI {
    private SimplySwordsAPI() {
    }

    /** Lands the weapon's hit on the target for the attacker; answers whether it landed. */
    public static boolean applyDelegatedWeaponHit(ItemStack stack, LivingEntity target, LivingEntity attacker, LivingEntity owner, float damage) {
        if (stack.isEmpty() || !target.isAlive()) {
            return false;
        }
        return target.hurt(attacker instanceof Player player
                ? target.level().damageSources().playerAttack(player)
                : target.level().damageSources().mobAttack(attacker), damage);
    }
}
