/*
 * Passes a hit from this mod to the SimplySwords weapon API when the player holds one of its
 * items, without compiling against that mod. trySimplySwordsHit checks its inputs and the item's
 * registry namespace, then gets the API method from resolveSimplyDelegatedHit. That method looks
 * it up by reflection once and caches either the Method or the failure in two shared volatile
 * fields.
 */
package tw.solnerel.weaponarts.compat;

import java.lang.reflect.Method;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class WeaponCompat {
    /**
     * 0 means not yet looked up, 1 means found, and -1 means the lookup failed and will not be
     * tried again.
     */
    private static volatile int simplyState;
    private static volatile Method simplyDelegatedHit;

    private WeaponCompat() {
    }

    /**
     * Hands a hit to the SimplySwords API via reflection when the main-hand weapon belongs to
     * SimplySwords. Returns whether SimplySwords reported the hit as handled.
     */
    public static boolean trySimplySwordsHit(ServerPlayer owner, LivingEntity target,
                                             float damage) {
        // Non-positive damage is never forwarded.
        if (owner == null || target == null || damage <= 0.0f) return false;
        try {
            ItemStack weapon = owner.getMainHandItem();
            if (weapon == null || weapon.isEmpty()) return false;
            if (!isSimplySwords(weapon)) return false;
            Method method = resolveSimplyDelegatedHit();
            if (method == null) return false;
            // A static call, so the receiver is null; the owner fills both entity slots after the
            // target.
            Object result = method.invoke(null, weapon, target, owner, owner, damage);
            // Anything other than Boolean.TRUE, including null, counts as not handled. Any
            // exception from the call also yields false.
            return Boolean.TRUE.equals(result);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isSimplySwords(ItemStack stack) {
        try {
            ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
            return key != null && "simplyswords".equals(key.getNamespace());
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static Method resolveSimplyDelegatedHit() {
        // A fast path without locking. The checks are repeated inside the lock because another
        // thread may have finished the lookup in between.
        if (simplyState < 0) return null;
        Method cached = simplyDelegatedHit;
        if (cached != null) return cached;
        synchronized (WeaponCompat.class) {
            if (simplyDelegatedHit != null) return simplyDelegatedHit;
            if (simplyState < 0) return null;
            try {
                // Loaded through this class's loader without running static initializers. If the
                // mod is absent this throws, and the failure is cached.
                Class<?> api = Class.forName("net.sweenus.simplyswords.api.SimplySwordsAPI",
                    false, WeaponCompat.class.getClassLoader());
                Method method = api.getMethod("applyDelegatedWeaponHit", ItemStack.class,
                    LivingEntity.class, LivingEntity.class, LivingEntity.class, float.class);
                simplyDelegatedHit = method;
                simplyState = 1;
                return method;
            } catch (Throwable ignored) {
                simplyState = -1;
                return null;
            }
        }
    }
}
