/*
 * Describes one flying sword to draw: position, direction vector, lifetime, start delay, level,
 * colour and formation codes, a slot index and the owning entity's id. write and read form the
 * stream codec and must agree on order: two Vec3 values, then seven VarInts. Moving a field on one
 * side only shifts every later value on decode.
 */
package tw.solnerel.weaponarts.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record FlyingSwordVisualPayload(double x,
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
                                       int formation,
                                       int ownerEntityId) implements CustomPacketPayload {
    /**
     * Codes for the color field; other values still encode, because the codec does no range check.
     */
    public static final int GOLD = 0;
    public static final int BLUE = 1;
    public static final int VOID = 2;

    // 陣法種類。
    public static final int FORMATION_BACK = 0;
    public static final int FORMATION_WINGS = 1;
    public static final int FORMATION_RING = 2;
    public static final int FORMATION_LOCK = 3;

    public static final Type<FlyingSwordVisualPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("weaponarts", "flying_sword_visual"));
    public static final StreamCodec<RegistryFriendlyByteBuf, FlyingSwordVisualPayload> STREAM_CODEC =
            StreamCodec.ofMember(FlyingSwordVisualPayload::write, FlyingSwordVisualPayload::read);

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVec3(new Vec3(x, y, z));
        buffer.writeVec3(new Vec3(dx, dy, dz));
        // A VarInt takes one byte for 0 to 127 but five bytes for any negative value, so these
        // fields are cheapest when small and non-negative.
        buffer.writeVarInt(life);
        buffer.writeVarInt(delay);
        buffer.writeVarInt(level);
        buffer.writeVarInt(color);
        buffer.writeVarInt(index);
        buffer.writeVarInt(formation);
        buffer.writeVarInt(ownerEntityId);
    }

    private static FlyingSwordVisualPayload read(RegistryFriendlyByteBuf buffer) {
        Vec3 pos = buffer.readVec3();
        Vec3 dir = buffer.readVec3();
        // Java evaluates arguments left to right, so the seven reads land in life, delay, level,
        // color, index, formation and ownerEntityId, matching write.
        return new FlyingSwordVisualPayload(pos.x, pos.y, pos.z, dir.x, dir.y, dir.z,
                buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(),
                buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
