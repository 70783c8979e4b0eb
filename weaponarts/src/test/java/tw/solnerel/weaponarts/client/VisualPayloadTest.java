/*
 * Casts each skill through ClientFixture and checks what the following frames draw: vertex counts,
 * where the last mesh or item sits in the world, how many items are drawn, and for how many ticks
 * drawing continues. assertDrawsFor(n) expects n non-empty frames, one now and one after each of
 * the next n − 1 ticks, then an empty frame after n ticks.
 */
package tw.solnerel.weaponarts.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferUploader;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/**
 * A skill cast on the server sends its visuals to the client through the registered handlers; each draws in the
 * frames that follow (AFTER_PARTICLES) and is gone once its life is over.
 */
class VisualPayloadTest {
    @Test
    void swordWaveDrawsForItsTenTicks() {
        ClientFixture fixture = new ClientFixture("sword_wave_rune");
        // The attack press casts the inscribed wave; no zombie is needed for it to draw.
        fixture.host.press(fixture.host.minecraft.options.keyAttack);
        fixture.assertDrawsFor(10);
    }

    @Test
    void slashImpactShowsWhereTheWaveHitTheZombie() {
        ClientFixture fixture = new ClientFixture("sword_wave_rune");
        // The zombie stands 3 ahead on the look axis, squarely in the wave's path.
        Zombie zombie = fixture.zombie(0.0, 3.0);
        // The expected impact point is 0.55 of the zombie's height above its feet.
        Vec3 hit = zombie.position().add(0.0, zombie.getBbHeight() * 0.55, 0.0);
        fixture.host.press(fixture.host.minecraft.options.keyAttack);

        // After 10 ticks the wave's own drawing has ended, as the previous test shows, so anything
        // still drawn belongs to the impact.
        fixture.host.tick(10);
        assertTrue(fixture.frame() > 0, "the wave is gone; its impact stays");
        assertTrue(fixture.lastMesh().stream().allMatch(vertex -> vertex.distanceTo(hit) < 3.0));
        // The impact then lasts for 8 more ticks.
        fixture.assertDrawsFor(8);
    }

    @Test
    void flyingSwordsFlyAsSwordItemsOverTheirFormationAura() {
        ClientFixture fixture = new ClientFixture("flying_sword_gold_rune");
        fixture.host.press(fixture.host.minecraft.options.keyAttack);

        fixture.host.tick(1);
        // This vertex count includes the aura, which gives the later frame a baseline to compare
        // against.
        long withAura = fixture.frame();
        assertEquals(12, fixture.items);
        assertEquals(OverlayTexture.NO_OVERLAY, fixture.host.minecraft.getItemRenderer().lastOverlay, "not tinted red");
        fixture.host.tick(37);
        // After 38 ticks in total, fewer vertices are drawn, yet the same 12 sword items remain.
        assertTrue(fixture.frame() < withAura, "the aura's 38 ticks are over");
        assertEquals(12, fixture.items);
        // By tick 47 the swords are gone as well, so the frame draws neither vertices nor items.
        fixture.host.tick(9);
        assertEquals(0, fixture.frame());
        assertEquals(0, fixture.items);
    }

    @Test
    void goldenBellDrawsOnThePlayerItNames() {
        ClientFixture fixture = new ClientFixture("golden_bell_rune");
        fixture.host.press(ModKeyMappings.GOLDEN_BELL);

        fixture.host.tick(1);
        // The player is moved after the cast; the mesh then has to sit near the new position,
        // which shows the bell follows the named player instead of staying where it was cast.
        fixture.player.setPos(10.0, 0.0, 0.0);
        assertTrue(fixture.frame() > 0);
        assertTrue(fixture.lastMesh().stream().allMatch(vertex -> vertex.distanceTo(fixture.player.position()) < 4.0));
        fixture.assertDrawsFor(59);
    }

    @Test
    void getsugaDrawsItsTexturedCrescentThenItsBurst() {
        ClientFixture fixture = new ClientFixture("getsuga_tensho_rune");
        fixture.host.press(ModKeyMappings.GETSUGA_TENSHO);

        // No tick has passed: the crescent draws in the very frame after the key press.
        assertTrue(fixture.frame() > 0);
        assertTrue(BufferUploader.lastDrawn.format().hasUv(), "the crescent's sprite");
        // After 25 ticks the crescent has given way to its burst, which is drawn without texture
        // coordinates.
        fixture.host.tick(25);
        assertTrue(fixture.frame() > 0, "the burst where the wave ended");
        assertFalse(BufferUploader.lastDrawn.format().hasUv());
        fixture.assertDrawsFor(16);
    }

    @Test
    void hundredSwordsDrawTheirArrayFormationAndFinisherThenGo() {
        // No runes are needed, since the tome alone starts the cast.
        ClientFixture fixture = new ClientFixture();
        fixture.use("celestial_hundred_sword_tome");
        // The target is 64 blocks ahead of the player's eyes along +z, the direction the player
        // looks.
        Vec3 target = fixture.player.getEyePosition().add(0.0, 0.0, 64.0);

        fixture.host.tick(1);
        assertTrue(fixture.frame() > 0);
        assertTrue(fixture.items > 0, "the array's swords");
        assertEquals(OverlayTexture.NO_OVERLAY, fixture.host.minecraft.getItemRenderer().lastOverlay, "not tinted red");
        assertTrue(fixture.lastMesh().stream().anyMatch(vertex -> vertex.distanceTo(target) < 5.0), "the spectacle marks the target");
        fixture.host.tick(1);
        fixture.frame();
        // On the second tick the formation reaches negative z, behind a player who faces +z.
        assertTrue(fixture.lastMesh().stream().anyMatch(vertex -> vertex.z < -5.0), "the expanded formation spreads behind the caster");
        // The whole spectacle, including the finisher, keeps drawing for 167 more ticks and then
        // stops.
        fixture.assertDrawsFor(167);
    }
}
