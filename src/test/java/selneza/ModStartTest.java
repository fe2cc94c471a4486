/*
 * Checks that loading the mod on the client registers the codex key binding and the world-state
 * network channel, and that the diagnostics files under logs/yellowbedsticks-diagnostics record
 * startup, the client stop and a failed world generation. Every test boots through TestGame.boot,
 * and the one that joins a world leaves it again in a finally block. The checks look for
 * substrings in the written files, not for whole documents.
 */
package selneza;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.client.event.lifecycle.ClientStoppingEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import selneza.network.ClientWorldState;
import selneza.network.WorldStatePayload;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModStartTest {
    /**
     * Relative path, so it resolves against the working directory, which TestGame.boot also passes
     * to the client as its game directory.
     */
    private static final Path DIAGNOSTICS = Path.of("logs", "yellowbedsticks-diagnostics");

    @Test
    void startRegistersKeyAndChannelAndWritesDiagnostics() throws Exception {
        Minecraft minecraft = TestGame.boot();

        // Finds the binding by its translation key; orElseThrow fails the test with
        // NoSuchElementException if the mod never registered it.
        KeyMapping open = minecraft.keyMappings.stream().filter(mapping -> mapping.getName().equals("key.selneza.open_codex")).findFirst().orElseThrow();
        assertEquals(GLFW.GLFW_KEY_J, open.getKey());
        // The channel is looked up by the payload type, and its version string must be exactly
        // "1".
        PayloadRegistrar.ToClient<WorldStatePayload> channel = PayloadRegistrar.toClient(WorldStatePayload.TYPE);
        assertNotNull(channel);
        assertEquals("1", channel.version());
        // The log holds one JSON object per line, written compactly, so the event names are
        // matched with no space after the colon.
        String log = Files.readString(DIAGNOSTICS.resolve("latest.jsonl"));
        assertTrue(log.contains("\"event\":\"mod_initialized\""), log);
        assertTrue(log.contains("\"event\":\"client_initialized\""), log);
        // The assessment must carry a startup section as soon as the client is initialized, before
        // any world is joined.
        assertTrue(Files.readString(DIAGNOSTICS.resolve("latest-assessment.json")).contains("\"startup\""));
    }

    /** The client's stop finalizes the diagnostics: the assessment is marked final with a settled status. */
    @Test
    void clientStopFinalizesTheAssessment() throws Exception {
        TestGame.boot();
        // The assessment is pretty-printed with a space after each colon, and this match depends
        // on that layout.
        assertTrue(Files.readString(DIAGNOSTICS.resolve("latest-assessment.json")).contains("\"finalized\": false"));
        // Posting the event straight on the bus is how this test stands for the client shutting
        // down.
        NeoForge.EVENT_BUS.post(new ClientStoppingEvent());
        String assessment = Files.readString(DIAGNOSTICS.resolve("latest-assessment.json"));
        // (?s) lets . cross newlines so the regex can span the whole file; either settled status
        // passes, since this test checks only that one is written.
        assertTrue(assessment.contains("\"finalized\": true") && assessment.matches("(?s).*\"status\": \"(CLEAN|NEEDS_CHANGES)\".*"), assessment);
    }

    /** A world folder that is a file fails generation: FAILED reaches the client and the assessment lists it. */
    @Test
    void failedGenerationIsBroadcastAndListedAsNecessaryChange(@TempDir Path temp) throws Exception {
        // A regular file sits where the world folder should be, so writing the generated pack
        // under it fails with a java.nio.file exception.
        Path notAFolder = Files.writeString(temp.resolve("world"), "not a folder");
        MinecraftServer server = TestGame.join(notAFolder, 11L);
        try {
            // The failure has to reach the client-side world state, not just the log.
            assertEquals(WorldStatePayload.ActivationPhase.FAILED, ClientWorldState.phase());
            String assessment = Files.readString(DIAGNOSTICS.resolve("latest-assessment.json"));
            assertTrue(assessment.contains("\"status\": \"NEEDS_CHANGES\""), assessment);
            // The prefix names only the exception's package, so any java.nio.file exception type
            // satisfies it.
            assertTrue(assessment.contains("generation_failed: java.nio.file."), assessment);
        } finally {
            // Leaving in finally clears the client player and server even when an assertion fails.
            TestGame.leave(server);
        }
    }
}
