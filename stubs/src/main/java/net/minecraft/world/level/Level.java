// Stand-in for Minecraft 1.21.1 (not the game): a world without blocks that holds entities and a game time.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

public abstract class Level {
    protected final List<Entity> entities;
    private final RegistryAccess registryAccess;
    private final DamageSources damageSources = new DamageSources();
    private final boolean clientSide;
    public final List<SoundEvent> playedSounds = new ArrayList<>();
    protected long gameTime;

    protected Level(RegistryAccess registryAccess, List<Entity> entities, boolean clientSide) {
        this.registryAccess = registryAccess;
        this.entities = entities;
        this.clientSide = clientSide;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    public long getGameTime() {
        return gameTime;
    }

    /**
     * The entity is appended without the game's check for a duplicate UUID, so the same entity can
     * be listed twice.
     */
    public boolean addFreshEntity(Entity entity) {
        return entities.add(entity);
    }

    public Entity getEntity(int id) {
        for (Entity entity : entities) {
            if (entity.getId() == id) {
                return entity;
            }
        }
        return null;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(area) && predicate.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    /** The stand-in world has no blocks, so every ray misses at its end point. */
    public BlockHitResult clip(ClipContext context) {
        return BlockHitResult.miss(context.to());
    }

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.x() + 0.5, pos.y() + 0.5, pos.z() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        playSound(except, x, y, z, sound.value(), source, volume, pitch);
    }

    /**
     * The sound is only recorded, and the position, volume, pitch, source and excepted player are
     * ignored. The game plays the sound or sends it to nearby players.
     */
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playedSounds.add(sound);
    }
}
