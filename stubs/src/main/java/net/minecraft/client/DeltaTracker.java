// Stand-in for Minecraft 1.21.1 (not the game): how far a frame lies between two ticks.
package net.minecraft.client;

@FunctionalInterface
public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
