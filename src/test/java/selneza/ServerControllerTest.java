/*
 * Drives the server side of the mod through its lifecycle events. On ServerStartedEvent it
 * generates a datapack for the seed under datapacks/yellowbedsticks_generated in the world,
 * selects it and sends RELOAD_PENDING to the client. One server tick then runs the queued reload,
 * which moves the client to ACTIVE with the authoritative seed. The pack's contents are checked
 * against an independent RuntimeRecipeIndex.load of the same seed. The tests also cover what a
 * player logging in at each stage receives, and that a stop resets the state so that a later start
 * generates again.
 */
package selneza;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import selneza.client.MiniJson;
import selneza.core.RuntimeRecipeIndex;
import selneza.network.ClientWorldState;
import selneza.network.WorldStatePayload.ActivationPhase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.OptionalLong;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The generation failure path is covered by ModStartTest. */
class ServerControllerTest {
    /**
     * One fixed seed, so the generated pack and the independently loaded model must agree.
     */
    private static final long SEED = 424242L;

    @Test
    void serverStartGeneratesAndActivatesThePack(@TempDir Path world) throws Exception {
        MinecraftServer server = TestGame.join(world, SEED);
        try {
            Path pack = world.resolve("datapacks/yellowbedsticks_generated");
            // Folder packs get the "file/" prefix in the pack repository's ids, so this proves the
            // pack was found and selected.
            assertTrue(server.getPackRepository().getSelectedIds().contains("file/yellowbedsticks_generated"));
            assertEquals(ActivationPhase.RELOAD_PENDING, ClientWorldState.phase());
            // Not ready while the reload is pending, even though the fingerprint and phase have
            // already arrived.
            assertFalse(ClientWorldState.ready());
            RuntimeRecipeIndex.Model model = RuntimeRecipeIndex.load(SEED);
            Map<String, Object> state = MiniJson.object(MiniJson.parse(Files.readString(pack.resolve("yellowbedsticks_state.json"))));
            assertEquals(model.fingerprint(), state.get("fingerprint"));
            assertEquals(model.actsAs(), state.get("acts_as"));
            // MiniJson yields whole numbers as Long, so the expected value must be 1L; an Integer
            // 1 would not be equal.
            assertEquals(1L, MiniJson.object(MiniJson.parse(Files.readString(pack.resolve("yellowbedsticks_protocol.json")))).get("protocol_version"));
            assertTrue(Files.isRegularFile(pack.resolve("pack.mcmeta")));
            // try-with-resources closes the directory stream; the count expects exactly one file
            // per recipe in the model.
            try (Stream<Path> recipes = Files.list(pack.resolve("data/minecraft/recipe"))) {
                assertEquals(model.recipes().size(), recipes.count());
            }

            // The tick runs the reload queued at start, which is what moves the phase from
            // RELOAD_PENDING to ACTIVE.
            server.tick();

            assertEquals(ActivationPhase.ACTIVE, ClientWorldState.phase());
            assertEquals(OptionalLong.of(SEED), ClientWorldState.authoritativeSeed());
        } finally {
            TestGame.leave(server);
        }
    }

    /** Before generation a player gets seed 0 and the phase; after it the seed and fingerprint, with the mapping once ACTIVE. */
    @Test
    void loggingInPlayerGetsTheCurrentState(@TempDir Path world) throws Exception {
        TestGame.boot();
        // Built directly rather than through join, so no ServerStartedEvent has been posted and
        // the server has no players yet.
        MinecraftServer server = new MinecraftServer(world, SEED);
        ServerPlayer player = new ServerPlayer("Late");
        try {
            // Logging in before the server started sends the idle state: phase IDLE and an empty
            // fingerprint.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
            assertEquals(ActivationPhase.IDLE, ClientWorldState.phase());
            assertEquals("", ClientWorldState.fingerprint());

            // Generation happens here, and the second login must receive the new state.
            NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
            assertEquals(ActivationPhase.RELOAD_PENDING, ClientWorldState.phase());
            assertEquals(RuntimeRecipeIndex.load(SEED).fingerprint(), ClientWorldState.fingerprint());
            assertFalse(ClientWorldState.ready());

            // Only after the reload tick does a login deliver the mapping, which is what makes
            // ready() true.
            server.tick();
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
            assertTrue(ClientWorldState.ready());
        } finally {
            TestGame.leave(server);
        }
    }

    /** A stop resets the state and drops the reload still pending; a later start of the same server generates again. */
    @Test
    void stoppingResetsAndDropsTheLateReload(@TempDir Path world) throws Exception {
        // join leaves exactly one player on the server, so get(0) is the player it logged in.
        MinecraftServer server = TestGame.join(world, SEED);
        ServerPlayer player = server.getPlayers().get(0);
        try {
            // The stop is posted before the tick, so the reload queued at start is still pending
            // and must be dropped rather than run.
            NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
            // The game disconnects everyone while it stops, before queued work runs.
            server.getPlayers().clear();
            // With the state reset, this tick must not activate anything; the login after it
            // checks that the phase stayed IDLE.
            server.tick();
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
            assertEquals(ActivationPhase.IDLE, ClientWorldState.phase());
            assertEquals("", ClientWorldState.fingerprint());

            // Putting the player back and posting a fresh start on the same server object must
            // generate again and activate on the next tick.
            server.getPlayers().add(player);
            NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
            server.tick();
            assertEquals(ActivationPhase.ACTIVE, ClientWorldState.phase());
        } finally {
            TestGame.leave(server);
        }
    }
}
