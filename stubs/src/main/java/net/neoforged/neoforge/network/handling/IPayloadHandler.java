package net.neoforged.neoforge.network.handling;

/** Stand-in for NeoForge's IPayloadHandler (NeoForge cannot be fetched here). */
@FunctionalInterface
public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
