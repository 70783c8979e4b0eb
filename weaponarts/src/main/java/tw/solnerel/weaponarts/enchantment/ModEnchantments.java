/*
 * Declares registry keys for the mod's enchantments: slash techniques, flying sword projectiles
 * and formations, and three others. Each key only names an entry in the enchantment registry. Code
 * such as TechniqueRuneItem resolves a key against a level's registry when it is used, and a
 * missing entry throws at that point.
 */
package tw.solnerel.weaponarts.enchantment;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.Enchantment;

public final class ModEnchantments {
    /**
     * The path passed to key becomes the id, so SWORD_WAVE names weaponarts:sword_wave; changing a
     * path string points the constant at a different registry entry.
     */
    public static final ResourceKey<Enchantment> SWORD_WAVE = key("sword_wave");
    public static final ResourceKey<Enchantment> VERTICAL_WAVE = key("vertical_wave");
    public static final ResourceKey<Enchantment> CROSS_SLASH = key("cross_slash");
    public static final ResourceKey<Enchantment> TWIN_SLASH = key("twin_slash");
    public static final ResourceKey<Enchantment> MOON_SLASH = key("moon_slash");
    public static final ResourceKey<Enchantment> RIFT_SLASH = key("rift_slash");

    // 飛劍：彈道（多選所有學過的） + 陣法（單選其中一種）
    public static final ResourceKey<Enchantment> FLYING_SWORD_GOLD = key("flying_sword_gold");
    public static final ResourceKey<Enchantment> FLYING_SWORD_BLUE = key("flying_sword_blue");
    public static final ResourceKey<Enchantment> FLYING_SWORD_VOID = key("flying_sword_void");
    public static final ResourceKey<Enchantment> FLYING_FORMATION_BACK = key("flying_formation_back");
    public static final ResourceKey<Enchantment> FLYING_FORMATION_WINGS = key("flying_formation_wings");
    public static final ResourceKey<Enchantment> FLYING_FORMATION_RING = key("flying_formation_ring");
    public static final ResourceKey<Enchantment> FLYING_FORMATION_LOCK = key("flying_formation_lock");

    public static final ResourceKey<Enchantment> SHOCKWAVE = key("shockwave");
    public static final ResourceKey<Enchantment> GOLDEN_BELL = key("golden_bell");
    public static final ResourceKey<Enchantment> GETSUGA_TENSHO = key("getsuga_tensho");

    /**
     * Puts every path under the fixed weaponarts namespace; an illegal character in a path makes
     * fromNamespaceAndPath throw while the static fields initialise, so the class fails to load.
     */
    private static ResourceKey<Enchantment> key(String path) {
        return ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("weaponarts", path));
    }

    private ModEnchantments() {
    }
}
