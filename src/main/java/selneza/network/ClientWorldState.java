/*
 * Keeps the client's view of the server's world state in one volatile snapshot. handle replaces
 * the snapshot when a payload arrives, and clear resets it. handle first compares the payload's
 * protocol and algorithm versions with the local constants. If they match and the server reports
 * ready, it rebuilds the recipe model from the payload seed and compares both the fingerprint and
 * the acts-as mapping. Accessors read the snapshot field; authoritativeSeed and validationProblem
 * copy it to a local first, so each of their checks sees the same snapshot.
 */
package selneza.network;

import selneza.SelneZa;
import selneza.core.RuntimeRecipeIndex;
import selneza.diagnostics.YbsDiagnostics;

import java.util.Map;
import java.util.OptionalLong;
import java.util.TreeMap;

import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class ClientWorldState {
    /**
     * Starts not validated, in phase IDLE and not ready, so until a payload arrives
     * validationProblem reports that recipes are still activating.
     */
    private static volatile Snapshot snapshot = Snapshot.empty();

    private ClientWorldState() {}

    public static void handle(WorldStatePayload payload, IPayloadContext context) {
        boolean protocol = payload.protocolVersion() == SelneZa.PROTOCOL_VERSION;
        boolean algorithm = payload.algorithmVersion() == SelneZa.ALGORITHM_VERSION;
        boolean fingerprint = false;
        boolean mapping = false;
        String localFingerprint = "";
        Throwable failure = null;
        // The local model is loaded only when both versions match and the server is ready;
        // otherwise fingerprint and mapping stay false.
        if (protocol && algorithm && payload.ready()) {
            try {
                RuntimeRecipeIndex.Model model = RuntimeRecipeIndex.load(payload.seed());
                localFingerprint = model.fingerprint();
                fingerprint = localFingerprint.equals(payload.fingerprint());
                mapping = model.actsAs().equals(payload.actsAs());
            } catch (Throwable error) {
                failure = error;
            }
        }

        // All five checks must hold; for example, a matching fingerprint with a differing actsAs
        // map still leaves validated false.
        boolean validated = payload.ready()
            && protocol
            && algorithm
            && fingerprint
            && mapping;
        // Payload and result are published in a single assignment, so a reader never pairs one
        // payload with another payload's validation flag.
        snapshot = new Snapshot(payload, validated, localFingerprint,
            failure == null ? "" : failure.toString());
        YbsDiagnostics.event("world_state_received", Map.of(
            "seed", payload.seed(),
            "phase", payload.phase(),
            "ready", payload.ready(),
            "protocol_match", protocol,
            "algorithm_match", algorithm,
            "fingerprint_match", fingerprint,
            "mapping_match", mapping,
            "mapping_size", payload.actsAs().size(),
            "validated", validated));

        if (failure != null) {
            YbsDiagnostics.failure("world_state_validation_failed", failure,
                Map.of("seed", payload.seed()));
        }
    }

    public static OptionalLong authoritativeSeed() {
        Snapshot current = snapshot;
        return current.validated()
            ? OptionalLong.of(current.payload().seed())
            : OptionalLong.empty();
    }

    public static boolean ready() {
        return snapshot.validated();
    }

    public static boolean serverSaysReady() {
        return snapshot.payload().ready();
    }

    public static String fingerprint() {
        return snapshot.payload().fingerprint();
    }

    public static WorldStatePayload.ActivationPhase phase() {
        return snapshot.payload().phase();
    }

    /**
     * Checks run in a fixed order: not ready, then success, then captured failure text, then the
     * generic mismatch. For example, a GENERATING payload with ready false yields "Recipes are
     * still activating (generating)". A version mismatch on a ready payload falls through to the
     * generic message.
     */
    public static String validationProblem() {
        Snapshot current = snapshot;
        if (!current.payload().ready()) {
            return "Recipes are still activating ("
                + current.payload().phase().name().toLowerCase() + ")";
        }
        if (current.validated()) {
            return "";
        }
        if (!current.validationFailure().isBlank()) {
            return current.validationFailure();
        }
        return "The server recipe mapping does not match this client build";
    }

    public static void clear(String reason) {
        snapshot = Snapshot.empty();
        // A null reason is logged as "unknown".
        YbsDiagnostics.event("world_state_cleared",
            Map.of("reason", reason == null ? "unknown" : reason));
    }

    private record Snapshot(
        WorldStatePayload payload,
        boolean validated,
        String localFingerprint,
        String validationFailure) {

        /**
         * The placeholder payload carries the local version numbers, seed 0, an empty fingerprint
         * and an empty mapping.
         */
        private static Snapshot empty() {
            return new Snapshot(
                new WorldStatePayload(SelneZa.PROTOCOL_VERSION, SelneZa.ALGORITHM_VERSION, 0L, "",
                    WorldStatePayload.ActivationPhase.IDLE, false, new TreeMap<>()),
                false, "", "");
        }
    }
}
