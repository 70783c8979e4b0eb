/*
 * An empty serverbound signal. On receipt, ModNetworking calls
 * WeaponSkillManager.tryTriggerFromAttack for the sending player.
 */
package tw.solnerel.weaponarts.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AttackIntentPayload() implements CustomPacketPayload {
    public static final Type<AttackIntentPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("weaponarts", "attack_intent"));
    /**
     * unit writes no bytes and decodes to this one shared instance, which works because the record
     * holds no state.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AttackIntentPayload> STREAM_CODEC =
            StreamCodec.unit(new AttackIntentPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
