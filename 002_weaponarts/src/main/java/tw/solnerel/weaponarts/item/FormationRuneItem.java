/*
 * Defines a rune item that, used while the other hand holds an item, replaces whatever formation
 * enchantment that item carries with the one this rune was built with. On the server it clears the
 * four formation enchantments, sets the chosen one at level 1, and adds the gold flying sword
 * enchantment at level 1 when the item has none of the three flying sword enchantments. The client
 * only reports success so the hand swings. A non-creative player spends one rune per use.
 */
package tw.solnerel.weaponarts.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;

import tw.solnerel.weaponarts.enchantment.ModEnchantments;

public final class FormationRuneItem extends Item {
    /**
     * This is the formation enchantment this rune writes. It is resolved through the level's
     * enchantment registry at use time, so a key missing from that registry makes getOrThrow
     * throw.
     */
    private final ResourceKey<Enchantment> selectedFormation;

    public FormationRuneItem(ResourceKey<Enchantment> selectedFormation, Properties properties) {
        super(properties);
        this.selectedFormation = selectedFormation;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand usedHand) {
        ItemStack runeStack = player.getItemInHand(usedHand);
        // The target is always the opposite hand: a rune in the main hand edits the off-hand item,
        // and a rune in the off hand edits the main-hand item.
        InteractionHand targetHand = usedHand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        ItemStack target = player.getItemInHand(targetHand);

        if (target.isEmpty()) {
            if (!level.isClientSide()) {
                player.displayClientMessage(Component.translatable("message.weaponarts.rune.no_target"), true);
            }
            return InteractionResultHolder.fail(runeStack);
        }

        // From here on the target exists. The client stops with a swing result and leaves every
        // change to the server.
        if (level.isClientSide()) {
            return InteractionResultHolder.sidedSuccess(runeStack, true);
        }

        var registry = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        var back = registry.getOrThrow(ModEnchantments.FLYING_FORMATION_BACK);
        var wings = registry.getOrThrow(ModEnchantments.FLYING_FORMATION_WINGS);
        var ring = registry.getOrThrow(ModEnchantments.FLYING_FORMATION_RING);
        var lock = registry.getOrThrow(ModEnchantments.FLYING_FORMATION_LOCK);
        var selected = registry.getOrThrow(selectedFormation);
        var gold = registry.getOrThrow(ModEnchantments.FLYING_SWORD_GOLD);
        var blue = registry.getOrThrow(ModEnchantments.FLYING_SWORD_BLUE);
        var voidSword = registry.getOrThrow(ModEnchantments.FLYING_SWORD_VOID);
        // This is checked before the update below because that update may itself add gold, and
        // this flag decides whether it does.
        boolean hasFlyingSword = EnchantmentHelper.getItemEnchantmentLevel(gold, target) > 0
                || EnchantmentHelper.getItemEnchantmentLevel(blue, target) > 0
                || EnchantmentHelper.getItemEnchantmentLevel(voidSword, target) > 0;

        // Setting a level of 0 removes an entry. Clearing all four first and only then setting the
        // selected key leaves the selected one as the only formation of these four, even when it
        // is one of them.
        EnchantmentHelper.updateEnchantments(target, mutable -> {
            mutable.set(back, 0);
            mutable.set(wings, 0);
            mutable.set(ring, 0);
            mutable.set(lock, 0);
            mutable.set(selected, 1);
            if (!hasFlyingSword) {
                mutable.set(gold, 1);
            }
        });

        // Creative players keep the rune.
        if (!player.getAbilities().instabuild) {
            runeStack.shrink(1);
        }

        level.playSound(null, player.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 0.9F, 1.18F);
        player.displayClientMessage(Component.translatable(
                "message.weaponarts.formation.applied",
                Enchantment.getFullname(selected, 1)
        ), true);

        // Passing false gives the server-side result, matching the true passed on the client path
        // above.
        return InteractionResultHolder.sidedSuccess(runeStack, false);
    }

    /**
     * Returns the key given at construction; TechniqueRuneItem exposes the same accessor name.
     */
    public ResourceKey<Enchantment> weaponarts$getEnchantmentKey() {
        return selectedFormation;
    }
}
