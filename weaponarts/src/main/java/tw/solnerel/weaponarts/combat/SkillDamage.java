/*
 * Applies weapon-art damage from a player to a living target as an ordinary player attack. It
 * adjusts the amount by the main-hand weapon's enchantments, then delivers it either through the
 * Simply Swords compat hook or through a vanilla hurt call. A static flag is raised only around
 * that vanilla hurt call, so damage event handlers can recognise skill damage.
 */
package tw.solnerel.weaponarts.combat;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import tw.solnerel.weaponarts.compat.WeaponCompat;

public final class SkillDamage {
    /**
     * Plain static state read synchronously by the damage event handler; it is true only while
     * target.hurt is running below.
     */
    private static boolean weaponArtsDamageActive;

    private SkillDamage() {
    }

    public static void hurt(ServerPlayer player, LivingEntity target, float amount) {
        hurtScaled(player, target, amount, 1.0F);
    }

    public static void hurtScaled(ServerPlayer player, LivingEntity target, float amount, float multiplier) {
        // Dead targets, the player themself, allies, and non-positive amounts or multipliers do
        // nothing.
        if (!target.isAlive() || target == player || player.isAlliedTo(target) || amount <= 0.0F || multiplier <= 0.0F) {
            return;
        }
        ServerLevel level = player.serverLevel();
        DamageSource source = level.damageSources().playerAttack(player);
        ItemStack weapon = player.getMainHandItem();
        // Enchantments adjust the raw amount before the multiplier, so the multiplier scales their
        // bonus too. For example, 10 becoming 12.5 gives 18.75 at ×1.5.
        float enchantmentAdjusted = EnchantmentHelper.modifyDamage(level, weapon, target, source, amount);
        float finalAmount = enchantmentAdjusted * multiplier;
        // Rejects NaN, infinite or non-positive results, for example from an overflowing
        // multiplier.
        if (!Float.isFinite(finalAmount) || finalAmount <= 0.0F) {
            return;
        }
        // When the compat hook handles the hit, nothing further runs here, including the
        // post-attack enchantment effects.
        if (WeaponCompat.trySimplySwordsHit(player, target, finalAmount)) {
            return;
        }
        weaponArtsDamageActive = true;
        boolean hurt;
        try {
            hurt = target.hurt(source, finalAmount);
        } finally {
            weaponArtsDamageActive = false;
        }
        // Post-attack enchantment effects run only when hurt reports the damage was applied.
        if (hurt) {
            EnchantmentHelper.doPostAttackEffectsWithItemSource(level, target, source, weapon);
        }
    }

    public static boolean isWeaponArtsDamageActive() {
        return weaponArtsDamageActive;
    }
}
