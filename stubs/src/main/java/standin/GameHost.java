// The stand-in host (not the game): loads the mod as FML does and runs the integrated server and the client of
// single player in one process, over the stand-ins for Minecraft 1.21.1 and NeoForge 21.1.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.ClasspathResources;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AnvilUpdateEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class GameHost {
    private static IEventBus modBus;
    private static RegistryAccess registries;
    private static final List<Class<?>> MOD_CLASSES = new ArrayList<>();
    private static final List<KeyMapping> KEY_MAPPINGS = new ArrayList<>();
    private static final Map<ResourceKey<CreativeModeTab>, List<ItemStack>> TAB_CONTENTS = new LinkedHashMap<>();

    public final ServerLevel level;
    public final Minecraft minecraft = Minecraft.getInstance();

    private GameHost() {
        level = new ServerLevel(registries);
        minecraft.level = new ClientLevel(level);
        minecraft.player = null;
        minecraft.screen = null;
        PacketDistributor.connectedPlayer = null;
    }

    /**
     * Loads the mods once per process, then opens a new world with no one in it. The previous world's server stops,
     * and the client leaves it: a client tick without a level.
     */
    public static synchronized GameHost start() {
        if (modBus == null) {
            loadMods();
        } else {
            NeoForge.EVENT_BUS.post(new ServerStoppedEvent());
            Minecraft.getInstance().level = null;
            Minecraft.getInstance().player = null;
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
        return new GameHost();
    }

    private static void loadMods() {
        modBus = BusBuilder.builder().build();
        registries = new RegistryAccess().load(Registries.ENCHANTMENT, "enchantment", Enchantment::fromJson);
        ClasspathResources.walk("META-INF/neoforge.mods.toml", true, (path, file) -> {
            if (path.endsWith(".class") && !path.contains("-") && !path.startsWith("META-INF")) {
                try {
                    MOD_CLASSES.add(Class.forName(path.substring(0, path.length() - 6).replace('/', '.'), false, GameHost.class.getClassLoader()));
                } catch (ClassNotFoundException exception) {
                    throw new IllegalStateException(exception);
                }
            }
        });
        for (Class<?> type : MOD_CLASSES) {
            if (type.isAnnotationPresent(Mod.class)) {
                try {
                    // Only a public constructor that takes just the mod bus is used. NeoForge also
                    // accepts constructors that take the mod container or the Dist.
                    type.getConstructor(IEventBus.class).newInstance(modBus);
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException("Mod " + type.getName() + " failed to construct", exception);
                }
            }
        }
        for (Class<?> type : MOD_CLASSES) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber != null && List.of(subscriber.value()).contains(Dist.CLIENT)) {
                (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
            }
        }
        Items.bootstrap();
        // Only the item registry gets a RegisterEvent, while NeoForge posts one for each registry.
        modBus.post(new RegisterEvent(Registries.ITEM));
        modBus.post(new RegisterPayloadHandlersEvent());
        KEY_MAPPINGS.addAll(modBus.post(new RegisterKeyMappingsEvent()).getMappings());
        for (ResourceKey<CreativeModeTab> tab : CreativeModeTabs.ALL) {
            TAB_CONTENTS.put(tab, modBus.post(new BuildCreativeModeTabContentsEvent(tab)).getContents());
        }
    }

    public static List<KeyMapping> keyMappings() {
        return KEY_MAPPINGS;
    }

    public static Map<ResourceKey<CreativeModeTab>, List<ItemStack>> tabContents() {
        return TAB_CONTENTS;
    }

    public <T extends Entity> T spawn(T entity, double x, double y, double z) {
        entity.setPos(x, y, z);
        level.addFreshEntity(entity);
        return entity;
    }

    /** A player joins at the position: the server's player, and the local client's, which holds its connection. */
    public ServerPlayer join(double x, double y, double z) {
        ServerPlayer player = spawn(new ServerPlayer(level), x, y, z);
        minecraft.player = new LocalPlayer(minecraft.level);
        PacketDistributor.connectedPlayer = player;
        return player;
    }

    /** A key goes down and up again between two client ticks. */
    public void press(KeyMapping key) {
        KeyMapping.click(key.getDefaultKeyCode());
        KeyMapping.set(key.getDefaultKeyCode(), true);
        tickClient();
        KeyMapping.set(key.getDefaultKeyCode(), false);
    }

    /**
     * Only the Post tick events are posted, for both the server and the client. NeoForge also
     * posts Pre events before each tick.
     */
    public void tickServer() {
        level.tick();
        post(new ServerTickEvent.Post());
    }

    public void tickClient() {
        post(new ClientTickEvent.Post());
    }

    /** Ticks the server and then the client, count times. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            tickServer();
            tickClient();
        }
    }

    /** Draws one frame from the camera at the given position; each stage of the level gets its event. */
    public void renderFrame(Vec3 camera, float partialTick) {
        PoseStack poseStack = new PoseStack();
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
            post(new RenderLevelStageEvent(stage, poseStack, new Camera(camera), runsNormally -> partialTick));
            if (!poseStack.clear()) {
                throw new IllegalStateException("Unbalanced pose stack after " + stage);
            }
        }
    }

    /** Puts two stacks in an anvil, as the anvil menu does, and returns the event with the output and costs. */
    public AnvilUpdateEvent anvil(ServerPlayer player, ItemStack left, ItemStack right) {
        return post(new AnvilUpdateEvent(left, right, player));
    }

    public void stopServer() {
        post(new ServerStoppedEvent());
    }

    public <T extends Event> T post(T event) {
        return NeoForge.EVENT_BUS.post(event);
    }
}
