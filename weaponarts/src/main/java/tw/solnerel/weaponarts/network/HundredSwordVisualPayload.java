/*
 * Carries one hundred-sword visual from server to client as a start position, a direction, a
 * target point, a style code, a lifetime and a finisher flag. write sends the three vectors, then
 * style and life as VarInts and the flag as a boolean, and read takes them back in that order to
 * rebuild the record.
 */
package tw.solnerel.weaponarts.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record HundredSwordVisualPayload(
        double x,
        double y,
        double z,
        double dx,
        double dy,
        double dz,
        double tx,
        double ty,
        double tz,
        int style,
        int life,
        boolean finisher
) implements CustomPacketPayload {
    /**
     * Codes for the style field; read does not check them, so any int decoded there reaches the
     * client handler.
     */
    public static final int CELESTIAL = 0;
    public static final int VOID = 1;
    public static final int AZURE = 2;
    public static final int IMPERIAL = 3;

    public static final Type<HundredSwordVisualPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("weaponarts", "hundred_sword_visual")
    );

    /**
     * ofMember pairs an instance writer with a static reader; the two must stay in step field by
     * field, or every later field decodes from the wrong bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HundredSwordVisualPayload> STREAM_CODEC = StreamCodec.ofMember(
            HundredSwordVisualPayload::write,
            HundredSwordVisualPayload::read
    );

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVec3(new Vec3(x, y, z));
        buf.writeVec3(new Vec3(dx, dy, dz));
        buf.writeVec3(new Vec3(tx, ty, tz));
        buf.writeVarInt(style);
        buf.writeVarInt(life);
        buf.writeBoolean(finisher);
    }

    private static HundredSwordVisualPayload read(RegistryFriendlyByteBuf buf) {
        Vec3 position = buf.readVec3();
        Vec3 direction = buf.readVec3();
        Vec3 target = buf.readVec3();
        return new HundredSwordVisualPayload(
                position.x,
                position.y,
                position.z,
                direction.x,
                direction.y,
                direction.z,
                target.x,
                target.y,
                target.z,
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readBoolean()
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
