// Stand-in for Minecraft 1.21.1 (not the game): the server's level; each tick advances the game time and the entities.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    public int particleCount;

    public ServerLevel(RegistryAccess registryAccess) {
        super(registryAccess, new ArrayList<>(), false);
    }

    /** The entities, shared with the client's view of this level in the integrated server. */
    public List<Entity> entities() {
        return entities;
    }

    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
            double xDist, double yDist, double zDist, double speed) {
        particleCount += count;
        return players().size();
    }

    public void tick() {
        gameTime++;
        for (Entity entity : List.copyOf(entities)) {
            entity.tick();
        }
        entities.removeIf(entity -> entity.isRemoved() && !(entity instanceof ServerPlayer));
    }
}
