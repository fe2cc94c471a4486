/*
 * Client entry point: register binds the J key for the Crafting Compass and adds the client
 * listeners, at most once. Each client tick hands the key mapping to
 * Alpha27ScreenCompat.onEndTick. Logging out resets that class, ClientKnowledge262 and
 * ClientWorldState, and client shutdown finalizes the diagnostics session.
 */
package selneza.client;

import com.mojang.blaze3d.platform.InputConstants;

import selneza.SelneZa;
import selneza.diagnostics.YbsDiagnostics;
import selneza.network.ClientWorldState;

import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.lifecycle.ClientStoppingEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

public final class SelneZaClient
{
    private static final KeyMapping.Category CATEGORY =
            new KeyMapping.Category(Identifier.fromNamespaceAndPath(SelneZa.MOD_ID, "codex"));
    /**
     * The default binding is the GLFW key J in the codex category; players can rebind it, so the
     * "press J" in the startup log holds only for the default.
     */
    private static final KeyMapping OPEN = new KeyMapping(
            "key.selneza.open_codex",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_J,
            CATEGORY);

    private static boolean registered;

    private SelneZaClient()
    {
    }

    /**
     * The key mapping listener goes on the mod bus passed in, where RegisterKeyMappingsEvent is
     * posted, and the game listeners go on NeoForge.EVENT_BUS; the flag turns a repeated call into
     * a no-op.
     */
    public static void register(final IEventBus modBus)
    {
        if (registered)
            return;
        registered = true;
        modBus.addListener(SelneZaClient::registerKeys);
        NeoForge.EVENT_BUS.addListener(SelneZaClient::clientTick);
        NeoForge.EVENT_BUS.addListener(SelneZaClient::clientLogout);
        NeoForge.EVENT_BUS.addListener(SelneZaClient::clientStopping);
        NeoForge.EVENT_BUS.addListener(CodexOverlayCorrections::afterRender);
        DifficultyPreview262.register();
        SelneZa.LOGGER.info("YellowBedSticks {} client initialized; press J for the Crafting Compass",
                SelneZa.VERSION);
        YbsDiagnostics.event("client_initialized", Map.of("default_key", "J"));
    }

    private static void registerKeys(final RegisterKeyMappingsEvent event)
    {
        // The category is registered together with the mapping that refers to it.
        event.registerCategory(CATEGORY);
        event.register(OPEN);
    }

    private static void clientTick(final ClientTickEvent.Post event)
    {
        Alpha27ScreenCompat.onEndTick(Minecraft.getInstance(), OPEN);
    }

    private static void clientLogout(final ClientPlayerNetworkEvent.LoggingOut event)
    {
        // Resets each of the three client-side holders when leaving a world; two of them receive
        // "client_logout" as the reason.
        Alpha27ScreenCompat.reset("client_logout");
        ClientKnowledge262.disconnect();
        ClientWorldState.clear("client_logout");
    }

    private static void clientStopping(final ClientStoppingEvent event)
    {
        YbsDiagnostics.finalizeSession("client_stopping");
    }
}
