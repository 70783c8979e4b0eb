/*
 * Checks how a weapon's archetype changes a technique's slash, and that Simply Swords weapons land
 * their hits through that mod's API. Slash.of builds a new Arena for each slash, so sounds and
 * hits never carry over from one slash to the next. The parameterized test compares each
 * archetype's slash with a plain iron sword's slash of the same technique. The other two tests
 * check which part of the item id picks the archetype, and how a hit lands for each namespace.
 */
package tw.solnerel.weaponarts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tw.solnerel.weaponarts.enchantment.ModEnchantments.*;

import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class WeaponCompatTest {
    /** One slash with the technique from the weapon at a dummy ahead. */
    private record Slash(Arena arena, Arena.Dummy dummy) {
        /**
         * The dummy is placed before the attack and read only after the 12 ticks have run, so
         * whatever damage it recorded is ready to inspect.
         */
        static Slash of(ItemStack weapon, ResourceKey<Enchantment> technique) {
            Arena arena = new Arena();
            arena.hold(weapon);
            arena.learn(technique, 1);
            Slash slash = new Slash(arena, arena.dummy(4.0));
            arena.attack();
            arena.tick(12);
            return slash;
        }

        /**
         * Returns the damage of the first hit the dummy recorded; any later hits are ignored.
         */
        float firstHit() {
            return dummy.hits.get(0);
        }

        /**
         * Reads the played sounds of this slash's own arena, so a sound from another Slash never
         * counts.
         */
        boolean sounded(SoundEvent sound) {
            return arena.host.level.playedSounds.contains(sound);
        }
    }

    /**
     * Each row gives an item path, a technique, the damage factor over the plain sword, and the
     * cast sound that marks the style; for example, the iron_greatsword row expects a plain hit of
     * 10 to become 14.5.
     */
    static Stream<Arguments> archetypes() {
        return Stream.of(
                Arguments.of("iron_greatsword", CROSS_SLASH, 1.45F, SoundEvents.ANVIL_LAND),
                Arguments.of("iron_katana", TWIN_SLASH, 1.22F, SoundEvents.BEACON_POWER_SELECT),
                Arguments.of("iron_spear", CROSS_SLASH, 1.28F, SoundEvents.WARDEN_SONIC_BOOM),
                Arguments.of("iron_scythe", TWIN_SLASH, 1.34F, SoundEvents.BEACON_POWER_SELECT),
                Arguments.of("iron_twinblade", MOON_SLASH, 0.95F, SoundEvents.TRIDENT_RETURN));
    }

    /** The adapted style is heard in its cast sound, which the plain sword's slash of that technique lacks. */
    @ParameterizedTest
    @MethodSource("archetypes")
    void anArchetypeChangesTheSlashStyleAndTheDamageOfTheHit(String path, ResourceKey<Enchantment> technique, float multiplier, SoundEvent style) {
        // The plain iron sword is the baseline: same technique, no archetype.
        Slash plain = Slash.of(new ItemStack(Items.IRON_SWORD), technique);
        Slash adapted = Slash.of(new ItemStack(Arena.weapon("somemod", path)), technique);
        assertFalse(plain.sounded(style));
        assertTrue(adapted.sounded(style));
        // The tolerance absorbs float rounding in the product of the plain hit and the factor.
        assertEquals(plain.firstHit() * multiplier, adapted.firstHit(), 1.0E-4F);
    }

    @Test
    void theArchetypeIsReadFromTheIdPathOnly() {
        float plain = Slash.of(new ItemStack(Items.IRON_SWORD), CROSS_SLASH).firstHit();
        // The namespace "katana" with a plain path leaves the hit unchanged, so a namespace alone
        // picks no archetype.
        assertEquals(plain, Slash.of(new ItemStack(Arena.weapon("katana", "iron_blade")), CROSS_SLASH).firstHit());
        // A path with no "iron_" prefix still gets the katana row's 1.22 factor.
        assertEquals(plain * 1.22F, Slash.of(new ItemStack(Arena.weapon("somemod", "nodachi")), CROSS_SLASH).firstHit(), 1.0E-4F);
    }

    /** Simply Swords' API lands the hit as its own, so the target keeps the game's 20 invulnerability ticks, not weapon arts' 4. */
    @Test
    void aSimplySwordsWeaponHitsThroughItsApiAndAnyOtherHitsDirectly() {
        // Each namespace gets a new arena and zombie, so health and invulnerability start from
        // scratch.
        for (String namespace : new String[] {"simplyswords", "somemod"}) {
            Arena arena = new Arena();
            arena.hold(new ItemStack(Arena.weapon(namespace, "iron_longsword")));
            arena.learn(SWORD_WAVE, 1);
            Zombie zombie = arena.zombie(0.0, 4.0);
            arena.attack();
            arena.tick(1);
            // Both routes must deal the same damage: 20 − 6 × 0.62 leaves 16.28 health.
            assertEquals(20.0F - 6.0F * 0.62F, zombie.getHealth(), 1.0E-4F);
            assertEquals(namespace.equals("simplyswords") ? 20 : 4, zombie.invulnerableTime);
        }
    }
}
