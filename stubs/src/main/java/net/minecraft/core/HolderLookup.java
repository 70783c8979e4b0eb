// Stand-in for Minecraft 1.21.1 (not the game): looks up registered values by key.
package net.minecraft.core;

import java.util.Map;
import java.util.NoSuchElementException;

import net.minecraft.resources.ResourceKey;

public interface HolderLookup {
    interface Provider {
        <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registryKey);
    }

    final class RegistryLookup<T> {
        private final Map<ResourceKey<T>, Holder.Reference<T>> entries;

        public RegistryLookup(Map<ResourceKey<T>, Holder.Reference<T>> entries) {
            this.entries = entries;
        }

        /**
         * A missing key throws NoSuchElementException here, where the game's getOrThrow throws
         * IllegalStateException.
         */
        public Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
            Holder.Reference<T> holder = entries.get(key);
            if (holder == null) {
                throw new NoSuchElementException("Missing element " + key);
            }
            return holder;
        }
    }
}
