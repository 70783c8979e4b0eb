/*
 * Declares three client key bindings, defaulting to G, V and R, in one shared category. It
 * registers them when the mod event bus fires RegisterKeyMappingsEvent on the client.
 */
package tw.solnerel.weaponarts.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

@EventBusSubscriber(modid = "weaponarts", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ModKeyMappings {
    /**
     * Other client code can read these public instances; they only respond to input once
     * registered below.
     */
    public static final KeyMapping GOLDEN_BELL = new KeyMapping(
            "key.weaponarts.golden_bell",
            InputConstants.KEY_G,
            "key.categories.weaponarts"
    );

    public static final KeyMapping CYCLE_TECHNIQUE = new KeyMapping(
            "key.weaponarts.cycle_technique",
            InputConstants.KEY_V,
            "key.categories.weaponarts"
    );

    public static final KeyMapping GETSUGA_TENSHO = new KeyMapping(
            "key.weaponarts.getsuga_tensho",
            InputConstants.KEY_R,
            "key.categories.weaponarts"
    );

    private ModKeyMappings() {
    }

    /**
     * Each mapping is registered once here, and the subscriber runs only on the client
     * distribution.
     */
    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent event) {
        event.register(GOLDEN_BELL);
        event.register(CYCLE_TECHNIQUE);
        event.register(GETSUGA_TENSHO);
    }
}
