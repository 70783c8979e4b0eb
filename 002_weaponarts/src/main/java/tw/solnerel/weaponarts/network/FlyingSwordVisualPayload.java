/*
 * Carries one flying sword visual from server to client: a start position, a delta vector and six
 * integer settings. write and read form the wire codec and must keep the same order: both vectors
 * first, then life, delay, level, color, index and formation as VarInts. ModNetworking registers
 * it as clientbound and passes each decoded payload to ClientFlyingSwordVisual.spawn.
 */
package tw.solnerel.weaponarts.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record FlyingSwordVisualPayload(
        double x,
        double y,
        double z,
        double dx,
        double dy,
        double dz,
        int life,
        int delay,
        int level,
        int color,
        int index,
        int formation
) implements CustomPacketPayload {
    /**
     * These are two groups of named integer codes, each starting at zero. Any int round-trips
     * through the codec whether or not it matches one of them.
     */
    public static final int GOLD = 0;
    public static final int BLUE = 1;
    public static final int VOID = 2;
    public static final int FORMATION_BACK = 0;
    public static final int FORMATION_WINGS = 1;
    public static final int FORMATION_RING = 2;
    public static final int FORMATION_LOCK = 3;

    /**
     * Channel id weaponarts:flying_sword_visual. The same TYPE must be registered on both sides
     * for the payload to be recognised.
     */
    public static final Type<FlyingSwordVisualPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("weaponarts", "flying_sword_visual"));
    public static final StreamCodec<RegistryFriendlyByteBuf, FlyingSwordVisualPayload> STREAM_CODEC =
            StreamCodec.ofMember(FlyingSwordVisualPayload::write, FlyingSwordVisualPayload::read);

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVec3(new Vec3(this.x, this.y, this.z));
        buf.writeVec3(new Vec3(this.dx, this.dy, this.dz));
        buf.writeVarInt(this.life);
        buf.writeVarInt(this.delay);
        buf.writeVarInt(this.level);
        buf.writeVarInt(this.color);
        buf.writeVarInt(this.index);
        buf.writeVarInt(this.formation);
    }

    private static FlyingSwordVisualPayload read(RegistryFriendlyByteBuf buf) {
        // Read order mirrors write: origin vector, then delta vector, then the VarInts in
        // declaration order.
        Vec3 origin = buf.readVec3();
        Vec3 delta = buf.readVec3();
        return new FlyingSwordVisualPayload(
                origin.x,
                origin.y,
                origin.z,
                delta.x,
                delta.y,
                delta.z,
                buf.readVarInt(),
                buf.readVarInt(),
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
