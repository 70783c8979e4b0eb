/*
 * Carries one sword-wave visual from server to client as a position, a direction and four ints for
 * lifetime, level, slash sign and style. The codec writes the vectors first and then the four ints
 * as VarInts in record order, and read rebuilds the record from them in that same order.
 */
package tw.solnerel.weaponarts.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record SwordWaveVisualPayload(
        double x,
        double y,
        double z,
        double dx,
        double dy,
        double dz,
        int life,
        int level,
        int slashSign,
        int style
) implements CustomPacketPayload {
    /**
     * Codes for the style field; read accepts any int, so values outside 0 to 5 also reach the
     * client.
     */
    public static final int STYLE_DIAGONAL = 0;
    public static final int STYLE_VERTICAL = 1;
    public static final int STYLE_CROSS = 2;
    public static final int STYLE_TWIN = 3;
    public static final int STYLE_MOON = 4;
    public static final int STYLE_RIFT = 5;

    public static final Type<SwordWaveVisualPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("weaponarts", "sword_wave_visual")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, SwordWaveVisualPayload> STREAM_CODEC = StreamCodec.ofMember(
            SwordWaveVisualPayload::write,
            SwordWaveVisualPayload::read
    );

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVec3(new Vec3(x, y, z));
        buf.writeVec3(new Vec3(dx, dy, dz));
        buf.writeVarInt(life);
        buf.writeVarInt(level);
        // A VarInt takes one byte for 0 to 127 but five for any negative int, so a slash sign of
        // -1 costs five bytes on the wire.
        buf.writeVarInt(slashSign);
        buf.writeVarInt(style);
    }

    private static SwordWaveVisualPayload read(RegistryFriendlyByteBuf buf) {
        Vec3 position = buf.readVec3();
        Vec3 direction = buf.readVec3();
        return new SwordWaveVisualPayload(
                position.x,
                position.y,
                position.z,
                direction.x,
                direction.y,
                direction.z,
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
