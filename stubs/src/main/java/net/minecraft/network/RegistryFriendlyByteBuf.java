// Stand-in for Minecraft 1.21.1 (not the game): the byte buffer that packets are written to and read from.
package net.minecraft.network;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import net.minecraft.world.phys.Vec3;

public final class RegistryFriendlyByteBuf {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private ByteBuffer in;

    public void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    public int readVarInt() {
        int value = 0;
        int shift = 0;
        byte next;
        do {
            next = input().get();
            value |= (next & 0x7F) << shift;
            shift += 7;
            if (shift > 35) {
                throw new IllegalStateException("VarInt too big");
            }
        } while ((next & 0x80) != 0);
        return value;
    }

    public void writeBoolean(boolean value) {
        out.write(value ? 1 : 0);
    }

    public boolean readBoolean() {
        return input().get() != 0;
    }

    public void writeVec3(Vec3 vec) {
        out.writeBytes(ByteBuffer.allocate(24).putDouble(vec.x).putDouble(vec.y).putDouble(vec.z).array());
    }

    public Vec3 readVec3() {
        ByteBuffer buffer = input();
        return new Vec3(buffer.getDouble(), buffer.getDouble(), buffer.getDouble());
    }

    /** Bytes written and not yet read. */
    public int readableBytes() {
        return input().remaining();
    }

    /**
     * The written bytes are captured at the first read. Unlike a Netty buffer, anything written
     * after that point can never be read.
     */
    private ByteBuffer input() {
        if (in == null) {
            in = ByteBuffer.wrap(out.toByteArray());
        }
        return in;
    }
}
