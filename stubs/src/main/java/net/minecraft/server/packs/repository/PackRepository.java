package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * Stand-in for the game's PackRepository (Minecraft cannot be fetched here). Packs are "vanilla"
 * and one "file/&lt;folder&gt;" per folder with a pack.mcmeta in the world's datapacks folder.
 */
public final class PackRepository {
    private final Path datapacks;
    private final TreeSet<String> available = new TreeSet<>(List.of("vanilla"));
    private final LinkedHashSet<String> selected = new LinkedHashSet<>(List.of("vanilla"));

    public PackRepository(Path datapacks) { this.datapacks = datapacks; }

    /** Rescans the datapacks folder; a selected pack that is gone is dropped. */
    public synchronized void reload() {
        available.retainAll(List.of("vanilla"));
        if (Files.isDirectory(datapacks)) {
            try (Stream<Path> folders = Files.list(datapacks)) {
                folders.filter(folder -> Files.isRegularFile(folder.resolve("pack.mcmeta")))
                        .forEach(folder -> available.add("file/" + folder.getFileName()));
            } catch (IOException exception) {
                throw new IllegalStateException("Could not scan " + datapacks, exception);
            }
        }
        selected.retainAll(available);
    }

    /** False when the pack is unknown or already selected. */
    public synchronized boolean addPack(String id) {
        return available.contains(id) && selected.add(id);
    }

    public synchronized Collection<String> getSelectedIds() { return List.copyOf(selected); }

    public synchronized void setSelected(Collection<String> ids) {
        selected.clear();
        for (String id : ids) if (available.contains(id)) selected.add(id);
    }
}
