package tw.solnerel.weaponarts.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.GameHost;
import tw.solnerel.weaponarts.network.HundredSwordVisualPayload;

/** The finisher of a hundred-sword cast: its launch, flight and impact packets drive one finisher cast on the client. */
class HundredSwordFinisherTest {
    private static final ResourceLocation ID = HundredSwordVisualPayload.TYPE.id();
    /**
     * Shared by all tests here; each cast clears it first.
     */
    private static final List<HundredSwordVisualPayload> RECEIVED = new ArrayList<>();
    private static PayloadRegistrar.Registration<?> registered;

    /** Notes each hundred-sword payload that reaches the client, then hands it to the mod's handler. */
    @BeforeAll
    @SuppressWarnings("unchecked")
    static void listenOnTheWire() {
        // Must come before the lookup below, or there is no registration to wrap.
        GameHost.start(); // loads the mod, which registers its payloads
        var handler = (PayloadRegistrar.Registration<HundredSwordVisualPayload>) PayloadRegistrar.REGISTERED.get(ID);
        registered = handler;
        // Same version and codec; only the handler changes, noting the payload before the mod's
        // handler runs.
        PayloadRegistrar.REGISTERED.put(ID, new PayloadRegistrar.Registration<HundredSwordVisualPayload>(handler.version(), handler.codec(),
                (payload, context) -> {
                    RECEIVED.add(payload);
                    handler.handler().handle(payload, context);
                }, false));
    }

    @AfterAll
    static void stopListening() {
        // Puts back the mod's own registration so later tests do not record into this list.
        PayloadRegistrar.REGISTERED.put(ID, registered);
    }

    private static HundredSwordVisualPayload last() {
        // Fails with an index error if no payload has arrived.
        return RECEIVED.get(RECEIVED.size() - 1);
    }

    private static Vec3 point(HundredSwordVisualPayload payload) {
        return new Vec3(payload.tx(), payload.ty(), payload.tz());
    }

    /**
     * A tome cast with no one ahead, seen from far above at the end of each tick, until the finisher launches; the
     * fixture's items are then those of the array's swords, drawn just before the launch.
     */
    private static ClientFixture castUntilTheFinisherLaunches() {
        ClientFixture fixture = new ClientFixture();
        fixture.camera = new Vec3(0.0, 60.0, 0.0);
        fixture.partialTick = 1.0F;
        RECEIVED.clear();
        fixture.use("celestial_hundred_sword_tome");
        // The frame after tick 111 draws the array just before the launch on tick 112.
        fixture.host.tick(111);
        fixture.frame();
        fixture.host.tick(1);
        // A finisher payload with positive life is the launch; negative life marks the flight, and
        // 0 the impact.
        assertTrue(last().finisher() && last().life() > 0, "launched");
        return fixture;
    }

    /** Ticks until the impact packet arrives. */
    private static void tickUntilTheImpact(ClientFixture fixture, Runnable eachTick) {
        // Capped at 60 ticks, so an impact that never comes fails the assertion below instead of
        // looping on.
        for (int tick = 0; tick < 60 && last().life() != 0; tick++) {
            fixture.host.tick(1);
            eachTick.run();
        }
        assertEquals(0, last().life(), "no impact");
    }

    @Test
    void launchFlightAndImpactPacketsDriveOneFinisherCastWhoseSwordFollowsTheFlight() {
        ClientFixture fixture = castUntilTheFinisherLaunches();
        int array = fixture.items;
        List<Vec3> flight = new ArrayList<>();

        tickUntilTheImpact(fixture, () -> {
            fixture.frame();
            // While the sword flies, one item more than the array; on the impact frame, the array
            // alone.
            assertEquals(last().life() == 0 ? array : array + 1, fixture.items, "the array and, until it strikes, one finisher sword");
            if (last().life() < 0) {
                assertTrue(fixture.lastItem().distanceTo(point(last())) < 1.0E-3, "the sword where the flight is");
                flight.add(point(last()));
            }
        });
        // The flight spans more than 10 ticks of packets.
        assertTrue(flight.size() > 10);
    }

    @Test
    void theImpactShowsWhereTheSwordStrikesShortOfItsTarget() {
        ClientFixture fixture = castUntilTheFinisherLaunches();
        // The zombie appears 11 ticks after the launch, 15 ahead on the sword's path to the point
        // 64 ahead.
        fixture.host.tick(11);
        Zombie zombie = fixture.zombie(0.0, 15.0); // steps into the path as the charged sword sets off for the point 64 ahead

        tickUntilTheImpact(fixture, () -> { });
        Vec3 impact = point(last());
        // The sword strikes the zombie's body at 0.55 of its height, not the target point.
        assertTrue(impact.distanceTo(zombie.position().add(0.0, zombie.getBbHeight() * 0.55, 0.0)) < 1.0E-6);
        fixture.frame();
        assertTrue(fixture.lastMesh().stream().anyMatch(vertex -> vertex.distanceTo(impact) < 2.0));
    }
}
