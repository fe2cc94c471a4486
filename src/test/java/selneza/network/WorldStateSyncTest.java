/*
 * Checks the world-state packet in two ways. Its stream codec must round-trip a payload and reject
 * a forged mapping count. On the client side, a payload sent through PacketDistributor is accepted
 * only when its versions and mapping match the mapping rebuilt for the seed. ClientWorldState is
 * read back through static calls after each send.
 */
package selneza.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import selneza.TestGame;
import selneza.core.RuntimeRecipeIndex;

import java.nio.file.Path;
import java.util.OptionalLong;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WorldStateSyncTest {
    @Test
    void codecRoundTripsAndRejectsABadMappingSize() {
        WorldStatePayload payload = new WorldStatePayload(1, 1, -7L, "00ff", WorldStatePayload.ActivationPhase.ACTIVE, true,
                new TreeMap<>(java.util.Map.of("minecraft:stick", "minecraft:oak_log", "minecraft:flint", "minecraft:stick")));
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        WorldStatePayload.STREAM_CODEC.encode(buffer, payload);
        assertEquals(payload, WorldStatePayload.STREAM_CODEC.decode(buffer));

        // Fields are written by hand in the order the codec reads them, up to a mapping count of
        // 9000 with no entries after it. The expected message shows that decode rejects the count
        // before reading any entry.
        RegistryFriendlyByteBuf hostile = new RegistryFriendlyByteBuf();
        hostile.writeVarInt(1);
        hostile.writeVarInt(1);
        hostile.writeLong(1L);
        hostile.writeUtf("", 256);
        hostile.writeEnum(WorldStatePayload.ActivationPhase.ACTIVE);
        hostile.writeBoolean(true);
        hostile.writeVarInt(9000);
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class, () -> WorldStatePayload.STREAM_CODEC.decode(hostile));
        assertEquals("Invalid mapping size 9000", error.getMessage());
    }

    /** The client rebuilds the index for the seed; only versions 1 and the same full mapping validate. */
    @Test
    void clientValidatesOnlyItsOwnMappingAndVersions(@TempDir Path world) throws Exception {
        long seed = 31337L;
        TestGame.boot();
        MinecraftServer server = new MinecraftServer(world, seed);
        ServerPlayer player = new ServerPlayer("Dev");
        // The finally block makes TestGame.leave run even when an assertion fails.
        try {
            RuntimeRecipeIndex.Model model = RuntimeRecipeIndex.load(seed);
            PacketDistributor.sendToPlayer(player, WorldStateNetwork.payload(seed, model.fingerprint(), WorldStatePayload.ActivationPhase.ACTIVE, true, model));
            assertEquals(OptionalLong.of(seed), ClientWorldState.authoritativeSeed());

            // The copy keeps every key and the size but gives the first key the last key's value.
            // The fingerprint sent is still the genuine one, so only a comparison of the mapping
            // itself can catch the change.
            TreeMap<String, String> tampered = new TreeMap<>(model.actsAs());
            String first = tampered.firstKey();
            tampered.put(first, tampered.get(tampered.lastKey()));
            PacketDistributor.sendToPlayer(player, new WorldStatePayload(1, 1, seed, model.fingerprint(), WorldStatePayload.ActivationPhase.ACTIVE, true, tampered));
            // A rejected payload clears the seed that the earlier valid payload set, rather than
            // leaving it in place.
            assertEquals(OptionalLong.empty(), ClientWorldState.authoritativeSeed());
            assertEquals("The server recipe mapping does not match this client build", ClientWorldState.validationProblem());

            // The mapping is untouched here; only the first version number, 2, differs.
            PacketDistributor.sendToPlayer(player, new WorldStatePayload(2, 1, seed, model.fingerprint(), WorldStatePayload.ActivationPhase.ACTIVE, true, model.actsAs()));
            assertEquals(OptionalLong.empty(), ClientWorldState.authoritativeSeed());
            assertTrue(ClientWorldState.validationProblem().contains("does not match"));
        } finally {
            TestGame.leave(server);
        }
    }
}
