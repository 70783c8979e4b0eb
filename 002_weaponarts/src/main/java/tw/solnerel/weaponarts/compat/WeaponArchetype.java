/*
 * Sorts the main-hand item into one of six weapon families by keywords in its registry path, then
 * turns that family into style remaps and tuning factors. type is the only method that reads the
 * player. Every other method calls it afresh and branches on the constant it returns, so a change
 * of held item takes effect on the next call. A failure or an unmatched item falls back to NORMAL,
 * for which the remaps return the style unchanged and the factors are 1.0.
 */
package tw.solnerel.weaponarts.compat;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Optional weapon flavor detected from the current main-hand item.
 *
 * <p>Detection uses only keywords in the item's registry path, so no other weapon mod is
 * needed at compile time.</p>
 */
public final class WeaponArchetype {
    /**
     * Family codes returned by type. adaptFormationStyle does arithmetic on their numeric values,
     * so renumbering them changes its rotation.
     */
    public static final int NORMAL = 0;
    public static final int HEAVY = 1;
    public static final int KATANA = 2;
    public static final int POLEARM = 3;
    public static final int SCYTHE = 4;
    public static final int TWIN = 5;

    private WeaponArchetype() {
    }

    public static int type(ServerPlayer player) {
        try {
            if (player == null) return NORMAL;
            ItemStack stack = player.getMainHandItem();
            if (stack == null || stack.isEmpty()) return NORMAL;
            ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
            if (key == null) return NORMAL;
            // Lower-cased with the root locale so that matching does not depend on the server's
            // language settings.
            String path = key.getPath().toLowerCase(Locale.ROOT);

            // The checks run in this order and the first hit wins. Each is a substring test, so
            // diamond_greatsword is HEAVY, and a path containing both katana and spear is KATANA.
            if (path.contains("claymore") || path.contains("greatsword")
                || path.contains("greataxe") || path.contains("great_axe")
                || path.contains("greathammer") || path.contains("great_hammer")) {
                return HEAVY;
            }
            if (path.contains("katana") || path.contains("nodachi") || path.contains("tachi")) {
                return KATANA;
            }
            if (path.contains("spear") || path.contains("glaive") || path.contains("halberd")
                || path.contains("warglaive") || path.contains("lance") || path.contains("pike")) {
                return POLEARM;
            }
            if (path.contains("scythe") || path.contains("sickle")) {
                return SCYTHE;
            }
            if (path.contains("twinblade") || path.contains("twin_blade")
                || path.contains("doubleblade") || path.contains("double_blade")) {
                return TWIN;
            }
            return NORMAL;
        } catch (Throwable ignored) {
            return NORMAL;
        }
    }

    /**
     * Replaces some wave styles with the one that suits the held weapon family; all other
     * styles are returned unchanged.
     */
    public static int adaptSlashStyle(ServerPlayer player, int style) {
        int type = type(player);
        if (type == HEAVY) {
            // Each branch rewrites only the listed style numbers. For example, a KATANA with style
            // 3 gets 4, while style 0 stays 0.
            return style == 2 || style == 3 ? 1 : style;
        }
        if (type == KATANA) {
            return style == 1 || style == 3 ? 4 : style;
        }
        if (type == POLEARM) {
            return style == 2 || style == 4 ? 5 : style;
        }
        if (type == SCYTHE) {
            return style == 0 || style == 1 || style == 3 ? 4 : style;
        }
        if (type == TWIN) {
            return style == 0 || style == 1 || style == 4 || style == 5 ? 3 : style;
        }
        return style;
    }

    public static int adaptFormationStyle(ServerPlayer player, int style) {
        int type = type(player);
        if (type == NORMAL) return style;
        // Rotates the style within 1 to 4 by type - 1 steps. POLEARM (3) with style 1 gives
        // floorMod(0 + 2, 4) + 1 = 3. HEAVY shifts by 0 but still folds out-of-range input into 1
        // to 4, so style 5 becomes 1 and style 0 becomes 4.
        return Math.floorMod(style - 1 + (type - 1), 4) + 1;
    }

    /**
     * This and the factor methods below share one shape: 1.0 for NORMAL and a fixed value for each
     * other family.
     */
    public static float damage(ServerPlayer player) {
        int type = type(player);
        if (type == HEAVY) return 1.45F;
        if (type == KATANA) return 1.22F;
        if (type == POLEARM) return 1.28F;
        if (type == SCYTHE) return 1.34F;
        if (type == TWIN) return 0.95F;
        return 1.0F;
    }

    public static double radius(ServerPlayer player) {
        int type = type(player);
        if (type == HEAVY) return 1.25;
        if (type == KATANA) return 1.05;
        if (type == POLEARM) return 0.88;
        if (type == SCYTHE) return 1.35;
        if (type == TWIN) return 1.12;
        return 1.0;
    }

    public static double speed(ServerPlayer player) {
        int type = type(player);
        if (type == HEAVY) return 0.88;
        if (type == KATANA) return 1.25;
        if (type == POLEARM) return 1.35;
        if (type == SCYTHE) return 0.95;
        if (type == TWIN) return 1.22;
        return 1.0;
    }

    /**
     * Formation factors are kept apart from the slash factors, so a family can tune the two
     * differently; HEAVY gets 1.35 here against 1.45 from damage.
     */
    public static float formationDamage(ServerPlayer player) {
        int type = type(player);
        if (type == HEAVY) return 1.35F;
        if (type == KATANA) return 1.18F;
        if (type == POLEARM) return 1.20F;
        if (type == SCYTHE) return 1.28F;
        if (type == TWIN) return 1.10F;
        return 1.0F;
    }

    public static double formationSpeed(ServerPlayer player) {
        int type = type(player);
        if (type == HEAVY) return 0.90;
        if (type == KATANA) return 1.15;
        if (type == POLEARM) return 1.25;
        if (type == SCYTHE) return 0.98;
        if (type == TWIN) return 1.18;
        return 1.0;
    }
}
