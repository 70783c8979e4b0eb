package tw.solnerel.weaponarts.compat;

import java.lang.reflect.Method;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Optional integrations with weapon mods, via reflection only. The Simply Swords API is only looked up
 * once a Simply Swords weapon is actually used.
 */
public final class WeaponCompat {

    /** 0 = not attempted, -1 = load failed (skip forever), 1 = ready. */
    private static volatile int simplyState;
    /**
     * Set only after a successful lookup; volatile so the lock-free read in the resolver sees it.
     */
    private static volatile Method simplyDelegatedHit;

    private WeaponCompat() {
    }

    /**
     * When the attacker holds a Simply Swords item, run their delegated hit path.
     * Returns the API's result; {@code false} when the weapon is not handled, the jar is absent,
     * or reflection is unavailable.
     */
    public static boolean trySimplySwordsHit(ServerPlayer player, LivingEntity target, float damage) {
        // Non-positive damage is never delegated.
        if (player == null || target == null || damage <= 0.0F) {
            return false;
        }
        try {
            ItemStack stack = player.getMainHandItem();
            if (stack == null || stack.isEmpty() || !isSimplySwords(stack)) {
                return false;
            }
            // The API is looked up here, after the item check, so it is loaded only once a Simply
            // Swords weapon is used.
            Method method = resolveSimplyDelegatedHit();
            if (method == null) {
                return false;
            }
            // Static method, so no receiver; the player fills both attacker slots after the
            // target.
            Object result = method.invoke(null, stack, target, player, player, damage);
            return Boolean.TRUE.equals(result);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isSimplySwords(ItemStack stack) {
        try {
            ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
            // Any item in this namespace counts, whether or not the API handles it.
            return key != null && "simplyswords".equals(key.getNamespace());
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static Method resolveSimplyDelegatedHit() {
        if (simplyState < 0) {
            return null;
        }
        Method cached = simplyDelegatedHit;
        if (cached != null) {
            return cached;
        }
        // Checked again under the lock because another thread may have finished the lookup
        // meanwhile.
        synchronized (WeaponCompat.class) {
            if (simplyDelegatedHit != null) {
                return simplyDelegatedHit;
            }
            if (simplyState < 0) {
                return null;
            }
            try {
                Class<?> apiClass = Class.forName(
                        "net.sweenus.simplyswords.api.SimplySwordsAPI",
                        false,
                        WeaponCompat.class.getClassLoader());
                simplyDelegatedHit = apiClass.getMethod(
                        "applyDelegatedWeaponHit",
                        ItemStack.class, LivingEntity.class, LivingEntity.class, LivingEntity.class, float.class);
                simplyState = 1;
                return simplyDelegatedHit;
            } catch (Throwable ignored) {
                // Failure is final; later calls return null without retrying.
                simplyState = -1;
                return null;
            }
        }
    }
}
