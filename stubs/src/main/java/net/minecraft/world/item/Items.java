// Stand-in for Minecraft 1.21.1 (not the game): the vanilla items the mod and the host use.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    public static final Item IRON_SWORD = sword("iron_sword", 5.0F);
    public static final Item GOLDEN_SWORD = sword("golden_sword", 3.0F);
    public static final Item DIAMOND_SWORD = sword("diamond_sword", 6.0F);
    public static final Item NETHERITE_SWORD = sword("netherite_sword", 7.0F);

    private Items() {
    }

    /** Registers the vanilla items (by loading this class) before the mods' items, as the game's bootstrap does. */
    public static void bootstrap() {
    }

    private static Item sword(String name, float attackDamageBonus) {
        return BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(name),
                new SwordItem(attackDamageBonus, new Item.Properties().stacksTo(1)));
    }
}
