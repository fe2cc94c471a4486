/*
 * Bytes are appended to one stream and read back from a snapshot that is taken again whenever more
 * has been written, so writes and reads can interleave.
 */
package net.minecraft.network;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the game's RegistryFriendlyByteBuf (Minecraft cannot be fetched here): a growable
 * byte buffer with the game's wire forms for var-ints, longs, length-capped UTF-8 strings, enums
 * (by ordinal) and booleans. Reads start at the first byte written.
 */
public final class RegistryFriendlyByteBuf {
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private byte[] readable;
    private int readIndex;

    public void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            written.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        written.write(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int next = readByte();
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) return value;
        }
        throw new IllegalStateException("VarInt too big");
    }

    public void writeLong(long value) {
        for (int shift = 56; shift >= 0; shift -= 8) written.write((int) (value >>> shift));
    }

    public long readLong() {
        long value = 0;
        for (int i = 0; i < 8; i++) value = (value << 8) | (readByte() & 0xFF);
        return value;
    }

    /** Refuses a string longer than maxLength characters, as the game does. */
    public void writeUtf(String value, int maxLength) {
        if (value.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        written.writeBytes(bytes);
    }

    /**
     * Bad input throws IllegalStateException here; the game's buffer raises Netty's
     * DecoderException instead.
     */
    public String readUtf(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength * 3) {
            throw new IllegalStateException("The received encoded string buffer length is out of bounds: " + length);
        }
        prepareRead();
        if (readIndex + length > readable.length) throw new IllegalStateException("Not enough bytes for a string of " + length);
        String value = new String(readable, readIndex, length, StandardCharsets.UTF_8);
        readIndex += length;
        if (value.length() > maxLength) throw new IllegalStateException("The received string is longer than " + maxLength);
        return value;
    }

    public void writeEnum(Enum<?> value) { writeVarInt(value.ordinal()); }

    public <T extends Enum<T>> T readEnum(Class<T> type) { return type.getEnumConstants()[readVarInt()]; }

    public void writeBoolean(boolean value) { written.write(value ? 1 : 0); }

    public boolean readBoolean() { return readByte() != 0; }

    private int readByte() {
        prepareRead();
        if (readIndex >= readable.length) throw new IllegalStateException("No bytes left to read");
        return readable[readIndex++];
    }

    private void prepareRead() {
        if (readable == null || readable.length != written.size()) readable = written.toByteArray();
    }
}
