/*
 * Entry point of the NeoForge mod, built once by the loader with the mod event bus. It sets up
 * diagnostics, registers the world-state network payloads on the mod bus, hooks the server start,
 * login and stopping handlers of ServerController on the game bus, and registers client code only
 * on a physical client before logging the build.
 */
package selneza;

import com.mojang.logging.LogUtils;

import selneza.client.SelneZaClient;
import selneza.diagnostics.YbsDiagnostics;
import selneza.network.WorldStateNetwork;

import java.util.Map;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

@Mod(SelneZa.MOD_ID)
public final class SelneZa {
	public static final String MOD_ID = "selneza";
	public static final String VERSION = "1.0.0-alpha28-neoforge-test1";
	/**
	 * Written into the generated pack's protocol file by ServerController next to the build
	 * string.
	 */
	public static final int PROTOCOL_VERSION = 1;
	/**
	 * Stored in both generated state files and logged here at startup.
	 */
	public static final int ALGORITHM_VERSION = 1;
	public static final Logger LOGGER = LogUtils.getLogger();

	public SelneZa(IEventBus modBus, ModContainer container) {
		// Runs before anything else so the mod_initialized event at the end of this constructor
		// goes to an initialized diagnostics sink.
		YbsDiagnostics.initialize(FMLEnvironment.getDist().name());
		WorldStateNetwork.register(modBus);
		NeoForge.EVENT_BUS.addListener(ServerController::onServerStarted);
		NeoForge.EVENT_BUS.addListener(ServerController::onPlayerLogin);
		NeoForge.EVENT_BUS.addListener(ServerController::onServerStopping);
		// Client registration is skipped on a dedicated server, whose dist is not CLIENT.
		if (FMLEnvironment.getDist() == Dist.CLIENT) SelneZaClient.register(modBus);
		LOGGER.info("YellowBedSticks {} initializing on NeoForge; algorithm={}, protocol={}", VERSION, ALGORITHM_VERSION, PROTOCOL_VERSION);
		YbsDiagnostics.event("mod_initialized", Map.of("loader", "neoforge"));
	}
}
