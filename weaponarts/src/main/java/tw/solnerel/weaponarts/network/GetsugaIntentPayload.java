/*
 * Marks a getsuga intent as a packet with no fields. Its unit codec sends nothing beyond the type
 * id weaponarts:getsuga_intent and decodes to a single shared instance.
 */
package tw.solnerel.weaponarts.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record GetsugaIntentPayload() implements CustomPacketPayload {
    public static final Type<GetsugaIntentPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("weaponarts", "getsuga_intent"));
    public static final StreamCodec<RegistryFriendlyByteBuf, GetsugaIntentPayload> STREAM_CODEC =
            StreamCodec.unit(new GetsugaIntentPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
