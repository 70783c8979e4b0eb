/*
 * Turns an anvil pairing of a weapon on the left and a rune on the right into an enchanted copy of
 * the weapon. handle checks both inputs and dispatches on the rune's item class. A technique rune
 * raises one enchantment by a level. A formation rune replaces the weapon's flying formation with
 * the rune's own and makes sure a flying sword variant is present. Both paths resolve enchantments
 * through the player's world registry and write the output, material cost and experience cost back
 * onto the event.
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

        ItemStack inputWeapon = event.getLeft();
        ItemStack inputRune = event.getRight();
        // If either slot is empty there is nothing to combine, so no output is set and the event
        // is left as it was.
        if (inputWeapon == null || inputRune == null || inputWeapon.isEmpty() || inputRune.isEmpty()) {
            return;
        }

        Item rune = inputRune.getItem();
        // Technique runes are checked first; an item of neither rune class leaves the event
        // untouched.
        if (rune instanceof TechniqueRuneItem technique) {
            applyTechnique(event, inputWeapon, technique);
            return;
        }

        if (rune instanceof FormationRuneItem formation) {
            applyFormation(event, inputWeapon, formation);
        }
    }

    /**
     * Uses the enchantment registry of the player's world; each getOrThrow on the result throws if
     * a key has no registered entry.
     */
    private static HolderLookup.RegistryLookup<Enchantment> enchantments(AnvilUpdateEvent event) {
        return event.getPlayer().level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
    }

    private static void applyTechnique(AnvilUpdateEvent event, ItemStack inputWeapon, TechniqueRuneItem technique) {
        Holder.Reference<Enchantment> enchantment = enchantments(event).getOrThrow(technique.weaponarts$getEnchantmentKey());
        int currentLevel = EnchantmentHelper.getItemEnchantmentLevel(enchantment, inputWeapon);
        // At the maximum level the rune has nothing to add, so no output is offered.
        if (currentLevel >= enchantment.value().getMaxLevel()) {
            return;
        }

        // Works on a copy so that building the result leaves the left input stack unchanged.
        ItemStack result = inputWeapon.copy();
        result.enchant(enchantment, currentLevel + 1);
        event.setOutput(result);
        // Consumes one rune from the right slot.
        event.setMaterialCost(1);
        // The cost grows with the level being left behind: from level 0 it costs 4, and from level
        // 2 it costs 4 + 2 * 3 = 10.
        event.setCost(4 + currentLevel * 3);
    }

    private static void applyFormation(AnvilUpdateEvent event, ItemStack inputWeapon, FormationRuneItem formation) {
        var enchantments = enchantments(event);
        Holder.Reference<Enchantment> back = enchantments.getOrThrow(ModEnchantments.FLYING_FORMATION_BACK);
        Holder.Reference<Enchantment> wings = enchantments.getOrThrow(ModEnchantments.FLYING_FORMATION_WINGS);
        Holder.Reference<Enchantment> ring = enchantments.getOrThrow(ModEnchantments.FLYING_FORMATION_RING);
        Holder.Reference<Enchantment> lock = enchantments.getOrThrow(ModEnchantments.FLYING_FORMATION_LOCK);
        Holder.Reference<Enchantment> target = enchantments.getOrThrow(formation.weaponarts$getEnchantmentKey());
        Holder.Reference<Enchantment> gold = enchantments.getOrThrow(ModEnchantments.FLYING_SWORD_GOLD);
        Holder.Reference<Enchantment> blue = enchantments.getOrThrow(ModEnchantments.FLYING_SWORD_BLUE);
        Holder.Reference<Enchantment> voidSword = enchantments.getOrThrow(ModEnchantments.FLYING_SWORD_VOID);

        // Read from the input before any change, so a weapon that already has any of the three
        // variants keeps it and does not gain gold.
        boolean hasSwordVariant = EnchantmentHelper.getItemEnchantmentLevel(gold, inputWeapon) > 0
                || EnchantmentHelper.getItemEnchantmentLevel(blue, inputWeapon) > 0
                || EnchantmentHelper.getItemEnchantmentLevel(voidSword, inputWeapon) > 0;
        boolean hasTarget = EnchantmentHelper.getItemEnchantmentLevel(target, inputWeapon) > 0;
        int currentFormationCount = (EnchantmentHelper.getItemEnchantmentLevel(back, inputWeapon) > 0 ? 1 : 0)
                + (EnchantmentHelper.getItemEnchantmentLevel(wings, inputWeapon) > 0 ? 1 : 0)
                + (EnchantmentHelper.getItemEnchantmentLevel(ring, inputWeapon) > 0 ? 1 : 0)
                + (EnchantmentHelper.getItemEnchantmentLevel(lock, inputWeapon) > 0 ? 1 : 0);
        // Stops only when the rune would change nothing: this formation is the weapon's only one
        // and a sword variant is present. A weapon holding the target plus another formation still
        // gets an output, which strips the extra formation.
        if (hasTarget && currentFormationCount == 1 && hasSwordVariant) {
            return;
        }

        ItemStack result = inputWeapon.copy();
        EnchantmentHelper.updateEnchantments(result, mutable -> {
            // A level of 0 removes the entry, so these four lines clear every formation. The
            // target is set afterwards, so it survives even when its key is one of these four.
            mutable.set(back, 0);
            mutable.set(wings, 0);
            mutable.set(ring, 0);
            mutable.set(lock, 0);
            mutable.set(target, 1);
            if (!hasSwordVariant) {
                mutable.set(gold, 1);
            }
        });

        event.setOutput(result);
        event.setMaterialCost(1);
        // A fixed cost of 8, whatever the weapon held before.
        event.setCost(8L);
    }
}
