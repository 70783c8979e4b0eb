/*
 * Carries one formation aura visual to the client: a position, a direction vector, and duration,
 * level, color and formation as VarInts. ModNetworking registers it as clientbound and hands
 * decoded copies to ClientFormationAuraVisual.spawn. write and read must agree on field order.
 */
package tw.solnerel.weaponarts.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record FormationAuraPayload(
        double x,
        double y,
        double z,
        double dx,
        double dy,
        double dz,
        int duration,
        int level,
        int color,
        int formation
) implements CustomPacketPayload {
    public static final Type<FormationAuraPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("weaponarts", "formation_aura"));
    /**
     * ofMember pairs the instance writer with the static reader, and ModNetworking registers this
     * pair for TYPE.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FormationAuraPayload> STREAM_CODEC =
            StreamCodec.ofMember(FormationAuraPayload::write, FormationAuraPayload::read);

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVec3(new Vec3(this.x, this.y, this.z));
        buf.writeVec3(new Vec3(this.dx, this.dy, this.dz));
        buf.writeVarInt(this.duration);
        buf.writeVarInt(this.level);
        buf.writeVarInt(this.color);
        buf.writeVarInt(this.formation);
    }

    private static FormationAuraPayload read(RegistryFriendlyByteBuf buf) {
        Vec3 origin = buf.readVec3();
        // The second vector holds dx, dy and dz. The four VarInts follow in the order write emits
        // them.
        Vec3 dir = buf.readVec3();
        return new FormationAuraPayload(
                origin.x,
                origin.y,
                origin.z,
                dir.x,
                dir.y,
                dir.z,
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt()
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
