package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for NeoForge's PayloadRegistrar (NeoForge cannot be fetched here): remembers client-bound payloads. */
public final class PayloadRegistrar {
    private static final Map<CustomPacketPayload.Type<?>, ToClient<?>> TO_CLIENT = new ConcurrentHashMap<>();
    private final String version;

    public PayloadRegistrar(String version) { this.version = version; }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler) {
        // This stub only stores the codec and handler in a static map; NeoForge also checks this
        // version against the other side when a connection is made.
        TO_CLIENT.put(type, new ToClient<>(version, codec, handler));
        return this;
    }

    /** The registration for a client-bound payload type, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> ToClient<T> toClient(CustomPacketPayload.Type<T> type) {
        return (ToClient<T>) TO_CLIENT.get(type);
    }

    public record ToClient<T extends CustomPacketPayload>(
            String version, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {}
}
