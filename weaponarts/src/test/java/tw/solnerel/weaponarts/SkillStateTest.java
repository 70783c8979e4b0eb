/*
 * Checks two pieces of skill state: how long a mob stays invulnerable after a Weapon Arts hit, and
 * that stopping the server wipes every running skill and cooldown.
 */
package tw.solnerel.weaponarts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tw.solnerel.weaponarts.enchantment.ModEnchantments.*;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

import tw.solnerel.weaponarts.network.GetsugaIntentPayload;
import tw.solnerel.weaponarts.network.GoldenBellIntentPayload;
import tw.solnerel.weaponarts.registry.ModItems;

class SkillStateTest {
    @Test
    void aWeaponArtsHitLeavesFourInvulnerabilityTicks() {
        Arena arena = new Arena().learn(SWORD_WAVE, 1);
        Zombie zombie = arena.zombie(0.0, 4.0);
        arena.attack();
        arena.tick(1);
        assertTrue(zombie.getHealth() < 20.0F);
        assertEquals(4, zombie.invulnerableTime);
    }

    @Test
    void serverStoppedClearsEveryActiveSkillAndCooldown() {
        Arena arena = new Arena().learn(FLYING_SWORD_GOLD, 1).learn(FLYING_FORMATION_BACK, 1).learn(GOLDEN_BELL, 1).learn(GETSUGA_TENSHO, 1);
        ItemStack tome = new ItemStack(ModItems.CELESTIAL_HUNDRED_SWORD_TOME.get());
        arena.player.setItemInHand(InteractionHand.OFF_HAND, tome);
        Zombie zombie = arena.zombie(0.0, 9.0);
        arena.attack();
        arena.send(new GoldenBellIntentPayload());
        arena.send(new GetsugaIntentPayload());
        // Flying swords, Golden Bell, Getsuga and the tome are all started, putting each on
        // cooldown.
        tome.use(arena.host.level, arena.player, InteractionHand.OFF_HAND);

        arena.host.stopServer();
        arena.zombie(0.0, 1.0).doHurtTarget(arena.player);
        // The zombie's 3 damage lands in full, so the bell is gone.
        assertEquals(17.0F, arena.player.getHealth());
        arena.tick(60);
        // Sixty ticks pass with nothing reaching the zombie 9 blocks ahead, so the in-flight
        // skills were removed.
        assertEquals(20.0F, zombie.getHealth());

        arena.attack();
        // Volleys need 80 ticks between them, so a hit within 60 shows the flying-sword cooldown
        // was cleared; the casts below show the same for the others.
        arena.tick(60);
        assertTrue(zombie.getHealth() < 20.0F);
        arena.send(new GoldenBellIntentPayload());
        assertEquals("Golden Bell activated", arena.message());
        arena.send(new GetsugaIntentPayload());
        assertEquals("Getsuga Tensho!", arena.message());
        tome.use(arena.host.level, arena.player, InteractionHand.OFF_HAND);
        assertEquals("Celestial Hundred Swords!", arena.message());
    }
}
