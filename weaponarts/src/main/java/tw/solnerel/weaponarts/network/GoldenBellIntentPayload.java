/*
 * An empty serverbound signal. On receipt, ModNetworking calls
 * WeaponSkillManager.tryActivateGoldenBell for the sending player.
 */
package tw.solnerel.weaponarts.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record GoldenBellIntentPayload() implements CustomPacketPayload {
    public static final Type<GoldenBellIntentPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("weaponarts", "golden_bell_intent"));
    /**
     * unit sends nothing on the wire, and every decode yields this one instance, since an empty
     * record has no state to carry.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GoldenBellIntentPayload> STREAM_CODEC =
            StreamCodec.unit(new GoldenBellIntentPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
