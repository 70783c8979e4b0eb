package tw.solnerel.weaponarts;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

import standin.GameHost;
import tw.solnerel.weaponarts.network.AttackIntentPayload;

/** A fresh world with one connected player at the origin, looking along +z with an iron sword in the main hand. */
final class Arena {
    final GameHost host = GameHost.start();
    /**
     * Every Arena starts its own host and joins one player at the origin.
     */
    final ServerPlayer player = host.join(0.0, 0.0, 0.0);

    Arena() {
        hold(new ItemStack(Items.IRON_SWORD));
    }

    /** A weapon with the iron sword's damage under the id, registered once per process. */
    static Item weapon(String namespace, String path) {
        // A later call with the same id returns the item registered first instead of registering
        // it again.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, path);
        Item item = BuiltInRegistries.ITEM.get(id);
        return item != null ? item : BuiltInRegistries.ITEM.register(id, new SwordItem(5.0F, new Item.Properties().stacksTo(1)));
    }

    ItemStack hold(ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return stack;
    }

    Holder.Reference<Enchantment> enchantment(ResourceKey<Enchantment> key) {
        return host.level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(key);
    }

    /** Puts the enchantment at the level on the main-hand weapon. */
    Arena learn(ResourceKey<Enchantment> key, int level) {
        // Always targets whatever stack is in the main hand now, so call hold() first when a test
        // swaps weapons.
        player.getMainHandItem().enchant(enchantment(key), level);
        return this;
    }

    int level(ItemStack stack, ResourceKey<Enchantment> key) {
        // Gives 0 when the stack lacks the enchantment.
        return EnchantmentHelper.getItemEnchantmentLevel(enchantment(key), stack);
    }

    Zombie zombie(double x, double z) {
        return host.spawn(new Zombie(host.level), x, 0.0, z);
    }

    Dummy dummy(double z) {
        return host.spawn(new Dummy(host.level), 0.0, 0.0, z);
    }

    void send(CustomPacketPayload payload) {
        PacketDistributor.sendToServer(payload);
    }

    void attack() {
        send(new AttackIntentPayload());
    }

    /** Server ticks only: the level, then ServerTickEvent.Post. */
    void tick(int count) {
        // The client is never ticked here; only server-side effects advance.
        for (int i = 0; i < count; i++) {
            host.tickServer();
        }
    }

    String message() {
        return player.getLastMessage().getString();
    }

    /** A hostile training dummy: plenty of health, no knockback moves it, and it keeps the amount of each hit that lands. */
    static final class Dummy extends Mob implements Enemy {
        final List<Float> hits = new ArrayList<>();

        Dummy(Level level) {
            super(level, 0.6F, 1.95F, 10000.0F, 0.0F);
        }

        @Override
        public void push(double x, double y, double z) {
        }

        @Override
        public boolean hurt(DamageSource source, float amount) {
            boolean hurt = super.hurt(source, amount);
            // Only hits that hurt() accepts are recorded; rejected ones leave hits unchanged.
            if (hurt) {
                hits.add(amount);
            }
            return hurt;
        }
    }
}
