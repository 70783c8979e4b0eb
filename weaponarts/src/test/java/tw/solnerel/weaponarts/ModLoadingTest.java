/*
 * Starts a host and checks what the mod registered: its items, its network payloads split by
 * direction, its key mappings in order, and which creative tabs received its items.
 */
package tw.solnerel.weaponarts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;

import standin.GameHost;

class ModLoadingTest {
    @Test
    void hostLoadsEveryItemPayloadAndKeyMapping() {
        GameHost.start();

        // Only ids in the mod's namespace count, so vanilla items don't affect the 21.
        Set<ResourceLocation> items = BuiltInRegistries.ITEM.keySet().stream()
                .filter(id -> id.getNamespace().equals(WeaponArts.MOD_ID)).collect(Collectors.toSet());
        assertEquals(21, items.size());
        assertTrue(items.contains(ResourceLocation.fromNamespaceAndPath("weaponarts", "imperial_hundred_sword_tome")));

        long toServer = PayloadRegistrar.REGISTERED.values().stream().filter(PayloadRegistrar.Registration::toServer).count();
        assertEquals(4, toServer);
        // Every payload not marked to-server counts as the other direction: 11 in all, minus 4.
        assertEquals(7, PayloadRegistrar.REGISTERED.size() - toServer);

        List<String> keys = GameHost.keyMappings().stream().map(KeyMapping::getName).toList();
        // List equality, so the registration order is checked too.
        assertEquals(List.of("key.weaponarts.golden_bell", "key.weaponarts.cycle_technique", "key.weaponarts.getsuga_tensho"), keys);
    }

    @Test
    void onlyTheCombatTabGetsTheItems() {
        GameHost.start();

        // Collected into a set, so 21 counts distinct item ids, not stacks.
        Set<ResourceLocation> combat = GameHost.tabContents().get(CreativeModeTabs.COMBAT).stream()
                .map(ItemStack::getItem).map(BuiltInRegistries.ITEM::getKey).collect(Collectors.toSet());
        assertEquals(21, combat.size());
        assertTrue(combat.stream().allMatch(id -> id.getNamespace().equals(WeaponArts.MOD_ID)));
        assertTrue(GameHost.tabContents().get(CreativeModeTabs.BUILDING_BLOCKS).isEmpty());
    }
}
