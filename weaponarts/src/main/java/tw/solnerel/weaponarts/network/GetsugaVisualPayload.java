/*
 * Describes one getsuga visual: a cast id, a position, a direction vector, a lifetime, a level and
 * an impact flag. The encoding is a VarInt, two Vec3 values, two more VarInts and a boolean, and
 * read must follow that exact order.
 */
package tw.solnerel.weaponarts.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record GetsugaVisualPayload(int castId,
                                   double x,
                                   double y,
                                   double z,
                                   double dx,
                                   double dy,
                                   double dz,
                                   int life,
                                   int level,
                                   boolean impact) implements CustomPacketPayload {

    public static final Type<GetsugaVisualPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("weaponarts", "getsuga_visual"));
    public static final StreamCodec<RegistryFriendlyByteBuf, GetsugaVisualPayload> STREAM_CODEC =
            StreamCodec.ofMember(GetsugaVisualPayload::write, GetsugaVisualPayload::read);

    private void write(RegistryFriendlyByteBuf buffer) {
        // castId leads the stream, ahead of the vectors, unlike the other visual payloads in this
        // package, so read takes it first.
        buffer.writeVarInt(castId);
        buffer.writeVec3(new Vec3(x, y, z));
        buffer.writeVec3(new Vec3(dx, dy, dz));
        buffer.writeVarInt(life);
        buffer.writeVarInt(level);
        // writeBoolean uses one byte, which readBoolean takes back as the last field.
        buffer.writeBoolean(impact);
    }

    private static GetsugaVisualPayload read(RegistryFriendlyByteBuf buffer) {
        int castId = buffer.readVarInt();
        Vec3 pos = buffer.readVec3();
        Vec3 dir = buffer.readVec3();
        // The remaining reads evaluate left to right into life, level and impact, mirroring the
        // tail of write.
        return new GetsugaVisualPayload(castId, pos.x, pos.y, pos.z, dir.x, dir.y, dir.z,
                buffer.readVarInt(), buffer.readVarInt(), buffer.readBoolean());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
