// Stand-in for NeoForge 21.1 (not the game): sends payloads between the client and the integrated server of one process.
// Each payload goes through its registered codec into bytes and back before its handler runs.
package net.neoforged.neoforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    /** The server player whose connection the local client holds; set by the host when the player joins. */
    public static ServerPlayer connectedPlayer;

    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (connectedPlayer == null) {
            throw new IllegalStateException("The client is not connected");
        }
        deliver(payload, true, connectedPlayer);
        for (CustomPacketPayload next : payloads) {
            deliver(next, true, connectedPlayer);
        }
    }

    public static void sendToPlayersNear(ServerLevel level, ServerPlayer excluded, double x, double y, double z, double radius,
            CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : level.players()) {
            // Only the locally connected player can receive the payload, delivered to the client's
            // player. The game sends it to every player in range.
            if (player != excluded && player == connectedPlayer && player.distanceToSqr(new net.minecraft.world.phys.Vec3(x, y, z)) < radius * radius) {
                deliver(payload, false, Minecraft.getInstance().player);
                for (CustomPacketPayload next : payloads) {
                    deliver(next, false, Minecraft.getInstance().player);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(T payload, boolean toServer, Player receiver) {
        PayloadRegistrar.Registration<T> registration = (PayloadRegistrar.Registration<T>) PayloadRegistrar.REGISTERED.get(payload.type().id());
        if (registration == null || registration.toServer() != toServer) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to the " + (toServer ? "server" : "client"));
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        registration.codec().encode(buffer, payload);
        T decoded = registration.codec().decode(buffer);
        if (buffer.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + payload.type().id() + " left " + buffer.readableBytes() + " bytes unread");
        }
        registration.handler().handle(decoded, new IPayloadContext() {
            @Override
            public Player player() {
                return receiver;
            }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                // The task runs at once on the calling thread, where the game queues it for the
                // receiving side's main thread.
                return CompletableFuture.runAsync(task, Runnable::run);
            }
        });
    }
}
