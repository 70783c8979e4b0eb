/*
 * Drives Golden Bell and Getsuga Tensho through their intent payloads and reads the player's last
 * chat message after each, so activation, refusal and cooldown are told apart by text. Damage
 * comes from a zombie beside the player striking once for 3. The bell's reduction is read from the
 * player's health and its reflection from the zombie's.
 */
package tw.solnerel.weaponarts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tw.solnerel.weaponarts.enchantment.ModEnchantments.GETSUGA_TENSHO;
import static tw.solnerel.weaponarts.enchantment.ModEnchantments.GOLDEN_BELL;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import tw.solnerel.weaponarts.network.GetsugaIntentPayload;
import tw.solnerel.weaponarts.network.GoldenBellIntentPayload;

class GoldenBellAndGetsugaTest {
    /** A zombie (3 attack damage) next to the player hits it; answers the zombie. */
    private static Zombie zombieHits(Arena arena) {
        Zombie zombie = arena.zombie(0.0, 1.0);
        zombie.doHurtTarget(arena.player);
        return zombie;
    }

    @Test
    void goldenBellFromTheOffhandReducesAHitAndReflectsPartOfIt() {
        Arena arena = new Arena();
        // The main-hand sword has no Golden Bell yet, so this first request is refused.
        arena.send(new GoldenBellIntentPayload());
        assertEquals("Your weapon does not know Golden Bell", arena.message());

        ItemStack offhand = new ItemStack(Items.IRON_SWORD);
        offhand.enchant(arena.enchantment(GOLDEN_BELL), 1);
        // The bell counts from the offhand too; the main-hand sword still lacks it.
        arena.player.setItemInHand(InteractionHand.OFF_HAND, offhand);
        arena.send(new GoldenBellIntentPayload());
        assertEquals("Golden Bell activated", arena.message());

        Zombie zombie = zombieHits(arena);
        // Level 1 cuts 45%: 3 x 0.55 = 1.65 taken, leaving 18.35.
        assertEquals(20.0F - 3.0F * 0.55F, arena.player.getHealth(), 1.0E-4F);
        assertTrue(zombie.getHealth() < 20.0F);
        assertEquals("Golden Bell reflected the attack", arena.message());

        arena.send(new GoldenBellIntentPayload());
        assertEquals("Golden Bell is on cooldown", arena.message());
    }

    @Test
    void goldenBellReductionAndReflectionGrowWithItsLevel() {
        float[] reduction = {0.45F, 0.60F, 0.72F};
        // Reflected damage is 1 at level 1, then 3 x 0.45 = 1.35 and 3 x 0.60 = 1.8.
        float[] reflected = {1.0F, 3.0F * 0.45F, 3.0F * 0.60F};
        for (int level = 1; level <= 3; level++) {
            // A fresh Arena for each level, so no cooldown carries over between levels.
            Arena arena = new Arena().learn(GOLDEN_BELL, level);
            arena.send(new GoldenBellIntentPayload());
            Zombie zombie = zombieHits(arena);
            assertEquals(20.0F - 3.0F * (1.0F - reduction[level - 1]), arena.player.getHealth(), 1.0E-4F);
            assertEquals(20.0F - reflected[level - 1], zombie.getHealth(), 1.0E-4F);
        }
    }

    @Test
    void goldenBellEndsAfterItsDurationAndReturnsAfterItsCooldown() {
        Arena arena = new Arena().learn(GOLDEN_BELL, 1);
        arena.send(new GoldenBellIntentPayload());
        arena.tick(59);
        // Tick 59 after activation, the bell still cuts the hit.
        zombieHits(arena);
        assertEquals(20.0F - 3.0F * 0.55F, arena.player.getHealth(), 1.0E-4F);
        arena.tick(1);
        // At tick 60 the bell is over: the full 3 lands and nothing is reflected, leaving 20 -
        // 1.65 - 3 = 15.35.
        Zombie late = zombieHits(arena);
        assertEquals(20.0F - 3.0F * 0.55F - 3.0F, arena.player.getHealth(), 1.0E-4F);
        assertEquals(20.0F, late.getHealth());

        arena.tick(179);
        arena.send(new GoldenBellIntentPayload());
        // 59 + 1 + 179 = 239 ticks since activation, still cooling; one more tick and it activates
        // again.
        assertEquals("Golden Bell is on cooldown", arena.message());
        arena.tick(1);
        arena.send(new GoldenBellIntentPayload());
        assertEquals("Golden Bell activated", arena.message());
    }

    @Test
    void getsugaTravelsForwardAndHurtsAMobInItsPath() {
        Arena arena = new Arena();
        arena.send(new GetsugaIntentPayload());
        assertEquals("Your weapon does not know Getsuga Tensho", arena.message());

        arena.learn(GETSUGA_TENSHO, 1);
        Zombie zombie = arena.zombie(0.0, 14.0);
        arena.send(new GetsugaIntentPayload());
        assertEquals("Getsuga Tensho!", arena.message());
        arena.tick(10);
        // The slash starts at the player and reaches the zombie 14 blocks ahead between tick 10
        // and tick 20.
        assertEquals(20.0F, zombie.getHealth());
        arena.tick(10);
        assertTrue(zombie.getHealth() < 20.0F);

        arena.send(new GetsugaIntentPayload());
        assertEquals("Getsuga Tensho is on cooldown", arena.message());
    }

    @Test
    void getsugaCooldownIsItsLevelsTicks() {
        Arena arena = new Arena().learn(GETSUGA_TENSHO, 3);
        arena.send(new GetsugaIntentPayload());
        arena.tick(139);
        arena.send(new GetsugaIntentPayload());
        // At level 3 the cooldown runs 140 ticks: refused at 139, cast at 140.
        assertEquals("Getsuga Tensho is on cooldown", arena.message());
        arena.tick(1);
        arena.send(new GetsugaIntentPayload());
        assertEquals("Getsuga Tensho!", arena.message());
    }
}
