// Stand-in for Minecraft 1.21.1 (not the game): an enchantment, as read from data/<ns>/enchantment/<id>.json.
package net.minecraft.world.item.enchantment;

import com.google.gson.JsonObject;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;

public final class Enchantment {
    private final String descriptionKey;
    private final int maxLevel;

    private Enchantment(String descriptionKey, int maxLevel) {
        this.descriptionKey = descriptionKey;
        this.maxLevel = maxLevel;
    }

    public static Enchantment fromJson(JsonObject json) {
        return new Enchantment(json.getAsJsonObject("description").get("translate").getAsString(), json.get("max_level").getAsInt());
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    /**
     * Unlike the game, which colours curses red and other enchantments gray, this stub gives the
     * name no style.
     */
    public static Component getFullname(Holder<Enchantment> enchantment, int level) {
        Component name = Component.translatable(enchantment.value().descriptionKey);
        if (level != 1 || enchantment.value().getMaxLevel() != 1) {
            name.append(Component.translatable(" %s", Component.translatable("enchantment.level." + level)));
        }
        return name;
    }
}
