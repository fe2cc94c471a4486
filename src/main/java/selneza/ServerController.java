/*
 * Drives one generate-then-activate cycle per running server and tells players its progress. On
 * server start it generates a datapack and a recipe model, checks that both carry the same
 * fingerprint, writes state files into the pack folder, then selects the pack and reloads server
 * resources asynchronously. The phase moves GENERATING, RELOAD_PENDING, then ACTIVE or FAILED, and
 * stopping resets it to IDLE. The static fields are shared across threads and read or written
 * under LOCK. Broadcasts announce each step, and logins get a snapshot of the current state.
 */
package selneza;

import selneza.core.DatapackGenerator262;
import selneza.core.Json;
import selneza.core.RuntimeRecipeIndex;
import selneza.diagnostics.YbsDiagnostics;
import selneza.network.WorldStateNetwork;
import selneza.network.WorldStatePayload;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.repository.PackRepository;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public final class ServerController {
	/**
	 * Id looked up in the pack repository after it rescans; activation fails if this id is not
	 * among the selected ids afterwards.
	 */
	private static final String PACK_ID = "file/yellowbedsticks_generated";
	/**
	 * Guards every static field below; readers copy them inside one synchronized block to get a
	 * consistent snapshot.
	 */
	private static final Object LOCK = new Object();
	private static MinecraftServer currentServer;
	private static WorldStatePayload.ActivationPhase phase = WorldStatePayload.ActivationPhase.IDLE;
	private static DatapackGenerator262.Result result;
	private static RuntimeRecipeIndex.Model model;
	/**
	 * The in-flight resource reload, kept so stopping can cancel it and so late completions from
	 * an older reload can be told apart.
	 */
	private static CompletableFuture<Void> reload;

	private ServerController() {}

	public static void onServerStarted(ServerStartedEvent event) { start(event.getServer()); }

	/**
	 * Generation runs synchronously on the calling thread; only activation's reload is
	 * asynchronous.
	 */
	public static void start(MinecraftServer server) {
		synchronized (LOCK) {
			// A second start for the same server is ignored unless the last attempt is IDLE or
			// FAILED, so a failed activation can be retried.
			if (server == currentServer && phase != WorldStatePayload.ActivationPhase.IDLE && phase != WorldStatePayload.ActivationPhase.FAILED) {
				YbsDiagnostics.event("activation_duplicate_ignored", Map.of("phase", phase));
				return;
			}
			currentServer = server;
			// Clearing here makes a login during generation get seed 0 and an empty fingerprint
			// instead of stale data.
			result = null; model = null; reload = null;
			phase = WorldStatePayload.ActivationPhase.GENERATING;
		}
		YbsDiagnostics.event("generation_started");
		try {
			DatapackGenerator262.Result generated = DatapackGenerator262.generate(server);
			RuntimeRecipeIndex.Model generatedModel = RuntimeRecipeIndex.load(generated.seed());
			if (!generated.fingerprint().equals(generatedModel.fingerprint())) throw new IllegalStateException("Generated fingerprint changed while building the authoritative model");
			// Any exception here, including failed file writes, lands in the catch below as
			// generation_failed before the phase leaves GENERATING.
			writeVersionedState(generated, generatedModel);
			synchronized (LOCK) {
				result = generated; model = generatedModel; phase = WorldStatePayload.ActivationPhase.RELOAD_PENDING;
			}
			YbsDiagnostics.event("generation_complete", Map.of("seed", generated.seed(), "fingerprint", generated.fingerprint(), "ingredients", generated.ingredientCount(), "recipes", generated.recipeCount(), "pack", generated.packDir()));
			activate(server, generated, generatedModel);
		} catch (Throwable failure) {
			fail(server, "generation_failed", failure);
		}
	}

	private static void activate(MinecraftServer server, DatapackGenerator262.Result generated, RuntimeRecipeIndex.Model generatedModel) {
		try {
			PackRepository repository = server.getPackRepository();
			// The repository rescans its sources first so the pack folder written just above can
			// be found by addPack.
			repository.reload();
			boolean newlySelected = repository.addPack(PACK_ID);
			// The copied list is both the one checked for PACK_ID and the one handed to
			// reloadResources, so the reload uses exactly what was verified.
			List<String> selected = List.copyOf(repository.getSelectedIds());
			if (!selected.contains(PACK_ID)) throw new IllegalStateException("Generated datapack is not selectable at " + generated.packDir());
			YbsDiagnostics.event("reload_started", Map.of("seed", generated.seed(), "newly_selected", newlySelected, "selected_pack_count", selected.size()));
			// Clients are told a reload is pending without a model; the model is sent only once
			// the reload succeeds.
			WorldStateNetwork.broadcast(WorldStateNetwork.payload(generated.seed(), generated.fingerprint(), WorldStatePayload.ActivationPhase.RELOAD_PENDING, false, null));
			CompletableFuture<Void> activeReload = server.reloadResources(selected);
			synchronized (LOCK) { reload = activeReload; }
			// The callback is moved onto the server thread with server.execute before it touches
			// state or broadcasts.
			activeReload.whenComplete((ignored, failure) -> server.execute(() -> {
				// A completion from an earlier start or a stopped server, cancelled or failed ones
				// included, is dropped: both the server and the exact future must still match.
				synchronized (LOCK) { if (server != currentServer || reload != activeReload) return; if (failure == null) phase = WorldStatePayload.ActivationPhase.ACTIVE; }
				if (failure != null) { fail(server, "reload_failed", failure); return; }
				SelneZa.LOGGER.info("YellowBedSticks recipes active: seed={}, fingerprint={}", generated.seed(), generated.fingerprint());
				YbsDiagnostics.event("reload_complete", Map.of("seed", generated.seed(), "fingerprint", generated.fingerprint(), "online_players", server.getPlayerCount()));
				WorldStateNetwork.broadcast(WorldStateNetwork.payload(generated.seed(), generated.fingerprint(), WorldStatePayload.ActivationPhase.ACTIVE, true, generatedModel));
			}));
		} catch (Throwable failure) {
			fail(server, "activation_failed", failure);
		}
	}

	/**
	 * Example: a player joining during RELOAD_PENDING gets the seed and fingerprint with ready
	 * false and no model; during GENERATING they get seed 0 and an empty fingerprint.
	 */
	public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		DatapackGenerator262.Result currentResult;
		RuntimeRecipeIndex.Model currentModel;
		WorldStatePayload.ActivationPhase currentPhase;
		synchronized (LOCK) { currentResult = result; currentModel = model; currentPhase = phase; }
		if (currentResult == null) {
			WorldStateNetwork.send(player, WorldStateNetwork.payload(0L, "", currentPhase, false, null));
			return;
		}
		boolean ready = currentPhase == WorldStatePayload.ActivationPhase.ACTIVE;
		WorldStateNetwork.send(player, WorldStateNetwork.payload(currentResult.seed(), currentResult.fingerprint(), currentPhase, ready, ready ? currentModel : null));
	}

	public static void onServerStopping(ServerStoppingEvent event) {
		synchronized (LOCK) {
			if (event.getServer() != currentServer) return;
			// Cancels without interrupting; the cancelled future's callback later finds
			// currentServer null and returns.
			if (reload != null && !reload.isDone()) reload.cancel(false);
			YbsDiagnostics.event("server_stopping", Map.of("phase", phase));
			currentServer = null; phase = WorldStatePayload.ActivationPhase.IDLE;
			result = null; model = null; reload = null;
		}
	}

	private static void fail(MinecraftServer server, String event, Throwable failure) {
		// The phase becomes FAILED only while this server is still current, so a failure reported
		// after stopping keeps IDLE.
		synchronized (LOCK) { if (server == currentServer) phase = WorldStatePayload.ActivationPhase.FAILED; }
		SelneZa.LOGGER.error("YellowBedSticks {}", event, failure);
		YbsDiagnostics.failure(event, failure, Map.of());
		// Uses the stored result's seed and fingerprint if one exists, otherwise 0 and an empty
		// string; a broadcast error is recorded but not thrown.
		try { WorldStateNetwork.broadcast(WorldStateNetwork.payload(result == null ? 0L : result.seed(), result == null ? "" : result.fingerprint(), WorldStatePayload.ActivationPhase.FAILED, false, null)); }
		catch (Throwable ignored) { YbsDiagnostics.failure("failure_broadcast_failed", ignored, Map.of("source", event)); }
	}

	/**
	 * The LinkedHashMaps keep their keys in the order put, and the TreeMap sorts acts_as by key.
	 * CREATE with TRUNCATE_EXISTING overwrites files left by an earlier run in the same folder.
	 */
	private static void writeVersionedState(DatapackGenerator262.Result generated, RuntimeRecipeIndex.Model generatedModel) throws Exception {
		LinkedHashMap<String, Object> state = new LinkedHashMap<>();
		state.put("seed", generated.seed()); state.put("fingerprint", generated.fingerprint());
		state.put("algorithm_version", SelneZa.ALGORITHM_VERSION); state.put("ingredient_count", generated.ingredientCount());
		state.put("recipe_count", generated.recipeCount()); state.put("acts_as", new TreeMap<>(generatedModel.actsAs()));
		Files.writeString(generated.packDir().resolve("yellowbedsticks_state.json"), Json.write(state), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
		LinkedHashMap<String, Object> protocol = new LinkedHashMap<>();
		protocol.put("build", SelneZa.VERSION); protocol.put("protocol_version", SelneZa.PROTOCOL_VERSION);
		protocol.put("algorithm_version", SelneZa.ALGORITHM_VERSION); protocol.put("seed", generated.seed()); protocol.put("fingerprint", generated.fingerprint());
		Files.writeString(generated.packDir().resolve("yellowbedsticks_protocol.json"), Json.write(protocol), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
	}
}
