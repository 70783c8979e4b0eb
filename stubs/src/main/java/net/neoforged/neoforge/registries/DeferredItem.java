// Stand-in for NeoForge 21.1 (not the game): an item that a DeferredRegister creates when registration runs.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class DeferredItem<T extends Item> implements Supplier<T> {
    private final ResourceLocation id;
    /**
     * Filled only by bind(); NeoForge's holder looks its key up in the registry instead.
     */
    private T value;

    DeferredItem(ResourceLocation id) {
        this.id = id;
    }

    void bind(T value) {
        this.value = value;
    }

    @Override
    public T get() {
        if (value == null) {
            throw new IllegalStateException("Registry object not present: " + id);
        }
        return value;
    }

    public ResourceLocation getId() {
        return id;
    }

    public ItemStack toStack() {
        return new ItemStack(get());
    }
}
