// Stand-in for Minecraft 1.21.1 (not the game): the client's view of the integrated server's level (the same entities).
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ServerLevel server) {
        super(server.registryAccess(), server.entities(), true);
    }
}
