/*
 * Drives the client's key mappings through ClientFixture and checks the server-side effects: sweep
 * sounds played in the level, and the chat messages sent back to the player. Sweeps are counted
 * over the level's whole sound history, so counts add up within a test.
 */
package tw.solnerel.weaponarts.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/** Keys seen on the client tick send their intents through the registered payloads to the server's skills. */
class ClientInputTest {
    /** Each sword wave the server casts plays one sweep. */
    private static long sweeps(ClientFixture fixture) {
        // The count is cumulative from the start of the fixture, not from the last call.
        return fixture.host.level.playedSounds.stream().filter(sound -> sound == SoundEvents.PLAYER_ATTACK_SWEEP).count();
    }

    @Test
    void anAttackPressSendsOneIntentHoweverLongTheKeyIsHeld() {
        ClientFixture fixture = new ClientFixture("sword_wave_rune");
        Zombie zombie = fixture.zombie(0.0, 3.0);
        KeyMapping attack = fixture.host.minecraft.options.keyAttack;

        // The click registers one press, and the key then stays held for 30 ticks; a held key must
        // not resend the intent.
        KeyMapping.click(attack.getDefaultKeyCode());
        KeyMapping.set(attack.getDefaultKeyCode(), true);
        fixture.host.tick(30);
        KeyMapping.set(attack.getDefaultKeyCode(), false);
        fixture.host.tick(1);
        // Exactly one sweep after 31 ticks shows that holding the key did not repeat the attack.
        assertEquals(1, sweeps(fixture));
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());

        // After the release, a fresh press counts again, which brings the total to 2.
        fixture.host.press(attack);
        assertEquals(2, sweeps(fixture));
    }

    @Test
    void anAttackPressWhileAScreenIsOpenSendsAndDrawsNothing() {
        ClientFixture fixture = new ClientFixture("sword_wave_rune");
        // Any open screen must block the attack intent.
        fixture.host.minecraft.screen = new Screen();

        fixture.host.press(fixture.host.minecraft.options.keyAttack);
        fixture.host.tick(1);
        assertEquals(0, sweeps(fixture));
        // Nothing was cast, so no wave visual is drawn either.
        assertEquals(0, fixture.frame());
    }

    @Test
    void goldenBellCycleAndGetsugaKeysEachSendTheirIntent() {
        // All four runes are inscribed so that each key has a skill, and cycling has more than one
        // technique to choose from.
        ClientFixture fixture = new ClientFixture("golden_bell_rune", "getsuga_tensho_rune", "sword_wave_rune", "cross_slash_rune");

        fixture.host.press(ModKeyMappings.GOLDEN_BELL);
        assertEquals("Golden Bell activated", fixture.player.getLastMessage().getString());
        fixture.host.press(ModKeyMappings.CYCLE_TECHNIQUE);
        // One cycle press must land on Cross Slash.
        assertEquals("Technique: Cross Slash", fixture.player.getLastMessage().getString());
        fixture.host.press(ModKeyMappings.GETSUGA_TENSHO);
        assertEquals("Getsuga Tensho!", fixture.player.getLastMessage().getString());
    }
}
