// Stand-in for Minecraft 1.21.1 (not the game): the data-driven registries, read from data/<ns>/<registry>/*.json on the classpath.
package net.minecraft.core;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Function;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.ClasspathResources;

public final class RegistryAccess implements HolderLookup.Provider {
    private final Map<ResourceKey<?>, HolderLookup.RegistryLookup<?>> lookups = new HashMap<>();

    /** Reads every data/<namespace>/<folder>/<path>.json of the classpath into the registry named by the key. */
    public <T> RegistryAccess load(ResourceKey<Registry<T>> registryKey, String folder, Function<JsonObject, T> decoder) {
        Map<ResourceKey<T>, Holder.Reference<T>> entries = new LinkedHashMap<>();
        // The game reads data-driven registries from data packs through codecs. Here only JSON on
        // the classpath is read, through the given decoder.
        ClasspathResources.find("data", "/" + folder + "/", ".json").forEach((path, text) -> {
            String[] parts = path.split("/", 4);
            String id = parts[3].substring(0, parts[3].length() - ".json".length());
            ResourceKey<T> key = ResourceKey.create(registryKey, ResourceLocation.fromNamespaceAndPath(parts[1], id));
            entries.put(key, new Holder.Reference<>(key, decoder.apply(JsonParser.parseString(text).getAsJsonObject())));
        });
        lookups.put(registryKey, new HolderLookup.RegistryLookup<>(entries));
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> HolderLookup.RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registryKey) {
        HolderLookup.RegistryLookup<?> lookup = lookups.get(registryKey);
        if (lookup == null) {
            throw new NoSuchElementException("Missing registry " + registryKey);
        }
        return (HolderLookup.RegistryLookup<T>) lookup;
    }
}
