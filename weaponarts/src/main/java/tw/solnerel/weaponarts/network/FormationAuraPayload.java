/*
 * Sends the parameters of one formation aura: a position, a direction, a duration, a level, a
 * colour and a formation code. The codec writes two Vec3 values and then four VarInts, and read
 * must consume them in that same sequence.
 */
package tw.solnerel.weaponarts.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** 陣法光圈的視覺同步封包。 */
public record FormationAuraPayload(double x,
                                   double y,
                                   double z,
                                   double dx,
                                   double dy,
                                   double dz,
                                   int duration,
                                   int level,
                                   int color,
                                   int formation) implements CustomPacketPayload {
    public static final Type<FormationAuraPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("weaponarts", "formation_aura"));
    public static final StreamCodec<RegistryFriendlyByteBuf, FormationAuraPayload> STREAM_CODEC =
            StreamCodec.ofMember(FormationAuraPayload::write, FormationAuraPayload::read);

    /**
     * The order here is the wire format; a new field has to be appended in write and read back at
     * the same point in read.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVec3(new Vec3(x, y, z));
        buffer.writeVec3(new Vec3(dx, dy, dz));
        buffer.writeVarInt(duration);
        buffer.writeVarInt(level);
        buffer.writeVarInt(color);
        buffer.writeVarInt(formation);
    }

    private static FormationAuraPayload read(RegistryFriendlyByteBuf buffer) {
        Vec3 pos = buffer.readVec3();
        Vec3 dir = buffer.readVec3();
        // Arguments evaluate left to right, so the four VarInts fill duration, level, color and
        // formation in write order.
        return new FormationAuraPayload(pos.x, pos.y, pos.z, dir.x, dir.y, dir.z,
                buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
