/*
 * Carries the server's world state to the client: two version numbers, a seed, a fingerprint, an
 * activation phase, a ready flag and a sorted string-to-string map. The compact constructor
 * replaces nulls and wraps a sorted copy of the map, so actsAs is never null, cannot be modified,
 * and iterates in key order. The stream codec writes the fields in a fixed order and decodes them
 * in the same order. ClientWorldState compares the decoded map with its own model's map.
 */
package selneza.network;

import selneza.SelneZa;

import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record WorldStatePayload(
    int protocolVersion,
    int algorithmVersion,
    long seed,
    String fingerprint,
    ActivationPhase phase,
    boolean ready,
    SortedMap<String, String> actsAs) implements CustomPacketPayload {
    public static final Type<WorldStatePayload> TYPE = new Type<>(
        Identifier.fromNamespaceAndPath(SelneZa.MOD_ID, "world_state"));

    /**
     * Encode and decode must handle the same fields in the same order; any change to one side
     * breaks the other.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WorldStatePayload> STREAM_CODEC =
        new StreamCodec<>() {
            @Override
            public WorldStatePayload decode(RegistryFriendlyByteBuf buffer) {
                int protocol = buffer.readVarInt();
                int algorithm = buffer.readVarInt();
                long seed = buffer.readLong();
                // Strings are limited to 256 characters on both sides; a longer value makes the
                // read or write fail.
                String fingerprint = buffer.readUtf(256);
                ActivationPhase phase = buffer.readEnum(ActivationPhase.class);
                boolean ready = buffer.readBoolean();
                int count = buffer.readVarInt();
                // The count is bounded before the loop, so a negative or oversized value rejects
                // the packet instead of driving up to that many reads.
                if (count < 0 || count > 8192) {
                    throw new IllegalArgumentException("Invalid mapping size " + count);
                }
                TreeMap<String, String> mapping = new TreeMap<>();
                for (int index = 0; index < count; index++) {
                    // Java evaluates arguments left to right, so the key is read before its value;
                    // a repeated key would overwrite the earlier entry.
                    mapping.put(buffer.readUtf(256), buffer.readUtf(256));
                }
                return new WorldStatePayload(protocol, algorithm, seed, fingerprint,
                    phase, ready, Collections.unmodifiableSortedMap(mapping));
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, WorldStatePayload payload) {
                buffer.writeVarInt(payload.protocolVersion());
                buffer.writeVarInt(payload.algorithmVersion());
                buffer.writeLong(payload.seed());
                buffer.writeUtf(payload.fingerprint(), 256);
                buffer.writeEnum(payload.phase());
                buffer.writeBoolean(payload.ready());
                buffer.writeVarInt(payload.actsAs().size());
                // TreeMap iteration writes entries in key order, each as a key followed by its
                // value.
                payload.actsAs().forEach((physical, conceptual) -> {
                    buffer.writeUtf(physical, 256);
                    buffer.writeUtf(conceptual, 256);
                });
            }
        };

    /**
     * writeEnum sends the ordinal, so reordering or inserting constants changes how existing
     * values decode.
     */
    public enum ActivationPhase {
        IDLE,
        GENERATING,
        RELOAD_PENDING,
        ACTIVE,
        FAILED
    }

    public WorldStatePayload {
        fingerprint = fingerprint == null ? "" : fingerprint;
        // A missing phase is treated as FAILED.
        phase = phase == null ? ActivationPhase.FAILED : phase;
        actsAs = actsAs == null
            ? Collections.unmodifiableSortedMap(new TreeMap<>())
            : Collections.unmodifiableSortedMap(new TreeMap<>(actsAs));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
