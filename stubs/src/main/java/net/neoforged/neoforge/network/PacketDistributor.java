package net.neoforged.neoforge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Stand-in for NeoForge's PacketDistributor (NeoForge cannot be fetched here). It is the
 * single-player loop: a payload is encoded with its registered codec, decoded again and handed to
 * the client handler of this process.
 */
public final class PacketDistributor {
    private static final IPayloadContext CONTEXT = new IPayloadContext() {};

    private PacketDistributor() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // The player argument is ignored here: NeoForge sends over that player's connection, while
        // this stub encodes, decodes and handles the payload at once in this process.
        deliver(payload.type(), payload);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        for (ServerPlayer player : server.getPlayers()) sendToPlayer(player, payload);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(CustomPacketPayload.Type<T> type, CustomPacketPayload payload) {
        PayloadRegistrar.ToClient<T> registration = PayloadRegistrar.toClient(type);
        if (registration == null) throw new IllegalStateException("Unregistered client-bound payload " + type.id());
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        registration.codec().encode(buffer, (T) payload);
        registration.handler().handle(registration.codec().decode(buffer), CONTEXT);
    }
}
