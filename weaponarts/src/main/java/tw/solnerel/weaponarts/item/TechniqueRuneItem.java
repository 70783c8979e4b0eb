/*
 * Lets a rune item, bound to one enchantment key, raise that enchantment by a single level on
 * whatever the player holds in the other hand. The client only checks that the other hand is not
 * empty before it reports success. The server then resolves the enchantment and refuses at the
 * maximum level. Otherwise it applies the new level, takes one rune unless the player is in
 * creative, plays a sound and shows an action-bar message.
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
    private final ResourceKey<Enchantment> enchantmentKey;

    public TechniqueRuneItem(ResourceKey<Enchantment> enchantmentKey, Properties properties) {
        super(properties);
        this.enchantmentKey = enchantmentKey;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand usedHand) {
        ItemStack rune = player.getItemInHand(usedHand);
        // The target is always the opposite hand, so a rune held in the off hand upgrades the
        // main-hand item and the reverse.
        InteractionHand targetHand = usedHand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        ItemStack target = player.getItemInHand(targetHand);
        if (target.isEmpty()) {
            if (!level.isClientSide()) {
                player.displayClientMessage(Component.translatable("message.weaponarts.rune.no_target"), true);
            }
            return InteractionResultHolder.fail(rune);
        }
        // The client reports success without the max-level check, so a swing can show even when
        // the server then refuses.
        if (level.isClientSide()) {
            return InteractionResultHolder.sidedSuccess(rune, true);
        }

        Holder.Reference<Enchantment> enchantment = level.registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(enchantmentKey);
        // Reads 0 when the target lacks the enchantment, so the first rune gives level 1.
        int current = EnchantmentHelper.getItemEnchantmentLevel(enchantment, target);
        int max = enchantment.value().getMaxLevel();
        if (current >= max) {
            player.displayClientMessage(Component.translatable("message.weaponarts.rune.max_level"), true);
            return InteractionResultHolder.fail(rune);
        }

        int next = current + 1;
        target.enchant(enchantment, next);
        if (!player.getAbilities().instabuild) {
            rune.shrink(1);
        }
        // Pitch climbs 0.12 per level: applying level 1 plays at 1.0 and level 3 at 1.24.
        level.playSound(
                null,
                player.blockPosition(),
                SoundEvents.ENCHANTMENT_TABLE_USE,
                SoundSource.PLAYERS,
                0.8F,
                1.0F + (next - 1) * 0.12F);
        player.displayClientMessage(Component.translatable("message.weaponarts.rune.applied",
                Enchantment.getFullname(enchantment, next)), true);
        return InteractionResultHolder.sidedSuccess(rune, false);
    }

    /** 回傳此卷軸對應的技巧附魔。 */
    public ResourceKey<Enchantment> weaponarts$getEnchantmentKey() {
        return enchantmentKey;
    }
}
