// Stand-in for Minecraft 1.21.1 (not the game): a player (20 health, 1 attack damage plus the held sword's).
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Abilities abilities = new Abilities();
    private Component lastMessage;

    protected Player(Level level) {
        super(level, 0.6F, 1.8F, 20.0F, 1.0F);
    }

    public Abilities getAbilities() {
        return abilities;
    }

    /** Shows a message in the chat or above the hotbar; the stand-in keeps the last one. */
    public void displayClientMessage(Component message, boolean actionBar) {
        lastMessage = message;
    }

    public Component getLastMessage() {
        return lastMessage;
    }
}
