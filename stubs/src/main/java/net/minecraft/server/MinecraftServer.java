package net.minecraft.server;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;

/**
 * Stand-in for the game's server (Minecraft cannot be fetched here). It owns a world folder, a seed,
 * the pack repository and the players; it runs no game. Work handed to execute and resource reloads
 * wait for the next tick, as on the game's server thread.
 */
public final class MinecraftServer {
    private final Path worldFolder;
    private final WorldOptions options;
    private final PackRepository packRepository;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    public MinecraftServer(Path worldFolder, long seed) {
        this.worldFolder = worldFolder;
        this.options = new WorldOptions(seed);
        this.packRepository = new PackRepository(getWorldPath(LevelResource.DATAPACK_DIR));
        ServerLifecycleHooks.setCurrentServer(this);
    }

    public Path getWorldPath(LevelResource resource) { return worldFolder.resolve(resource.id()).normalize(); }

    public WorldData getWorldData() { return () -> options; }

    public PackRepository getPackRepository() { return packRepository; }

    /** Completes on the next tick, after selecting exactly these packs. */
    public CompletableFuture<Void> reloadResources(Collection<String> selectedIds) {
        CompletableFuture<Void> reload = new CompletableFuture<>();
        List<String> ids = List.copyOf(selectedIds);
        execute(() -> {
            packRepository.setSelected(ids);
            reload.complete(null);
        });
        return reload;
    }

    public synchronized void execute(Runnable task) { tasks.add(task); }

    /** Runs queued work, including work queued while it runs. */
    public void tick() {
        Runnable task;
        while ((task = nextTask()) != null) task.run();
    }

    public int getPlayerCount() { return players.size(); }

    public List<ServerPlayer> getPlayers() { return players; }

    private synchronized Runnable nextTask() { return tasks.poll(); }
}
