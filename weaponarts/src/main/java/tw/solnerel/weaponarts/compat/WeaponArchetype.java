/*
 * Sorts a server player's main-hand item into a weapon archetype by substrings of its registry
 * path. Only the path is checked, so items from any namespace match by name alone. That archetype
 * then tunes skills: it remaps slash and formation style numbers and returns multipliers for
 * damage, radius and speed. Every public method calls type afresh, so results follow whatever is
 * held at that moment. A null player, an empty hand, an unmatched path or any thrown error yields
 * NORMAL, which passes styles through and returns 1 for every multiplier.
 */
package tw.solnerel.weaponarts.compat;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class WeaponArchetype {
    /**
     * Codes returned by type; adaptFormationStyle relies on HEAVY through TWIN being 1 to 5.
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
        // Any Throwable inside is swallowed, and the method falls through to NORMAL.
        try {
            if (player == null) {
                return NORMAL;
            }
            ItemStack stack = player.getMainHandItem();
            if (stack == null || stack.isEmpty()) {
                return NORMAL;
            }
            ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
            if (key == null) {
                return NORMAL;
            }
            // Paths are lower-cased with the ROOT locale so matching does not depend on the system
            // language.
            String path = key.getPath().toLowerCase(Locale.ROOT);
            // Checks run in this order and the first match wins. For example, a path containing
            // both "greatsword" and "scythe" is HEAVY.
            if (path.contains("claymore")
                    || path.contains("greatsword")
                    || path.contains("greataxe")
                    || path.contains("great_axe")
                    || path.contains("greathammer")
                    || path.contains("great_hammer")) {
                return HEAVY;
            }
            if (path.contains("katana") || path.contains("nodachi") || path.contains("tachi")) {
                return KATANA;
            }
            if (path.contains("spear")
                    || path.contains("glaive")
                    || path.contains("halberd")
                    || path.contains("warglaive")
                    || path.contains("lance")
                    || path.contains("pike")) {
                return POLEARM;
            }
            if (path.contains("scythe") || path.contains("sickle")) {
                return SCYTHE;
            }
            if (path.contains("twinblade")
                    || path.contains("twin_blade")
                    || path.contains("doubleblade")
                    || path.contains("double_blade")) {
                return TWIN;
            }
        } catch (Throwable ignored) {
        }
        return NORMAL;
    }

    /**
     * Remaps slash styles the archetype does not use onto one it does, and leaves others
     * unchanged. For example, KATANA turns 1 and 3 into 4, and TWIN turns 0, 1, 4 and 5 into 3.
     */
    public static int adaptSlashStyle(ServerPlayer player, int style) {
        return switch (type(player)) {
            case HEAVY -> style == 2 || style == 3
                    ? 1
                    : style;
            case KATANA -> style == 1 || style == 3
                    ? 4
                    : style;
            case POLEARM -> style == 2 || style == 4
                    ? 5
                    : style;
            case SCYTHE -> style == 0
                    || style == 1
                    || style == 3
                    ? 4
                    : style;
            case TWIN -> style == 0
                    || style == 1
                    || style == 4
                    || style == 5
                    ? 3
                    : style;
            default -> style;
        };
    }

    public static int adaptFormationStyle(ServerPlayer player, int style) {
        int type = type(player);
        // NORMAL passes any style through, even outside 1..4. Other archetypes rotate by type−1
        // and always return 1..4: under KATANA, 4 becomes floorMod(3+1, 4)+1 = 1. HEAVY and TWIN,
        // with shifts 0 and 4, leave 1..4 as they are.
        if (type == NORMAL) {
            return style;
        }
        // Rotates the four formation styles (1..4) by the archetype.
        return Math.floorMod((style - 1) + (type - 1), 4) + 1;
    }

    /**
     * Skill damage multiplier: HEAVY hits hardest at 1.45, and TWIN is the only archetype below 1.
     */
    public static float damage(ServerPlayer player) {
        return switch (type(player)) {
            case HEAVY -> 1.45F;
            case KATANA -> 1.22F;
            case POLEARM -> 1.28F;
            case SCYTHE -> 1.34F;
            case TWIN -> 0.95F;
            default -> 1.0F;
        };
    }

    /**
     * Area multiplier: SCYTHE is widest at 1.35, and POLEARM narrows to 0.88.
     */
    public static double radius(ServerPlayer player) {
        return switch (type(player)) {
            case HEAVY -> 1.25;
            case KATANA -> 1.05;
            case POLEARM -> 0.88;
            case SCYTHE -> 1.35;
            case TWIN -> 1.12;
            default -> 1.0;
        };
    }

    /**
     * Skill speed multiplier: POLEARM and KATANA are fastest, and HEAVY is slowest at 0.88.
     */
    public static double speed(ServerPlayer player) {
        return switch (type(player)) {
            case HEAVY -> 0.88;
            case KATANA -> 1.25;
            case POLEARM -> 1.35;
            case SCYTHE -> 0.95;
            case TWIN -> 1.22;
            default -> 1.0;
        };
    }

    /**
     * Formation damage uses a narrower spread than damage, from 1.10 for TWIN to 1.35 for HEAVY.
     */
    public static float formationDamage(ServerPlayer player) {
        return switch (type(player)) {
            case HEAVY -> 1.35F;
            case KATANA -> 1.18F;
            case POLEARM -> 1.20F;
            case SCYTHE -> 1.28F;
            case TWIN -> 1.10F;
            default -> 1.0F;
        };
    }

    /**
     * Formation speed follows the same order as speed, from 0.90 for HEAVY to 1.25 for POLEARM.
     */
    public static double formationSpeed(ServerPlayer player) {
        return switch (type(player)) {
            case HEAVY -> 0.90;
            case KATANA -> 1.15;
            case POLEARM -> 1.25;
            case SCYTHE -> 0.98;
            case TWIN -> 1.18;
            default -> 1.0;
        };
    }
}
