/*
 * Mod entry point that the loader builds with the mod event bus, to which it attaches the item
 * registry.
 */
package tw.solnerel.weaponarts;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

import tw.solnerel.weaponarts.registry.ModItems;

/**
 * Weapon Arts entry point.
 */
@Mod(WeaponArts.MOD_ID)
public final class WeaponArts {
    public static final String MOD_ID = "weaponarts";

    public WeaponArts(IEventBus modBus) {
        ModItems.ITEMS.register(modBus);
    }
}
