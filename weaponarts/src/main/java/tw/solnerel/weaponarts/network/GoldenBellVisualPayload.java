/*
 * Ties a golden bell visual to an entity by its numeric id, along with a duration and a level. All
 * three travel as VarInts in declaration order.
 */
package tw.solnerel.weaponarts.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record GoldenBellVisualPayload(int entityId,
                                      int duration,
                                      int level) implements CustomPacketPayload {
    public static final Type<GoldenBellVisualPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("weaponarts", "golden_bell_visual"));

    /**
     * ofMember pairs the instance method write with the static read to build the codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GoldenBellVisualPayload> STREAM_CODEC =
            StreamCodec.ofMember(GoldenBellVisualPayload::write, GoldenBellVisualPayload::read);

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(entityId);
        buffer.writeVarInt(duration);
        buffer.writeVarInt(level);
    }

    private static GoldenBellVisualPayload read(RegistryFriendlyByteBuf buffer) {
        // Constructor arguments evaluate left to right, so the three reads fill entityId, duration
        // and level in the order write put them.
        return new GoldenBellVisualPayload(buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
