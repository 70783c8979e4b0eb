package tw.solnerel.weaponarts.item;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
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

/** 陣法卷軸——套用飛劍陣法：舊陣法全移除後只留新陣法（其中一種）。 */
public final class FormationRuneItem extends Item {

    /**
     * The formation this rune leaves on the target. It is resolved in the level's enchantment
     * registry at use time, so a key missing there makes getOrThrow throw.
     */
    private final ResourceKey<Enchantment> selectedFormation;

    public FormationRuneItem(ResourceKey<Enchantment> selectedFormation, Properties properties) {
        super(properties);
        this.selectedFormation = selectedFormation;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand usedHand) {
        ItemStack rune = player.getItemInHand(usedHand);
        // The target is always the other hand: a main-hand rune inscribes the off-hand item, and
        // an off-hand rune inscribes the main-hand item.
        InteractionHand targetHand = usedHand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        ItemStack target = player.getItemInHand(targetHand);
        // An empty other hand fails on both sides and the rune is kept. Only the server sends the
        // message, so the player sees it once.
        if (target.isEmpty()) {
            if (!level.isClientSide()) {
                player.displayClientMessage(Component.translatable("message.weaponarts.rune.no_target"), true);
            }
            return InteractionResultHolder.fail(rune);
        }
        // The client only reports success. Every change to the item and the rune happens on the
        // server below.
        if (level.isClientSide()) {
            return InteractionResultHolder.sidedSuccess(rune, true);
        }

        HolderLookup.RegistryLookup<Enchantment> registry = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        Holder.Reference<Enchantment> back = registry.getOrThrow(ModEnchantments.FLYING_FORMATION_BACK);
        Holder.Reference<Enchantment> wings = registry.getOrThrow(ModEnchantments.FLYING_FORMATION_WINGS);
        Holder.Reference<Enchantment> ring = registry.getOrThrow(ModEnchantments.FLYING_FORMATION_RING);
        Holder.Reference<Enchantment> lockOn = registry.getOrThrow(ModEnchantments.FLYING_FORMATION_LOCK);
        Holder.Reference<Enchantment> picked = registry.getOrThrow(selectedFormation);

        // 彈道：有任何一種就不主動補附；沒有才補基礎金色飛劍。陣法：全清掉只留選的那種。
        Holder.Reference<Enchantment> gold = registry.getOrThrow(ModEnchantments.FLYING_SWORD_GOLD);
        Holder.Reference<Enchantment> blue = registry.getOrThrow(ModEnchantments.FLYING_SWORD_BLUE);
        Holder.Reference<Enchantment> voidTrajectory = registry.getOrThrow(ModEnchantments.FLYING_SWORD_VOID);
        // Read before updateEnchantments runs, so this reflects the item as it was. A trajectory
        // already present stops gold from being added.
        boolean hasTrajectory = EnchantmentHelper.getItemEnchantmentLevel(gold, target) > 0
                || EnchantmentHelper.getItemEnchantmentLevel(blue, target) > 0
                || EnchantmentHelper.getItemEnchantmentLevel(voidTrajectory, target) > 0;

        // Setting a level to 0 removes the enchantment. picked is set after the four clears
        // because it is one of them; set earlier, it would be wiped. Re-applying the formation
        // already present leaves it at level 1.
        EnchantmentHelper.updateEnchantments(target, mutable -> {
            mutable.set(back, 0);
            mutable.set(wings, 0);
            mutable.set(ring, 0);
            mutable.set(lockOn, 0);
            mutable.set(picked, 1);
            if (!hasTrajectory) {
                mutable.set(gold, 1);
            }
        });

        // Creative players keep the rune; everyone else spends one from the stack.
        if (!player.getAbilities().instabuild) {
            rune.shrink(1);
        }
        // A null player sends the sound to everyone nearby, the user included.
        level.playSound(null, player.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 0.9F, 1.18F);
        player.displayClientMessage(Component.translatable("message.weaponarts.formation.applied",
                Enchantment.getFullname(picked, 1)), true);
        return InteractionResultHolder.sidedSuccess(rune, false);
    }

    /** 回傳此卷軸對應的陣法附魔。 */
    public ResourceKey<Enchantment> weaponarts$getEnchantmentKey() {
        return selectedFormation;
    }
}
