/*
 * Casts each Hundred Sword Tome at a training dummy ten blocks ahead and counts what lands, then
 * checks the cooldown the four tomes share.
 */
package tw.solnerel.weaponarts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import tw.solnerel.weaponarts.item.HundredSwordTomeItem;
import tw.solnerel.weaponarts.registry.ModItems;

class HundredSwordTomeTest {
    /**
     * Listed so the index lines up with the CSV's variant and name columns.
     */
    private static final List<DeferredItem<HundredSwordTomeItem>> TOMES = List.of(ModItems.CELESTIAL_HUNDRED_SWORD_TOME,
            ModItems.VOID_HUNDRED_SWORD_TOME, ModItems.AZURE_HUNDRED_SWORD_TOME, ModItems.IMPERIAL_HUNDRED_SWORD_TOME);

    /**
     * Puts the tome in the offhand and calls use directly, as a right-click would.
     */
    private static void read(Arena arena, ItemStack tome) {
        arena.player.setItemInHand(InteractionHand.OFF_HAND, tome);
        tome.use(arena.host.level, arena.player, InteractionHand.OFF_HAND);
    }

    @ParameterizedTest
    @CsvSource({"0, Celestial, 4.2", "1, Void, 5.0", "2, Azure, 3.8", "3, Imperial, 4.7"})
    void eachTomeCastsAHundredSwordsAndTheFinisherAtAMobAhead(int variant, String name, float swordDamage) {
        Arena arena = new Arena();
        Arena.Dummy dummy = arena.dummy(10.0);
        ItemStack tome = new ItemStack(TOMES.get(variant).get());
        read(arena, tome);
        assertEquals(name + " Hundred Swords!", arena.message());
        arena.tick(200);

        // Hits under 8 are taken as swords: exactly 100 at the variant's damage plus one larger
        // finisher makes 101.
        List<Float> swords = dummy.hits.stream().filter(hit -> hit < 8.0F).toList();
        assertEquals(100, swords.size());
        assertTrue(swords.stream().allMatch(hit -> Math.abs(hit - swordDamage) < 1.0E-4F), swords.toString());
        assertEquals(101, dummy.hits.size());

        // Reading the same tome right after its cast is refused.
        read(arena, tome);
        assertEquals("The Hundred Sword Tome is on cooldown", arena.message());
    }

    @Test
    void tomeCooldownIsFiveHundredTicksAcrossVariants() {
        Arena arena = new Arena();
        read(arena, new ItemStack(TOMES.get(0).get()));
        arena.tick(499);
        // A different variant 499 ticks later is still refused, so the cooldown is shared; at 500
        // it casts.
        read(arena, new ItemStack(TOMES.get(3).get()));
        assertEquals("The Hundred Sword Tome is on cooldown", arena.message());
        arena.tick(1);
        read(arena, new ItemStack(TOMES.get(3).get()));
        assertEquals("Imperial Hundred Swords!", arena.message());
    }
}
