// Stand-in for NeoForge 21.1 (not the game): collects entries and registers them when the mod bus posts the registry's RegisterEvent.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;

public abstract class DeferredRegister {
    private DeferredRegister() {
    }

    public static Items createItems(String namespace) {
        return new Items(namespace);
    }

    public static final class Items {
        private final String namespace;
        private final Map<DeferredItem<? extends Item>, Supplier<? extends Item>> entries = new LinkedHashMap<>();

        private Items(String namespace) {
            this.namespace = namespace;
        }

        public <I extends Item> DeferredItem<I> register(String name, Supplier<? extends I> factory) {
            DeferredItem<I> holder = new DeferredItem<>(ResourceLocation.fromNamespaceAndPath(namespace, name));
            // Names are not checked here: a repeated name adds a second entry, where NeoForge
            // throws IllegalArgumentException for a duplicate registration.
            entries.put(holder, factory);
            return holder;
        }

        public void register(IEventBus modBus) {
            modBus.addListener(RegisterEvent.class, event -> {
                if (event.getRegistryKey().equals(Registries.ITEM)) {
                    entries.forEach(this::bind);
                }
            });
        }

        @SuppressWarnings("unchecked")
        private <I extends Item> void bind(DeferredItem<I> holder, Supplier<? extends Item> factory) {
            holder.bind(BuiltInRegistries.ITEM.register(holder.getId(), (I) factory.get()));
        }
    }
}
