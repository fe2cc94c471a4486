package net.minecraft.network.codec;

/** Stand-in for the game's StreamCodec (Minecraft cannot be fetched here). */
public interface StreamCodec<B, V> {
    V decode(B buffer);

    void encode(B buffer, V value);
}
