/*
 * Connects the world-state payload to NeoForge networking, and builds and sends it on the server
 * side. register must be given the mod event bus so that registerPayloads runs during payload
 * registration. It registers ClientWorldState.handle as the server-to-client handler under a
 * registrar versioned by the protocol number. payload stamps the current versions and copies the
 * model's mapping; send and broadcast dispatch the payload, then log a diagnostics event.
 */
package selneza.network;

import selneza.SelneZa;
import selneza.core.RuntimeRecipeIndex;
import selneza.diagnostics.YbsDiagnostics;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class WorldStateNetwork {
    private WorldStateNetwork() {}

    public static void register(IEventBus modBus) {
        modBus.addListener(WorldStateNetwork::registerPayloads);
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The registrar version is the protocol number written as a decimal string.
        PayloadRegistrar registrar = event.registrar(Integer.toString(SelneZa.PROTOCOL_VERSION));
        registrar.playToClient(
            WorldStatePayload.TYPE,
            WorldStatePayload.STREAM_CODEC,
            ClientWorldState::handle);
    }

    public static WorldStatePayload payload(
        long seed,
        String fingerprint,
        WorldStatePayload.ActivationPhase phase,
        boolean ready,
        RuntimeRecipeIndex.Model model) {
        // A null model sends an empty mapping; otherwise the model's actsAs is copied into a new
        // TreeMap.
        return new WorldStatePayload(
            SelneZa.PROTOCOL_VERSION,
            SelneZa.ALGORITHM_VERSION,
            seed,
            fingerprint,
            phase,
            ready,
            model == null ? new TreeMap<>() : new TreeMap<>(model.actsAs()));
    }

    public static void send(ServerPlayer player, WorldStatePayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
        // The event is logged after dispatch and records the target's scoreboard name alongside
        // the payload summary.
        YbsDiagnostics.event("world_state_sent", Map.of(
            "target", player.getScoreboardName(),
            "seed", payload.seed(),
            "phase", payload.phase(),
            "ready", payload.ready(),
            "mapping_size", payload.actsAs().size()));
    }

    public static void broadcast(WorldStatePayload payload) {
        PacketDistributor.sendToAllPlayers(payload);
        YbsDiagnostics.event("world_state_broadcast", Map.of(
            "seed", payload.seed(),
            "phase", payload.phase(),
            "ready", payload.ready(),
            "mapping_size", payload.actsAs().size()));
    }
}
