/*
 * Keeps per-world client memory of items in three sets. SEEN holds every item id observed in the
 * player's inventory or recipe book, KNOWN holds those observed ids that the model's actsAs map
 * lists, and FAVORITES holds ids the player has toggled. initialize switches to a new seed and
 * model fingerprint by saving the old sets, clearing them and loading the file for the new pair.
 * refresh runs throttled scans that add ids and then save once if anything was added. Each change
 * bumps revision, and callers can compare revision values to notice it; every public method
 * synchronizes on the class, guarding the shared static state.
 */
package selneza.client;

import selneza.SelneZa;
import selneza.core.Reflection;
import selneza.core.RuntimeRecipeIndex;
import selneza.diagnostics.YbsDiagnostics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** File-backed client memory for discovered item substitutions. */
public final class ClientKnowledge262 {
    /**
     * Minimum gaps between unforced scans: the inventory can be rescanned every 250 ms, the recipe
     * book every 2 s, and a discovery banner stays up for 5 s.
     */
    private static final long INVENTORY_SCAN_INTERVAL_MS = 250L;
    private static final long RECIPE_SCAN_INTERVAL_MS = 2_000L;
    private static final long DISCOVERY_BANNER_MS = 5_000L;
    private static final LinkedHashSet<String> KNOWN = new LinkedHashSet<>();
    private static final LinkedHashSet<String> SEEN = new LinkedHashSet<>();
    private static final LinkedHashSet<String> FAVORITES = new LinkedHashSet<>();

    /**
     * Long.MIN_VALUE together with an empty fingerprint marks that no world is loaded; disconnect
     * restores both.
     */
    private static long seed = Long.MIN_VALUE;
    private static String fingerprint = "";
    private static RuntimeRecipeIndex.Model model;
    private static Path persistencePath;
    /**
     * Bumped on every change to the sets, on a world switch and on disconnect.
     */
    private static long revision;
    private static long lastInventoryScan;
    private static long lastRecipeScan;
    /**
     * Banner text for the latest discovery and the wall-clock millis at which it expires.
     */
    private static String latestDiscovery;
    private static long latestDiscoveryUntil;
    /**
     * Built on the first successful call and reused after that; a failed build leaves it null, so
     * the next recipe scan tries again.
     */
    private static Object emptyContextMap;

    private ClientKnowledge262() {}

    public static synchronized void initialize(long newSeed, RuntimeRecipeIndex.Model newModel) {
        // A null model is ignored and leaves all state as it was.
        if (newModel == null) return;
        boolean changed = seed != newSeed || !Objects.equals(fingerprint, newModel.fingerprint());
        if (changed) {
            // Saving before the clear writes the previous world's sets to that world's file; on
            // the very first call persistencePath is null, so nothing is written.
            saveQuietly();
            KNOWN.clear();
            SEEN.clear();
            FAVORITES.clear();
            seed = newSeed;
            fingerprint = newModel.fingerprint();
            model = newModel;
            // The path must be set before loadQuietly, which reads from it.
            persistencePath = resolvePersistencePath(newSeed, fingerprint);
            loadQuietly();
            revision++;
            lastInventoryScan = 0L;
            lastRecipeScan = 0L;
            latestDiscovery = null;
            latestDiscoveryUntil = 0L;
            SelneZa.LOGGER.info("[YBS-KNOWLEDGE] initialized seed={} fingerprint={} known={} seen={} favourites={} path={}",
                seed, fingerprint, KNOWN.size(), SEEN.size(), FAVORITES.size(), persistencePath);
            YbsDiagnostics.event("knowledge_initialized", Map.of("seed", seed, "fingerprint", fingerprint, "known", KNOWN.size(),
                "seen", SEEN.size(), "favorites", FAVORITES.size(), "persistence", persistencePath));
        } else {
            // Same seed and fingerprint: only the model object is replaced, and the sets and file
            // stay as they are.
            model = newModel;
        }
        // Every initialize ends with a forced scan of both sources.
        refresh(true);
    }

    public static synchronized void disconnect() {
        // Saves while the path is still set; after this the null path makes every save a no-op
        // until initialize runs again. The sets stay in memory until initialize finds a seed or
        // fingerprint different from the reset values.
        saveQuietly();
        model = null;
        seed = Long.MIN_VALUE;
        fingerprint = "";
        persistencePath = null;
        latestDiscovery = null;
        latestDiscoveryUntil = 0L;
        lastInventoryScan = 0L;
        lastRecipeScan = 0L;
        revision++;
        YbsDiagnostics.event("knowledge_disconnected");
    }

    public static synchronized boolean refresh(boolean force) {
        if (model == null) return false;
        long now = System.currentTimeMillis();
        boolean changed = false;
        // Example: with both scans last run at 0 ms, refresh(false) at 1000 ms rescans the
        // inventory (1000 ≥ 250) but not the recipe book (1000 < 2000).
        if (force || now - lastInventoryScan >= INVENTORY_SCAN_INTERVAL_MS) {
            lastInventoryScan = now;
            changed |= scanInventory();
        }
        if (force || now - lastRecipeScan >= RECIPE_SCAN_INTERVAL_MS) {
            lastRecipeScan = now;
            changed |= scanRecipeBook();
        }
        // However many ids were added, each refresh bumps revision once and saves once.
        if (changed) {
            revision++;
            saveQuietly();
        }
        return changed;
    }

    public static synchronized long revision() { return revision; }
    public static synchronized Set<String> known() { return KnowledgeCompat.expand(KNOWN, model); }
    /**
     * Set.copyOf returns unmodifiable copies, so callers cannot change the sets directly.
     */
    public static synchronized Set<String> seen() { return Set.copyOf(SEEN); }
    public static synchronized Set<String> favorites() { return Set.copyOf(FAVORITES); }
    public static synchronized boolean isKnown(String item) { return KnowledgeCompat.expand(KNOWN, model).contains(item); }
    public static synchronized boolean isFavorite(String item) { return item != null && FAVORITES.contains(item); }

    /**
     * Returns the new state: true if the item was just added, false if it was removed. Null or
     * blank ids are rejected without saving.
     */
    public static synchronized boolean toggleFavorite(String item) {
        if (item == null || item.isBlank()) return false;
        boolean favorite;
        if (FAVORITES.remove(item)) favorite = false;
        else {
            FAVORITES.add(item);
            favorite = true;
        }
        revision++;
        saveQuietly();
        YbsDiagnostics.event("favorite_toggled", Map.of("item", item, "favorite", favorite));
        return favorite;
    }

    public static synchronized String latestDiscovery() {
        if (latestDiscovery == null) return null;
        // The banner is still current at exactly latestDiscoveryUntil; the first read after that
        // clears it.
        if (System.currentTimeMillis() <= latestDiscoveryUntil) return latestDiscovery;
        latestDiscovery = null;
        latestDiscoveryUntil = 0L;
        return null;
    }

    private static boolean scanInventory() {
        Object player = minecraftPlayer();
        if (player == null) return false;
        try {
            Object inventory = Reflection.invoke(player, new String[]{"getInventory"});
            if (inventory == null) return false;
            Object sizeValue = Reflection.invoke(inventory, new String[]{"getContainerSize"});
            // The slot count is clamped to 0..512, and a non-numeric size gives 0, so no slots are
            // scanned.
            int size = sizeValue instanceof Number number ? Math.max(0, Math.min(512, number.intValue())) : 0;
            boolean changed = false;
            for (int slot = 0; slot < size; slot++) {
                Object value = Reflection.invoke(inventory, "getItem", slot);
                if (!(value instanceof ItemStack stack) || stack.isEmpty()) continue;
                String item = itemId(stack);
                if (item == null) continue;
                // SEEN.add is true only for a new id, so items already recorded do not count as a
                // change.
                changed |= SEEN.add(item);
                // Only ids listed as physical keys in actsAs can become known.
                if (model.actsAs().containsKey(item)) changed |= discover(item, "inventory");
            }
            return changed;
        } catch (Throwable failure) {
            SelneZa.LOGGER.debug("[YBS-KNOWLEDGE] inventory scan skipped: {}", failure.toString());
            YbsDiagnostics.failure("inventory_scan_failed", failure, Map.of());
            return false;
        }
    }

    private static boolean scanRecipeBook() {
        Object player = minecraftPlayer();
        Object context = emptyContextMap();
        // Both the player and the empty context map are needed before the recipe book is touched.
        if (player == null || context == null) return false;
        try {
            Object book = Reflection.invoke(player, new String[]{"getRecipeBook"});
            Object collectionsValue = Reflection.invoke(book, new String[]{"getCollections"});
            if (!(collectionsValue instanceof Collection<?> collections)) return false;
            boolean changed = false;
            int entries = 0;
            for (Object collection : collections) {
                Object recipesValue = Reflection.invoke(collection, new String[]{"getRecipes"});
                if (!(recipesValue instanceof Collection<?> recipes)) continue;
                for (Object recipe : recipes) {
                    // Counts every recipe visited, including those whose results cannot be read.
                    entries++;
                    // resultItems is called with the empty context map; a result that is not a
                    // collection skips the recipe.
                    Object resultsValue = invokeOneArg(recipe, "resultItems", context);
                    if (!(resultsValue instanceof Collection<?> results)) continue;
                    for (Object result : results) {
                        if (!(result instanceof ItemStack stack) || stack.isEmpty()) continue;
                        String item = itemId(stack);
                        if (item == null) continue;
                        changed |= SEEN.add(item);
                        if (model.actsAs().containsKey(item)) changed |= discover(item, "recipe_book");
                    }
                }
            }
            if (changed) YbsDiagnostics.event("recipe_book_discovery", Map.of("entries_scanned", entries));
            return changed;
        } catch (Throwable failure) {
            SelneZa.LOGGER.debug("[YBS-KNOWLEDGE] recipe-book scan skipped: {}", failure.toString());
            YbsDiagnostics.failure("recipe_book_scan_failed", failure, Map.of());
            return false;
        }
    }

    private static boolean discover(String physical, String source) {
        // Only the first discovery of an id counts; a repeat returns false and leaves the current
        // banner as it is.
        if (!KNOWN.add(physical)) return false;
        String conceptual = model.actsAs().get(physical);
        // Example: a physical id "mod:red_stick" mapped to "mod:stick" gives the banner "Red Stick
        // acts as Stick".
        latestDiscovery = human(physical) + " acts as " + human(conceptual);
        latestDiscoveryUntil = System.currentTimeMillis() + DISCOVERY_BANNER_MS;
        SelneZa.LOGGER.info("[YBS-DISCOVERY] physical={} conceptual={} source={} known={}",
            physical, conceptual, source, KNOWN.size());
        YbsDiagnostics.event("identity_discovered", Map.of("physical", physical, "conceptual", conceptual,
            "source", source, "known", KNOWN.size()));
        return true;
    }

    private static Object minecraftPlayer() {
        try {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft == null) return null;
            for (Field field : Reflection.allFields(minecraft.getClass())) {
                // Accepts a field named player, or any field typed LocalPlayer; the first non-null
                // value found is returned.
                if (!field.getName().equals("player") && !field.getType().getName().equals("net.minecraft.client.player.LocalPlayer")) continue;
                field.setAccessible(true);
                Object player = field.get(minecraft);
                if (player != null) return player;
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String itemId(ItemStack stack) {
        try {
            Object value = Reflection.invoke(stack, new String[]{"getItem"});
            if (!(value instanceof Item item)) return null;
            // Registry key in namespace:path form, or null when the item is unregistered or
            // reflection fails.
            Identifier id = BuiltInRegistries.ITEM.getKey(item);
            return id == null ? null : id.toString();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Object emptyContextMap() {
        if (emptyContextMap != null) return emptyContextMap;
        try {
            Class<?> type = Class.forName("net.minecraft.util.context.ContextMap");
            Constructor<?> constructor = type.getDeclaredConstructor(Map.class);
            constructor.setAccessible(true);
            emptyContextMap = constructor.newInstance(Map.of());
            return emptyContextMap;
        } catch (Throwable failure) {
            SelneZa.LOGGER.debug("[YBS-KNOWLEDGE] could not create empty recipe context: {}", failure.toString());
            YbsDiagnostics.failure("recipe_context_creation_failed", failure, Map.of());
            return null;
        }
    }

    private static Object invokeOneArg(Object target, String name, Object argument) throws Exception {
        for (Method method : Reflection.allMethods(target.getClass())) {
            // Tries each one-argument method with this name in turn; an IllegalArgumentException
            // from a mismatched parameter moves on to the next candidate, and any other failure
            // propagates.
            if (!method.getName().equals(name) || method.getParameterCount() != 1) continue;
            try {
                method.setAccessible(true);
                return method.invoke(target, argument);
            } catch (IllegalArgumentException ignored) {}
        }
        throw new NoSuchMethodException(target.getClass().getName() + "#" + name + "/1");
    }

    private static Path resolvePersistencePath(long worldSeed, String mappingFingerprint) {
        Path base = Path.of(System.getProperty("user.dir", "."));
        try {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft != null) {
                Object server = Reflection.invoke(minecraft, new String[]{"getSingleplayerServer"});
                // In singleplayer the file lives in the world's data folder under a fixed name, so
                // only the fingerprint check in loadQuietly separates data saved under different
                // mappings.
                if (server != null) {
                    Class<?> levelResource = Class.forName("net.minecraft.world.level.storage.LevelResource");
                    Object root = levelResource.getField("ROOT").get(null);
                    Object pathValue = Reflection.invoke(server, "getWorldPath", root);
                    if (pathValue instanceof Path worldPath) {
                        return worldPath.resolve("data").resolve("yellowbedsticks-client-knowledge.properties");
                    }
                }
                // Otherwise the game directory becomes the base, falling back to the working
                // directory when that field is not found.
                for (Field field : Reflection.allFields(minecraft.getClass())) {
                    if (!field.getName().equals("gameDirectory")) continue;
                    field.setAccessible(true);
                    Object value = field.get(minecraft);
                    if (value instanceof File file) base = file.toPath();
                    else if (value instanceof Path path) base = path;
                    break;
                }
            }
        } catch (Throwable ignored) {}
        String safeFingerprint = mappingFingerprint == null || mappingFingerprint.isBlank()
            ? "unknown" : mappingFingerprint.replaceAll("[^a-zA-Z0-9._-]", "_");
        return base.resolve("config").resolve("yellowbedsticks")
            .resolve("knowledge-" + worldSeed + "-" + safeFingerprint + ".properties");
    }

    private static void loadQuietly() {
        // A missing file leaves the sets empty.
        if (persistencePath == null || !Files.isRegularFile(persistencePath)) return;
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(persistencePath)) {
            properties.load(input);
            // A file saved under another fingerprint is ignored as a whole.
            if (!Objects.equals(properties.getProperty("fingerprint", ""), fingerprint)) return;
            readSet(properties, "known", KNOWN);
            readSet(properties, "seen", SEEN);
            readSet(properties, "favorite", FAVORITES);
        } catch (Throwable failure) {
            SelneZa.LOGGER.warn("[YBS-KNOWLEDGE] could not load {}: {}", persistencePath, failure.toString());
            YbsDiagnostics.failure("knowledge_load_failed", failure, Map.of("path", persistencePath));
        }
    }

    private static void saveQuietly() {
        if (persistencePath == null) return;
        Properties properties = new Properties();
        properties.setProperty("version", "2");
        properties.setProperty("algorithm_version", Integer.toString(SelneZa.ALGORITHM_VERSION));
        properties.setProperty("seed", Long.toString(seed));
        properties.setProperty("fingerprint", fingerprint == null ? "" : fingerprint);
        writeSet(properties, "known", KNOWN);
        writeSet(properties, "seen", SEEN);
        writeSet(properties, "favorite", FAVORITES);
        try {
            Files.createDirectories(persistencePath.getParent());
            // Writing to a sibling temporary file and then moving it means an interrupted write
            // never truncates the real file.
            Path temporary = persistencePath.resolveSibling(persistencePath.getFileName() + ".tmp");
            try (OutputStream output = Files.newOutputStream(temporary)) {
                properties.store(output, "YellowBedSticks client knowledge");
            }
            try {
                Files.move(temporary, persistencePath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicFailure) {
                // If the file system rejects an atomic move, a plain replacing move is used
                // instead.
                Files.move(temporary, persistencePath, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Throwable failure) {
            SelneZa.LOGGER.warn("[YBS-KNOWLEDGE] could not save {}: {}", persistencePath, failure.toString());
            YbsDiagnostics.failure("knowledge_save_failed", failure, Map.of("path", persistencePath));
        }
    }

    private static void readSet(Properties properties, String name, Set<String> destination) {
        int count;
        // A missing or non-numeric count reads as 0.
        try { count = Integer.parseInt(properties.getProperty(name + ".count", "0")); }
        catch (NumberFormatException ignored) { count = 0; }
        // At most 10,000 entries are read, and missing or blank ones are skipped. Example:
        // known.count=3 with known.1 absent loads two ids.
        for (int index = 0; index < Math.max(0, Math.min(10_000, count)); index++) {
            String value = properties.getProperty(name + "." + index);
            if (value != null && !value.isBlank()) destination.add(value);
        }
    }

    private static void writeSet(Properties properties, String name, Collection<String> values) {
        ArrayList<String> sorted = new ArrayList<>(values);
        // Sorting keeps the file's entry order stable regardless of insertion order.
        Collections.sort(sorted);
        properties.setProperty(name + ".count", Integer.toString(sorted.size()));
        for (int index = 0; index < sorted.size(); index++) properties.setProperty(name + "." + index, sorted.get(index));
    }

    static String human(String item) {
        if (item == null) return "Unknown";
        int colon = item.indexOf(':');
        // Drops the namespace before the first colon; an id without a colon is used whole.
        String path = colon >= 0 ? item.substring(colon + 1) : item;
        StringBuilder result = new StringBuilder();
        boolean uppercase = true;
        for (char character : path.replace('_', ' ').toCharArray()) {
            result.append(uppercase ? Character.toUpperCase(character) : character);
            // Capitalizes the first character and each character after a space and leaves the rest
            // unchanged. Example: "minecraft:oak_planks" becomes "Oak Planks".
            uppercase = character == ' ';
        }
        return result.toString();
    }
}
