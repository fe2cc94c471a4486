package net.neoforged.neoforge.network.handling;

/** Stand-in for NeoForge's IPayloadContext (NeoForge cannot be fetched here); the handlers here read nothing from it. */
public interface IPayloadContext {
}
