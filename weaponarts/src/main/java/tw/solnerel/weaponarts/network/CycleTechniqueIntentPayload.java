/*
 * Signals an intent to cycle techniques without carrying any data. The unit codec writes no bytes,
 * and decoding always returns the one instance it was built with, so the type id alone identifies
 * the message.
 */
package tw.solnerel.weaponarts.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CycleTechniqueIntentPayload() implements CustomPacketPayload {
    public static final Type<CycleTechniqueIntentPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("weaponarts", "cycle_technique_intent"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CycleTechniqueIntentPayload> STREAM_CODEC =
            StreamCodec.unit(new CycleTechniqueIntentPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
