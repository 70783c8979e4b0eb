/*
 * Tests the slash techniques, which fire a travelling wave on attack. Damage is checked against
 * WAVE, the level-1 sword wave from an iron sword, scaled by the combo stage each attack reaches.
 * Attack timing is built from tick gaps, so the combo window and the minimum gap between attacks
 * are pinned to the tick.
 */
package tw.solnerel.weaponarts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tw.solnerel.weaponarts.enchantment.ModEnchantments.*;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import tw.solnerel.weaponarts.network.CycleTechniqueIntentPayload;

class SlashAndComboTest {
    /**
     * Same order as the parameter indices 0 to 5.
     */
    private static final List<ResourceKey<Enchantment>> SLASHES = List.of(SWORD_WAVE, VERTICAL_WAVE, CROSS_SLASH, TWIN_SLASH, MOON_SLASH, RIFT_SLASH);
    /** A level-1 sword wave from an iron sword (6 attack damage): 6 x 0.62 at the first combo stage. */
    private static final float WAVE = 6.0F * 0.62F;

    @ParameterizedTest
    @ValueSource(ints = {0, 1, 2, 3, 4, 5})
    void selectedSlashSendsAWaveThatHurtsAZombieInItsPath(int technique) {
        Arena arena = new Arena().learn(SLASHES.get(technique), 1);
        Zombie zombie = arena.zombie(0.0, 7.0);
        arena.attack();
        arena.tick(1);
        // One tick in, the wave has not covered the 7 blocks; by tick 16 it has.
        assertEquals(20.0F, zombie.getHealth());
        arena.tick(15);
        assertTrue(zombie.getHealth() < 20.0F);
    }

    @Test
    void aWavePassesAnAllyByUntouchedAndHurtsTheZombieBehind() {
        Arena arena = new Arena().learn(SWORD_WAVE, 1);
        Zombie ally = arena.zombie(0.0, 3.0);
        Zombie zombie = arena.zombie(0.0, 6.0);
        // A player who counts the first zombie as an ally, as a teammate or a tamed pet is counted.
        ServerPlayer player = arena.host.spawn(new ServerPlayer(arena.host.level) {
            @Override
            public boolean isAlliedTo(Entity other) {
                return other == ally || super.isAlliedTo(other);
            }
        }, 0.0, 0.0, 0.0);
        // The new player gets the same sword stack, Arena's player is removed and the packet
        // sender points at the new one, so the attack comes from it.
        player.setItemInHand(InteractionHand.MAIN_HAND, arena.player.getMainHandItem());
        arena.player.discard();
        PacketDistributor.connectedPlayer = player;
        arena.attack();
        arena.tick(16);
        assertEquals(20.0F, ally.getHealth());
        // Zero motion shows the wave gave the ally no knockback either.
        assertEquals(0.0, ally.getDeltaMovement().length());
        assertTrue(zombie.getHealth() < 20.0F);
    }

    /** Attacks after each gap (0 = attack now) and answers the damage of every wave hit that landed on a dummy ahead. */
    private static List<Float> comboHits(Arena arena, int... gaps) {
        Arena.Dummy dummy = arena.dummy(4.0);
        for (int gap : gaps) {
            arena.tick(gap);
            arena.attack();
        }
        // Twelve more ticks let the last wave cross the 4 blocks before the hits are returned.
        arena.tick(12);
        return dummy.hits;
    }

    private static void assertStages(List<Float> hits, float... multipliers) {
        assertEquals(multipliers.length, hits.size(), hits.toString());
        for (int i = 0; i < multipliers.length; i++) {
            assertEquals(WAVE * multipliers[i], hits.get(i), 1.0E-4F, hits.toString());
        }
    }

    @Test
    void comboAdvancesUpToTheWindowEdgeAndRestartsPastIt() {
        // Attacks land at ticks 0, 22, 45 and 67: a 22-tick gap keeps the combo going (3.72 x
        // 1.08, about 4.02), and 23 restarts it at stage 1.
        List<Float> hits = comboHits(new Arena().learn(SWORD_WAVE, 1), 0, 22, 23, 22);
        assertStages(hits, 1.0F, 1.08F, 1.0F, 1.08F);
    }

    @Test
    void attacksInsideTheArchetypeGapAreIgnoredAndTheThirdStageNeedsFourMore() {
        Arena arena = new Arena();
        arena.hold(new ItemStack(Arena.weapon("somemod", "iron_greatsword")));
        // Attacks at 0, 9, 10, 32, 45, 46 and 68; those at 9 and 45 land nothing, as the
        // greatsword needs 10 ticks after stage 1 and 14 after stage 3 (1.38), and the one at 46
        // starts over at 1.0.
        List<Float> hits = comboHits(arena.learn(SWORD_WAVE, 1), 0, 9, 1, 22, 13, 1, 22);
        assertStages(hits, 1.0F, 1.08F, 1.38F, 1.0F, 1.08F);
    }

    @Test
    void cycleMovesToTheNextLearntTechnique() {
        Arena arena = new Arena().learn(SWORD_WAVE, 1).learn(VERTICAL_WAVE, 2).learn(TWIN_SLASH, 1);
        ItemStack learnt = arena.player.getMainHandItem();
        for (String name : List.of("Vertical Wave", "Twin Slash", "Sword Wave")) {
            arena.send(new CycleTechniqueIntentPayload());
            // Cycling wraps from the last learnt technique back to the first.
            assertEquals("Technique: " + name, arena.message());
        }

        // An empty hand and an unenchanted sword both report no techniques, and the learnt sword
        // resumes after Sword Wave.
        arena.hold(ItemStack.EMPTY);
        arena.send(new CycleTechniqueIntentPayload());
        assertEquals("This weapon knows no techniques", arena.message());
        arena.hold(learnt);
        arena.send(new CycleTechniqueIntentPayload());
        assertEquals("Technique: Vertical Wave", arena.message());
        arena.hold(new ItemStack(Items.IRON_SWORD));
        arena.send(new CycleTechniqueIntentPayload());
        assertEquals("This weapon knows no techniques", arena.message());
    }
}
