/*
 * Defines a rune item that raises one enchantment on the item in the other hand by a single level
 * per use, up to that enchantment's maximum. An empty target, or a target already at the maximum,
 * fails without spending the rune. Otherwise the server applies the new level, spends one rune
 * outside creative mode, and plays a sound whose pitch climbs with the level reached.
 */
package tw.solnerel.weaponarts.item;

import net.minecraft.core.Holder;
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

public final class TechniqueRuneItem extends Item {
    /**
     * This is the enchantment this rune levels. It is resolved through the level's registry at use
     * time.
     */
    private final ResourceKey<Enchantment> enchantmentKey;

    public TechniqueRuneItem(ResourceKey<Enchantment> enchantmentKey, Properties properties) {
        super(properties);
        this.enchantmentKey = enchantmentKey;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand usedHand) {
        ItemStack runeStack = player.getItemInHand(usedHand);
        InteractionHand targetHand = usedHand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        ItemStack target = player.getItemInHand(targetHand);

        if (target.isEmpty()) {
            if (!level.isClientSide()) {
                player.displayClientMessage(Component.translatable("message.weaponarts.rune.no_target"), true);
            }
            return InteractionResultHolder.fail(runeStack);
        }

        // Only the server reads levels or edits the stack. The client returns a swing success
        // here, so the max-level message below is only ever sent from the server.
        if (level.isClientSide()) {
            return InteractionResultHolder.sidedSuccess(runeStack, true);
        }

        Holder.Reference<Enchantment> enchantment = level.registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(enchantmentKey);
        int currentLevel = EnchantmentHelper.getItemEnchantmentLevel(enchantment, target);

        // For example, a current level of 3 with a maximum of 3 stops here and keeps the rune.
        if (currentLevel >= enchantment.value().getMaxLevel()) {
            player.displayClientMessage(Component.translatable("message.weaponarts.rune.max_level"), true);
            return InteractionResultHolder.fail(runeStack);
        }

        int nextLevel = currentLevel + 1;
        // enchant raises the entry to nextLevel, which is always above the current level at this
        // point.
        target.enchant(enchantment, nextLevel);

        if (!player.getAbilities().instabuild) {
            runeStack.shrink(1);
        }

        // Pitch is 1.0 at level 1 and rises by 0.12 per level: level 3 gives 1.0 + 2 * 0.12 =
        // 1.24.
        level.playSound(
                null,
                player.blockPosition(),
                SoundEvents.ENCHANTMENT_TABLE_USE,
                SoundSource.PLAYERS,
                0.8F,
                1.0F + (nextLevel - 1) * 0.12F
        );
        player.displayClientMessage(Component.translatable(
                "message.weaponarts.rune.applied",
                Enchantment.getFullname(enchantment, nextLevel)
        ), true);

        return InteractionResultHolder.sidedSuccess(runeStack, false);
    }

    public ResourceKey<Enchantment> weaponarts$getEnchantmentKey() {
        return enchantmentKey;
    }
}
