/*
 * Carries a slash impact effect from server to client as a position, a direction, a style code and
 * a level. write sends the two vectors, then style and level as VarInts, and read takes them back
 * in that order.
 */
package tw.solnerel.weaponarts.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record SlashImpactVisualPayload(
        double x,
        double y,
        double z,
        double dx,
        double dy,
        double dz,
        int style,
        int level
) implements CustomPacketPayload {
    public static final Type<SlashImpactVisualPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("weaponarts", "slash_impact_visual")
    );

    /**
     * read must mirror write: two Vec3 values, then style, then level. In the constructor call the
     * first readVarInt fills style because Java evaluates arguments left to right.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SlashImpactVisualPayload> STREAM_CODEC = StreamCodec.ofMember(
            SlashImpactVisualPayload::write,
            SlashImpactVisualPayload::read
    );

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVec3(new Vec3(x, y, z));
        buf.writeVec3(new Vec3(dx, dy, dz));
        buf.writeVarInt(style);
        buf.writeVarInt(level);
    }

    private static SlashImpactVisualPayload read(RegistryFriendlyByteBuf buf) {
        Vec3 pos = buf.readVec3();
        Vec3 dir = buf.readVec3();
        return new SlashImpactVisualPayload(pos.x, pos.y, pos.z, dir.x, dir.y, dir.z, buf.readVarInt(), buf.readVarInt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
