package selneza.core;

import selneza.client.CodexData;
import selneza.client.MiniJson;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Writes the world's swapped-recipe datapack. Each swapped crafting recipe overrides the vanilla
 * recipe at its own path, with every ingredient replaced by the physical items that now stand in for
 * it; everything else in the vanilla file is kept.
 */
public final class DatapackGenerator262 {
    private static final String PACK_FOLDER = "yellowbedsticks_generated";
    /**
     * The first data pack format that declares min_format and max_format (Minecraft 1.21.9); the
     * pack names no upper bound, so later game versions do not refuse it.
     */
    private static final int MIN_FORMAT = 88;

    private DatapackGenerator262() {}

    public static Result generate(MinecraftServer server) throws Exception {
        long seed = server.getWorldData().worldGenOptions().seed();
        CodexData data = CodexData.load(seed);
        Path packDir = server.getWorldPath(LevelResource.DATAPACK_DIR).resolve(PACK_FOLDER);
        // A pack left from an earlier run is replaced whole, so no stale recipe survives a reseed.
        deleteTree(packDir);
        Path recipeDir = packDir.resolve("data").resolve("minecraft").resolve("recipe");
        Files.createDirectories(recipeDir);
        LinkedHashMap<String, Object> pack = new LinkedHashMap<>();
        pack.put("description", "YellowBedSticks swapped recipes for seed " + seed + " (" + data.fingerprint() + ")");
        pack.put("min_format", MIN_FORMAT);
        pack.put("max_format", Integer.MAX_VALUE);
        Files.writeString(packDir.resolve("pack.mcmeta"), Json.write(Map.of("pack", pack)), StandardCharsets.UTF_8);
        int recipeCount = 0;
        for (CodexData.RecipeDef recipe : data.recipes().values()) {
            if (!recipe.transformed()) continue;
            String path = recipe.id().substring(recipe.id().indexOf(':') + 1);
            Path file = recipeDir.resolve(path + ".json");
            Files.createDirectories(file.getParent());
            Files.writeString(file, Json.write(swapped(recipe, vanillaRecipe(path))), StandardCharsets.UTF_8);
            recipeCount++;
        }
        return new Result(seed, data.fingerprint(), data.ingredientCount(), recipeCount, packDir);
    }

    /**
     * Shaped recipes get each key's ingredient from the first grid cell that uses the key; shapeless
     * recipes get ingredient i from cell i.
     */
    private static Map<String, Object> swapped(CodexData.RecipeDef recipe, Map<String, Object> vanilla) {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>(vanilla);
        if (recipe.shaped()) {
            List<Object> pattern = MiniJson.array(vanilla.get("pattern"));
            LinkedHashMap<String, Object> key = new LinkedHashMap<>();
            for (String symbol : MiniJson.object(vanilla.get("key")).keySet()) {
                int cell = -1;
                for (int row = 0; row < pattern.size() && cell < 0; row++) {
                    int column = MiniJson.string(pattern.get(row)).indexOf(symbol.charAt(0));
                    if (column >= 0) cell = row * recipe.width() + column;
                }
                // A key the pattern never uses keeps its vanilla ingredient, written in the current form.
                key.put(symbol, cell < 0 ? current(MiniJson.object(vanilla.get("key")).get(symbol)) : ingredient(recipe.slots().get(cell).substitutes()));
            }
            result.put("key", key);
        } else {
            List<Object> ingredients = new ArrayList<>();
            for (CodexData.SlotDef slot : recipe.slots()) ingredients.add(ingredient(slot.substitutes()));
            result.put("ingredients", ingredients);
        }
        return result;
    }

    /** An ingredient as the game reads it since 1.21.2: an item id, or a list of item ids. */
    private static Object ingredient(List<String> items) {
        return items.size() == 1 ? items.get(0) : List.copyOf(items);
    }

    /** A packaged 1.21.1 ingredient in the current form: an item becomes its id, a tag "#" and its id. */
    private static Object current(Object vanilla) {
        Map<String, Object> object = MiniJson.object(vanilla);
        if (object == null) return MiniJson.array(vanilla).stream().map(DatapackGenerator262::current).toList();
        return object.containsKey("tag") ? "#" + MiniJson.string(object.get("tag")) : MiniJson.string(object.get("item"));
    }

    private static Map<String, Object> vanillaRecipe(String path) throws IOException {
        String resource = "/selneza/vanilla_recipes/" + path + ".json";
        try (InputStream in = CodexData.class.getResourceAsStream(resource)) {
            if (in == null) throw new IOException("missing packaged recipe " + resource);
            Map<String, Object> recipe = MiniJson.object(MiniJson.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            if (recipe == null) throw new IOException("packaged recipe is not an object: " + resource);
            return recipe;
        }
    }

    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
        }
    }

    public record Result(long seed, String fingerprint, int ingredientCount, int recipeCount, Path packDir) {}
}
