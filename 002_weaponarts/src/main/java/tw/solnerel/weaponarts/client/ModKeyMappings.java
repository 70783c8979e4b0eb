/*
 * Creates a client-only key mapping on G under the weaponarts category and registers it when the
 * mod event bus fires the key-registration event.
 */
package tw.solnerel.weaponarts.client;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "weaponarts", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ModKeyMappings {
    public static final KeyMapping GOLDEN_BELL = new KeyMapping(
            "key.weaponarts.golden_bell",
            GLFW.GLFW_KEY_G,
            "key.categories.weaponarts"
    );

    private ModKeyMappings() {
    }

    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent event) {
        // The mapping must be registered here to appear in the controls menu and receive key
        // state.
        event.register(GOLDEN_BELL);
    }
}
