/*
 * Lets an anvil apply rune items to the weapon in its left slot. A technique rune raises the
 * rune's enchantment by one level, up to its maximum. A formation rune replaces the weapon's
 * flying-formation enchantments with the rune's own and adds the gold flying-sword variant if no
 * sword variant is present. In either case it sets the output, consumes one rune and sets the XP
 * cost; any other right-slot item leaves the event unchanged.
 */
package tw.solnerel.weaponarts.compat;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.neoforged.neoforge.event.AnvilUpdateEvent;

import tw.solnerel.weaponarts.enchantment.ModEnchantments;
import tw.solnerel.weaponarts.item.FormationRuneItem;
import tw.solnerel.weaponarts.item.TechniqueRuneItem;

public final class AnvilCompat {
    private AnvilCompat() {
    }

    public static void handle(AnvilUpdateEvent event) {
        if (event == null) {
            return;
        }
        ItemStack weapon = event.getLeft();
        ItemStack rune = event.getRight();
        // Both slots must hold a non-empty stack before any rune is considered.
        if (weapon == null || rune == null || weapon.isEmpty() || rune.isEmpty()) {
            return;
        }

        Item rightItem = rune.getItem();
        if (rightItem instanceof TechniqueRuneItem technique) {
            applyTechnique(event, weapon, technique);
        } else if (rightItem instanceof FormationRuneItem formation) {
            applyFormation(event, weapon, formation);
        }
    }

    private static HolderLookup.RegistryLookup<Enchantment> enchantments(AnvilUpdateEvent event) {
        // Enchantments are looked up through the player's level registries; lookupOrThrow throws
        // if the registry is absent.
        return event.getPlayer().level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
    }

    private static void applyTechnique(AnvilUpdateEvent event, ItemStack weapon, TechniqueRuneItem runeItem) {
        HolderLookup.RegistryLookup<Enchantment> registry = enchantments(event);
        // getOrThrow throws if the rune's enchantment key is not registered.
        Holder.Reference<Enchantment> enchantment = registry.getOrThrow(runeItem.weaponarts$getEnchantmentKey());
        int current = EnchantmentHelper.getItemEnchantmentLevel(enchantment, weapon);
        int max = enchantment.value().getMaxLevel();
        // At the maximum level no output is set, so the anvil offers nothing.
        if (current >= max) {
            return;
        }

        // The output is a copy, so the left-slot stack is unchanged until the player takes the
        // result.
        ItemStack output = weapon.copy();
        output.enchant(enchantment, current + 1);
        event.setOutput(output);
        event.setMaterialCost(1);
        // Cost rises 3 per existing level: 0→1 costs 4, 1→2 costs 7 and 2→3 costs 10.
        event.setCost(4 + (current * 3));
    }

    private static void applyFormation(AnvilUpdateEvent event, ItemStack weapon, FormationRuneItem runeItem) {
        HolderLookup.RegistryLookup<Enchantment> registry = enchantments(event);
        Holder.Reference<Enchantment> back = registry.getOrThrow(ModEnchantments.FLYING_FORMATION_BACK);
        Holder.Reference<Enchantment> wings = registry.getOrThrow(ModEnchantments.FLYING_FORMATION_WINGS);
        Holder.Reference<Enchantment> ring = registry.getOrThrow(ModEnchantments.FLYING_FORMATION_RING);
        Holder.Reference<Enchantment> lock = registry.getOrThrow(ModEnchantments.FLYING_FORMATION_LOCK);
        Holder.Reference<Enchantment> target = registry.getOrThrow(runeItem.weaponarts$getEnchantmentKey());
        Holder.Reference<Enchantment> gold = registry.getOrThrow(ModEnchantments.FLYING_SWORD_GOLD);
        Holder.Reference<Enchantment> blue = registry.getOrThrow(ModEnchantments.FLYING_SWORD_BLUE);
        Holder.Reference<Enchantment> voidSword = registry.getOrThrow(ModEnchantments.FLYING_SWORD_VOID);

        // A weapon counts as having a sword variant if any of gold, blue or void is present at any
        // level.
        boolean hasSwordVariant = EnchantmentHelper.getItemEnchantmentLevel(gold, weapon) > 0
                || EnchantmentHelper.getItemEnchantmentLevel(blue, weapon) > 0
                || EnchantmentHelper.getItemEnchantmentLevel(voidSword, weapon) > 0;
        boolean hasTarget = EnchantmentHelper.getItemEnchantmentLevel(target, weapon) > 0;
        int formationCount = 0;
        formationCount += EnchantmentHelper.getItemEnchantmentLevel(back, weapon) > 0 ? 1 : 0;
        formationCount += EnchantmentHelper.getItemEnchantmentLevel(wings, weapon) > 0 ? 1 : 0;
        formationCount += EnchantmentHelper.getItemEnchantmentLevel(ring, weapon) > 0 ? 1 : 0;
        formationCount += EnchantmentHelper.getItemEnchantmentLevel(lock, weapon) > 0 ? 1 : 0;
        // No output is set only when the weapon already has the rune's enchantment, exactly one of
        // the four formations, and a sword variant. Every other state produces a result.
        if (hasTarget && formationCount == 1 && hasSwordVariant) {
            return;
        }

        ItemStack output = weapon.copy();
        // Setting the four formations to 0 removes them, and the rune's enchantment is then set to
        // 1, so the result ends with that formation. An existing sword variant is left as is;
        // otherwise gold is added.
        EnchantmentHelper.updateEnchantments(output, mutable -> {
            mutable.set(back, 0);
            mutable.set(wings, 0);
            mutable.set(ring, 0);
            mutable.set(lock, 0);
            mutable.set(target, 1);
            if (!hasSwordVariant) {
                mutable.set(gold, 1);
            }
        });
        event.setOutput(output);
        event.setMaterialCost(1);
        // A formation swap costs a flat 8 levels, whatever the weapon held before.
        event.setCost(8L);
    }
}
