/*
 * Deals skill damage on the server as a player attack. It filters out invalid targets and applies
 * the main-hand weapon's enchantment damage changes. It then lets WeaponCompat take the hit;
 * otherwise it calls hurt with a static flag raised so CombatEvents can recognise the hit.
 */
package tw.solnerel.weaponarts.combat;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import tw.solnerel.weaponarts.compat.WeaponCompat;

/** Server-authoritative damage wrapper for skill hits. */
public final class SkillDamage {

    /**
     * True only during the target.hurt call in hurt; CombatEvents reads it through
     * isWeaponArtsDamageActive.
     */
    private static boolean weaponArtsDamageActive;

    /**
     * Applies one player attack as a player-attack damage source, with the main-hand weapon's
     * enchantment damage modifiers and post-attack effects.
     */
    public static void hurt(ServerPlayer player, LivingEntity target, float raw) {
        if (!target.isAlive() || target == player || player.isAlliedTo(target) || raw <= 0.0F) {
            return;
        }
        ServerLevel level = player.serverLevel();
        DamageSource source = level.damageSources().playerAttack(player);
        ItemStack weapon = player.getMainHandItem();
        float damage = EnchantmentHelper.modifyDamage(level, weapon, target, source, raw);
        // Enchantment modifiers may reduce damage to zero or produce a non-finite value, and such
        // hits are dropped.
        if (!Float.isFinite(damage) || damage <= 0.0F) {
            return;
        }
        // Simply Swords may take over the hit.
        if (WeaponCompat.trySimplySwordsHit(player, target, damage)) {
            return;
        }
        weaponArtsDamageActive = true;
        boolean hurt = target.hurt(source, damage);
        weaponArtsDamageActive = false;
        // Post-attack enchantment effects run only when hurt reports that the hit landed.
        if (hurt) {
            EnchantmentHelper.doPostAttackEffectsWithItemSource(level, target, source, weapon);
        }
    }

    private SkillDamage() {
    }

    public static boolean isWeaponArtsDamageActive() {
        return weaponArtsDamageActive;
    }
}
