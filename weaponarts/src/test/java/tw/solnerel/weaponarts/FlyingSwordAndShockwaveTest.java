/*
 * Checks the flying-sword formations and the shockwave by enchanting the held iron sword, sending
 * an attack intent and ticking the server. Damage is read from mob health or from the hits a
 * training dummy keeps. Cooldowns are pinned by timing a second attack one tick either side of the
 * limit.
 */
package tw.solnerel.weaponarts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tw.solnerel.weaponarts.enchantment.ModEnchantments.*;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.enchantment.Enchantment;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class FlyingSwordAndShockwaveTest {
    /**
     * Ordered so a test's formation index picks back, wings, ring or lock.
     */
    private static final List<ResourceKey<Enchantment>> FORMATIONS = List.of(FLYING_FORMATION_BACK, FLYING_FORMATION_WINGS, FLYING_FORMATION_RING, FLYING_FORMATION_LOCK);

    @ParameterizedTest
    @ValueSource(ints = {0, 1, 2, 3})
    void swordsOfEachFormationLaunchAndHurtAHostileMobButNotAPeacefulOne(int formation) {
        Arena arena = new Arena().learn(FLYING_SWORD_GOLD, 1).learn(FORMATIONS.get(formation), 1);
        Cow cow = arena.host.spawn(new Cow(arena.host.level), 0.0, 0.0, 4.0);
        Zombie zombie = arena.zombie(2.0, 9.0);
        arena.attack();
        // Twenty ticks in, no sword has reached the zombie at (2, 9); by tick 80 one has.
        arena.tick(20);
        assertEquals(20.0F, zombie.getHealth());
        arena.tick(60);
        assertTrue(zombie.getHealth() < 20.0F);
        // The cow is not hostile and keeps its full 10 health.
        assertEquals(10.0F, cow.getHealth());
    }

    @Test
    void shockwaveHurtsTheMobsAroundThePlayerWithinItsRadius() {
        Arena arena = new Arena().learn(SHOCKWAVE, 1);
        Zombie ahead = arena.zombie(0.0, 3.0);
        Zombie behind = arena.zombie(-2.0, -2.0);
        Zombie beyond = arena.zombie(0.0, 6.0);
        arena.attack();
        arena.tick(10);
        // The iron sword's 6 damage x 0.88 at level 1 gives 20 - 5.28 = 14.72; the zombie behind,
        // about 2.83 blocks away, takes the same, while the one 6 blocks ahead is out of reach.
        assertEquals(20.0F - 6.0F * 0.88F, ahead.getHealth(), 1.0E-4F);
        assertEquals(ahead.getHealth(), behind.getHealth());
        assertEquals(20.0F, beyond.getHealth());
    }

    /** Hits that land on a dummy ahead from an attack now and another attack the given ticks later. */
    @SafeVarargs
    private static int hitsFromTwoAttacks(int gap, ResourceKey<Enchantment>... skills) {
        Arena arena = new Arena();
        for (ResourceKey<Enchantment> skill : skills) {
            arena.learn(skill, 1);
        }
        Arena.Dummy dummy = arena.dummy(3.5);
        arena.attack();
        arena.tick(gap);
        arena.attack();
        // The 100 ticks let the later volley land before the hits are counted.
        arena.tick(100);
        return dummy.hits.size();
    }

    @Test
    void aFormationAloneLaunchesLevelOneGoldSwords() {
        int gold = hitsFromTwoAttacks(0, FLYING_SWORD_GOLD, FLYING_FORMATION_RING);
        assertTrue(gold > 0);
        // Equal counts show that a ring with no sword type gives the same swords as level-1 gold.
        assertEquals(gold, hitsFromTwoAttacks(0, FLYING_FORMATION_RING));
    }

    @Test
    void flyingSwordsWaitEightyTicksBetweenVolleys() {
        int one = hitsFromTwoAttacks(79, FLYING_SWORD_BLUE, FLYING_FORMATION_BACK);
        assertTrue(one > 0);
        // At gap 79 the second attack launches nothing; at 80 it fires a full second volley,
        // doubling the count.
        assertEquals(2 * one, hitsFromTwoAttacks(80, FLYING_SWORD_BLUE, FLYING_FORMATION_BACK));
    }

    @Test
    void shockwaveWaitsTwentyTicks() {
        assertEquals(1, hitsFromTwoAttacks(19, SHOCKWAVE));
        assertEquals(2, hitsFromTwoAttacks(20, SHOCKWAVE));
    }
}
