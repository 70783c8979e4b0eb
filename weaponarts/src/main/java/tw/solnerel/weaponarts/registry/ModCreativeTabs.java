/*
 * Adds every weaponarts rune and tome item to the vanilla combat creative tab. The handler runs
 * for each creative tab the game builds and returns early for all but minecraft:combat. It then
 * appends the items in a fixed order, which becomes their order in that tab.
 */
package tw.solnerel.weaponarts.registry;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;

/**
 * Registers this class as a static subscriber on the mod event bus, where the creative tab
 * contents event is posted.
 */
@EventBusSubscriber(modid = "weaponarts", bus = EventBusSubscriber.Bus.MOD)
public final class ModCreativeTabs {
    private ModCreativeTabs() {
    }

    @SubscribeEvent
    public static void addWeaponArtsItems(final BuildCreativeModeTabContentsEvent event) {
        // Only add to the vanilla combat tab
        if (!"minecraft".equals(event.getTabKey().location().getNamespace())
                || !"combat".equals(event.getTabKey().location().getPath())) {
            return;
        }

        // Items are already registered when tab contents are built, so each DeferredItem handle is
        // bound here. The shelf order follows the call order, which places the shockwave, golden
        // bell and getsuga tensho runes before the flying sword runes, unlike their order in
        // ModItems.
        event.accept(ModItems.BLANK_RUNE.toStack());
        event.accept(ModItems.SWORD_WAVE_RUNE.toStack());
        event.accept(ModItems.VERTICAL_WAVE_RUNE.toStack());
        event.accept(ModItems.CROSS_SLASH_RUNE.toStack());
        event.accept(ModItems.TWIN_SLASH_RUNE.toStack());
        event.accept(ModItems.MOON_SLASH_RUNE.toStack());
        event.accept(ModItems.RIFT_SLASH_RUNE.toStack());
        event.accept(ModItems.SHOCKWAVE_RUNE.toStack());
        event.accept(ModItems.GOLDEN_BELL_RUNE.toStack());
        event.accept(ModItems.GETSUGA_TENSHO_RUNE.toStack());
        event.accept(ModItems.FLYING_SWORD_GOLD_RUNE.toStack());
        event.accept(ModItems.FLYING_SWORD_BLUE_RUNE.toStack());
        event.accept(ModItems.FLYING_SWORD_VOID_RUNE.toStack());
        event.accept(ModItems.FLYING_FORMATION_BACK_RUNE.toStack());
        event.accept(ModItems.FLYING_FORMATION_WINGS_RUNE.toStack());
        event.accept(ModItems.FLYING_FORMATION_RING_RUNE.toStack());
        event.accept(ModItems.FLYING_FORMATION_LOCK_RUNE.toStack());
        event.accept(ModItems.CELESTIAL_HUNDRED_SWORD_TOME.toStack());
        event.accept(ModItems.VOID_HUNDRED_SWORD_TOME.toStack());
        event.accept(ModItems.AZURE_HUNDRED_SWORD_TOME.toStack());
        event.accept(ModItems.IMPERIAL_HUNDRED_SWORD_TOME.toStack());
    }
}
